/*
 * Runs a two-sided card game on a MIDP canvas, with side 1 driven by the number keys and side 2
 * played by code from runFrame. The game thread loops in run(). Key events only record state
 * (lastKey, keyDown, keyHeld, keyRepeat); run() turns that state into timed repeats for
 * handleKeyAction, then calls runFrame, which deals, lets side 2 act, animates cards and repaints,
 * each frame lasting at least 77 ms. Every card is a column of cells, a 9-lane by 36-card table
 * whose lane 2 is the card's state and lane 3 the state it is heading for, and slotCounts must
 * count lane 2 exactly, because cellsInState sizes its arrays from it. While inSubMenu is set,
 * painting, keys and the loop go to the MenuCanvas instead. saveGameState and loadGameState keep a
 * resumable game in TextStore.data using one shared byte layout.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that gameThread, built in the constructor, runs this object's run() as
 * the game loop; the static fields keep their values across canvases and serve static paths such
 * as playSound.
 */
public final class BoardCanvas extends BaseCanvas implements Runnable {

    // layout
    int screenHeight;
    /**
     * Key code that toggles the in-game menu; keyPressed remaps soft key -7 to it, and it starts
     * as KEY_POUND.
     */
    int actionKey;
    int screenWidth;
    /**
     * Parsed once in run() from the "st" resource; drawMenu reads row 2 as the menu labels, and
     * its last two entries as alternate labels.
     */
    static String[][] texts;
    Image arrowImage;
    boolean drawBuffered;
    boolean wrapEnabled;
    boolean outlineEnabled;
    boolean useBackground;
    boolean shadowText;
    /**
     * Per-sprite table indexed [field][sprite]: fields 0 and 1 are the sprite's x and y in the
     * sheet (read unsigned), and fields 2 and 3 are the width and height used as the clip.
     */
    byte[][] spriteData;
    boolean running;
    int menuCount;
    int menuIndex;
    boolean menuOpen;
    boolean needsRedraw;
    /**
     * Cell index of the hand card under the cursor, set by drawLayout while the cursor blink is
     * on; playSlot plays this card for side 1.
     */
    int hoverSlot;
    boolean scrollLeft;
    boolean scrollRight;
    int textWidth;
    /**
     * The low part is a group 0..2 that adds 20 to pickBias per step; adding 16 is a flag toggled
     * by menu item 2, which keeps sayLine quiet and switches that item's label.
     */
    static byte levelGroup;
    Image scratchImage;
    boolean gameEnded;
    boolean transitioning;
    boolean introDone;
    boolean hintShown;
    boolean overlayDone;
    int introFrame;
    boolean stuckWarned;
    boolean retryPending;
    long stuckStart;
    int bgBlue;
    int bgGreen;
    int bgRed;
    boolean skipAnim;
    int boardHeight;
    boolean updating;
    boolean pausing;
    Image backgroundImage;
    int turnCount;
    int panelHeight;
    int moveCount;
    boolean keyHeld;
    boolean keyRepeat;
    /**
     * Cursor position among side 1's cards in drawing order, wrapped into 0..slotCounts[1]-1 by
     * updateScroll.
     */
    int cursorCol;
    int cellCount;
    int lastCell;
    int rowCount;
    int lastKey;
    /**
     * Index of the card whose suit outranks the others, or -1 until chooseStartCard picks it;
     * swapCells keeps it pointing at the same card when cards trade places.
     */
    int selectedCell;
    boolean dealDone;
    boolean keyIdle;
    boolean keyReleasedFlag;
    boolean keyDown;
    boolean moreLeft;
    boolean moreRight;
    /**
     * Shifts the hand row by whole card spacings; updateScroll moves it one step per frame while
     * drawLayout reports the cursor card off screen.
     */
    byte scrollOffset;
    boolean cursorBlink;
    boolean flashOn;
    /**
     * Number of cards in each state, indexed by state; every change to a card's lane 2 must move
     * one count as well.
     */
    int[] slotCounts;
    static byte reserveCount;
    int gridWidth;
    int lastSlotCount;
    int comboCount;
    static int menuMusic;
    static int saveSize;
    static int levelCount;
    static int textLength = 4800;
    boolean loseFlag;
    boolean lockedSlots;
    /**
     * Indexed [lane][card]: lane 0 suit 0..3, 1 rank 0..8, 2 current state, 3 target state, 4 and
     * 5 drawn position, 6 and 7 target position, 8 the state the card last left. States: 0 where
     * discardPile sends cards, 1 and 2 the two hands, 3 the table or in flight, 4 the deck.
     */
    int[][] cells;
    static boolean inSubMenu;
    MenuCanvas subMenu;
    int pageRows;
    private Random random;
    static String recordName;
    boolean pendingUndo;
    Image spriteImage;
    int lastLevelShown;
    long lastFlipTime;
    long lastBlinkTime;
    /**
     * Signed percentage read by findCellIndex: its size is the chance that a draw is biased and
     * its sign picks which side gets high cards; startLevel sets it from the level and group.
     */
    int pickBias;
    /**
     * Number of 3 ms waits in run() before a held key repeats; fastRepeatDelay (70 steps, about
     * 210 ms) follows a fresh press and slowRepeatDelay (20 steps, about 60 ms) applies to later
     * repeats.
     */
    long repeatDelay;
    long fastRepeatDelay;
    long slowRepeatDelay;
    public static SoundPlayer[] sounds;
    /**
     * True while the side named by turnPhase opens or adds cards, false while it must answer the
     * other side's cards; switchTurn flips it, and discardPile and takeTable set it back to true.
     */
    boolean playerTurn;
    static byte winCount;
    static byte loseCount;
    /**
     * Side that acts next: 1 for the key-driven side, 2 for the side runFrame plays, and 0 while
     * dealing until chooseTurn sets it. playSlot, discardPile and takeTable ignore calls for the
     * other side.
     */
    int turnPhase;
    boolean exiting;
    boolean levelDone;
    boolean needsPaint;
    Graphics bufferGraphics;
    boolean needsSave;
    Image bufferImage;
    /**
     * While false, drawLayout spreads the deck and side 2's cards wider; moveCell and dealCard
     * clear it, and runFrame sets it again 1700 ms after the last such move.
     */
    boolean compactMode = true;
    boolean lastCompact;
    Image faceImage;
    /**
     * One byte per talk line: the high nibble is the face column and the low nibble the face row
     * in faceImage, split apart by sayLine.
     */
    static byte[] lineFaces;
    long compactOffTime;
    /**
     * Sound id queued by animateCards and played by run() after the frame, or -1 when none is
     * queued.
     */
    int pendingSound;
    /**
     * cardWidth is used as the vertical card size and cardHeight as the horizontal one throughout
     * the layout code.
     */
    int cardWidth;
    int cardCenterY;
    int cardHeight;
    int cardHalfW;
    int dealRounds;
    int dealSide;
    boolean dealing;
    long startTime;
    boolean firstFrame;
    boolean needsInit;
    long lastDealTime;
    Image bubbleImage;
    Thread gameThread;
    long nowMillis;
    int[][] talkTable;
    long introStart;
    long lastLineTime;
    static String[][] talkLines;
    /**
     * Marks talk lines already shown; it is static, so the marks last across levels until sayLine
     * resets a range.
     */
    static boolean[] usedLines;
    long nextCheckTime;
    int panelTop;
    boolean undoPending;
    boolean choosingHint;
    boolean playerWinning;
    int dragX;
    int dragLastX;
    int startX;
    /**
     * Column and row, counted from 1, of the face that paint cuts from faceImage; 0 or negative
     * values place the image outside the 15x15 clip, so no face shows.
     */
    int faceCol;
    int topOffset;
    int dragY;
    int startY;
    int faceRow;
    boolean useMenuPanel;

    static {
        // levelCount is overwritten by startLevel (8 with the story on, 20 with it off); menuMusic
        // is both the highest sound id and the id that loadSound maps to "/mm.mid".
        saveSize = 768;
        recordName = "DR2";
        reserveCount = 3;
        menuMusic = 3;
        levelGroup = 0;
        loseCount = 0;
        winCount = 0;
        levelCount = 8;
        inSubMenu = false;
    }

    public BoardCanvas() {
        transitioning = false;
        introDone = false;
        hintShown = false;
        lockedSlots = false;
        dealing = true;
        pickBias = 0;
        dealDone = false;
        cursorCol = 0;
        cursorBlink = false;
        gameEnded = false;
        menuOpen = false;
        shadowText = false;
        wrapEnabled = true;
        outlineEnabled = true;

        // Screen size is read once here, and every layout value below derives from these two
        // numbers.
        screenWidth = getWidth();
        screenHeight = getHeight();

        // With these sizes cardHalfW is 21, half the horizontal size, and cardCenterY is 27, half
        // the vertical size.
        cardHeight = 42;
        cardWidth = 54;
        cardHalfW = cardHeight / 2;
        cardCenterY = cardWidth / 2;

        useMenuPanel = true;
        useBackground = false;

        bgRed = 0;
        bgGreen = 100;
        bgBlue = 255;

        // Nine lanes per card and 36 cards; slotCounts is indexed by state but sized by the lane
        // count, which covers states 0..4.
        rowCount = 9;
        cellCount = 36;
        lastCell = cellCount - 1;
        slotCounts = new int[rowCount];
        selectedCell = -1;

        random = new Random();

        topOffset = 0;
        boardHeight = screenHeight;

        gridWidth = 42;
        pageRows = 10;
        hoverSlot = 0;
        moreLeft = false;
        moreRight = false;
        scrollLeft = false;
        scrollRight = false;
        scrollOffset = 0;
        drawBuffered = false;

        firstFrame = true;
        panelTop = 60;
        menuIndex = 0;
        menuCount = 8;
        textWidth = 0;
        needsRedraw = true;

        introStart = 0L;
        introFrame = 0;
        overlayDone = false;
        needsInit = true;
        needsPaint = false;
        lastFlipTime = 0L;
        lastBlinkTime = 0L;
        flashOn = false;
        compactOffTime = 0L;
        lastCompact = true;

        stuckStart = 0L;
        stuckWarned = false;
        retryPending = false;
        playerWinning = false;
        skipAnim = false;
        loseFlag = false;
        nextCheckTime = 0L;
        lastSlotCount = 0;

        repeatDelay = 3L;
        fastRepeatDelay = 70L;
        slowRepeatDelay = 20L;

        updating = false;
        running = false;
        pendingSound = -1;
        lastLevelShown = -1;

        startTime = 0L;
        nowMillis = 0L;
        lastLineTime = 0L;
        lastDealTime = 0L;
        dealRounds = 6;
        dealSide = 2;
        choosingHint = false;
        pendingUndo = false;
        comboCount = 0;
        undoPending = false;

        playerTurn = true;
        turnPhase = 0;
        moveCount = 0;
        turnCount = 0;

        dragLastX = 0;
        // Table cards are placed from this point, half a card off the left edge and vertically
        // centred; resetTurn returns the drag position here.
        startX = -cardHalfW;
        startY = screenHeight / 2 - cardCenterY;
        dragX = startX;
        dragY = startY;

        pausing = false;
        // keyPressed remaps soft key -7 to this key, and handleKeyAction toggles the menu on it.
        actionKey = Canvas.KEY_POUND;
        keyRepeat = false;
        keyHeld = false;
        lastKey = 0;
        keyDown = false;
        keyIdle = true;
        keyReleasedFlag = false;

        levelDone = false;
        exiting = false;
        needsSave = true;
        panelHeight = 96;

        MenuCanvas.initFonts();
        MenuCanvas.screenWidth = screenWidth;
        MenuCanvas.screenHeight = screenHeight;

        boardHeight = screenHeight;
        // Leaves 60 pixels below a full-height picture for the bottom panel; loadPicture can lower
        // panelHeight to the picture height, which makes the panel taller.
        panelHeight = screenHeight - 60;

        // The thread is only created here; start() starts it once the canvas has been made
        // current.
        gameThread = new Thread(this);
    }

    private final void runFrame() {
        // now is taken before any work, so the frame limiter at the end measures the whole frame,
        // painting included.
        long now = System.currentTimeMillis();
        nowMillis = now;
        if (updating) {
            // While dealing, cards are still being dealt from the deck; turn play and cursor
            // blinking only start once dealNext clears this flag.
            if (dealing) {
                chooseStartCard();
                dealNext();
                sortHand();
            } else {
                // The cursor blink toggles every 333 ms and flashOn every 555 ms; handleKeyAction
                // resets lastFlipTime so the cursor stays lit right after a move.
                if (nowMillis > lastFlipTime + 333L) {
                    lastFlipTime = nowMillis;
                    cursorBlink = !cursorBlink;
                }

                if (nowMillis > lastBlinkTime + 555L) {
                    lastBlinkTime = nowMillis;
                    flashOn = !flashOn;
                }

                // Side 2 gets a chance to act every frame; playSlot returns at once unless
                // turnPhase is 2 and no card is in flight.
                playSlot(2);
            }

            // Animation runs during dealing too, which is how dealt cards travel from the deck to
            // the hands.
            animateCards();
        }

        // compactMode comes back 1700 ms after it was last cleared; the first frame that sees it
        // cleared records the time.
        if (!compactMode) {
            if (lastCompact != compactMode) {
                compactOffTime = now;
                lastCompact = compactMode;
            } else if (now > compactOffTime + 1700L) {
                compactMode = true;
            }
        }

        // serviceRepaints waits until paint has run, so the picture matches the state this frame
        // left.
        repaint();
        serviceRepaints();

        // Runs after painting, so a scroll flag raised by drawLayout moves the hand on the next
        // frame.
        updateScroll();

        // frame limiter: keep each frame at least 77 ms long
        long end = System.currentTimeMillis();
        nowMillis = end;
        long elapsed = end - now;
        // Example: a frame that took 30 ms sleeps 47 ms more; a frame taking 77 ms or longer does
        // not sleep at all.
        if (elapsed < 77L) {
            try {
                Thread.sleep(77L - elapsed);
            } catch (Exception ignored) {
            }
        }
    }

    private static int unsignedByte(byte v) {
        // Maps a signed byte to 0..255, e.g. -1 to 255 and -128 to 128.
        return (v < 0) ? 256 + v : v;
    }

    /**
     * Starts a new round on the table: the next attacking card goes back to the first column, the
     * move count restarts and turnCount rises, which canPlayNow and checkWinLose read.
     */
    private final void resetTurn() {
        dragX = startX;
        dragLastX = dragX;
        dragY = startY;
        moveCount = 0;
        turnCount++;
    }

    private final void drawMenu(Graphics g) {
        int pad = 7;
        // With 10 labels, for example, item 1 shows label 9 when sound is off and item 2 shows
        // label 8 while levelGroup is 16 or more.
        int count = texts[2].length;

        // The widest label is measured once and cached in the field; the box is sized from it and
        // centred horizontally.
        if (this.textWidth <= 0) {
            for (int i = 0; i < count; i++) {
                int w;
                if ((w = MenuCanvas.textRenderer.getStringWidth(texts[2][i])) > this.textWidth) this.textWidth = w;
            }
        }

        int lineHeight;
        // Each line gets one pixel more than the font line height, and the block of menuCount
        // lines is centred in the board area below topOffset.
        int linesHeight = (lineHeight = MenuCanvas.textRenderer.getLineHeight() + 1) * menuCount;
        int textWidth = this.textWidth;
        int menuX = (screenWidth - textWidth) / 2;

        int lineY = topOffset + (boardHeight - linesHeight) / 2;

        g.setFont(MenuCanvas.menuFont);
        // Clipping to the board area keeps the box and outline inside it.
        g.setClip(0, topOffset, screenWidth, boardHeight);

        int prevColor = g.getColor();

        // background box
        g.setColor(132, 157, 136);
        g.fillRect(menuX - pad, lineY - pad, textWidth + pad + pad, linesHeight + pad + pad);
        g.setColor(0);
        g.drawRect(menuX - pad, lineY - pad, textWidth + pad + pad - 1, linesHeight + pad + pad - 1);

        // The arrow image is drawn half off the right edge, at the bottom of the board.
        if (arrowImage != null)
            g.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1),
                    topOffset + boardHeight - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);

        // draw each menu line
        for (int i = 0; i < menuCount; i++) {
            int textIndex = i;

            // sound and mode items show their alternate text
            if (i == 1 & !TextStore.soundOn) textIndex = count - 1;
            if (i == 2 & levelGroup >= 16) textIndex = count - 2;

            // highlight current menu item
            if (i == menuIndex) {
                g.setColor(0, 80, 0);
                g.fillRect(menuX - pad + 1, lineY, textWidth + pad + pad - 2, lineHeight);
            }

            g.setColor(0);
            String text = texts[2][textIndex];

            // dark outline around the text
            if (needsRedraw & shadowText) {
                for (int sy = -1; sy <= 1; sy++) {
                    for (int sx = -1; sx <= 1; sx++) {
                        // Draws the text once at each neighbouring offset; with wrapEnabled the
                        // diagonals are skipped, giving four copies instead of eight.
                        if (!(sx == 0 & sy == 0) && !(wrapEnabled & sx != 0 & sy != 0)) {
                            MenuCanvas.textRenderer.drawString(g, text, menuX + sx, lineY + sy,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }

            g.setColor(0xffffff);
            MenuCanvas.textRenderer.drawString(g, text, menuX, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += lineHeight;
        }

        g.setColor(prevColor);
        // Cleared after each draw while drawBoard sets it again, so the outline is drawn only on a
        // menu draw that follows a board draw.
        needsRedraw = false;
    }

    private final void loadSpriteData() {
        // The table is built once; later calls return at once.
        if (spriteData != null) return;

        byte[] data = TextStore.instance.readResource("cc", TextStore.spriteTableSize);
        // pageRows becomes the sprite count (gridWidth + 2 = 44); the resource lists six bytes per
        // sprite, sprite after sprite, and this loop turns that into one row per field.
        pageRows = gridWidth + 2;
        spriteData = new byte[6][pageRows + 2];
        int index = 0;
        for (int sprite = 0; sprite < pageRows; sprite++) {
            for (int field = 0; field < 6; field++) {
                spriteData[field][sprite] = data[index];
                index++;
            }
        }
    }

    private final void initCells() {
        // All 36 cards start in the deck (state 4), so every other count starts at zero.
        slotCounts[0] = 0;
        slotCounts[1] = 0;
        slotCounts[2] = 0;
        slotCounts[3] = 0;
        slotCounts[4] = 36;
        slotCounts[5] = 0;

        byte rank = 0;
        byte suit = 0;
        // Ranks 0..8 are filled within each suit before moving to the next suit, so card i gets
        // suit i / 9 and rank i % 9.
        for (int i = 0; i < cellCount; i++) {
            cells[0][i] = suit;
            cells[1][i] = rank;
            cells[2][i] = 4;
            cells[3][i] = 4;
            // Every deck card starts at the deck's right edge with lane 8 set to 4; lanes 6 and 7
            // keep their zero defaults.
            cells[4][i] = screenWidth - cardHeight;
            cells[5][i] = 0;
            cells[8][i] = 4;
            if (++rank > 8) {
                rank = 0;
                suit++;
            }
            if (suit > 3) suit = 0;
        }
    }

    private final void loadSprites() {
        loadSpriteData();
        // The sheet is loaded only when missing; a failed load leaves spriteImage null, and
        // drawCardSprite then fails inside its own catch and draws nothing.
        if (spriteImage != null) return;

        try {
            spriteImage = Image.createImage("/l.png");
        } catch (Exception e) {
        }
    }

    private final static void loadSound(int id) {
        // The array covers ids 0..menuMusic; an entry already present is kept, so each sound is
        // built once until releaseSounds runs.
        if (sounds == null) sounds = new SoundPlayer[menuMusic + 1];
        if (sounds[id] != null | isLoading()) return;

        String soundName = "/" + id + ".mid";

        // Ids below menuMusic come from files named by their number; menuMusic uses its own file
        // name.
        if (id == menuMusic) soundName = "/mm.mid";

        if (sounds[id] == null) sounds[id] = new SoundPlayer(soundName);
    }

    private static void loadAllSounds() {
        if (sounds == null) sounds = new SoundPlayer[menuMusic + 1];

        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] == null) {
                loadSound(i);
            }
        }
    }

    /**
     * Talk table holds 7 entries of (base index, range length, chance percent), stored entry
     * by entry and read as unsigned.
     */
    private final void loadTalkTable() {
        if (talkTable != null) return;

        // Event ids used elsewhere: 0 a turn change, 1 and 2 a side taking the table, 3 and 4 the
        // two round results, 5 each dealt card, 6 uneven hand sizes; playSlot also uses the line
        // just past event 6's range.
        talkTable = new int[3][7];
        byte[] data = TextStore.instance.readResource("tlkm", talkTable[0].length * talkTable.length);
        int index = 0;
        for (int col = 0; col < talkTable[0].length; col++) {
            for (int row = 0; row < talkTable.length; row++) {
                talkTable[row][col] = unsignedByte(data[index]);
                index++;
            }
        }
    }

    private final void switchTurn() {
        // Alternates 2 to 1 and 1 to 2; from 0 it also lands on 2.
        turnPhase--;
        if (turnPhase < 1) turnPhase = 2;

        playerTurn = !playerTurn;
        sayTurnLine();

        // Once checkWinLose has started waiting on a near-empty board, any turn change lets that
        // check end the round at its next run.
        if (stuckWarned) retryPending = true;
        undoPending = false;
    }

    private final void setOverlayDone() {
        overlayDone = true;
    }

    private final void drawIntro(Graphics g) {
        g.setClip(0, topOffset, screenWidth, boardHeight);
        try {
            // scratchImage only marks that this intro has started; startLevel clears it for the
            // next round.
            if (scratchImage == null) {
                scratchImage = Image.createImage(1, 1);
                introFrame = 0;
                if (!skipAnim) needsPaint = false;
            }

            if (!introDone) {
                g.setColor(0);
                if (!skipAnim)
                    for (int x = 0; x < screenWidth; x += 8)
                        g.drawLine(x + introFrame, 0, x + introFrame, screenHeight);

                // Nine frames in all, each shifting the lines one pixel; after that, run() waits
                // 777 ms before showing the arrow hint.
                introFrame++;

                // With introDone set, drawBoard stops drawing and run() stops updating the game.
                if (introFrame > 8) {
                    introStart = System.currentTimeMillis();
                    introDone = true;
                    needsPaint = true;
                }
            }
        } catch (Exception e) {
        }
    }

    private void releaseResources() {
        // Game state is dropped below, so gameEnded and running are set first to stop paint and
        // run() from using it.
        gameEnded = true;
        running = false;

        backgroundImage = null;

        if (needsSave)
            saveSettings();

        cells = null;
        slotCounts = null;
        spriteImage = null;
        bufferImage = null;
        bufferGraphics = null;
        random = null;
        arrowImage = null;

        // When quitting, the sub-menu is not opened.
        if (exiting) return;
        openSubMenu();
    }

    final void closeSubMenu() {
        inSubMenu = false;
        subMenu = null;
    }

    /**
     * A session resumed inside the sub-menu shows it without saving first; needsSave is then
     * restored.
     */
    final void start() {
        Display.getDisplay(dur.instance).setCurrent(this);
        if (inSubMenu) {
            needsSave = false;
            openSubMenu();
            needsSave = true;
        }
        running = true;
        // A Thread may be started only once, so start() must be called once per canvas.
        gameThread.start();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private static byte toSignedByte(int v) {
        // Inverse of unsignedByte for 0..255, e.g. 200 becomes -56.
        return (byte) (v > 127 ? v - 256 : v);
    }

    protected final void keyPressed(int keyCode) {
        // While the sub-menu is shown, keys go straight to it and none of the game's key state
        // changes.
        if (inSubMenu) {
            subMenu.setCommand(keyCode);
            return;
        }
        // Maps negative key codes to numeric keys (-1..-4 to 2, 8, 4 and 6; -5 or -6 to 5), so
        // later code tests only KEY_NUM values and actionKey.
        if (keyCode == -1) keyCode = Canvas.KEY_NUM2;
        if (keyCode == -2) keyCode = Canvas.KEY_NUM8;
        if (keyCode == -3) keyCode = Canvas.KEY_NUM4;
        if (keyCode == -4) keyCode = Canvas.KEY_NUM6;

        if (keyCode == -6 | keyCode == -5) keyCode = Canvas.KEY_NUM5;
        if (keyCode == -7) keyCode = actionKey;

        // Keys 5 and *, the action key, and any key while the menu is open fire once per press;
        // all other keys repeat while held.
        if (keyCode == Canvas.KEY_NUM5 | keyCode == Canvas.KEY_STAR | keyCode == actionKey | menuOpen) {
            keyHeld = true;
            keyRepeat = false;
        } else {
            keyRepeat = true;
            keyHeld = false;
        }

        // keyIdle false marks a press that has not yet been handled; keyReleased reads it so that
        // a quick tap is still handled once.
        keyIdle = false;
        lastKey = keyCode;
        keyDown = true;
        // A zero delay makes run() handle the new press on its next pass without waiting.
        repeatDelay = 0L;
    }

    protected final void keyReleased(int keyCode) {
        if (inSubMenu) {
            subMenu.clearInput();
            return;
        }
        // If the press was already handled, the key is cleared now; otherwise keyReleasedFlag lets
        // handleKeyFrame clear it right after its one pending handling.
        if (keyIdle) {
            lastKey = 0;
            repeatDelay = 0L;
        } else {
            keyReleasedFlag = true;
        }

        keyDown = false;
        repeatDelay = 0L;
    }

    private final void handleMenuKey() {
        // Game updates stop while the menu takes keys; run() turns updating back on once the menu
        // closes.
        updating = false;
        switch (lastKey) {
            case Canvas.KEY_NUM2:
                // Moving past the first item wraps to the last, and moving past the last wraps to
                // the first.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                    return;
                }
                break;
            case Canvas.KEY_NUM5:
                // Every selection marks the settings for saving by the next saveSettings caller.
                needsSave = true;
                switch (menuIndex) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        // Turning sound off also closes and drops every player.
                        TextStore.soundOn = !TextStore.soundOn;
                        if (!TextStore.soundOn) {
                            releaseSounds();
                        }
                        break;
                    case 2:
                        // Toggles the 16 flag of levelGroup without touching the group part below
                        // it.
                        if (levelGroup < 16) {
                            levelGroup += 16;
                            break;
                        }
                        levelGroup -= 16;
                        break;
                    case 3:
                        saveGameState();
                        menuOpen = false;
                        break;
                    case 4:
                        // startLevel(false) rebuilds the board and then loads the saved game if it
                        // matches the current level.
                        startLevel(false);
                        menuOpen = false;
                        break;
                    case 5:
                        TextStore.mode = 0;
                        saveSettings();
                        // Resets TextStore.mode, which saveGameState sets to 1, and saves it
                        // before dealing afresh.
                        startLevel(true);
                        menuOpen = false;
                        break;
                    case 6:
                        saveGameState();
                        exiting = false;
                        levelDone = false;
                        // The game is saved before the sub-menu takes over; exiting false lets a
                        // later releaseResources open the sub-menu again.
                        openSubMenu();
                        return;
                    case 7:
                        saveGameState();
                        exiting = true;
                        // exiting must be true before releaseResources so that it skips reopening
                        // the sub-menu.
                        releaseResources();
                        dur.quit();
                        return;
                    default:
                        break;
                }
                needsPaint = true;
                break;
            case Canvas.KEY_NUM8:
                menuIndex++;
                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private final void handleKeyAction() {
        // Marks the press as handled, which keyReleased reads.
        keyIdle = true;

        // any key dismisses the speech bubble first
        if (bubbleImage != null) {
            bubbleImage = null;
            faceCol = -16;
            // The key that closes a bubble is otherwise consumed; it still acts after the arrow
            // hint, or when it is key 2 during an open choosingHint offer.
            if (!hintShown & (lastKey != Canvas.KEY_NUM2 | !choosingHint)) return;
        }

        if (transitioning) {
            // Between rounds only 5 or the action key act, and only once the hint arrow shows: a
            // win with levelDone starts the next level, a win without it opens the sub-menu, and
            // any other result deals afresh.
            if (hintShown && (lastKey == Canvas.KEY_NUM5 || lastKey == actionKey)) {
                if (playerWinning) {
                    if (levelDone) {
                        startLevel(true);
                    } else {
                        openSubMenu();
                    }
                    return;
                }
                startLevel(true);
            }
            return;
        }

        // * pauses, and the next key of any kind unpauses and is consumed.
        boolean wasPausing = pausing;
        if (lastKey == Canvas.KEY_STAR & !pausing) {
            pausing = true;
        } else {
            pausing = false;
            if (wasPausing) return;
        }

        // When the action key opens the menu, handleMenuKey still runs with that key, which falls
        // to its default case.
        if (lastKey == actionKey) menuOpen = !menuOpen;

        if (menuOpen) {
            handleMenuKey();
            return;
        }

        needsPaint = true;

        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;

        switch (lastKey) {
            case Canvas.KEY_NUM1:
                left = true;
                up = true;
                break;
            case Canvas.KEY_NUM2:
                up = true;
                break;
            case Canvas.KEY_NUM3:
                right = true;
                up = true;
                break;
            case Canvas.KEY_NUM4:
                left = true;
                break;
            case Canvas.KEY_NUM5:
                fire = true;
                break;
            case Canvas.KEY_NUM6:
                right = true;
                break;
            case Canvas.KEY_NUM7:
                left = true;
                down = true;
                break;
            case Canvas.KEY_NUM8:
                down = true;
                break;
            case Canvas.KEY_NUM9:
                right = true;
                down = true;
                break;
            default:
                break;
        }

        // Cursor moves are allowed whenever play is live; moves that change cards also need side 1
        // to act and no card in flight.
        if (updating & !dealing) {
            if (left) {
                cursorCol--;
                lastFlipTime = System.currentTimeMillis();
                cursorBlink = true;
            }
            if (right) {
                cursorCol++;
                lastFlipTime = System.currentTimeMillis();
                cursorBlink = true;
            }

            if (!isMoving() & turnPhase == 1) {
                if (up) {
                    // Key 2 during side 2's offer ends it; pendingUndo then makes side 2 take the
                    // table on its next frame.
                    if (choosingHint) {
                        pendingUndo = true;
                        choosingHint = false;
                        switchTurn();
                    } else if (playerTurn & moveCount > 0 & !undoPending) {
                        discardPile(1);
                    }
                }
                // Key 8 takes the table while side 1 must answer.
                if (down && !playerTurn) takeTable(1);
                if (fire) playSlot(1);
                // Key 0 passes the turn while undoPending holds it here.
                if (lastKey == Canvas.KEY_NUM0 & undoPending & turnPhase == 1) switchTurn();
            }

            // Any card action may change side 1's hand, so the hand is sorted again.
            if (up | down | fire) sortHand();
        }
    }

    private final void handleKeyFrame() {
        handleKeyAction();

        // A key released before it was handled is cleared only now, after this single handling.
        if (keyReleasedFlag) {
            lastKey = 0;
            keyReleasedFlag = false;
            repeatDelay = 0L;
        }
    }

    private void updateScroll() {
        // Wraps the cursor at both ends; with an empty hand it ends at 0.
        if (cursorCol < 0) cursorCol = slotCounts[1] - 1;
        if (cursorCol >= slotCounts[1]) cursorCol = 0;

        // The scroll flags come from the last drawLayout and move the row one spacing per frame
        // until the cursor card is back on screen.
        if (scrollLeft) scrollOffset--;
        if (scrollRight) scrollOffset++;

        // When the hand size changes, the cursor jumps to the middle card, e.g. index 3 for 7
        // cards.
        if (slotCounts[1] != lastSlotCount) {
            lastSlotCount = slotCounts[1];
            cursorCol = lastSlotCount / 2;
        }
    }

    private void loadPicture(int levelIndex) {
        // Loads at most one picture per level and none with the story off; startLevel clears
        // backgroundImage to force a reload.
        if (backgroundImage != null | !TextStore.storyOn) return;

        backgroundImage = null;
        // Frees the old image memory before a new one is decoded.
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception ex) {
        }

        try {
            // Pictures are named by the zero-based level, with PNG tried before JPEG.
            backgroundImage = Image.createImage("/s" + levelIndex + ".png");
        } catch (Exception ex) {
            try {
                backgroundImage = Image.createImage("/s" + levelIndex + ".jpg");
            } catch (Exception ex2) {
            }
        }

        try {
            // If both loads failed, the null image throws here and panelHeight stays as it was.
            if (panelHeight > backgroundImage.getHeight()) panelHeight = backgroundImage.getHeight();
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the board from TextStore.data in exactly the order saveGameState writes it. Returns
     * true and leaves the fresh deal untouched when the save is flagged empty or belongs to
     * another level. Any change to one side's layout must be mirrored on the other.
     */
    private boolean loadGameState() {
        TextStore.loadAll();
        byte[] dataBuffer = TextStore.data;

        // Byte 8 is the "save present" flag and byte 9 the level it was written for; the layout
        // starts at index 10.
        if (dataBuffer[9] != TextStore.level | dataBuffer[8] == 0) return true;

        // Card table: 36 cards times 9 lanes at two bytes each fills indexes 10..657, card by
        // card.
        int index = 10;
        byte high;
        byte low;

        // read card table
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++)
            for (int lane = 0; lane < rowCount; lane++) {
                high = dataBuffer[index];
                index++;
                low = dataBuffer[index];
                index++;
                cells[lane][cellIndex] = decodeShort(high, low);
            }

        // read slot counts
        for (int i = 0; i < rowCount; i++) {
            high = dataBuffer[index];
            index++;
            low = dataBuffer[index];
            index++;
            // The nine slot counts follow at 658..675, and the single-byte fields start at 676.
            slotCounts[i] = decodeShort(high, low);
        }

        // read state ints and flags
        selectedCell = dataBuffer[index];
        index++;
        cursorCol = dataBuffer[index];
        index++;
        // This byte holds pickBias on save but is skipped here, so pickBias always comes from
        // startLevel instead.
        index++;
        turnPhase = dataBuffer[index];
        index++;

        // The four flags sit at 680..683 as bytes of 0 or 1.
        dealDone = dataBuffer[index] > 0;
        cursorBlink = dataBuffer[++index] > 0;
        dealing = dataBuffer[++index] > 0;
        playerTurn = dataBuffer[++index] > 0;
        index++;

        // turnCount is read unsigned, allowing 0..255; the other single bytes are read signed, so
        // a selectedCell of -1 round-trips.
        turnCount = unsignedByte(dataBuffer[index]);
        index++;
        moveCount = dataBuffer[index];
        index++;
        dealRounds = dataBuffer[index];
        index++;
        dealSide = dataBuffer[index];
        index++;

        // dragX and dragY use the same signed 16-bit coding as the cells, at 688..691.
        high = dataBuffer[index];
        index++;
        low = dataBuffer[index];
        index++;
        dragX = decodeShort(high, low);

        high = dataBuffer[index];
        index++;
        low = dataBuffer[index];
        index++;
        dragY = decodeShort(high, low);

        // The last four bytes, 692..695, hold comboCount and three flags.
        comboCount = dataBuffer[index];
        undoPending = dataBuffer[++index] > 0;
        choosingHint = dataBuffer[++index] > 0;
        pendingUndo = dataBuffer[++index] > 0;

        // false tells the caller that a saved game was applied.
        return false;
    }

    private final void playSlot(int side) {
        // Acts only for the side whose turn it is, and only when no card is in flight.
        if (side != turnPhase | isMoving()) return;

        boolean played = false;
        // Side 2's move is chosen in this branch; side 1's move comes from the hovered card below.
        if (turnPhase == 2) {
            if (playerTurn) {
                // As attacker, side 2 places its best allowed card; if it has none, it ends the
                // attack and discards the table.
                if (canPlayNow()) played = tryAutoPlay();
                if (!played) {
                    discardPile(2);
                } else {
                    moveCount++;
                }
            } else {
                // As defender, side 2 tries to beat the latest open card unless an offer or its
                // answer is pending.
                if (!pendingUndo & !choosingHint) played = playBestCard();
                if (!played) {
                    // If side 1 holds no card of a rank on the table, or side 1 has just ended the
                    // offer, side 2 takes the table.
                    if (!hasMatch(1) | pendingUndo) {
                        takeTable(2);
                        comboCount = 0;
                        pendingUndo = false;
                        choosingHint = false;
                    } else {
                        // Otherwise side 2 shows the offer bubble and counts as having played, so
                        // the turn passes to side 1, which may add a matching card with 5 or end
                        // the offer with 2.
                        choosingHint = true;
                        try {
                            bubbleImage = MenuCanvas.textRenderer.renderLines(talkLines[talkTable[0][6] + talkTable[1][6]]);
                        } catch (Exception e) {
                        }
                        played = true;
                    }
                }
            }
        } else if (slotCounts[side] > 0 && (hoverSlot >= 0 & hoverSlot < cellCount)
                && (cells[2][hoverSlot] == cells[3][hoverSlot] & cells[2][hoverSlot] == side)) {
            // Side 1 uses the hovered card only if it is at rest in side 1's hand.
            if (playerTurn) {
                if (canPlayNow() && canPlaceAt(hoverSlot)) {
                    moveCardToSlot(hoverSlot);
                    moveCount++;
                    played = true;
                }
            } else if (isBetterSlot(hoverSlot)) {
                // As defender, side 1 must beat the latest open card; markBeaten then closes that
                // card.
                moveCardToSlot(hoverSlot);
                played = true;
                markBeaten();
            }
        }

        if (played) {
            // With lockedSlots set, an attacking side 1 keeps the turn: undoPending lets key 0
            // pass it, and comboCount counts the cards the defender must answer.
            if (turnPhase == 1 & playerTurn & lockedSlots) {
                undoPending = true;
                comboCount++;
                return;
            }
            if (playerTurn) {
                switchTurn();
                return;
            }
            // A defender's beat uses up one pending card; the turn passes only when none remain,
            // otherwise undoPending keeps the turn here.
            comboCount--;
            if (comboCount <= 0) {
                switchTurn();
                comboCount = 0;
                return;
            }
            undoPending = true;
        }
    }

    /**
     * Resets all round state and builds a fresh deal. With fresh false it then overlays a saved
     * game if one matches. The base bias depends on level and group; e.g. story on, level 1,
     * group 0 gives -35.
     */
    private final void startLevel(boolean fresh) {
        int group;
        if ((group = levelGroup) >= 16) group -= 16;

        if (TextStore.storyOn) {
            // Example with the story off: level 3 and group 1 give -5 + 10 + 20 = 25, so a quarter
            // of draws give side 1 its lowest candidate and side 2 its highest.
            pickBias = -35 + (TextStore.level - 1) * 16 + group * 20;
            levelCount = 8;
        } else {
            pickBias = -5 + (TextStore.level - 1) * 5 + group * 20;
            levelCount = 20;
        }

        faceCol = 0;
        faceRow = 0;

        if (MenuCanvas.textRenderer == null | MenuCanvas.menuFont == null) MenuCanvas.initFonts();

        bubbleImage = null;
        // Card tables and talk lines are rebuilt on every start; usedLines and lineFaces are
        // static and are loaded only once.
        talkLines = null;
        cells = null;
        slotCounts = null;
        moreLeft = false;
        moreRight = false;
        updating = false;
        needsPaint = false;
        menuOpen = false;
        levelDone = false;
        exiting = false;
        needsSave = true;
        transitioning = false;
        introDone = false;
        hintShown = false;
        retryPending = false;
        stuckWarned = false;
        playerWinning = false;
        skipAnim = false;
        loseFlag = false;
        overlayDone = false;
        introFrame = 0;
        introStart = 0L;
        scratchImage = null;
        // checkWinLose also needs 777 ms past this time, so the first check comes at least 1776 ms
        // after the start.
        nextCheckTime = System.currentTimeMillis() + 999L;

        TextStore.loadAll();

        dealing = true;
        dealDone = false;
        cursorCol = 0;
        cursorBlink = false;
        slotCounts = new int[rowCount];
        selectedCell = -1;
        playerTurn = true;
        turnPhase = 0;
        lastDealTime = 0L;
        dealRounds = 6;
        dealSide = 2;
        // resetTurn raises turnCount, so it is zeroed afterwards.
        resetTurn();
        turnCount = 0;

        // Pictures are dropped when the level changes; the sprite sheet is also dropped in story
        // mode.
        if (TextStore.level != lastLevelShown | spriteImage == null) {
            if (TextStore.storyOn) spriteImage = null;
            backgroundImage = null;
            lastLevelShown = TextStore.level;
        }

        cells = new int[rowCount][cellCount];
        initCells();

        // The fresh deal is built first, so a missing save or one for another level still leaves a
        // valid board.
        if (!fresh) loadGameState();

        if (talkLines == null) {
            backgroundImage = null;
            // Clearing backgroundImage here makes loadPicture below fetch the level picture again.
            talkLines = TextStore.instance.parseKeyValues("tlk");
        }
        // usedLines and lineFaces are sized from the first talk list parsed.
        if (usedLines == null) usedLines = new boolean[talkLines.length];
        if (lineFaces == null) lineFaces = TextStore.instance.readResource("smtl", talkLines.length);

        // With the menu panel in use and no picture, the sprite sheet is reloaded as well.
        if (backgroundImage == null & useMenuPanel) spriteImage = null;

        if (useMenuPanel) {
            loadPicture(TextStore.level - 1);
            useBackground = false;
        } else {
            useBackground = true;
        }

        loadSprites();
        loadTalkTable();

        if (faceImage == null) {
            try {
                faceImage = Image.createImage("/sml.png");
            } catch (Exception e) {
            }
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e) {
            }
        }

        needsPaint = true;
        // Play starts only now, with the deal clock set so that the first card comes 377 ms later.
        updating = true;
        startTime = System.currentTimeMillis();
        nowMillis = startTime;
        lastDealTime = startTime;
    }

    /**
     * needsSave decides whether to save settings before the sub-menu takes over drawing and
     * input.
     */
    private void openSubMenu() {
        // Large images are dropped while the sub-menu runs; startLevel loads them again.
        backgroundImage = null;
        spriteImage = null;

        if (needsSave)
            saveSettings();

        // The MenuCanvas is created once and reused, with initBuffers called on later openings.
        if (subMenu == null) {
            subMenu = new MenuCanvas(this);
        } else subMenu.initBuffers();
        inSubMenu = true;
        subMenu.onResume();
    }

    private final void animateCards() {
        // Only cards in state 3 animate, so nothing runs while that state is empty.
        if (slotCounts[3] <= 0) return;

        int step = this.cardHalfW;
        // Cards move up to 21 px per axis per frame, or 42 on screens 176 px or wider; a 100 px
        // move on a wide screen, for example, takes steps of 42, 42 and 16.
        if (screenWidth >= 176) step = cardHeight;

        for (int i = 0; i < cellCount; i++) {
            if (cells[2][i] == 3 && (cells[2][i] != cells[3][i] | cells[4][i] != cells[6][i]
                    | cells[5][i] != cells[7][i])) {
                int dx = cells[6][i] - cells[4][i];
                int dy = cells[7][i] - cells[5][i];

                if (dx > 0) {
                    if (dx > step) dx = step;
                } else if (dx < -step) dx = -step;

                if (dy > 0) {
                    if (dy > step) dy = step;
                } else if (dy < -step) dy = -step;

                cells[4][i] = cells[4][i] + dx;
                cells[5][i] = cells[5][i] + dy;

                // arrived: the card takes its target state
                if (cells[4][i] == cells[6][i] & cells[5][i] == cells[7][i]) {
                    // On arrival the count moves from the old state to the new one, keeping
                    // slotCounts in step with lane 2, and side 1's hand is sorted again.
                    int oldState = cells[2][i];
                    cells[2][i] = cells[3][i];
                    if (oldState != cells[2][i]) {
                        slotCounts[oldState]--;
                        slotCounts[cells[2][i]]++;
                        sortHand();
                    }
                    // Landing on the table queues sound 0 for run() to play.
                    if (cells[3][i] == 3) pendingSound = 0;
                }
            }
        }
    }

    private final void moveCardToSlot(int cellIndex) {
        // Places a hand card on the table; its count moves to state 3 now, and animateCards only
        // moves the drawing.
        int offsetY = this.cardCenterY;
        int state = cells[2][cellIndex];
        slotCounts[state]--;
        slotCounts[3]++;
        // Lane 8 remembers the state the card came from; markBeaten and isBetterSlot use it to
        // find the last card the other side played.
        cells[8][cellIndex] = state;

        // A defending card is drawn half a card below the card it answers, or above it when it
        // comes from side 2.
        if (cells[2][cellIndex] == 2) offsetY = -offsetY;

        // An attacking card opens a new column one card width right of the rightmost so far,
        // wrapping to the second column near the right edge; from startX -21, the first column is
        // at 21.
        if (playerTurn) {
            dragY = startY;
            if (dragX < dragLastX) dragX = dragLastX;
            dragX += cardHeight;
            if (dragX >= screenWidth - cardHeight - cardHalfW) dragX = startX + cardHeight;
            dragLastX = dragX;
        } else if (undoPending) {
            // With undoPending set, the card goes one column to the left instead of above or
            // below.
            dragX -= cardHeight;
        } else {
            dragY += offsetY;
        }

        // Lanes 2 and 3 both at 3 mark a card at rest on the table; lanes 6 and 7 set where it
        // travels.
        cells[2][cellIndex] = 3;
        cells[3][cellIndex] = 3;
        cells[6][cellIndex] = dragX;
        cells[7][cellIndex] = dragY;

        // keep table cards ordered behind the newly placed one
        for (int j = cellIndex; j < cellCount; j++) {
            if (cells[2][j] == 3 & cells[3][j] == 3 & j > cellIndex) {
                swapCells(cellIndex, j);
                cellIndex = j;
            }
        }
    }

    private static final boolean isLoading() {
        return false;
    }

    private final void discardPile(int side) {
        // Only the side whose turn it is may end the attack.
        if (side != turnPhase) return;

        for (int i = 0; i < cellCount; i++)
            if ((cells[2][i] == 3) & (cells[3][i] == 3))
                moveCell(0, i);

        // Discarded cards fly off the left edge; both hands then refill to six, with side 2 first
        // when it was acting.
        resetTurn();
        refillSlots(true);

        playerTurn = true;

        // Roles swap, and the other side opens the next round as attacker.
        turnPhase--;
        if (turnPhase < 1) turnPhase = 2;

        if (stuckWarned) retryPending = true;
    }

    public final void paint(Graphics g) {
        try {
            // The title is drawn only on the first paint.
            if (needsInit) {
                MenuCanvas.drawTitle(g);
                needsInit = false;
            }

            // While the sub-menu is active it paints alone, and its errors are swallowed.
            if (inSubMenu) {
                try {
                    subMenu.paint(g);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (gameEnded) return;

            // Layers in order: board, menu box, intro lines, arrow hint, bubble, face icon.
            if (needsPaint) drawBoard(g);
            if (menuOpen) drawMenu(g);
            if (transitioning) drawIntro(g);
            if (introDone) setOverlayDone();
            if (hintShown) drawArrow(g);

            g.setClip(0, 0, screenWidth, screenHeight);
            if (bubbleImage != null)
                g.drawImage(bubbleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

            // small face icon above the panel, cut from a 15x15 grid
            int iconX = screenWidth - 15;
            // The icon sits at the right edge, one text line plus 15 px above the panel top.
            int iconY = screenHeight - panelTop - MenuCanvas.textRenderer.getLineHeight() - 1 - 15;

            try {
                g.setClip(iconX, iconY, 15, 15);
                // Shifting the image by (col-1, row-1) cells shows the chosen 15x15 cell; column 2
                // and row 3, for example, draw the image 15 px left and 30 px up.
                g.drawImage(faceImage, iconX - (faceCol - 1) * 15, iconY - (faceRow - 1) * 15, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    private final boolean tryAutoPlay() {
        boolean played = false;
        int target;
        // Returns true only when a card was placed.
        if ((target = pickAttackCard()) >= 0) {
            moveCardToSlot(target);
            played = true;
        }
        return played;
    }

    private final void refillSlots(boolean check) {
        int side = 0;
        int p1count = 0;
        int p2count = 0;

        // Counts by target state, so cards still flying to a hand count as held.
        for (int i = 0; i < cellCount; i++) {
            if (cells[3][i] == 1) p1count++;
            if (cells[3][i] == 2) p2count++;
        }

        // Each hand fills up to six cards, and a hand already at six or more gets nothing; hands
        // of 2 and 4, for example, draw 4 and 2.
        int[] remaining = new int[]{6 - p1count, 6 - p2count};
        // check with side 2 acting lets side 2 draw first, otherwise side 1 draws first; draws
        // stop early once the deck is empty, since dealCard then finds no card.
        if (check && turnPhase == 2) side = 1;

        for (int pass = 0; pass < 2; pass++) {
            int need = remaining[side];

            for (int i = 0; i < need; i++) dealCard(side + 1);
            if (++side > 1) side = 0;
        }
    }

    private final boolean canPlayNow() {
        boolean canplay = true;
        // In the first round at most five cards may be placed, and both hands must hold cards.
        if (turnCount == 0 && moveCount >= 5) canplay = false;
        if (slotCounts[1] <= 0 | slotCounts[2] <= 0) canplay = false;
        return canplay;
    }

    private final void drawBoard(Graphics g) {
        // Nothing is drawn during the intro or after the game ends.
        if (introDone) return;
        if (gameEnded) return;

        needsRedraw = true;
        if (menuOpen) needsPaint = false;

        Graphics target = g;
        // With drawBuffered, the board goes to an offscreen image built on the first frame and
        // copied to the screen at the end.
        if (drawBuffered) {
            if (firstFrame) {
                bufferImage = Image.createImage(this.screenWidth, screenHeight);
                bufferGraphics = bufferImage.getGraphics();
                firstFrame = false;
            }
            target = bufferGraphics;
        }

        target.setClip(0, 0, this.screenWidth, screenHeight);
        if (this.useBackground) {
            target.setColor(bgRed, bgGreen, bgBlue);
            target.fillRect(0, 0, this.screenWidth, screenHeight);
        }

        if (useMenuPanel) {
            try {
                target.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
            }

            // The panel is at least the height of sprite 0 plus 3 and grows to whatever space the
            // picture leaves; panelTop keeps the result for other drawing.
            int panel = spriteData[3][0] + 3;
            int free = screenHeight - panelHeight;
            if (panel < free) panel = free;

            panelTop = panel;

            target.setColor(19, 150, 19);
            // A gap under 4 px is filled as it is, and no gap draws no panel.
            if (free >= 4) {
                target.fillRect(0, this.screenHeight - panel, this.screenWidth, panel);
            } else if (free > 0) {
                target.fillRect(0, this.screenHeight - free, this.screenWidth, free);
            }

            // Without a picture, the whole screen is filled with the panel colour.
            if (backgroundImage == null)
                target.fillRect(0, 0, this.screenWidth, screenHeight);
        }

        // While paused, only the background shows.
        if (pausing) return;

        target.setColor(0);

        drawLayout(target);

        // The tally, shown as loseCount/winCount, sits right-aligned just above the panel.
        drawRightAlignedText(target, new StringBuffer().append(loseCount).append("/").append(winCount).toString(), screenWidth, screenHeight - panelTop, true);

        drawScrollArrows(target);

        if (drawBuffered) {
            g.setClip(0, 0, this.screenWidth, screenHeight);
            g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void checkWinLose() {
        // No checks in the first two rounds or while the board is being rebuilt.
        if ((turnCount < 2) | (cells == null) | (slotCounts == null)) return;

        long nowcheck;
        // Runs at most once per 777 ms, and not while the menu, intro or end state is active.
        if ((nowcheck = System.currentTimeMillis()) - nextCheckTime >= 777L && !menuOpen && !transitioning && !gameEnded) {
            nextCheckTime = nowcheck;

            // A round cannot end while the deck still has cards.
            if (slotCounts[4] > 0) return;

            // Counts cards held by or travelling to each hand.
            int playerCount = 0;
            int enemyCount = 0;
            for (int i = 0; i < cellCount; i++) {
                if ((cells[2][i] == 1) | (cells[3][i] == 1)) playerCount++;
                if ((cells[2][i] == 2) | (cells[3][i] == 2)) enemyCount++;
            }

            // While both sides still hold cards, play goes on.
            if (playerCount > 0 & enemyCount > 0) return;

            // with a single card left, wait a while before ending the round
            if (!(playerCount > 1 | enemyCount > 1)) {
                if (stuckWarned) {
                    if (!retryPending & nowcheck < stuckStart + 4700L) return;
                } else if (!retryPending) {
                    stuckWarned = true;
                    stuckStart = nowcheck;
                    return;
                }
            }

            lastLineTime = 0L;
            // Side 1 out of cards while side 2 holds some sets playerWinning, the reverse sets
            // loseFlag, and both empty sets neither.
            playerWinning = enemyCount > 0 & playerCount <= 0;
            loseFlag = playerCount > 0 & enemyCount <= 0;

            if (playerWinning | loseFlag) bubbleImage = null;

            // sayLine limits itself to one line per second, so these repeated calls give it
            // several random chances in the same check.
            for (int tries = 0; tries < 17; tries++) {
                if (playerWinning) sayLine(3);
                if (loseFlag) sayLine(4);
            }

            // transitioning starts the intro overlay and makes handleKeyAction wait for the hint.
            menuOpen = false;
            transitioning = true;

            // loseFlag means the phone emptied its hand and the player lost: winCount rises and the
            // level drops by one, but never below 1.
            if (loseFlag) {
                winCount++;
                if (TextStore.level > 1) {
                    TextStore.level--;
                }
                playSound(2);
            }

            if (playerWinning) {
                // A side 1 win raises loseCount and the level, and the highest level reached
                // follows it.
                loseCount++;
                playSound(1);

                TextStore.level++;

                if (TextStore.level > TextStore.topLevel)
                    TextStore.topLevel = TextStore.level;
                // Passing the last level (levelCount) resets progress and advances the low nibble
                // of levelGroup. The 16 flag is kept. After group 2 it cycles to 0.
                if (TextStore.topLevel > levelCount) {
                    TextStore.topLevel = levelCount;
                    TextStore.level = TextStore.topLevel;

                    TextStore.mode = 0;
                    TextStore.level = 1;
                    TextStore.progress = 0;

                    // Example: levelGroup 17 splits into flag part 1 and group 1; the group
                    // becomes 2, giving 18. From 18 the group wraps to 0, giving 16, and skipAnim
                    // leaves out the intro lines.
                    int groupPart = levelGroup / 16;
                    levelGroup -= groupPart * 16;
                    levelGroup++;

                    if (levelGroup > 2) {
                        levelGroup = 0;
                        skipAnim = true;
                        levelDone = false;
                    } else {
                        skipAnim = false;
                        levelDone = true;
                    }

                    levelGroup += groupPart * 16;
                } else {
                    skipAnim = false;
                    levelDone = true;
                }
            } else {
                // Any other ending sets levelDone, and handleKeyAction then starts a fresh deal.
                levelDone = true;
            }

            // The tally and level are saved at once.
            needsSave = true;
            saveSettings();
        }
    }

    private final void drawSlotCard(Graphics g, int cellIndex, int px, int py) {
        try {
            // Face sprites follow the back at index 0, nine per suit; suit 2, rank 4, for example,
            // is sprite 1 + 18 + 4 = 23.
            drawCardSprite(g, 1 + (cells[0][cellIndex] * 9) + cells[1][cellIndex], px, py);
        } catch (Exception e) {
        }
    }

    private final void drawCardSprite(Graphics g, int spriteIndex, int px, int py) {
        try {
            // Clips to the sprite size, then shifts the sheet so the sprite's offsets land at (px,
            // py).
            g.setClip(px, py, spriteData[2][spriteIndex], spriteData[3][spriteIndex]);
            int spriteY = unsignedByte(spriteData[1][spriteIndex]);

            // Sprite 0 and sprites from 19 on store y relative to the bottom of sprite 18, so
            // their sheet y adds sprite 18's y and height minus one.
            if ((spriteIndex == 0) | (spriteIndex >= 19))
                spriteY += unsignedByte(spriteData[1][18]) + spriteData[3][18] - 1;

            g.drawImage(spriteImage, px - unsignedByte(spriteData[0][spriteIndex]),
                    py - spriteY, Graphics.LEFT | Graphics.TOP
            );
        } catch (Exception e) {
        }
    }

    private final void drawScrollArrows(Graphics g) {
        int arrowOffsetX = 0;
        int offsetX = 0;

        // flashOn pushes both arrows 2 px outward, so they pulse with the 555 ms flash.
        if (flashOn) {
            arrowOffsetX = -2;
            offsetX = 2;
        }

        // The arrows are placed level with the hand row, using sprite 37's height.
        int h = (spriteData[3][37] >> 1) - 2;

        try {
            if (moreLeft) drawCardSprite(g, 37, 3 + arrowOffsetX, screenHeight - spriteData[3][37] - cardCenterY + h);
            if (moreRight)
                drawCardSprite(g, 38, screenWidth - spriteData[2][38] - 3 + offsetX,
                        screenHeight - spriteData[3][38] - cardCenterY + h
                );
        } catch (Exception e) {
        }
    }

    private int randomPercent() {
        // Math.abs of the remainder gives 0..99.
        return Math.abs(random.nextInt() % 100);
    }

    static final int decodeUnsigned(byte high, byte low) {
        // Example: bytes 1 and 44 give 256 + 44 = 300.
        return 256 * unsignedByte(high) + unsignedByte(low);
    }

    private static byte[] encodeShort(int v) {
        // Negative values use two's complement: -2 becomes 65534 and is stored as 255 and 254
        // (bytes -1 and -2).
        if (v < 0) v = 65536 + v;
        byte[] bytes = new byte[2];

        int h = v / 256;
        int l = v - h * 256;

        bytes[0] = toSignedByte(h);
        bytes[1] = toSignedByte(l);

        return bytes;
    }

    private static int decodeShort(byte high, byte low) {
        // Reverses encodeShort: values above 32767 come back negative, so -32768..32767
        // round-trips.
        int v = 256 * unsignedByte(high) + unsignedByte(low);
        if (v > 32767) v -= 65536;
        return v;
    }

    public final void run() {
        // Menu labels are parsed once per run.
        texts = TextStore.instance.parseKeyValues("st");
        // A session that starts in the sub-menu runs its loop before any level is built.
        if (inSubMenu) {
            needsSave = false;
            openSubMenu();
            needsSave = true;
            subMenu.gameLoop();
        }

        boolean wasInSub = inSubMenu;

        // outer game loop
        do {
            // Each pass resumes a saved game if one matches; leaving the sub-menu breaks out to
            // here and rebuilds the level.
            startLevel(false);

            long inputTimer = 0L;

            // inner game loop
            while (running) {
                // While the sub-menu is up, its loop runs in place of the game frame.
                if (inSubMenu) {
                    wasInSub = inSubMenu;
                    subMenu.gameLoop();
                    continue;
                }
                // Leaving the sub-menu ends the inner loop, so the level is rebuilt.
                if (inSubMenu != wasInSub) {
                    wasInSub = inSubMenu;
                    break;
                }

                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {
                }
                boolean handled = false;

                // process repeated input
                if (lastKey != 0) {
                    long elapsed;
                    // repeatDelay counts 3 ms steps, and the time already spent since the last
                    // handling is taken off; 210 ms of delay minus 150 ms elapsed, for example,
                    // leaves 20 steps.
                    if ((elapsed = System.currentTimeMillis() - inputTimer) >= repeatDelay * 3L) {
                        repeatDelay = 0L;
                    } else {
                        repeatDelay = (repeatDelay * 3L - elapsed) / 3L;
                    }

                    // wait before repeating a held key
                    for (int step = 0; step < repeatDelay; step++) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception ex) {
                        }
                        // Waiting stops early on a release or a new press.
                        if (lastKey == 0 | keyDown) break;
                    }

                    // Repeating keys are handled on every pass while held, but one-shot keys only
                    // once, since keyHeld is cleared afterwards.
                    if (lastKey != 0 && keyHeld | keyRepeat) {
                        handleKeyFrame();
                        keyHeld = false;
                        handled = true;
                    }

                    // After a fresh press the next repeat waits about 210 ms; later repeats wait
                    // about 60 ms, which is shorter than a frame.
                    repeatDelay = slowRepeatDelay;

                    if (keyDown) {
                        keyDown = false;
                        repeatDelay = fastRepeatDelay;
                    }

                    inputTimer = System.currentTimeMillis();
                }

                // Win checks run only after a key has been handled.
                if (handled) checkWinLose();

                // Game logic stops while the menu or pause is on, and again during the intro.
                updating = !(menuOpen | pausing);

                if (introDone) {
                    updating = false;
                    if (!hintShown && System.currentTimeMillis() > introStart + 777L) {
                        hintShown = true;
                    }
                }

                if (gameEnded) break;

                runFrame();

                // Sounds queued during the frame are played here, outside painting.
                if (pendingSound >= 0) {
                    playSound(pendingSound);
                    pendingSound = -1;
                }
            }
        } while (!gameEnded);
    }

    private void saveGameState() {
        // Clearing needsSave stops a later releaseResources or openSubMenu from calling
        // saveSettings and writing again straight after this save.
        needsSave = false;
        byte[] dataBuffer = TextStore.data;
        // Every byte not written below reads back as zero.
        for (int i = 0; i < dataBuffer.length; i++) dataBuffer[i] = 0;

        // Byte 8 marks a save as present and byte 9 holds the level, which loadGameState checks
        // before reading.
        dataBuffer[8] = 1;
        dataBuffer[9] = (byte) TextStore.level;
        int index = 10;

        // write card table
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++)
            for (int lane = 0; lane < rowCount; lane++) {
                // Uses the same card-then-lane order as loadGameState.
                byte[] v = encodeShort(cells[lane][cellIndex]);
                dataBuffer[index] = v[0];
                index++;
                dataBuffer[index] = v[1];
                index++;
            }

        // write slot counts
        for (int i = 0; i < rowCount; i++) {
            byte[] v = encodeShort(slotCounts[i]);
            dataBuffer[index] = v[0];
            index++;
            dataBuffer[index] = v[1];
            index++;
        }

        // write state ints and flags
        dataBuffer[index] = (byte) selectedCell;
        index++;
        dataBuffer[index] = (byte) cursorCol;
        index++;
        dataBuffer[index] = (byte) pickBias;
        index++;
        dataBuffer[index] = (byte) turnPhase;
        index++;

        if (dealDone) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;
        if (cursorBlink) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;
        if (dealing) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;
        if (playerTurn) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;

        // turnCount keeps only its low 8 bits, and loadGameState reads it back unsigned.
        dataBuffer[index] = (byte) turnCount;
        index++;
        dataBuffer[index] = (byte) moveCount;
        index++;
        dataBuffer[index] = (byte) dealRounds;
        index++;
        dataBuffer[index] = (byte) dealSide;
        index++;
        byte[] bytes;

        bytes = encodeShort(dragX);
        dataBuffer[index] = bytes[0];
        index++;
        dataBuffer[index] = bytes[1];
        index++;

        bytes = encodeShort(dragY);
        dataBuffer[index] = bytes[0];
        index++;
        dataBuffer[index] = bytes[1];
        index++;

        dataBuffer[index] = (byte) comboCount;
        index++;

        if (undoPending) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;
        if (choosingHint) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;
        index++;
        if (pendingUndo) dataBuffer[index] = 1;
        else dataBuffer[index] = 0;

        // progress and mode record the saved game in TextStore's settings, written together with
        // the buffer by saveAll.
        TextStore.progress = TextStore.level;
        TextStore.mode = 1;
        TextStore.data = dataBuffer;
        TextStore.saveAll();
    }

    private void saveSettings() {
        needsSave = false;
        TextStore.saveAll();
    }

    private final int pickAttackCard() {
        // bestValue starts above any cardPriority, whose maximum is 18.
        byte bestCell = -1;
        int bestValue = 100;

        // Cards lying on the table; when there are any, only cards of a matching rank may be
        // added.
        byte[] freeMatches = collectMovable();
        int freeCount = freeMatches.length;
        boolean hasFree = freeCount > 0;

        byte[] selected = cellsInState(2);
        int selectedCount = selected.length;

        for (int i = 0; i < selectedCount; i++) {
            int value = cardPriority(selected[i]);
            if (value < bestValue) {
                boolean spaceOpen = !hasFree;

                if (hasFree) {
                    for (int j = 0; j < freeCount; j++) {
                        // Example: with a rank-5 card on the table only side 2's rank-5 cards
                        // qualify, and the lowest priority among them wins, so cards outside the
                        // selected suit go first.
                        if (cells[1][freeMatches[j]] == cells[1][selected[i]]) {
                            spaceOpen = true;
                            break;
                        }
                    }
                }

                if (spaceOpen) {
                    bestValue = value;
                    bestCell = selected[i];
                }
            }
        }

        // Returns -1 when nothing may be placed.
        return bestCell;
    }

    private final void chooseStartCard() {
        int startCard;
        // Runs once per deal; later frames return here.
        if (selectedCell >= 0) return;
        do {
            // Picks random cards until one is still in the deck.
            startCard = Math.abs(random.nextInt() % cellCount);
            if (startCard > lastCell) startCard = lastCell;
        } while (cells[2][startCard] != 4);

        // The chosen card moves to the last index, where findCellIndex keeps it out of the draws
        // and drawLayout shows it face up.
        swapCells(startCard, lastCell);
        selectedCell = lastCell;
    }

    public final void showNotify() {
        super.showNotify();

        if (menuOpen) needsPaint = true;
        // Once the game thread runs, it draws the next frame; a frame here would run beside it.
        // A host may notify before the canvas is current, when serviceRepaints can throw.
        if (!gameThread.isAlive()) {
            try {
                this.runFrame();
            } catch (Exception e) {
            }
        }
    }

    private final int cardPriority(int cellIndex) {
        // Rank 0..8 gives 1..9, and the selected suit adds 9 for 10..18; rank 3 of the selected
        // suit, for example, scores 13.
        int value = 1 + cells[1][cellIndex];

        if (selectedCell >= 0 && cells[0][cellIndex] == cells[0][selectedCell]) value += 9;

        return value;
    }

    /**
     * Orders cards in targetState by suit then rank with a selection sort, the selected suit last.
     * laneOrder must be 7 or smaller times 9 plus a rank of 0..8 to stay under 100000.
     */
    private final void sortCards(int targetState) {
        int bestIndex, bestValue;

        // Suits sort by index 0..3, and the selected suit's entry becomes 7 so its cards come
        // after all others.
        int[] laneOrder = new int[]{0, 1, 2, 3, 4};

        // the suit of the selected card sorts last
        if (selectedCell >= 0) laneOrder[cells[0][selectedCell]] = 7;

        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if (cells[2][cellIndex] != targetState) continue;
            bestIndex = -1;
            bestValue = 100000;

            for (int compareIndex = cellIndex; compareIndex < cellCount; compareIndex++) {
                if (cells[2][compareIndex] != targetState) continue;

                // Example with suit 1 selected: a suit 2, rank 4 card scores 22, and a suit 1,
                // rank 0 card scores 63.
                int score = laneOrder[cells[0][compareIndex]] * 9 + cells[1][compareIndex];
                if (score < bestValue) {
                    bestValue = score;
                    bestIndex = compareIndex;
                }
            }

            // Swapping moves the whole card together and moves selectedCell with it.
            if (bestIndex >= 0) swapCells(cellIndex, bestIndex);
        }
    }

    /**
     * Sounds are built on demand; id must be 0..menuMusic.
     */
    public static final void playSound(int id) {
        if (!TextStore.soundOn) return;

        if (sounds == null) loadAllSounds();
        if (isLoading()) return;
        if (sounds[id] == null) loadSound(id);

        sounds[id].play();
    }

    public static void releaseSounds() {
        if (sounds != null) {
            try {
                for (int i = 0; i < sounds.length; i++) {
                    try {
                        sounds[i].close();
                    } catch (Exception ignored) {
                    }
                    // Entries are cleared even if close throws, and the array itself is dropped so
                    // the next playSound rebuilds it.
                    sounds[i] = null;
                }
            } catch (Exception ignored) {
            }
        }

        sounds = null;
    }

    private final void chooseTurn() {
        // laneIndex is the selected card's suit.
        int laneIndex = cells[0][selectedCell];

        int[] lowestRank = new int[2];
        lowestRank[0] = 100;
        lowestRank[1] = 100;

        // the side holding the lowest card of the selected suit starts
        for (int side = 0; side < 2; side++) {
            int playerState = side + 1;

            byte[] hand = cellsInState(playerState);
            int count = hand.length;
            for (int i = 0; i < count; i++) {
                int cellIndex = hand[i];
                if (cells[0][cellIndex] == laneIndex && cells[1][cellIndex] < lowestRank[side])
                    lowestRank[side] = cells[1][cellIndex];
            }
        }

        // Side 1 starts only with a strictly lower card of that suit; a tie, including neither
        // side holding one (both 100), gives the start to side 2.
        if (lowestRank[0] < lowestRank[1]) {
            turnPhase = 1;
            return;
        }

        turnPhase = 2;
    }

    /**
     * Deals one card every 377 ms, alternating sides 2 and 1. dealRounds=6 times 2 gives 12 cards.
     * After the last one the selected card is fixed, dealing ends and chooseTurn decides who
     * starts.
     */
    private final void dealNext() {
        if (dealRounds <= 0) return;
        if (nowMillis < lastDealTime + 377L) return;

        lastDealTime = nowMillis;
        // Each dealt card may prompt a talk line.
        sayLine(5);
        dealCard(dealSide);

        // Sides alternate 2, 1, 2, 1, and a deal round ends after side 1's card.
        dealSide--;
        if (dealSide < 1) {
            dealSide = 2;
            dealRounds--;
            if (dealRounds <= 0) {
                if (selectedCell < 0) chooseStartCard();
                dealDone = true;
                dealing = false;
                chooseTurn();
            }
        }
    }

    private final void swapCells(int i, int j) {
        if (i == j) return;

        // All nine lanes are copied so a card's suit, rank, state and position move as one.
        int[] list = new int[rowCount];
        for (int t = 0; t < rowCount; t++) list[t] = cells[t][i];

        for (int t = 0; t < rowCount; t++) cells[t][i] = cells[t][j];

        for (int t = 0; t < rowCount; t++) cells[t][j] = list[t];

        // selectedCell follows its card to the new index.
        if ((selectedCell == i) | (selectedCell == j))
            if (selectedCell == i) {
                selectedCell = j;
            } else selectedCell = i;
    }

    private final void moveCell(int to, int from) {
        // Any move makes drawLayout spread out for the next 1700 ms.
        compactMode = false;
        compactOffTime = System.currentTimeMillis();
        // Table placement goes through moveCardToSlot, so a target of 3 only clears compactMode
        // here.
        if (to == 3) return;

        int targetY, targetX;
        int state = cells[2][from];

        // The default target, used for discards (state 0), is off the left edge at mid height.
        targetX = -cardHeight;
        targetY = screenHeight / 2 - cardCenterY;

        switch (to) {
            case 1:
                targetX = screenWidth / 2;
                targetY = screenHeight - cardWidth - 2;
                break;
            case 2:
                targetX = screenWidth / 4;
                targetY = 2;
                break;
            default:
                break;
        }

        // The card stays in state 3 while it flies; animateCards sets lane 2 to the target on
        // arrival and moves the count then.
        cells[3][from] = to;
        cells[2][from] = 3;
        cells[6][from] = targetX;
        cells[7][from] = targetY;
        // The count moves to state 3 at once, and lane 8 records where the card came from.
        slotCounts[state]--;
        cells[8][from] = state;
        slotCounts[3]++;
    }

    private final void dealCard(int to) {
        compactMode = false;
        compactOffTime = System.currentTimeMillis();
        // to also serves as the draw strategy, so findCellIndex may bias which deck card each side
        // gets; nothing happens when the deck is empty.
        int from = findCellIndex(4, to);
        if (from < 0) return;

        moveCell(to, from);
    }

    private final void sayTurnLine() {
        int playerCount = slotCounts[1];
        int enemyCount = slotCounts[2];
        boolean turnOk = true;

        // Event 6 fires when the deck is empty, both sides hold cards and side 2 holds more, at
        // least twice as many or two more (e.g. 2 against 4, or 5 against 7); otherwise event 0
        // fires.
        if ((playerCount > 0) & (enemyCount > 0) && slotCounts[4] <= 0 && enemyCount > playerCount
                && (enemyCount >= (playerCount << 1) | enemyCount >= playerCount + 2)) {
            sayLine(6);
            turnOk = false;
        }
        if (turnOk) {
            sayLine(0);
        }
    }

    /**
     * Shows a random unshown line from the range for this event type, with the table's chance. At
     * most one line per second is shown, and none in the 16 group or with the story off.
     */
    private final void sayLine(int event) {
        // Only one bubble is shown at a time.
        if ((bubbleImage != null) | talkLines == null | usedLines == null) return;

        long now = System.currentTimeMillis();

        // The time is recorded even when no line follows, so a failed chance still blocks lines
        // for a second.
        if (now < lastLineTime + 1000L) return;

        lastLineTime = now;
        if (levelGroup >= 16 | !TextStore.storyOn) return;

        loadTalkTable();

        int baseIndex = talkTable[0][event];
        int rangeLength = talkTable[1][event];
        int chance = talkTable[2][event];

        // Example: with chance 40 a line follows when the roll is 40 or less, 41 rolls out of 100.
        if (randomPercent() > chance) return;

        int line = 0;
        boolean isDuplicate = true;
        int attempts = 0;

        // pick a line not shown yet; reset the range once all were used
        while (isDuplicate) {
            int pick;
            // rangeLength must be above zero, since a remainder by zero throws.
            if ((pick = Math.abs(random.nextInt() % rangeLength)) >= rangeLength) pick = rangeLength - 1;
            line = pick + baseIndex;

            try {
                isDuplicate = usedLines[line];
            } catch (Exception e) {
            }
            attempts++;

            // After more than twice rangeLength picks of used lines, the whole range is cleared,
            // so the next pick ends the loop.
            if (isDuplicate & attempts > rangeLength * 2) {
                for (int i = baseIndex; i < baseIndex + rangeLength; i++) {
                    try {
                        usedLines[i] = false;
                    } catch (Exception e) {
                    }
                }
            }
        }

        try {
            bubbleImage = MenuCanvas.textRenderer.renderLines(talkLines[line]);
        } catch (Exception ex) {
        }

        try {
            usedLines[line] = true;
        } catch (Exception e) {
        }

        try {
            // Example: a face byte of 35 gives column 2 and row 3.
            int b = unsignedByte(lineFaces[line]);
            faceCol = b / 16;
            faceRow = b - 16 * faceCol;
        } catch (Exception e) {
        }
    }

    /**
     * Picks a card index in targetState, or -1. For sides 1 and 2 there is a |pickBias| percent
     * chance of a biased pick. A negative offset, XORed with strategy 2, decides whether the
     * lowest or highest cardPriority is taken. Otherwise the pick is uniform.
     */
    private final int findCellIndex(int targetState, int strategy) {
        byte selectedIndex = -1;
        byte[] candidates = cellsInState(targetState);
        int candidateCount = candidates.length;

        // keep the selected card in the deck
        if ((targetState == 4) & (candidateCount > 1) & (selectedCell >= 0)) candidateCount--;

        if (candidateCount > 0) {
            boolean preferSpecial = strategy == 1 | strategy == 2;

            // Only draws for side 1 or 2 can be biased; any other strategy takes the uniform pick.
            if (preferSpecial & (randomPercent() < Math.abs(pickBias))) {
                int negativeBias = pickBias < 0 ? 1 : 0;
                int forPhone = strategy == 2 ? 1 : 0;
                // Example with pickBias -35: in 35% of draws side 1 (strategy 1) gets the
                // highest-priority card and side 2 the lowest; a positive bias swaps the two.
                int pickHighest = (forPhone ^ negativeBias);

                int currentBestValue = 100;
                // The start value lies outside 1..18, so the first candidate always replaces it.
                if (pickHighest != 0) currentBestValue = -1;

                int idx = -1;
                for (int i = 0; i < candidateCount; i++) {
                    int priority = cardPriority(candidates[i]);

                    if (pickHighest != 0) {
                        if (priority > currentBestValue) {
                            currentBestValue = priority;
                            idx = i;
                        }
                    } else if (priority < currentBestValue) {
                        currentBestValue = priority;
                        idx = i;
                    }
                }

                if (idx >= 0) selectedIndex = candidates[idx];
                return selectedIndex;
            }

            // Uniform pick; the guard only keeps the index in range.
            int randIndex = Math.abs(random.nextInt() % candidateCount);

            if (randIndex >= candidateCount) {
                randIndex = candidateCount - 1;
            }

            selectedIndex = candidates[randIndex];
        }

        return selectedIndex;
    }

    private final void drawArrow(Graphics g) {
        if (arrowImage == null) return;

        g.setClip(0, 0, this.screenWidth, screenHeight);
        // Drawn half off the left edge at the bottom of the screen.
        g.drawImage(arrowImage, -(this.arrowImage.getWidth() >> 1), screenHeight - this.arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP
        );
    }

    private final void markBeaten() {
        // Scanning from the end finds the card the other side placed last that is still open, and
        // marks it beaten (lane 8 = 3) so it is not answered again.
        for (int dropIndex = lastCell; dropIndex >= 0; dropIndex--) {
            if (
                    (cells[2][dropIndex] == 3) &
                            (cells[3][dropIndex] == 3)
                            & (cells[8][dropIndex] != turnPhase) &
                            (cells[8][dropIndex] < 3)
            ) {
                cells[8][dropIndex] = 3;
                return;
            }
        }
    }

    private final boolean playBestCard() {
        boolean played = false;
        int targetCellIndex = -1;

        int currentCardPriority;
        int lowestCardPriority = 100;

        // Collects side 2 cards at rest in its hand that beat the latest open card, and plays the
        // one with the lowest priority.
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if ((cells[2][cellIndex] == 2)
                    & (cells[3][cellIndex] == 2)
                    && isBetterSlot(cellIndex)
            ) {
                currentCardPriority = cardPriority(cellIndex);

                if (currentCardPriority < lowestCardPriority) {
                    lowestCardPriority = currentCardPriority;
                    targetCellIndex = cellIndex;
                }
            }
        }

        if (targetCellIndex >= 0) {
            moveCardToSlot(targetCellIndex);
            played = true;
        }

        if (played) {
            markBeaten();
        }

        return played;
    }

    private final void sortHand() {
        sortCards(1);
    }

    private final boolean isMoving() {
        boolean isMoving = false;
        // A card counts as moving while it is in state 3 and has not yet reached its target state
        // or position.
        for (int t = 0; t < cellCount; t++) {
            isMoving = cells[2][t] == 3 && (cells[2][t] != cells[3][t] | cells[4][t] != cells[6][t] | cells[5][t] != cells[7][t]);
            if (isMoving) break;
        }
        return isMoving;
    }

    private final boolean hasMatch(int side) {
        // True if any table card shares a rank with a card at rest in that side's hand.
        for (int i = 0; i < cellCount; i++) {
            if ((cells[2][i] == 3) & (cells[3][i] == 3)) {
                for (int j = 0; j < cellCount; j++) {
                    if (
                            (cells[2][j] == side) &
                                    (cells[3][j] == side) & (cells[1][j] == cells[1][i])
                    ) return true;
                }
            }
        }
        return false;
    }

    private final boolean canPlaceAt(int targetCellIndex) {
        boolean found = false;
        int checked = 0;

        // A new card needs a rank already on the table, and an empty table allows any card.
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if ((cells[2][cellIndex] == 3) & (cells[3][cellIndex] == 3)) {
                if (cells[1][cellIndex] == cells[1][targetCellIndex]) {
                    found = true;
                    break;
                }

                checked++;
            }
        }

        if (checked <= 0) found = true;
        return found;
    }

    private final boolean isBetterSlot(int newCell) {
        boolean isBetter = false;
        int lastCell = -1;

        // Finds the latest open card from the other side, as markBeaten does.
        for (int cellIndex = this.lastCell; cellIndex >= 0; cellIndex--) {
            if (
                    (cells[2][cellIndex] == 3) &
                            (cells[3][cellIndex] == 3)
                            & (cells[8][cellIndex] != turnPhase) &
                            (cells[8][cellIndex] < 3)
            ) {
                lastCell = cellIndex;
                break;
            }
        }

        // A card beats it with a higher priority and either the same suit or the selected suit;
        // with suit 2 selected and rank 4 of suit 0 open (priority 5), rank 6 of suit 0 (7) or
        // rank 1 of suit 2 (11) beat it, but rank 6 of suit 1 does not.
        if ((lastCell >= 0) & (newCell >= 0)
                && (cardPriority(newCell) > cardPriority(lastCell))
                && ((cells[0][lastCell] == cells[0][newCell]) |
                (cells[0][newCell] == cells[0][selectedCell]))
        ) isBetter = true;

        return isBetter;
    }

    private final byte[] cellsInState(int targetState) {
        // The array is sized from slotCounts, so the count must match lane 2; byte indexes are
        // enough for 36 cards.
        int matchCount = this.slotCounts[targetState];
        byte[] matches = new byte[matchCount];
        int matchIndex = 0;
        for (byte cellIndex = 0; cellIndex < this.cellCount; cellIndex++) {
            if (this.cells[2][cellIndex] != targetState) continue;
            matches[matchIndex] = cellIndex;
            if (++matchIndex >= matchCount) break;
        }
        return matches;
    }

    private final byte[] collectMovable() {
        // Table cards at rest, in index order; two passes give the array its exact size.
        int count = 0;
        for (byte i = 0; i < cellCount; i++)
            if ((cells[2][i] == 3) & (cells[3][i] == 3))
                count++;

        byte[] movable = new byte[count];
        count = 0;

        for (byte i = 0; i < cellCount; i++) {
            if (
                    (cells[2][i] == 3) &
                            (cells[3][i] == 3)
            ) {
                movable[count] = i;
                count++;
                if (count >= movable.length) break;
            }
        }

        return movable;
    }

    private final void drawLayout(Graphics g) {
        // deck in the top right corner
        int laneCount = screenWidth / 2 + 3;
        // The deck occupies laneCount to leftEdge; on a 240 px screen leftEdge is 197 and
        // laneCount is 123 when spread out or 176 when compact.
        if (compactMode) laneCount = screenWidth - cardHeight - cardHalfW - 1;

        int leftEdge = screenWidth - cardHeight - 1;
        int laneWidth = leftEdge - laneCount;
        int remaining = slotCounts[4];
        int currentX = laneCount;

        // After dealing, the selected card lies face up at the deck's left end, and the backs
        // start half a card to its right.
        if (selectedCell >= 0 & dealDone && cells[2][selectedCell] == 4) {
            drawSlotCard(g, selectedCell, currentX, 0);
            cells[4][selectedCell] = currentX;
            cells[5][selectedCell] = 0;
            currentX += cardHalfW;
            remaining--;
        }

        if (remaining > 0) {
            int spacing;
            // Backs are spread over the deck area at least 2 px apart; 74 px for 10 cards, for
            // example, gives 7 px.
            if ((spacing = laneWidth / remaining) < 2) spacing = 2;

            int endX;
            if ((endX = currentX + spacing * remaining) > leftEdge) endX = leftEdge;

            for (byte cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                if (cells[2][cellIndex] == 4) {
                    drawCardSprite(g, 0, currentX, 0);

                    // Each deck card's position is set to endX, the right end, so a dealt card
                    // starts its flight from there rather than from where its back was drawn.
                    cells[4][cellIndex] = endX;
                    cells[5][cellIndex] = 0;
                    currentX += spacing;
                    remaining--;
                    if (currentX > leftEdge | remaining <= 0) break;
                }
            }
        }

        // The deck size is printed at the deck's right, one vertical card size down.
        if (slotCounts[4] > 0)
            drawRightAlignedText(g,
                    String.valueOf(slotCounts[4]),
                    leftEdge + cardHeight, cardWidth,
                    false
            );

        // Sprite 41 is drawn in story mode, right-aligned just above the text line over the panel.
        if (TextStore.storyOn)
            drawCardSprite(g, 41, screenWidth - spriteData[2][41], screenHeight - panelTop - spriteData[3][41] - MenuCanvas.textRenderer.getLineHeight());

        // opponent cards along the top left
        int enemyLimit = screenWidth / 2 - cardHeight - 1;
        // Side 2's backs fan out from x = 1 up to enemyLimit, and in compact mode they sit 2 px
        // apart.
        if (compactMode) enemyLimit = 1 + cardHeight + cardHalfW;

        int enemyWidth = enemyLimit - 1;
        int enemyCount = slotCounts[2];
        int enemyX = 1;

        if (enemyCount > 0) {
            int spacing;
            if ((spacing = enemyWidth / enemyCount) < 2) spacing = 2;
            if (compactMode && spacing > 2) spacing = 2;

            for (byte cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                if (cells[2][cellIndex] == 2) {
                    drawCardSprite(g, 0, enemyX, 0);

                    // Stored positions let a card leaving this hand start from where it was drawn.
                    cells[4][cellIndex] = enemyX;
                    cells[5][cellIndex] = 0;
                    enemyX += spacing;
                    enemyCount--;

                    if (enemyX > enemyLimit || enemyCount <= 0) break;
                }
            }
        }

        // hand cards along the bottom
        int space = screenWidth - cardHeight - 2 - 2;
        int handCount = slotCounts[1];
        int baseY = screenHeight - cardWidth - 2;
        int visibleIndex = 0;
        int midpoint = screenWidth / 2;

        if (handCount > 0) {
            moreLeft = false;
            moreRight = false;
            scrollLeft = false;
            scrollRight = false;

            int spacing;
            // Hand cards share the width minus 6 px of margins, but sit no closer than half a
            // card; with that minimum, an odd count is raised by one for the centring below (9
            // cards on 240 px count as 10).
            if ((spacing = (space - 3 - 3) / handCount) < cardHalfW) {
                spacing = cardHalfW;
                if (2 * (handCount / 2) != handCount) handCount++;
            }

            // The row is centred and then shifted by scrollOffset spacings; 240 px and 6 cards,
            // for example, give spacing 31 and a first card at 21.
            int endX = (screenWidth - cardHeight - spacing * (handCount - 1)) / 2 - scrollOffset * spacing;

            for (byte cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                if (cells[2][cellIndex] == 1) {
                    int endY = baseY;
                    // The cursor card is raised 2 px while the blink is on, and only then does
                    // hoverSlot follow it.
                    if (visibleIndex == cursorCol & cursorBlink) {
                        endY -= 2;
                        hoverSlot = cellIndex;
                    }

                    // draw visible hand cards, flag the hidden ones for the scroll arrows
                    if ((endX >= 3) & (endX <= screenWidth - cardHeight - 3)) {
                        drawSlotCard(g, cellIndex, endX, endY);
                    } else {
                        // Off-screen cards raise the arrow flags, and an off-screen cursor card
                        // asks updateScroll to move the row toward it.
                        if (endX < midpoint) {
                            moreLeft = true;
                        } else moreRight = true;

                        if (visibleIndex == cursorCol) {
                            if (endX < midpoint) {
                                scrollLeft = true;
                            } else scrollRight = true;
                        }
                    }

                    // Stored positions let a card leaving the hand start from where it was shown.
                    cells[4][cellIndex] = endX;
                    cells[5][cellIndex] = endY;
                    endX += spacing;
                    visibleIndex++;
                    if (--handCount <= 0) break;
                }
            }
        }

        // Table cards are drawn last, on top of the rest, in index order.
        if (slotCounts[3] > 0) {
            for (byte cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                if (cells[2][cellIndex] == 3) {
                    int cardX = cells[4][cellIndex];
                    int cardY = cells[5][cellIndex];

                    if (cells[3][cellIndex] == 3) {
                        drawSlotCard(g, cellIndex, cardX, cardY);    // face-up cards on the table
                    } else drawCardSprite(g, 0, cardX, cardY);    // cards in flight, face down
                }
            }
        }
    }

    // draws text ending at rightX; with aboveLine it is lifted by one line height
    private static void drawRightAlignedText(Graphics g, String text, int rightX, int startY, boolean aboveLine) {
        // the last card sprite left its clip set
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        int textX = rightX - MenuCanvas.textRenderer.getStringWidth(text);
        if (aboveLine) {
            startY -= MenuCanvas.textRenderer.getLineHeight();
        }
        MenuCanvas.textRenderer.drawString(g, text, textX, startY, Graphics.LEFT | Graphics.TOP);
    }

    private final void takeTable(int targetState) {
        // Only the side whose turn it is can take the table.
        if (targetState != turnPhase) return;

        for (int i = 0; i < cellCount; i++)
            if ((cells[2][i] == 3) & (cells[3][i] == 3))
                moveCell(targetState, i);

        // Taken cards fly to the taker's hand, and refilling starts with side 1.
        resetTurn();
        refillSlots(false);

        // The other side attacks next.
        playerTurn = true;

        turnPhase--;
        if (turnPhase < 1) turnPhase = 2;

        // Talk events 1 and 2 tell which side took the table.
        if (targetState == 1) {
            sayLine(1);
        } else {
            sayLine(2);
        }

        if (stuckWarned) retryPending = true;
    }
}
