/*
 * Plays hand-made positions on one running board shared by all the tests and started once in the
 * class setup. Each round test pauses the board, lays out hands and deck with Phone.layOut, sets
 * the player to attack, presses '0' to end the pause, and then moves the cursor and plays by key
 * while waiting for the game thread to settle. The cases are a beaten attack followed by discard
 * and refill, scrolling of a wide hand, a phone that cannot beat and takes, and the time
 * showNotify takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rounds laid out by hand on the running board, then played by key; spades are trumps. */
public class RoundTest {

    /**
     * Suit codes as Phone.card expects, which multiplies the suit by 9.
     */
    static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;
    /**
     * Shared by all the tests, so each one lays its own board out again.
     */
    static BoardCanvas b;

    @BeforeClass
    public static void startRound() throws Exception {
        b = Phone.startRound();
    }

    static int card(int suit, int rank) {
        return Phone.card(suit, rank);
    }

    /**
     * Waits for the given phase and side to move with no card in flight.
     */
    static void waitUntil(String what, final int phase, final boolean playerTurn) throws Exception {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() throws Exception {
                return b.turnPhase == phase && b.playerTurn == playerTurn && Phone.settled(b);
            }
        });
    }

    /**
     * Clubs with ranks cycling 0 to 8, so a count above 9 repeats cards; the tests here pass 0.
     */
    static int[] deckOf(int count) {
        int[] deck = new int[count];
        for (int i = 0; i < count; i++) {
            deck[i] = card(CLUBS, i % 9);
        }
        return deck;
    }

    @Test
    public void thePlayerAttacksThePhoneBeatsThenTwoDiscardsAndBothRefill() throws Exception {
        Phone.pause(b);
        // Eleven deck cards ending with the trump, the spades ace, which layOut places last.
        int[] deck = {card(CLUBS, 0), card(CLUBS, 1), card(CLUBS, 2), card(CLUBS, 3), card(DIAMONDS, 0),
                card(DIAMONDS, 2), card(DIAMONDS, 3), card(HEARTS, 1), card(HEARTS, 3), card(HEARTS, 4),
                card(SPADES, 8)};
        Phone.layOut(b, card(SPADES, 8),
                new int[] {card(HEARTS, 0), card(DIAMONDS, 1), card(DIAMONDS, 7)},
                new int[] {card(HEARTS, 2), card(SPADES, 3), card(CLUBS, 5)}, deck);
        // layOut leaves the phase and side alone, so the player is set to attack by hand.
        b.turnPhase = 1;
        b.playerTurn = true;
        // The discard count before the play, to check that the discard later adds exactly the two
        // table cards.
        int discarded = b.slotCounts[0];
        // A moment for the game thread on the new layout; the cursor then stands in the middle of
        // three cards, column 1 (3 / 2).
        Thread.sleep(200);
        assertEquals("the cursor stands in the middle of the hand", 1, b.cursorCol);
        Phone.press('0');
        assertFalse("any key ends the pause", b.pausing);
        // One step left reaches column 0, and the hover slot follows to the hearts six once the
        // game thread catches up.
        Phone.press('4');
        assertEquals(0, b.cursorCol);
        Phone.waitFor("the cursor on the six", new Phone.Condition() {
            public boolean holds() {
                return b.hoverSlot == Phone.cellOf(b, card(HEARTS, 0));
            }
        });
        Phone.press('5');
        // Phase 1 with the player to move means the phone has beaten and the player may add or
        // discard.
        waitUntil("the phone's answer", 1, true);
        assertEquals(2, b.slotCounts[3]);
        // State 3 in lane 2 is the table.
        assertEquals("the six is on the table", 3, b.cells[2][Phone.cellOf(b, card(HEARTS, 0))]);
        assertEquals("the phone beat it with the eight, keeping its trump", 3,
                b.cells[2][Phone.cellOf(b, card(HEARTS, 2))]);
        // '2' discards the beaten pair, as the counts below show.
        Phone.press('2');
        waitUntil("the phone's attack after the discard", 1, false);
        // Worked counts: each hand held 3 and played 1, the player refills first from 2 to 6 and
        // the phone from 2 to 6, leaving 11 - 8 = 3 in the deck, and the phone at once leads one
        // card, keeping 5 with 1 on the table.
        assertEquals(discarded + 2, b.slotCounts[0]);
        assertEquals(3, b.slotCounts[4]);
        assertEquals(6, b.slotCounts[1]);
        assertEquals(5, b.slotCounts[2]);
        assertEquals(1, b.slotCounts[3]);
        // '8' takes the phone's card: the hand grows from 6 to 7, and the phone refills from 5 to
        // 6, dropping the deck from 3 to 2.
        Phone.press('8');
        Phone.waitFor("the take and the phone's next attack", new Phone.Condition() {
            public boolean holds() throws Exception {
                return b.slotCounts[1] == 7 && b.turnPhase == 1 && !b.playerTurn && Phone.settled(b);
            }
        });
        assertEquals("the phone drew one", 2, b.slotCounts[4]);
    }

    @Test
    public void showingTheBoardAgainLeavesItsFramesToTheGameThread() {
        // Returning in under 77 ms is taken to show that showNotify did not paint a frame of its
        // own beside the game thread's.
        long start = System.currentTimeMillis();
        b.showNotify();
        assertTrue("a frame ran beside the game thread's", System.currentTimeMillis() - start < 77);
    }

    @Test
    public void aHandWiderThanTheScreenScrollsToTheCursor() throws Exception {
        Phone.pause(b);
        // Seven clubs are wider than the screen; the phone holds two cards and the deck is empty.
        Phone.layOut(b, card(SPADES, 8),
                new int[] {card(CLUBS, 0), card(CLUBS, 1), card(CLUBS, 2), card(CLUBS, 3), card(CLUBS, 4),
                        card(CLUBS, 5), card(CLUBS, 6)},
                new int[] {card(HEARTS, 2), card(SPADES, 3)}, deckOf(0));
        b.turnPhase = 1;
        b.playerTurn = true;
        Phone.press('0');
        // With seven cards the cursor starts in the middle, column 3 (7 / 2 rounded down).
        assertEquals(3, b.cursorCol);
        Phone.press('4');
        Phone.press('4');
        Phone.press('4');
        assertEquals(0, b.cursorCol);
        // At the leftmost card the hand shows more to the right and none to the left, with a
        // negative scroll offset.
        Phone.waitFor("the hand to scroll", new Phone.Condition() {
            public boolean holds() {
                return b.scrollOffset < 0 && b.moreRight && !b.moreLeft;
            }
        });
    }

    @Test
    public void thePhoneThatCannotBeatAsksForMoreThenTakesAll() throws Exception {
        Phone.pause(b);
        // The phone's hearts 2, diamonds 3 and clubs 4 are below the two kings of rank 7, and it
        // holds no spade, so it cannot beat either king.
        Phone.layOut(b, card(SPADES, 8),
                new int[] {card(HEARTS, 7), card(DIAMONDS, 7), card(CLUBS, 0)},
                new int[] {card(HEARTS, 2), card(DIAMONDS, 3), card(CLUBS, 4)}, deckOf(0));
        b.turnPhase = 1;
        b.playerTurn = true;
        Phone.press('0');
        // One step left from the middle column puts the cursor on the king of hearts.
        Phone.press('4');
        Phone.waitFor("the cursor on the king of hearts", new Phone.Condition() {
            public boolean holds() {
                return b.hoverSlot == Phone.cellOf(b, card(HEARTS, 7));
            }
        });
        Phone.press('5');
        waitUntil("the phone's question", 1, true);
        // choosingHint stays set while the phone, unable to beat, asks the player for more cards;
        // its bubble shows the question.
        assertTrue(b.choosingHint);
        assertNotNull("the question shows", b.bubbleImage);
        // '6' closes the bubble but does not end the choice, and the cursor then reaches the king
        // of diamonds to its right.
        Phone.press('6');
        assertNull("a key closes the bubble", b.bubbleImage);
        assertTrue(b.choosingHint);
        Phone.waitFor("the cursor on the king of diamonds", new Phone.Condition() {
            public boolean holds() {
                return b.hoverSlot == Phone.cellOf(b, card(DIAMONDS, 7));
            }
        });
        // Adding the second king ends the choice: the phone takes both, going from 3 to 5 cards,
        // and the player attacks again.
        Phone.press('5');
        Phone.waitFor("the phone to take both kings", new Phone.Condition() {
            public boolean holds() throws Exception {
                return b.slotCounts[2] == 5 && Phone.settled(b);
            }
        });
        assertFalse(b.choosingHint);
        assertEquals("the player attacks again", 1, b.turnPhase);
        assertTrue(b.playerTurn);
    }
}
