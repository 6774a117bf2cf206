import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in this JVM in MicroEmulator's headless host (RMS in memory) and presses its
 * keys through the host's display, whose event thread hands them to the current canvas.
 */
final class Phone {

    static DisplayAccess display;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the intro's sound question. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "dur"});
        display = MIDletBridge.getMIDletAccess(dur.instance).getDisplayAccess();
        waitFor("the intro", new Condition() {
            public boolean holds() {
                return dur.game != null && dur.game.subMenu != null && dur.game.subMenu.running
                        && MenuCanvas.introShowing;
            }
        });
    }

    /** Starts the MIDlet and answers the intro with sound off: the main menu is open. */
    static MenuCanvas startToMenu() throws Exception {
        start();
        press('6');
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return !MenuCanvas.introShowing;
            }
        });
        return dur.game.subMenu;
    }

    /** A key held for a moment, shorter than the first repeat. */
    static void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
