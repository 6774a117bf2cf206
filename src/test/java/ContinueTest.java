/*
 * Checks that in-game menu item 6 leaves the round for the main menu, which then stands on
 * continue (index 1), and that 5 there brings back the same board: the first four card lanes and
 * the slot counts match the snapshot taken before, and the player is to move again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void theMainMenuSavesAndContinueBringsTheBoardBack() throws Exception {
        final BoardCanvas b = Phone.startRound();
        Phone.waitForPlayersMove(b);
        int[][] before = InGameMenuTest.snapshot(b);
        Phone.openMenu(b);
        // The wait below passes only once the main menu canvas runs in place of the board.
        InGameMenuTest.select(b, 6);
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return BoardCanvas.inSubMenu && b.subMenu != null && b.subMenu.running;
            }
        });
        assertEquals("the menu stands on continue", 1, b.subMenu.menuIndex);
        Phone.press('5');
        Phone.waitFor("the board", new Phone.Condition() {
            public boolean holds() {
                return !BoardCanvas.inSubMenu && b.updating && b.cells != null;
            }
        });
        int[][] after = InGameMenuTest.snapshot(b);
        for (int i = 0; i < before.length; i++) {
            assertArrayEquals(before[i], after[i]);
        }
        assertTrue(b.turnPhase == 1);
    }
}
