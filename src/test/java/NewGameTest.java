/*
 * After a new game at level 1, pauses once the deal settles and checks the layout: the trump card
 * in cell 35 in state 4, 24 cards in the deck slot, six in each hand, and the side holding the
 * lower trump rank attacking first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void aNewGameDealsSixEachAndTheLowerTrumpStarts() throws Exception {
        final BoardCanvas b = Phone.startRound();
        assertEquals(1, TextStore.level);
        Phone.waitFor("the deal", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !b.dealing && Phone.settled(b);
            }
        });
        Phone.pause(b);
        int trumpSuit = b.cells[0][b.selectedCell];
        assertEquals("the trump lies under the deck", 35, b.selectedCell);
        assertEquals(4, b.cells[2][35]);
        assertEquals(24, b.slotCounts[4]);
        int[] held = new int[3];
        // 100 stands above every rank; if neither side holds a trump both stay 100, and the player
        // is then expected not to start.
        int[] lowestTrump = {0, 100, 100};
        for (int i = 0; i < 36; i++) {
            // A card on the table (state 3) counts for the side recorded in lane 8.
            int side = b.cells[2][i] == 3 ? b.cells[8][i] : b.cells[2][i];
            if (side == 1 || side == 2) {
                held[side]++;
                if (b.cells[0][i] == trumpSuit && b.cells[1][i] < lowestTrump[side]) {
                    lowestTrump[side] = b.cells[1][i];
                }
            }
        }
        assertEquals(6, held[1]);
        assertEquals(6, held[2]);
        boolean playerStarts = lowestTrump[1] < lowestTrump[2];
        assertEquals(playerStarts, b.turnPhase == 1 && b.playerTurn);
    }
}
