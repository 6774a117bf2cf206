/*
 * Lays out an empty deck with the player holding one hearts six and the phone three cards, lets
 * the player attack, and after the phone beats keeps pressing until the round ends. The win then
 * raises the level, adds one to loseCount, and shows the phone's bubble; 5 on the result screen
 * clears the bubble and deals level 2 without the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundEndTest {

    @Test
    public void thePlayerWhoEmptiesTheHandWinsAndFiveStartsTheNextLevel() throws Exception {
        final BoardCanvas b = Phone.startRound();
        Phone.pause(b);
        Phone.layOut(b, Phone.card(0, 8), new int[] {Phone.card(2, 0)},
                new int[] {Phone.card(2, 2), Phone.card(1, 4), Phone.card(3, 4)}, new int[0]);
        // Clearing levelGroup undoes the talk-off bit that layOut set, so the phone's closing
        // bubble can appear.
        BoardCanvas.levelGroup = 0;
        // A turn count of 2, as the rules tests also set before a win check.
        b.turnCount = 2;
        b.turnPhase = 1;
        b.playerTurn = true;
        // loseCount is the counter this code raises on a player win, as the assert below shows.
        int wins = BoardCanvas.loseCount;
        // '0' ends the pause left by Phone.pause, then 5 plays the player's only card.
        Phone.press('0');
        Phone.press('5');
        Phone.waitFor("the phone's answer", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Two cards on the table in phase 1 with nothing in flight mean the phone has
                // beaten the six.
                return b.turnPhase == 1 && b.slotCounts[3] == 2 && Phone.settled(b);
            }
        });
        // Each '0' gives the board another turn toward its end check; 20 presses bound the wait.
        for (int i = 0; i < 20 && !b.transitioning; i++) {
            Phone.press('0');
        }
        assertTrue("the round ends on a key", b.transitioning);
        assertTrue(b.playerWinning);
        assertEquals(wins + 1, BoardCanvas.loseCount);
        assertEquals("the level goes up", 2, TextStore.level);
        assertNotNull("the phone speaks", b.bubbleImage);
        Phone.waitFor("the result screen", new Phone.Condition() {
            public boolean holds() {
                return b.hintShown;
            }
        });
        Phone.press('5');
        assertNull(b.bubbleImage);
        Phone.waitFor("the next round", new Phone.Condition() {
            public boolean holds() {
                return !b.transitioning && b.dealing && b.updating;
            }
        });
        assertEquals(2, TextStore.level);
        assertFalse(BoardCanvas.inSubMenu);
    }
}
