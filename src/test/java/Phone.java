import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in this JVM in MicroEmulator's headless host (RMS in memory) and presses its
 * keys through the host's display, whose event thread hands them to the current canvas.
 */
final class Phone {

    static DisplayAccess display;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the intro's sound question. */
    static void start() throws Exception {
        // The property is set before the host loads any AWT class.
        System.setProperty("java.awt.headless", "true");
        // The MIDlet loads through the test's class loader, so the statics the tests read are the
        // ones it runs on.
        Headless.main(new String[] {"--usesystemclassloader", "dur"});
        // Every key that press sends goes through this display.
        display = MIDletBridge.getMIDletAccess(dur.instance).getDisplayAccess();
        waitFor("the intro", new Condition() {
            public boolean holds() {
                return dur.game != null && dur.game.subMenu != null && dur.game.subMenu.running
                        && MenuCanvas.introShowing;
            }
        });
    }

    /** Starts the MIDlet and answers the intro with sound off: the main menu is open. */
    static MenuCanvas startToMenu() throws Exception {
        start();
        // '6' answers the intro's question with sound off.
        press('6');
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return !MenuCanvas.introShowing;
            }
        });
        return dur.game.subMenu;
    }

    /** Waits for the help or credits panel to open (true) or close (false). */
    static void waitForPanel(final MenuCanvas menu, final boolean open) throws Exception {
        waitFor(open ? "the panel" : "the menu", new Condition() {
            public boolean holds() {
                return menu.loading == open;
            }
        });
    }

    /** Waits until the dealt round waits for the player's key. */
    static void waitForPlayersMove(final BoardCanvas b) throws Exception {
        waitFor("the player's move", new Condition() {
            public boolean holds() throws Exception {
                return !b.dealing && b.turnPhase == 1 && settled(b);
            }
        });
    }

    /** Starts the MIDlet with sound off and opens a round. */
    static BoardCanvas startRound() throws Exception {
        startToMenu();
        return newRound();
    }

    /** From the main menu: new game, then the level choice; waits for the deal to begin. */
    static BoardCanvas newRound() throws Exception {
        // The first '5' picks new game and the second confirms the level choice.
        press('5');
        press('5');
        final BoardCanvas board = dur.game;
        waitFor("a round", new Condition() {
            public boolean holds() {
                return !BoardCanvas.inSubMenu && board.updating && board.cells != null;
            }
        });
        return board;
    }

    /** Pauses a round with '*' (a first press may only close a speech bubble). */
    static void pause(BoardCanvas b) throws Exception {
        // Five tries at most, so a board that never pauses fails instead of hanging.
        for (int i = 0; i < 5 && !b.pausing; i++) {
            press('*');
        }
        if (!b.pausing) {
            throw new AssertionError("no pause");
        }
    }

    /** Opens the in-game menu with '#' (a first press may only close a speech bubble). */
    static void openMenu(BoardCanvas b) throws Exception {
        for (int i = 0; i < 5 && !b.menuOpen; i++) {
            press('#');
        }
        if (!b.menuOpen) {
            throw new AssertionError("no menu");
        }
    }

    /** A card's code: suit 0 to 3, rank 0 (six) to 8 (ace). */
    static int card(int suit, int rank) {
        // For example, card(2, 0) is 18 and card(0, 8) is 8.
        return suit * 9 + rank;
    }

    /**
     * Lays out a dealt board on a paused or unstarted canvas: the player's hand, the phone's, the
     * deck (drawn from its start) and the trump card, which lies last under the deck when the deck
     * holds it. Every other card is discarded. Talk is off, so that no bubble takes a key.
     */
    static void layOut(BoardCanvas b, int trump, int[] player, int[] phone, int[] deck) {
        // The cells fill in this order: the player's hand, the phone's hand, the discards, the
        // deck, then the trump. The deck draws from its lowest cell.
        b.cells = new int[9][36];
        b.slotCounts = new int[9];
        boolean[] placed = new boolean[36];
        int index = 0;
        index = place(b, player, 1, index, placed);
        index = place(b, phone, 2, index, placed);
        // For example, 3 + 3 + 11 cards leave 19 discards.
        int discarded = 36 - player.length - phone.length - deck.length;
        for (int c = 0; c < 36 && discarded > 0; c++) {
            // The trump and the deck's cards are kept out of the discards so that each is placed
            // only once.
            if (!placed[c] && c != trump && !contains(deck, c)) {
                index = place(b, new int[] {c}, 0, index, placed);
                discarded--;
            }
        }
        // A trump that no one holds and the deck does not have is discarded. The loop above left
        // one discard for it.
        if (!placed[trump] && !contains(deck, trump)) {
            index = place(b, new int[] {trump}, 0, index, placed);
        }
        for (int i = 0; i < deck.length; i++) {
            if (deck[i] != trump) {
                index = place(b, new int[] {deck[i]}, 4, index, placed);
            }
        }
        // A trump in the deck takes the highest cell, so it is drawn last.
        if (contains(deck, trump)) {
            place(b, new int[] {trump}, 4, index, placed);
        }
        // Each card is on the board once, so exactly one cell matches.
        for (int i = 0; i < 36; i++) {
            if (b.cells[0][i] * 9 + b.cells[1][i] == trump) {
                b.selectedCell = i;
            }
        }
        b.dealing = false;
        b.dealDone = true;
        b.dealRounds = 0;
        b.turnCount = 1;
        b.moveCount = 0;
        b.comboCount = 0;
        b.undoPending = false;
        b.pendingUndo = false;
        b.choosingHint = false;
        b.bubbleImage = null;
        b.dragX = b.startX;
        b.dragLastX = b.dragX;
        b.dragY = b.startY;
        b.scrollOffset = 0;
        BoardCanvas.levelGroup |= 16;
    }

    private static int place(BoardCanvas b, int[] cards, int state, int index, boolean[] placed) {
        for (int i = 0; i < cards.length; i++, index++) {
            b.cells[0][index] = cards[i] / 9;
            b.cells[1][index] = cards[i] % 9;
            // Lanes 2, 3 and 8 all start at the state, and slotCounts is indexed by that state.
            b.cells[2][index] = state;
            b.cells[3][index] = state;
            b.cells[8][index] = state;
            b.slotCounts[state]++;
            placed[cards[i]] = true;
        }
        return index;
    }

    private static boolean contains(int[] cards, int card) {
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == card) {
                return true;
            }
        }
        return false;
    }

    /** The cell that holds a card. */
    static int cellOf(BoardCanvas b, int card) {
        for (int i = 0; i < 36; i++) {
            if (b.cells[0][i] * 9 + b.cells[1][i] == card) {
                return i;
            }
        }
        // -1 means the card is on no cell.
        return -1;
    }

    /** Calls one of the board's own private methods. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the class itself are searched, and the first one that matches
        // by name and argument count wins.
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                // Needed to call private methods.
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** No card is in flight. */
    static boolean settled(BoardCanvas b) throws Exception {
        // isMoving is private to the board, so it is called through reflection.
        return !((Boolean) call(b, "isMoving")).booleanValue();
    }

    /** A key held for a moment, shorter than the first repeat. */
    static void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        // The second pause lets the event thread handle the release before the next press.
        Thread.sleep(150);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Twenty seconds at most, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
