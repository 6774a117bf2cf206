/*
 * Opens help with two presses of 6 (0 to 2 to 3, continue skipped), scrolls it with 8 and 2, and
 * closes it with 5, back in the running menu on item 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theHelpPanelScrollsAndLeaves() throws Exception {
        MenuCanvas menu = Phone.startToMenu();
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        Phone.waitForPanel(menu, true);
        // The panel opens with its top line at 1, so two presses of 8 reach 3 and one of 2 returns
        // to 2.
        assertEquals(1, menu.topLine);
        Phone.press('8');
        Phone.press('8');
        assertEquals(3, menu.topLine);
        Phone.press('2');
        assertEquals(2, menu.topLine);
        Phone.press('5');
        Phone.waitForPanel(menu, false);
        assertTrue(menu.running);
        assertFalse(menu.pendingLoad);
        assertEquals(3, menu.menuIndex);
    }
}
