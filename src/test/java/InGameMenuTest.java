/*
 * Walks a live round through the in-game menu item by item: sound, talk off, save, load, new deal,
 * continue and exit. A snapshot of the card lanes and slot counts, taken after the save, is
 * compared with the board after load. Reading the record store back through TextStore confirms
 * what save and exit wrote rather than what the live fields hold.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * Copies lanes 0 to 3 of cells and then the slot counts into a five-row array; cloning keeps
     * later moves on the board from changing the copy.
     */
    static int[][] snapshot(BoardCanvas b) {
        int[][] s = new int[5][];
        for (int lane = 0; lane < 4; lane++) {
            s[lane] = (int[]) b.cells[lane].clone();
        }
        s[4] = (int[]) b.slotCounts.clone();
        return s;
    }

    /** Moves down the open in-game menu to an item, at most once round it, and selects it. */
    static void select(BoardCanvas b, int item) throws Exception {
        // Bounded by menuCount presses, so an item that is never reached fails below instead of
        // looping.
        for (int i = 0; i < b.menuCount && b.menuOpen && b.menuIndex != item; i++) {
            Phone.press('8');
        }
        if (!b.menuOpen || b.menuIndex != item) {
            throw new AssertionError("item " + item + " not reached in the in-game menu");
        }
        Phone.press('5');
    }

    @Test
    public void eachItemDoesItsJob() throws Exception {
        final BoardCanvas b = Phone.startRound();
        Phone.waitForPlayersMove(b);
        Phone.openMenu(b);
        select(b, 1);
        assertTrue("sound on", TextStore.soundOn);
        // The menu stays open on item 1, so another 5 turns sound back off after the first select
        // turned it on.
        Phone.press('5');
        assertFalse("sound off", TextStore.soundOn);
        select(b, 2);
        // Talk off sets the 16 bit of levelGroup; the exact value 16 also shows no other bit set
        // here.
        assertEquals("talk off", 16, BoardCanvas.levelGroup);
        final int[][] saved = snapshot(b);
        select(b, 3);
        assertFalse("save closes the menu", b.menuOpen);
        // Reloading makes the asserts read what the save wrote: mode 1 and data slot 8 set to 1.
        TextStore.loadAll();
        assertEquals(1, TextStore.mode);
        assertEquals(1, TextStore.data[8]);
        // Pressing 5 on the player's turn and 8 otherwise makes the round move on from the saved
        // position.
        Phone.press(b.playerTurn ? '5' : '8');
        Phone.waitFor("a move after the save", new Phone.Condition() {
            public boolean holds() throws Exception {
                // The board must differ from the save, so that load below has a change to undo.
                return !Arrays.deepEquals(saved, snapshot(b)) && Phone.settled(b);
            }
        });
        Phone.openMenu(b);
        select(b, 4);
        int[][] loaded = snapshot(b);
        for (int i = 0; i < saved.length; i++) {
            assertArrayEquals("load brings back the saved board", saved[i], loaded[i]);
        }
        Phone.openMenu(b);
        // Item 5 deals a new round, and the stored mode reads 0 once it has.
        select(b, 5);
        Phone.waitFor("a new deal", new Phone.Condition() {
            public boolean holds() {
                return b.dealing && !b.menuOpen;
            }
        });
        assertEquals(0, TextStore.mode);
        Phone.openMenu(b);
        select(b, 0);
        assertFalse("continue closes the menu", b.menuOpen);
        Phone.openMenu(b);
        // Exit clears the MIDlet's instance and, as the last asserts show, saves the board first.
        select(b, 7);
        assertNull("exit ends the MIDlet", dur.instance);
        assertTrue(b.gameEnded);
        TextStore.loadAll();
        assertEquals("the board was saved", 1, TextStore.data[8]);
    }
}
