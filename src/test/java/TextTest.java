/*
 * Starts the host once for every test, then checks the key-value row parser, the line offsets
 * computed by the panel layout, and that drawn text respects the clip of the Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text under the menus and panels: the data rows, the panel layout and the font's drawing. */
public class TextTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Phone.start();
    }

    @Test
    public void aSeparatorRightAfterAnotherStartsAnEmptyColumnOrRow() {
        // In resource "kv", two column separators in a row give the empty middle cell of the first
        // row, and two row separators give the empty second row.
        String[][] rows = TextStore.instance.parseKeyValues("kv");
        assertEquals(3, rows.length);
        assertEquals("[A, , B]", Arrays.toString(rows[0]));
        assertEquals("[]", Arrays.toString(rows[1]));
        assertEquals("[C, D]", Arrays.toString(rows[2]));
    }

    @Test
    public void aCarriageReturnMovesThePanelsNextLineDown() throws Exception {
        MenuCanvas menu = new MenuCanvas(dur.game);
        menu.font = MenuCanvas.textRenderer;
        // setupPanel is called by name through Phone.call, with the whole screen as the panel's
        // area.
        Phone.call(menu, "setupPanel", "crlf", Integer.valueOf(512), Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(MenuCanvas.screenWidth), Integer.valueOf(MenuCanvas.screenHeight), Boolean.FALSE,
                Boolean.FALSE, null, Integer.valueOf(16777215), Integer.valueOf(7772810), Integer.valueOf(20480));
        int step = menu.lineInfo[1][6];
        assertTrue(step > 0);
        assertEquals(2 * step, menu.lineInfo[2][6]);
        assertEquals("the text's height", 2 * step, menu.lineInfo[0][0]);
    }

    @Test
    public void aGlyphStaysInsideTheCallersClip() {
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 40, 20);
        // A 2 by 2 clip at the origin lies wholly outside text drawn from (4, 4), so no pixel may
        // change.
        g.setClip(0, 0, 2, 2);
        MenuCanvas.textRenderer.drawString(g, "WW", 4, 4, Graphics.TOP | Graphics.LEFT);
        // drawString must hand the caller's clip back unchanged.
        assertEquals("the caller's clip comes back", 2, g.getClipWidth());
        int[] pixels = new int[40 * 20];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        for (int i = 0; i < pixels.length; i++) {
            // Only the RGB bits are compared, since getRGB returns alpha in the top byte.
            assertEquals("pixel " + i, 0x123456, pixels[i] & 0xFFFFFF);
        }
    }
}
