/*
 * Checks that starting the MIDlet passes the logos without quitting and ends with the intro
 * sub-menu showing.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theStartPassesTheLogosAndAsksAboutSound() throws Exception {
        Phone.start();
        assertNotNull("the MIDlet quit at a logo", dur.instance);
        assertTrue(BoardCanvas.inSubMenu);
        assertTrue(MenuCanvas.introShowing);
    }
}
