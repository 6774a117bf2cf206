/*
 * From new game, 4 wraps left to the exit item, and selecting it clears the MIDlet's instance.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theExitItemEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.press('4');
        Phone.press('5');
        assertNull(dur.instance);
    }
}
