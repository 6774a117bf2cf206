import javax.microedition.lcdui.Canvas;

/**
 * The board's canvas: full screen, so that the soft keys -6 and -7 reach keyPressed.
 */
public abstract class BaseCanvas extends Canvas {

    protected BaseCanvas() {
        // Each subclass runs this constructor first, so every board is full screen before it is
        // shown.
        setFullScreenMode(true);
    }
}
