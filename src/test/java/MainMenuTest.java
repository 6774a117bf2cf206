/*
 * Main menu steps: 6 moves right and skips continue at 1 when nothing is saved, key code -3 moves
 * back to 0, and 4 from 0 wraps to exit at 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void leftAndRightMoveAndSkipContinueWithoutProgress() throws Exception {
        MenuCanvas menu = Phone.startToMenu();
        assertEquals(0, menu.menuIndex);
        Phone.press('6');
        assertEquals("continue is skipped", 2, menu.menuIndex);
        Phone.press(-3);
        assertEquals(0, menu.menuIndex);
        Phone.press('4');
        assertEquals("wraps to exit", 5, menu.menuIndex);
    }
}
