/*
 * Tests the rule methods of boards that no thread drives, calling their private methods by name
 * through Phone.call after laying out cards by hand. The host is started once with sound off, and
 * each test gets a new board with level and top level at 1 and eight levels. The cases cover
 * attacking and beating, taking and discarding with their refill order, the end of a round and the
 * level changes it makes, the two-byte encoding of shorts, and a save loaded back into a new
 * board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a board canvas of its own that no thread runs; spades are trumps. */
public class RulesTest {

    static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;
    /**
     * A new board per test, made in newBoard; tests that end more than one round replace it by
     * hand.
     */
    BoardCanvas b;

    @BeforeClass
    public static void startHost() throws Exception {
        Phone.start();
        TextStore.soundOn = false;
    }

    @Before
    public void newBoard() {
        b = new BoardCanvas();
        TextStore.level = 1;
        TextStore.topLevel = 1;
        // Eight levels, so level 8 is the last one in the group test below.
        BoardCanvas.levelCount = 8;
    }

    static int card(int suit, int rank) {
        return Phone.card(suit, rank);
    }

    /**
     * Moves any card to the table (state 3) by hand and keeps slotCounts in step: the count of the
     * card's old state drops and the table's rises, while lane 8 records the side that played it,
     * 1 for the player or 2 for the phone.
     */
    void toTable(int card, int side) {
        int cell = Phone.cellOf(b, card);
        b.slotCounts[b.cells[2][cell]]--;
        b.slotCounts[3]++;
        b.cells[2][cell] = 3;
        b.cells[3][cell] = 3;
        b.cells[8][cell] = side;
    }

    /**
     * Looks up the card's cell, calls the named private rule with that index, and unboxes its
     * Boolean answer.
     */
    boolean rule(String name, int card) throws Exception {
        return ((Boolean) Phone.call(b, name, Integer.valueOf(Phone.cellOf(b, card)))).booleanValue();
    }

    @Test
    public void anAttackNeedsARankOnTheTableOrAnEmptyTable() throws Exception {
        // On an empty table any card may lead, so the clubs 1 is playable first.
        Phone.layOut(b, card(SPADES, 8), new int[] {card(HEARTS, 0), card(CLUBS, 0), card(CLUBS, 1)},
                new int[] {card(HEARTS, 2)}, new int[] {card(SPADES, 8)});
        assertTrue(rule("canPlaceAt", card(CLUBS, 1)));
        // With the hearts 0 on the table only another rank 0 may be added: clubs 0 yes, clubs 1
        // no.
        toTable(card(HEARTS, 0), 1);
        assertTrue("the same rank", rule("canPlaceAt", card(CLUBS, 0)));
        assertFalse("another rank", rule("canPlaceAt", card(CLUBS, 1)));
    }

    @Test
    public void aCardBeatsByAHigherOneOfItsSuitOrByATrump() throws Exception {
        Phone.layOut(b, card(SPADES, 8), new int[] {card(HEARTS, 4)},
                new int[] {card(HEARTS, 5), card(HEARTS, 3), card(DIAMONDS, 8), card(SPADES, 0)},
                new int[] {card(SPADES, 8)});
        // Hearts 4 on the table in phase 2: hearts 5 beats it, hearts 3 is lower, diamonds 8 is
        // another suit, and spades 0 is a trump.
        toTable(card(HEARTS, 4), 1);
        b.turnPhase = 2;
        assertTrue("higher, same suit", rule("isBetterSlot", card(HEARTS, 5)));
        assertFalse("lower, same suit", rule("isBetterSlot", card(HEARTS, 3)));
        assertFalse("another suit", rule("isBetterSlot", card(DIAMONDS, 8)));
        assertTrue("the lowest trump", rule("isBetterSlot", card(SPADES, 0)));
        // Of the two cards that beat, playBestCard plays the hearts 5 and keeps the trump, and the
        // beaten card's lane 8 then reads 3.
        assertTrue("the phone beats with its lowest card that will do",
                ((Boolean) Phone.call(b, "playBestCard")).booleanValue());
        assertEquals(3, b.cells[2][Phone.cellOf(b, card(HEARTS, 5))]);
        assertEquals("the beaten card is marked", 3, b.cells[8][Phone.cellOf(b, card(HEARTS, 4))]);
    }

    @Test
    public void aTrumpIsBeatenOnlyByAHigherTrump() throws Exception {
        Phone.layOut(b, card(SPADES, 8), new int[] {card(SPADES, 2)},
                new int[] {card(SPADES, 1), card(SPADES, 3), card(HEARTS, 8)}, new int[] {card(SPADES, 8)});
        // Spades are trumps: on spades 2 only spades 3 beats, since spades 1 is lower and the
        // hearts ace is no trump.
        toTable(card(SPADES, 2), 1);
        b.turnPhase = 2;
        assertTrue(rule("isBetterSlot", card(SPADES, 3)));
        assertFalse(rule("isBetterSlot", card(SPADES, 1)));
        assertFalse("an ace of another suit", rule("isBetterSlot", card(HEARTS, 8)));
    }

    @Test
    public void takingGivesTheTableToTheDefenderWhoLosesTheAttack() throws Exception {
        Phone.layOut(b, card(SPADES, 8), new int[] {card(CLUBS, 0), card(CLUBS, 1), card(CLUBS, 2),
                card(CLUBS, 3), card(CLUBS, 4), card(CLUBS, 5)},
                new int[] {card(HEARTS, 0), card(HEARTS, 1)}, new int[] {card(DIAMONDS, 0), card(SPADES, 8)});
        toTable(card(HEARTS, 0), 2);
        b.turnPhase = 2;
        b.playerTurn = false;
        // In phase 2 with the phone to move, takeTable for side 1 leaves the card on the table.
        Phone.call(b, "takeTable", Integer.valueOf(1));
        assertEquals("only the side in its phase takes", 3, b.cells[3][Phone.cellOf(b, card(HEARTS, 0))]);
        b.turnPhase = 1;
        // In phase 1 the player takes the hearts 0 into lane 3; its hand then holds seven, so the
        // phone draws the deck's first card, the diamonds 0.
        Phone.call(b, "takeTable", Integer.valueOf(1));
        assertEquals(1, b.cells[3][Phone.cellOf(b, card(HEARTS, 0))]);
        assertEquals("the player's hand is full: the phone draws", 2, b.cells[3][Phone.cellOf(b, card(DIAMONDS, 0))]);
        assertEquals("the phone attacks again", 2, b.turnPhase);
        assertTrue(b.playerTurn);
        // The turn count goes from layOut's 1 to 2.
        assertEquals(2, b.turnCount);
    }

    @Test
    public void aDiscardEndsTheAttackAndTheAttackerDrawsFirst() throws Exception {
        Phone.layOut(b, card(SPADES, 8), new int[] {card(CLUBS, 0), card(CLUBS, 1), card(CLUBS, 2),
                card(CLUBS, 3), card(CLUBS, 4)},
                new int[] {card(HEARTS, 1)}, new int[] {card(DIAMONDS, 0), card(SPADES, 8)});
        // Hearts 0 played by the player and hearts 3 by the phone, both taken from the discarded
        // cards.
        toTable(card(HEARTS, 0), 1);
        toTable(card(HEARTS, 3), 2);
        b.turnPhase = 1;
        // After the discard the attacker, holding 5, draws the diamonds 0 first, and the phone,
        // holding 1, gets the trump that lies last.
        Phone.call(b, "discardPile", Integer.valueOf(1));
        assertEquals(0, b.cells[3][Phone.cellOf(b, card(HEARTS, 0))]);
        assertEquals(0, b.cells[3][Phone.cellOf(b, card(HEARTS, 3))]);
        assertEquals("the attacker draws the deck's first card", 1, b.cells[3][Phone.cellOf(b, card(DIAMONDS, 0))]);
        assertEquals("the defender gets the trump, which comes last", 2, b.cells[3][Phone.cellOf(b, card(SPADES, 8))]);
        assertEquals("the phone attacks", 2, b.turnPhase);
        assertTrue(b.playerTurn);
    }

    /**
     * Lays out a round with an empty deck, sets turnCount to 2 and nextCheckTime to 0 as the retry
     * below also does, and runs the win check once.
     */
    void endRound(int[] player, int[] phone) throws Exception {
        Phone.layOut(b, card(SPADES, 8), player, phone, new int[0]);
        b.turnCount = 2;
        b.nextCheckTime = 0;
        Phone.call(b, "checkWinLose");
    }

    @Test
    public void theRoundEndsWhenASideHasNoCardsOnceTheDeckIsEmpty() throws Exception {
        // The deck still holds the trump, so an empty player hand does not end the round.
        Phone.layOut(b, card(SPADES, 8), new int[0], new int[] {card(HEARTS, 0), card(HEARTS, 1)},
                new int[] {card(SPADES, 8)});
        b.turnCount = 2;
        Phone.call(b, "checkWinLose");
        assertFalse("cards in the deck", b.transitioning);
        endRound(new int[] {card(CLUBS, 0)}, new int[] {card(HEARTS, 0), card(HEARTS, 1)});
        assertFalse("both hold cards", b.transitioning);
        // With the phone on one card and the player on none, the first check only sets
        // stuckWarned; a second one with retryPending set and no wait ends the round.
        endRound(new int[0], new int[] {card(HEARTS, 0)});
        assertFalse("with one card left it waits first", b.transitioning);
        assertTrue(b.stuckWarned);
        b.retryPending = true;
        b.nextCheckTime = 0;
        Phone.call(b, "checkWinLose");
        assertTrue(b.transitioning);
    }

    @Test
    public void winningRaisesTheLevelAndLosingLowersIt() throws Exception {
        // loseCount rises on a player win and winCount on a loss, as the asserts show, so the
        // locals are named for the player.
        int wins = BoardCanvas.loseCount;
        int losses = BoardCanvas.winCount;
        endRound(new int[0], new int[] {card(HEARTS, 0), card(HEARTS, 1)});
        assertTrue(b.playerWinning);
        assertEquals(2, TextStore.level);
        assertEquals(wins + 1, BoardCanvas.loseCount);
        // A fresh board for each further round, since the one before has ended.
        b = new BoardCanvas();
        // A loss at level 2 goes back to 1, and a second loss stays at 1.
        endRound(new int[] {card(HEARTS, 0), card(HEARTS, 1)}, new int[0]);
        assertTrue(b.loseFlag);
        assertEquals(1, TextStore.level);
        assertEquals(losses + 1, BoardCanvas.winCount);
        b = new BoardCanvas();
        endRound(new int[] {card(HEARTS, 0), card(HEARTS, 1)}, new int[0]);
        assertEquals("never below level 1", 1, TextStore.level);
    }

    @Test
    public void pastTheLastLevelTheGroupAdvancesAndAfterTheThirdGoesBack() throws Exception {
        // A win at level 8 of 8 wraps to level 1 with mode 0 and levelDone set, and the group bits
        // give 17 with the talk bit kept.
        TextStore.level = 8;
        TextStore.topLevel = 8;
        endRound(new int[0], new int[] {card(HEARTS, 0), card(HEARTS, 1)});
        assertEquals(1, TextStore.level);
        assertEquals("the talk flag stays", 17, BoardCanvas.levelGroup);
        assertEquals(0, TextStore.mode);
        assertTrue(b.levelDone);
        b = new BoardCanvas();
        TextStore.level = 8;
        TextStore.topLevel = 8;
        // After the third such win the group bits are back to 0, leaving 16, and levelDone stays
        // false.
        endRound(new int[0], new int[] {card(HEARTS, 0), card(HEARTS, 1)});
        b = new BoardCanvas();
        TextStore.level = 8;
        TextStore.topLevel = 8;
        endRound(new int[0], new int[] {card(HEARTS, 0), card(HEARTS, 1)});
        assertEquals(16, BoardCanvas.levelGroup);
        assertFalse("5 then opens the menu", b.levelDone);
    }

    @Test
    public void shortsSurviveTheSaveEncoding() throws Exception {
        // Both ends of a signed 16-bit short, -1, 0 and the byte edge at 255 and 256, each encoded
        // to two bytes and decoded back to the same int.
        int[] values = {-32768, -2, -1, 0, 255, 256, 32767};
        for (int i = 0; i < values.length; i++) {
            byte[] v = (byte[]) Phone.call(b, "encodeShort", Integer.valueOf(values[i]));
            assertEquals(Integer.valueOf(values[i]), Phone.call(b, "decodeShort", Byte.valueOf(v[0]), Byte.valueOf(v[1])));
        }
    }

    @Test
    public void aSavedRoundLoadsBackAsItWasAndOnlyForItsLevel() throws Exception {
        Phone.layOut(b, card(SPADES, 8), new int[] {card(CLUBS, 0), card(CLUBS, 1)},
                new int[] {card(HEARTS, 2)}, new int[] {card(DIAMONDS, 0), card(SPADES, 8)});
        toTable(card(HEARTS, 0), 1);
        // Negative values in lane 4 and in dragX check that signed numbers survive the save.
        b.cells[4][0] = -30;
        b.turnPhase = 2;
        b.playerTurn = false;
        // 200 lies past a signed byte's top of 127.
        b.turnCount = 200;
        b.dragX = -21;
        b.choosingHint = true;
        Phone.call(b, "saveGameState");
        int[][] cells = new int[9][];
        for (int lane = 0; lane < 9; lane++) {
            cells[lane] = (int[]) b.cells[lane].clone();
        }
        int[] counts = (int[]) b.slotCounts.clone();
        int selected = b.selectedCell;

        BoardCanvas loaded = new BoardCanvas();
        loaded.cells = new int[9][36];
        loaded.slotCounts = new int[9];
        // loadGameState returns false on a load; the copies taken before are then compared lane by
        // lane, with counts, selected cell, phase, side, turn count, drag and choice flag.
        assertFalse(((Boolean) Phone.call(loaded, "loadGameState")).booleanValue());
        for (int lane = 0; lane < 9; lane++) {
            assertEquals("lane " + lane, Arrays.toString(cells[lane]), Arrays.toString(loaded.cells[lane]));
        }
        assertEquals(Arrays.toString(counts), Arrays.toString(loaded.slotCounts));
        assertEquals(selected, loaded.selectedCell);
        assertEquals(2, loaded.turnPhase);
        assertFalse(loaded.playerTurn);
        assertEquals(200, loaded.turnCount);
        assertEquals(-21, loaded.dragX);
        assertTrue(loaded.choosingHint);

        // With the stored level now 2, a save made at level 1 is refused: the load returns true
        // and the player's slot count stays 0.
        TextStore.level = 2;
        TextStore.saveAll();
        BoardCanvas other = new BoardCanvas();
        other.cells = new int[9][36];
        other.slotCounts = new int[9];
        assertTrue("a save of another level is not loaded",
                ((Boolean) Phone.call(other, "loadGameState")).booleanValue());
        assertEquals(0, other.slotCounts[1]);
    }
}
