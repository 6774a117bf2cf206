/*
 * Opens the credits panel, enters '#' then '2' to unlock the level choice, and returns to new
 * game, where 5 opens a level chooser whose keys 6 and 4 step the level and wrap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

    @Test
    public void hashThenTwoInTheCreditsLetsTheLevelBeChosen() throws Exception {
        MenuCanvas menu = Phone.startToMenu();
        // Three presses of 6 go from new game at 0 to 2, 3 and 4, skipping continue, and 5 opens
        // the panel there.
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        Phone.waitForPanel(menu, true);
        Phone.press('#');
        Phone.press('2');
        assertTrue(MenuCanvas.levelChoiceUnlocked);
        Phone.press('5');
        Phone.waitForPanel(menu, false);
        // From index 4, three presses of 4 go to 3, then 2, then 0, because continue at 1 is
        // skipped.
        Phone.press('4');
        Phone.press('4');
        Phone.press('4');
        assertEquals(0, menu.menuIndex);
        Phone.press('5');
        assertEquals(1, menu.menuMode);
        assertEquals(1, TextStore.level);
        Phone.press('6');
        assertEquals(2, TextStore.level);
        // The first 4 returns to level 1; the second goes below 1 and wraps to levelCount.
        Phone.press('4');
        Phone.press('4');
        assertEquals("wraps to the last level", BoardCanvas.levelCount, TextStore.level);
    }
}
