/*
 * Checks that turning sound off from the in-game menu releases the sound players, and that they
 * load again when a card is played. The test first waits for the menu music, then starts a round
 * with a fixed layout on the player's turn.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundOnLoadsThePlayersAndOffReleasesThem() throws Exception {
        Phone.start();
        Phone.press('4');
        Phone.waitFor("the menu's music", new Phone.Condition() {
            public boolean holds() {
                return BoardCanvas.sounds != null && BoardCanvas.sounds[BoardCanvas.menuMusic] != null;
            }
        });
        // A key that comes while the menu still plays its music would be lost, as on a phone.
        Thread.sleep(500);
        BoardCanvas b = Phone.newRound();
        Phone.pause(b);
        // A fixed layout keeps the cards known, so the later key presses give the same play on
        // each run.
        Phone.layOut(b, Phone.card(0, 8), new int[] {Phone.card(2, 0)},
                new int[] {Phone.card(2, 2), Phone.card(1, 4)}, new int[0]);
        // Phase 1 with playerTurn set gives the round to the player before the menu opens.
        b.turnPhase = 1;
        b.playerTurn = true;
        Phone.press('0');
        Phone.openMenu(b);
        InGameMenuTest.select(b, 1);
        // Releasing the players leaves the whole array null, not just its slots.
        assertNull("sound off releases the players", BoardCanvas.sounds);
        Phone.press('5');
        Phone.press('#');
        Phone.press('5');
        // Slot 0 filling again shows that playing a card reloaded the players.
        Phone.waitFor("the card on the table to sound", new Phone.Condition() {
            public boolean holds() {
                return BoardCanvas.sounds != null && BoardCanvas.sounds[0] != null;
            }
        });
    }
}
