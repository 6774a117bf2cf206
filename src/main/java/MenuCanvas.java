/*
 * Runs a phone game's front end on an off-screen buffer: a splash sequence, a sound on/off intro
 * prompt, a one-item-at-a-time main menu with level and settings submenus, and a scrolling text
 * panel for help and credits. gameLoop polls the key state that setCommand and clearInput write,
 * and hands each action to requestAction. requestAction runs updateMenu to change menu state and
 * draw into bufferImage, then flushFrame has the board canvas repaint, which calls paint to copy
 * the buffer. A queued help or credits screen switches paint to drawPanel and blocks in tick until
 * a leave key arrives. Settings and progress live in static TextStore fields, which are saved on
 * each change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas {
    /**
     * Screen size in pixels, 128 by 128 from the static block; initBuffers sizes the buffer from
     * these, so other values must be set before construction.
     */
    static int screenHeight;
    static int screenWidth;

    /**
     * While true the intro prompt blinks and the background is redrawn each idle frame.
     */
    static boolean showTitle;
    /**
     * True while the sound on/off prompt is shown; it becomes false once the player answers it,
     * and the menu is not drawn before that.
     */
    static boolean introShowing;
    Image armImage;
    /**
     * Set when "/arm.png" cannot be loaded, so later frames do not try again.
     */
    boolean armLoadFailed;
    int backgroundColor;
    boolean busy;
    int centerOffset;
    int centerX;

    /**
     * Set by '#' then '2' on the credits panel; it turns the level item into a level picker
     * changed with left and right.
     */
    static boolean levelChoiceUnlocked;

    int currentLine;
    int currentPage;
    int footerHeight;
    int highlightColor;
    int letterSpacing;
    int lineGap;
    boolean lastScreen;
    /**
     * One row per laid-out line: height, first char, last char, alignment, pixel width, an unused
     * -1 slot and y offset. Row 0 holds the title, and its height slot is replaced by the total
     * content height.
     */
    int[][] lineInfo;
    /**
     * First and last line index for each page; only page 0 is ever filled.
     */
    int[][] pageRanges;
    int logoY;
    BitmapFont font;
    static BitmapFont textRenderer;
    static Font menuFont;
    /**
     * Index of the shown item in menuItems; -1 is a pending "start the game" state set by
     * initMenuState.
     */
    int menuIndex;
    boolean needsInit;

    int leftPadding;
    int rightPadding;
    int bottomBarHeight;
    /**
     * Key repeat wait in gameLoop, counted in 3 ms sleeps, so 20 gives about 60 ms between
     * repeats.
     */
    long frameMs;
    Image panelIcon;

    boolean artFailed;
    /**
     * True once a help or credits panel has been queued; gameLoop opens it and clears the flag.
     */
    boolean pendingLoad;
    long frameStart;
    long frameEnd;
    Image footerImage;

    /**
     * Number of 3 ms sleeps before the next step of a held key; zero makes the next step happen at
     * once.
     */
    long sleepMs;

    int maxMenuItems;
    /**
     * Wait after the first step of a new key press, 70 sleeps of 3 ms or about 210 ms, before
     * repeats start.
     */
    long longDelayMs;
    int lineCapacity;
    int lineHeight;
    /**
     * While true requestAction does nothing unless finished is set; gameLoop clears it after the
     * splash and shutdown sets it again.
     */
    boolean loaded = true;
    /**
     * Where paint copies the buffer onto the screen.
     */
    int bgX =0 , bgY = 0 ;


    /**
     * These three flags are set by '#' followed by 7, 8 or 9 on the credits panel.
     */
    boolean key7Pressed;  
    /**
     * Last line index to draw in the panel; drawPanel moves it to the first line that did not fit.
     */
    int lastVisibleLine;
    boolean key8Pressed;   
    boolean key9Pressed; 
    /**
     * True right after '#' on the credits panel, so only the very next key can use it.
     */
    boolean hashArmed; 
    /**
     * The key being acted on, already mapped to a number key; the menu switches and the arm
     * drawing read it.
     */
    int pendingAction;
    
    

    private String[] menuItems;
    /**
     * Number of body lines on page 0; it limits how far topLine may move down.
     */
    int maxScroll;
    long lastBlinkTime;
    boolean blinkOn;
    int pageCapacity;
    int panelHeight;
    int panelWidth;
    int panelX;
    int panelY;
    Graphics bufferGraphics;
    boolean backgroundDirty;
    /**
     * 0 is the main menu, 1 the level item and 2 the settings list.
     */
    int menuMode;
    
    // info screen to open: 0 = help, 1 = credits, 2 = straight into the game
    byte menuChoice;
    
    String currentText;
    private String[] menuLabels = new String[]{
            "HELP", "CREDITS", "", ""
    };

    Image bufferImage;
    static boolean showSplash;
    int textAreaHeight;
    int textAreaWidth;
    int textColor;
    int textPadding;
    int textX;
    int textY;
    /**
     * Panel text after character mapping, up to the first '}' of the resource.
     */
    char[] textChars;
    Image bgImage;
    Image logoImage;
    boolean running;
    /**
     * Scroll bar track height, four pixels less than the text area.
     */
    int scrollTrackLength;
    int thumbHeight;
    int topLine;
    int topBarHeight;
    int menuLastIndex;
    // Written by the key event thread and polled by tick and gameLoop.
    volatile int nextAction;
    /**
     * True once a loop has started acting on the held key; clearInput uses it to decide whether to
     * clear nextAction now or later.
     */
    boolean waiting;
    /**
     * Set by a fresh key press; it cuts the current wait short and makes the next wait the long
     * repeat delay.
     */
    boolean interruptPending;
    /**
     * Asks the loop to clear nextAction after it has acted on the key, so a quick tap still acts
     * once.
     */
    boolean resetPending;
    /**
     * True after tick has handled pendingAction; clearInput then clears the key at once instead of
     * queuing the reset.
     */
    boolean actionDone;
    boolean resetQueued;
    /**
     * Canvas that shows this menu; flushFrame repaints it and requestAction tells it when the menu
     * has finished.
     */
    BoardCanvas board;
    /**
     * Set by shutdown; once true requestAction closes the menu through the board.
     */
    boolean finished;
    /**
     * True when the panel must be redrawn; it also blocks scrolling until the last scroll has been
     * drawn.
     */
    boolean dirty;
    boolean noScrollBar;
    boolean loading;

    /**
     * The constructor builds the off-screen buffer through initBuffers, so screenWidth and
     * screenHeight must already hold their final values.
     */
    public MenuCanvas(BoardCanvas canvas) {
        finished = false;
        needsInit = true;
        maxMenuItems = 100;
        // Two spare slots beyond maxMenuItems; buildMenuItems writes at most six.
        menuItems = new String[maxMenuItems + 2];
        menuIndex = 1;
        menuMode = 0;
        menuLastIndex = 6;
        backgroundDirty = true;
        menuChoice = 0;
        pendingLoad = false;
        key7Pressed = false;
        key8Pressed = false;
        key9Pressed = false;
        hashArmed = false;
        pendingAction = 0;
        sleepMs = 7L;
        longDelayMs = 70L;
        frameMs = 20L;
        logoY = 0;
        running = false;
        artFailed = false;
        armLoadFailed = false;
        blinkOn = false;
        lastBlinkTime = 0L;
        footerHeight = 20;
        busy = false;
        nextAction = 0;
        waiting = false;
        resetPending = false;
        interruptPending = false;
        actionDone = false;
        resetQueued = false;
        dirty = true;
        lastScreen = false;
        letterSpacing = 0;
        // Pixels between panel lines; setupPanel drops it to 1 for panels under 127 pixels high.
        lineGap = 2;
        // Capacity of lineInfo, so a panel text must lay out in fewer than 50 lines.
        lineCapacity = 50;
        pageCapacity = 4;
        board = canvas;
        initBuffers();
    }

    /**
     * Turns a signed byte read into an int back into 0 to 255, so -1 becomes 255 and 65 stays 65.
     */
    private static int toUnsigned(int value) {
        return value < 0 ? value + 256 : value;
    }

    
    /**
     * Ends the menu: it draws the title into the buffer, shows it, saves TextStore and drops the
     * images and menu items. running set to false ends the gameLoop loop, and finished makes
     * requestAction call board.closeSubMenu.
     */
    private final void shutdown() {
        nextAction = 0;
        running = false;
        bgImage = null;
        logoImage = null;
        footerImage = null;
        drawTitle(bufferGraphics);
        flushFrame();
        // Set before the save so that no more menu frames are drawn into the buffer, which is
        // freed just below.
        loaded = true;
        TextStore.saveAll();
        bufferImage = null;
        bufferGraphics = null;
        bgImage = null;
        logoImage = null;
        footerImage = null;
        menuItems = null;
        armImage = null;
        finished = true;
    }

    /**
     * Fixes the panel geometry, colours and bar sizes, then lays out the text. The fields must be
     * set in this order because layoutText reads lineHeight, textAreaWidth and scrollTrackLength.
     * With a 128 by 128 panel and thick bars, the text area is 128 - 7 - 8 = 113 wide and 128 - 24
     * - 15 = 89 high.
     */
    private final void setupPanel(String resource, int length, int x, int y, int width, int height, boolean hideScrollBar, boolean thinBars, Image icon, int fgColor, int bgColor, int barColor) {
        lineHeight = font.getLineHeight();
        panelIcon = icon;
        leftPadding = 7;
        rightPadding = 8;
        if (thinBars) {
            topBarHeight = 10;
            bottomBarHeight = 10;
        } else {
            topBarHeight = 24;
            bottomBarHeight = 15;
        }

        if (width < 127) {
            leftPadding = 5;
            rightPadding = 8;
        }

        // Short panels get a top bar only one line plus 4 pixels high, so more rows of text fit.
        if (height < 127) {
            topBarHeight = lineHeight + 4;
            bottomBarHeight = 10;
            lineGap = 1;
        }

        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;
        // Half the panel width, used to center the title and the icon.
        centerX = panelWidth >> 1;
        textX = x + leftPadding;
        textY = panelY + topBarHeight;
        textAreaWidth = width - leftPadding - rightPadding;
        textAreaHeight = height - topBarHeight - bottomBarHeight;
        centerOffset = textAreaWidth >> 1;
         
        textColor = fgColor;
        backgroundColor = bgColor;
        highlightColor = barColor;
        scrollTrackLength = textAreaHeight - 4;
        dirty = true;
        lastScreen = false;
       
        noScrollBar = hideScrollBar;
        layoutText(resource, length);
        // The padding centers the rows that fit. For an 89-pixel area, a 10-pixel line height and
        // a gap of 2: rows = 89 / 12 = 7, and padding = (89 - 70 - 12) >> 1 = 3, since the shift
        // applies to the whole difference.
        int rows = textAreaHeight / (lineHeight + lineGap);
        textPadding = textAreaHeight - rows * lineHeight - (rows - 1) * lineGap >> 1;
    }

    /**
     * Releases the laid-out panel text once the panel is closed.
     */
    private final void clearLevelData() {
        textChars = null;
        lineInfo = null;
        pageRanges = null;
        panelIcon = null;
    }

    /**
     * Must run before any drawing, because every text draw here goes through textRenderer.
     */
    public static final void initFonts() {
        textRenderer = BitmapFont.newInstance();
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Shows the queued help or credits panel full screen and returns only when tick sees a leave
     * key. loading makes paint draw the panel and makes setCommand pass raw keys to
     * handleKeyPress. currentText is the resource name chosen by queueScreen, read with a length
     * of 512.
     */
    private void loadScreen() {
        font = textRenderer;

        try {
            Image.createImage("/lo.png");
        } catch (Exception e) {
        }
        loading = true;

        setupPanel(currentText, 512, 0, 0, screenWidth, screenHeight, false, false, null, 0xffffff, 0x769a8a, 0x005000);
        tick(false);
        clearLevelData();
        loading = false;
    }

    /**
     * Records a key press: it maps the key to a number-key code, stores it in pendingAction and
     * nextAction, and sets sleepMs to 0 and interruptPending to true so the waiting loop acts at
     * once.
     */
    protected final void setCommand(int keyCode) {
        int originalKey = keyCode;
        // map arrow and soft keys onto the number keys
        if (keyCode == -1) {
            keyCode = Canvas.KEY_NUM2;
        }

        if (keyCode == -2) {
            keyCode = Canvas.KEY_NUM8;
        }

        if (keyCode == -3) {
            keyCode = Canvas.KEY_NUM4;
        }

        if (keyCode == -4) {
            keyCode = Canvas.KEY_NUM6;
        }

        // Keys -5 and -6 both become select (key 5); -7 is not mapped here and reaches the loops
        // as back.
        if (keyCode == -6 | keyCode == -5) {
            keyCode = Canvas.KEY_NUM5;
        }

        // The hidden-flag handler gets the unmapped key, so arrow keys do not count as digits
        // there.
        if (loading) {
            handleKeyPress(originalKey);
        }

        pendingAction = keyCode;
        actionDone = false;
        waiting = false;
        nextAction = keyCode;
        sleepMs = 0L;
        interruptPending = true;
    }

    /**
     * Draws one menu frame for the given action. busy stops a nested call, and the call only
     * happens once the splash is done and loaded is clear, or after shutdown so that the board can
     * close the menu. Each call ends with a synchronous repaint.
     */
    private void requestAction(int action) {
        if (finished || !showSplash && !loaded && !busy) {
            busy = true;
            pendingAction = action;
            if (!finished) {
                updateMenu();
            }

            flushFrame();
            busy = false;
            if (finished) {
                board.closeSubMenu();
            }

        }
    }

    /**
     * Handles a key release. If a loop has already acted on the key, it is cleared now. If not,
     * resetQueued or resetPending is set so that the loop clears it after one step, so a tap
     * shorter than the wait still counts once.
     */
    protected final void clearInput() {
        if (actionDone) {
            pendingAction = 0;
        } else {
            resetQueued = true;
        }

        if (waiting) {
            nextAction = 0;
        } else {
            resetPending = true;
        }

        sleepMs = 0L;
        interruptPending = false;
    }

    // '#' followed by a number key on the credits screen sets hidden flags
    private final void handleKeyPress(int keyCode) {
    	// The single & evaluates both sides; the code runs only on the credits panel (menuChoice
    	// 1) and only for a nonzero key.
    	if((menuChoice==1) & (keyCode!=0) ) {
            switch(keyCode) {
            // Canvas number-key codes equal the digit characters, so '2' matches Canvas.KEY_NUM2.
            case '2':                                                                                  
                if (hashArmed) {
               hashArmed= !hashArmed;
                    levelChoiceUnlocked = true;
                }
                break;
            case '3':
            case '4':
            case '5':
            case '6':
            // Any key other than 2, 7, 8, 9 or '#' disarms the sequence, so '#' must come directly
            // before the digit.
            default:            	
             hashArmed= false;break;
            case '7': {
            	if (hashArmed){
                 key7Pressed=true;
                 }
                hashArmed= false;break;
                 }
            case '8': {
            	if (hashArmed){
            		 key8Pressed=true;
            		 }
                 hashArmed= false;break;
                 }
            case '9': {
            	if (hashArmed){
            		 key9Pressed=true;
            		 }
                 hashArmed= false;break;
                 }
            // '#' only arms; the digit that follows decides which flag is set.
            case '#':	{                                                          
           hashArmed = true;
            break;
           }
        }

        }
        actionDone = false;
    }

    /**
     * Modal loop for the text panel; it runs until a leave key (-7, -6, 8 or key 5) arrives. With
     * force true it never reads keys and only redraws.
     */
    private final void tick(boolean force) {
        // The first frame shows page 0 up to its last line; drawPanel then trims lastVisibleLine
        // to what fits.
        boolean active = true;
        lastVisibleLine = pageRanges[currentPage][1];        
        refresh();
        while(active) {
            if (nextAction != 0 | force) {
                waiting = true;
                frameStart = System.currentTimeMillis();

                // Waits up to sleepMs sleeps of 3 ms, but stops early if the key is released or a
                // new one arrives, so a fresh press is handled without delay.
                for(int step = 0; step < sleepMs; ++step) {
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {
                    }

                    if (nextAction == 0 | interruptPending) {
                        break;
                    }
                }

                if (!force) {
                    // A scroll is allowed only after the last one has been drawn, since refresh
                    // clears dirty through drawPanel.
                    boolean canScroll = !dirty;
                    switch(pendingAction) {
                    // -7 and -6 are soft keys and 8 is the Canvas FIRE game action; all of them
                    // close the panel like key 5.
                    case -7:
                    case -6:    
                    case 8:
                    case Canvas.KEY_NUM5:
                        pendingAction = 0;
                        active = false;
                        break;                        
        
                    // 1 and 6 are the Canvas UP and DOWN game action values, so those and keys 2
                    // and 8 scroll by one line.
                    case 1:                        
        case Canvas.KEY_NUM2: 
                        // Scrolling up stops with topLine at 1, one below the title line.
                        if (topLine > currentLine + 1 && canScroll) {
                            --topLine;
                            dirty = true;
                           }
                            break;                                            
        
                    case 6:        
        case Canvas.KEY_NUM8:	
        	             // Scrolling down stops once drawPanel reports the last line on screen, or
        	             // after maxScroll lines.
        	             if (topLine-currentLine < maxScroll) {
        	                if (!lastScreen) {
        	                   if (canScroll) {
        		      topLine++;
        		        dirty = true;
        		          }
        	                }
        		 }
        	               break;
                    }                        
                      
                    actionDone = true;
                    // A release that came before this step is applied now, so the tap has acted
                    // once.
                    if (resetQueued) {
                        pendingAction = 0;
                        resetQueued = false;
                    }           
            }
               
               if (dirty) {
                    refresh();
                }
               
                frameEnd = System.currentTimeMillis();

                // While a key is held, each step is padded to at least 20 ms; a step that took 8
                // ms sleeps 12 ms more.
                if (nextAction!=0&& frameEnd - frameStart < 20L) {
                	try {
                        Thread.sleep(20L - frameEnd + frameStart);
                    } catch (Exception e) {
                    }
                }

                if (resetPending) {
                    nextAction = 0;
                    resetPending = false;
                    sleepMs = 0L;
                }

                // Later repeats wait 7 sleeps of about 3 ms. After a fresh press they wait
                // longDelayMs instead, which gives a longer first delay before repeat.
                sleepMs = 7L;
                if (interruptPending) {
                    interruptPending = false;
                    sleepMs = longDelayMs;
                }
            }
        }
    }

    /**
     * Fills one lineInfo row, creating it on first use; the row layout is described at the
     * lineInfo field.
     */
    private final void setLine(int index, int height, int start, int end, int align, int width, int reserved, int offsetY) {
        if (lineInfo[index] == null) {
            lineInfo[index] = new int[7];
        }

        lineInfo[index][0] = height;
        lineInfo[index][1] = start;
        lineInfo[index][2] = end;
        lineInfo[index][3] = align;
        lineInfo[index][4] = width;
        lineInfo[index][5] = reserved;
        lineInfo[index][6] = offsetY;
    }

    // '}' ends the text, '\r' and '{' break lines, '[', '|' and ']' set the alignment
    private final void layoutText(String resource, int length) {
        // Alignment for the lines that follow: 0 left, 1 centered, 2 right, as drawPanel reads it.
        byte align = 0;
        int start = -1;
        int end = -1;
        int width = 0;
        int height = 0;
        int line = 0;
        int y = 0;
        int breakWidth = -1;
        // The resource is read through TextStore as raw bytes; each byte is one character.
        byte[] data = TextStore.instance.readResource(resource, length);

        int count;
        // Counts bytes up to the first '}'; anything after it is never laid out. With no '}'
        // the whole resource is used.
        for(count = 0; count < data.length && toUnsigned(data[count]) != '}'; ++count) {
            ;
        }

        textChars = new char[count];

        for(int index = 0; index < count; ++index) {
            char ch = (char)toUnsigned(data[index]);
            // Bytes 192 to 255 are shifted up by 848, so 192 becomes char 1040; all other bytes
            // keep their value.
            textChars[index] = ch >= 192 && ch <= 255 ? (char)(ch + 848) : ch;
        }

        lineInfo = new int[lineCapacity][];
        pageRanges = new int[pageCapacity][];
        pageRanges[0] = new int[2];
        setLine(0, 0, -1, -1, 0, 0, -1, 0);
        // Last space, comma or full stop seen on the current line, where a wrapped line may be
        // broken.
        int breakPos = 0;

        for(int pos = 0; pos < textChars.length; ++pos) {
            switch(textChars[pos]) {
            case '\r':
                setLine(line, height, start, end, align, width, -1, y);
                ++line;
                height = lineHeight;
                start = -1;
                end = -1;
                width = 0;
                breakPos = -1;
                y += height + lineGap;
                setLine(line, height, -1, -1, align, 0, -1, y);
                // Also skips the character after '\r', which is expected to be the newline of a
                // CRLF pair.
                ++pos;
                break;
            case ' ':
            case ',':
            case '.':
                // The width before the separator is stored, then the case falls through to add the
                // separator itself.
                breakPos = pos;
                breakWidth = width;
            default:
                // When the next character would overflow the line, the line is broken at the last
                // separator if there is one after its start. pos moves back to just after the
                // separator and the line ends at the separator. If there is no separator the break
                // falls before the current character.
                if (width + font.getCharAdvance(textChars[pos]) + letterSpacing > textAreaWidth) {
                    if (breakPos > start) {
                        pos = breakPos + 1;
                        width = breakWidth;
                        end = pos - 1;
                    }

                    setLine(line, height, start, end, align, width, -1, y);
                    ++line;
                    height = lineHeight;
                    start = pos;
                    end = pos;
                    // The character that overflowed starts the new line, so its advance is the new
                    // line's width.
                    width = font.getCharAdvance(textChars[pos]) + letterSpacing;
                    y += height + lineGap;
                    setLine(line, height, start, end, align, width, -1, y);
                } else {
                    width += font.getCharAdvance(textChars[pos]) + letterSpacing;
                    // The first visible character of a line also resets the break point to that
                    // character, so a long word with no separator breaks mid-word.
                    if (start < 0) {
                        start = pos;
                        end = pos;
                        breakPos = pos;
                        breakWidth = 0;
                    } else {
                        ++end;
                    }
                }
                break;
            case '[':
                align = 0;
                break;
            case ']':
                align = 2;
                break;
            case '{':
                // A '{' right after another break does not write an empty row over the one already
                // set.
                if (width > 0) {
                    setLine(line, height, start, end, align, width, -1, y);
                }

                ++line;
                height = lineHeight;
                start = -1;
                end = -1;
                width = 0;
                breakPos = -1;
                y += height + lineGap;
                setLine(line, height, -1, -1, align, 0, -1, y);
                break;
            case '|':
                align = 1;
            }
        }

        // Writes the line being built, then row 0's height is replaced by y, the offset of the
        // last line, which drawPanel and the thumb use as the total content height.
        setLine(line, height, start, end, align, width, -1, y);
        pageRanges[0][0] = 0;
        pageRanges[0][1] = line;
        lineInfo[0][0] = y;
        currentPage = 0;
        currentLine = 0;
        topLine = 1;
        maxScroll = pageRanges[0][1] - pageRanges[0][0];
        // Thumb height is track squared over content height, kept between 2 and the track. A track
        // of 85 with 340 pixels of content gives 85 * 85 / 340 = 21.
        thumbHeight = scrollTrackLength * scrollTrackLength / lineInfo[currentLine][0];
        if (thumbHeight < 2) {
            thumbHeight = 2;
        } else if (thumbHeight > scrollTrackLength) {
            thumbHeight = scrollTrackLength;
        }
    }

    /**
     * Returns the number of items: 6 for the main menu, 1 for the level choice and 3 for settings.
     * Labels 9 and 10 take the place of labels 6 and 7 while sound and story are on.
     */
    private final byte buildMenuItems(int mode) {
        int count = 6;
        int from = 0;
        int to = 6;
        String[] labels = new String[11];
        // Needs at least 11 labels in texts[0]; the copy lets the swaps below change only this
        // local array.
        System.arraycopy(BoardCanvas.texts[0], 0, labels, 0, labels.length);
        switch(mode) {
        // The level item is the only entry in mode 1. It shows the level number once unlocked and
        // the last label of texts[0] otherwise; the copy loop below then runs zero times.
        case 1:
            from = 0;
            to = 0;
            count = 1;
            if (levelChoiceUnlocked) {
                menuItems[0] = "Level " + TextStore.level;
            } else {
                menuItems[0] = BoardCanvas.texts[0][BoardCanvas.texts[0].length - 1];
            }
            break;
        case 2:
            // Settings show labels 6 to 8.
            from = 6;
            to = 9;
            count = 3;
        }

        if (TextStore.soundOn) {
            labels[6] = labels[9];
        }

        if (TextStore.storyOn) {
            labels[7] = labels[10];
        }

        int slot = 0;

        for(int source = from; source < to; ++source) {
            menuItems[slot] = labels[source];
            ++slot;
        }

        return (byte)count;
    }

    /**
     * Clears the screen to black and draws the logo and up to two centered lines. The second line
     * holds the level number when story is on and is drawn only if showLevel is true. Screens 80
     * pixels or lower get a tighter layout.
     */
    private static void drawSplash(Graphics g, String text, boolean showLevel) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(
        		 255, 255, 0
        		);
       
        int logoShift;
        int lineStep, textY;
        if (screenHeight < 81) {
            textY = screenHeight / 2;
            lineStep = 10;
            logoShift = 8;
        } else {
            logoShift = 5;
            textY = screenHeight / 2 - 10;
            lineStep = 15;
        }

        // Lines are kept at least two pixels further apart than the font line height. A 14-pixel
        // font gives a minimum of 15, so a step of 15 becomes 16.
        int minStep = textRenderer.getLineHeight() + 1;
        if (lineStep <= minStep) {
            lineStep = minStep + 1;
        }

        // A logo that fails to load is skipped, and the text is still drawn.
        try {
            Image logo = Image.createImage("/or_f.png");
            int logoX = (screenWidth - logo.getWidth()) / 2;
            int logoY = 8 - logoShift;
            g.drawImage(logo, logoX, logoY, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            ;
        }

        for(int row = 0; row < 2; ++row) {
            if (row == 1) {
                textY += lineStep;
                text = "";
                if (TextStore.storyOn) {
                    text = BoardCanvas.texts[1][1] + String.valueOf(TextStore.level);
                }
            }

            if (showLevel | row < 1) {
                drawText(g, text, textY);
            }
        }

    }

    /**
     * Draws the splash title into g, using texts[1][6] when story is on and texts[1][0] otherwise.
     */
    public static final void drawTitle(Graphics g) {
        if (TextStore.storyOn) {
            drawSplash(g, BoardCanvas.texts[1][6], true);
        } else {
            drawSplash(g, BoardCanvas.texts[1][0], true);
        }
    }

    /**
     * Starts the menu music only if sound is enabled.
     */
    private static void applySound() {
        if (TextStore.soundOn) {
          BoardCanvas.playSound(BoardCanvas.menuMusic);
        }
    }
    
     
    /**
     * Runs once, on the first paint or resume: it loads the saved state and starts the cursor on
     * item 1 if there is progress to continue, else on item 0.
     */
    private final void refreshMenu() {
        needsInit = false;
        TextStore.loadAll();
        menuIndex = 0;
        if (hasProgress()) {
            menuIndex = 1;
        }
    }
    
    
/**
 * Draws the menu backdrop. The full background and sliding logo are repainted only when
 * backgroundDirty is set; the footer strip and the arm sprites are drawn every call. Any exception
 * is swallowed, so a failed draw leaves the frame partly drawn.
 */
private final void drawBackground(Graphics g) {
        
	    int anchor = Graphics.LEFT | Graphics.TOP;        
        g.setClip(0,0,screenWidth,screenHeight); 
        try {
            if(backgroundDirty) {
                backgroundDirty = false;        
                g.setColor(19,150,19);
                g.fillRect(0, 0, screenWidth,screenHeight);        
                                
                // Tries a PNG first, then a JPEG; if both fail, artFailed stops later frames from
                // trying again and the plain green fill stays.
                if(bgImage==null&!artFailed) {
                    try {
                        bgImage = Image.createImage("/s0.png");                        
                    } catch(Exception e0) {
                        try {
                            bgImage = Image.createImage("/s0.jpg");                            
                        } catch(Exception ee0) {
                            artFailed = true;
                        }
                    }
                }
                
                // The footer is built once as a screen-wide strip: green, with the bottom
                // footerHeight rows of the background copied in, so it can be redrawn each frame
                // without the full background.
                if(footerImage==null) {
                    footerHeight = textRenderer.getLineHeight()+6;
                    footerImage = Image.createImage(screenWidth,footerHeight);
                    Graphics fg = footerImage.getGraphics();
                    fg.setColor(19,150,19);
                    fg.fillRect(0,0,screenWidth,footerHeight);
                    if(bgImage!=null) {                                
                        fg.drawImage(bgImage, 0, -(screenHeight-footerHeight),anchor);
                    }
                }
                
                if(bgImage!=null) {                    
                    g.drawImage(bgImage, (screenWidth-bgImage.getWidth())>>1, 0, anchor);
                    // Below a background shorter than the screen, black lines on every other row
                    // fill the rest.
                    if(bgImage.getHeight()<screenHeight) {
                        int gY = bgImage.getHeight();
                        int ggC = g.getColor();
                        g.setColor(0x000000);
                         for(int y=gY;y<screenHeight;y+=2) {
                            g.drawLine(0,y,screenWidth,y);
                        }           
                        g.setColor(ggC);
                    }
                    
                }
                
                // On small screens with a background image the logo is left out.
                if(screenHeight>80|bgImage==null) {
                    if(logoImage==null) {
                        logoImage = Image.createImage("/or_f.png");                                
                    }
                    if(!introShowing) {
                        g.drawImage(logoImage, (screenWidth-logoImage.getWidth())>>1, logoY, anchor);
                        // The logo slides down 20 pixels per frame until it sits on the footer,
                        // keeping backgroundDirty set so gameLoop redraws again. With a 128
                        // screen, a 16 footer and a 40-pixel logo the limit is 72, giving logoY 0,
                        // 20, 40, 60, 72.
                        int yLimit = (screenHeight-footerHeight)-logoImage.getHeight();
                        if(logoY<yLimit) {
                            logoY+=20;
                            if(logoY> yLimit) {
                                logoY = yLimit;
                            }
                            backgroundDirty = true;
                        }
                    }
                }
                
                // Once the logo has settled and the intro is gone, the large images are released;
                // the cached footer keeps the bottom strip.
                if(!introShowing&!backgroundDirty) {                            
                    bgImage = null;
                    logoImage = null;
                }
            }
            
            int tH = textRenderer.getLineHeight()+4;
            if(tH<footerHeight) {
                tH = footerHeight;
            }
            g.setColor(0x7fff7f);
            g.fillRect(0,screenHeight-tH,screenWidth,tH);        
                    
            int fW = footerImage.getWidth();
            int fX = (screenWidth-fW)/2;
            int fY = screenHeight-footerHeight;
            
            g.drawImage(footerImage, fX, fY, anchor);                

            if(!introShowing&!armLoadFailed) {
                if(armImage==null) {
                    try {
                        armImage = Image.createImage("/arm.png");
                    } catch(Exception e7) {
                        armLoadFailed = true;
                    }
                }
                // The arm sheet is two halves wide and two halves tall: the left half is drawn at
                // the left edge and the right half at the right edge, each clipped to one quarter.
                int armW = armImage.getWidth();
                int ahW = armW>>1;
                int ahH = armImage.getHeight()>>1;
                int arX = 1;
                int leftClipW = arX+ahW+2;
                int armY = (screenHeight-footerHeight)+((footerHeight-ahH)>>1);
                
                int dy = 0;     
                 // While left (key 4) is the pending action, the lower half of the left arm is
                 // shown by shifting the image up inside the clip; key 6 does the same for the
                 // right arm.
                 if(pendingAction==Canvas.KEY_NUM4) {                            
                    dy=-ahH;
                }
                 g.setClip(arX,armY,ahW,ahH);
                g.drawImage(armImage,arX,armY+dy,anchor);                
                int rightClipX = screenWidth-leftClipW;
                                    
                dy = 0; 
                if(pendingAction==Canvas.KEY_NUM6) {
                    dy=-ahH;
                }                
                int rightArmX = screenWidth-1-ahW;
                 g.setClip(rightArmX,armY,ahW,ahH);
                g.drawImage(armImage,rightArmX-ahW,armY+dy, anchor);        
                 g.setClip(0,0,screenWidth,screenHeight);
                 
                g.setColor(0x000000);
                // Black bar between the two arms, where updateMenu writes the current item.
                g.fillRect(leftClipW, armY, rightClipX-leftClipW, ahH);
                
            }
        } catch(Exception e23) {}
        
        g.setClip(0,0,screenWidth,screenHeight);  
                
    }
    
    /**
     * Flips blinkOn at most once every 333 ms, no matter how often it is called.
     */
    private final void updateBlink() {
        long now = System.currentTimeMillis();
        long dt = now-lastBlinkTime;
        if(dt<333) {
            return;
        }
        lastBlinkTime = now;
        blinkOn = !blinkOn;
    }

    
    /**
     * Applies pendingAction to the menu state and draws the resulting frame into the buffer. The
     * intro branch only takes the sound answer; the menu branch handles back, left, select and
     * right, then draws the current item in the footer.
     */
    private void updateMenu() {
        if (showSplash) {
            return;
        }

        if (introShowing) {
            drawBackground(bufferGraphics);
            switch(pendingAction) {
            // Back, '#' and right choose sound off; both soft selects, left and key 5 choose sound
            // on.
            case -7:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM6:
                TextStore.soundOn = false;
                introShowing = false;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
                TextStore.soundOn = true;
                introShowing = false;
            }

            if (!introShowing) {
                TextStore.saveAll();
                applySound();
                backgroundDirty = true;
                pendingAction = 0;
                nextAction = 0;
            }

            String prompt = BoardCanvas.texts[1][2];
            int keyRowHeight = textRenderer.getLineHeight() + 3;
            int footerGap = footerHeight + 2;
            // The prompt sits two lines above the key labels, which sit above the footer; the band
            // from clearY down is cleared each frame so the blink leaves nothing behind.
            int promptY = screenHeight - keyRowHeight - footerGap - textRenderer.getLineHeight() - 1;
            int clearY = promptY - 2;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, clearY, screenWidth, screenHeight - clearY);
            // With showTitle the prompt is drawn only on blinkOn frames; without it, it stays on.
            if (blinkOn | !showTitle) { 
                bufferGraphics.setColor(0xffffff);
                drawText(bufferGraphics, prompt, promptY);
                prompt = BoardCanvas.texts[1][3];
                drawText(bufferGraphics, prompt, promptY + textRenderer.getLineHeight() + 1);
            }

            if (showTitle) {
                backgroundDirty = true;
            }

            bufferGraphics.setColor(0xffffff);
            int keyRowY = promptY + (footerGap + textRenderer.getLineHeight() + 1);
            String keyLabel = BoardCanvas.texts[1][4];
            textRenderer.drawString(bufferGraphics, keyLabel, 1, keyRowY, Graphics.LEFT | Graphics.TOP);
            keyLabel = BoardCanvas.texts[1][5];
            textRenderer.drawString(bufferGraphics, keyLabel, screenWidth - 1 - textRenderer.getStringWidth(keyLabel), keyRowY, Graphics.LEFT | Graphics.TOP);
        } else {
            // '#' acts as back unless a credits panel is queued, where it is left for the hidden
            // key sequence.
            if((!pendingLoad|menuChoice!=1)&pendingAction==Canvas.KEY_POUND) {
                pendingAction = -7;
            } 

            // Back and select clear nextAction so a held key does not repeat them.
            if (pendingAction == -7 | pendingAction == Canvas.KEY_NUM5) {
                nextAction = 0;
            }

            // The item count must be known before left or right wrap the index.
            menuLastIndex = buildMenuItems(menuMode) - 1;
            // Back from the unlocked level choice picks index 3 and selects it; from the
            // settings list it picks index 2 and selects it, which returns to the main menu.
            if (pendingAction == -7) {
                switch(menuMode) {
                case 0:
                    BoardCanvas.releaseSounds();
                    // Back from the main menu releases sounds and calls dur.quit().
                    dur.quit();
                    break;
                case 1:
                    if (levelChoiceUnlocked) {
                        menuIndex = 3;
                        pendingAction = Canvas.KEY_NUM5;
                    } else {
                        menuMode = 0;
                        menuIndex = 0;
                    }
                    break;
                case 2:
                    menuIndex = 2;
                    pendingAction = Canvas.KEY_NUM5;
                }
            }

            switch(pendingAction) {
            case Canvas.KEY_NUM4:
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = menuLastIndex;
                }

                // In the main menu, item 1 (continue) is skipped when there is no progress, so the
                // cursor never rests on it.
                if (menuMode == 0 & !hasProgress() & menuIndex == 1) {
                    --menuIndex;
                }

                // In the level choice, once unlocked, left and right change the level number,
                // wrapping between 1 and the last level, levelCount.
                if (menuMode == 1 & levelChoiceUnlocked) {
                    --TextStore.level;
                    if (TextStore.level < 1) {
                        TextStore.level = BoardCanvas.levelCount;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
                switch(menuMode) {
                case 0:
                    switch(menuIndex) {
                    // Index -1 comes from initMenuState after a "go straight into the game" choice
                    // and ends the menu.
                    case -1:
                        shutdown();
                        break;
                    case 0:
                        // Starting a new game clears the state only when the level choice is
                        // unlocked; level choice 1 clears it otherwise, so each path resets exactly
                        // once.
                        if (levelChoiceUnlocked) {
                            resetGameState();
                        }

                        menuMode = 1;
                        menuIndex = 0;
                        break;
                    case 1:
                        if (hasProgress()) {
                            // Continue starts the game with TextStore.mode set to 1.
                            TextStore.mode = 1;
                            shutdown();
                        }
                        break;
                    case 2:
                        menuMode = 2;
                        menuIndex = 0;
                        break;
                    case 3:
                        // Help and credits return at once: queueScreen sets pendingLoad and the
                        // panel is opened later by gameLoop.
                        menuChoice = 0;
                        queueScreen();
                        return;
                    case 4:
                        menuChoice = 1;
                        queueScreen();
                        return;
                    case 5:
                        BoardCanvas.releaseSounds();
                        dur.quit();
                    }
                    break;
                case 1:
                    // Selecting the level item starts the game from the shown level.
                    if (!levelChoiceUnlocked) {
                        resetGameState();
                    }

                    shutdown();
                    break;
                case 2:
                    switch(menuIndex) {
                    case 0:
                        // Each settings toggle is saved at once; the sound toggle also stops or
                        // starts the music.
                        TextStore.soundOn = !TextStore.soundOn;
                        TextStore.saveAll();
                        if (!TextStore.soundOn) {
                            BoardCanvas.releaseSounds();
                        } else {
                            applySound();
                        }
                        break;
                    case 1:
                        TextStore.storyOn = !TextStore.storyOn;
                        TextStore.saveAll();
                        break;
                    case 2:
                        menuMode = 0;
                        menuIndex = 2;
                    }
                }
                break;
            case Canvas.KEY_NUM6:
                ++menuIndex;
                if (menuIndex > menuLastIndex) {
                    menuIndex = 0;
                }

                if (menuMode == 0 & !hasProgress() & menuIndex == 1) {
                    ++menuIndex;
                }

                if (menuMode == 1 & levelChoiceUnlocked) {
                    ++TextStore.level;
                    if (TextStore.level > BoardCanvas.levelCount) {
                        TextStore.level = 1;
                    }
                }
            }

            // After shutdown the buffer is gone, so nothing more is drawn.
            if (finished) {
                return;
            }

            drawBackground(bufferGraphics);
            // Built again because the action may have changed menuMode, and the index is wrapped
            // into the new range.
            menuLastIndex = buildMenuItems(menuMode) - 1;
            if (menuIndex < 0) {
                menuIndex = menuLastIndex;
            }

            if (menuIndex > menuLastIndex) {
                menuIndex = 0;
            }

            String item = menuItems[menuIndex];
            // When a text row fits in the footer, the item is centered in it. For a 10-pixel font
            // and a 16-pixel footer: rowHeight 13, itemY = 128 - 16 + (16 - 10 + 2) / 2 = 116,
            // drawn at 115.
            int rowHeight = textRenderer.getLineHeight() + 3;
            int itemY = screenHeight - rowHeight;
            if (rowHeight <= footerHeight) {
                itemY = screenHeight - footerHeight + (footerHeight - textRenderer.getLineHeight() + 2) / 2;
            }

            bufferGraphics.setColor(0xffffff);
            // Continue is drawn grey when there is no progress.
            if ((1 == menuIndex & menuMode == 0) && !hasProgress()) {
                bufferGraphics.setColor(170,170,170);
            }

            drawText(bufferGraphics, item, itemY - 1);
        }
    }

    /**
     * Resets the level, mode, progress and board counters. TextStore.data is cleared from index 10
     * up, so its first ten entries are kept.
     */
    private static void resetGameState() {
        TextStore.level = 1;
        TextStore.mode = 0;
        TextStore.progress = 0;
        BoardCanvas.loseCount = 0;
        BoardCanvas.winCount = 0;
        BoardCanvas.levelGroup = 0;
         
        for(int index = 10; index < TextStore.bufferSize; ++index) {
            TextStore.data[index] = 0;
        }
    }

    /**
     * Called when the board canvas repaints. It copies the finished buffer to the screen, or draws
     * the text panel straight to g while a panel is open. A failed copy is ignored.
     */
    public final void paint(Graphics g) {
        if (needsInit) {
            refreshMenu();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
       if (loading) {
           drawPanel(g);
            return;
        }

        try {
        	g.drawImage(bufferImage, bgX , bgY , Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            ;
        }  
    }
    
     
private final void drawPanel(Graphics g) {
	        
	        dirty = false;
	        g.setClip(panelX, panelY, panelWidth, panelHeight);
	        g.setColor(backgroundColor);
	        g.fillRect(panelX, textY, panelWidth, textAreaHeight);
	        if (panelIcon != null) {
	            g.drawImage(panelIcon, panelX + centerX, panelY + (panelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
	        }

	        int right = panelX + panelWidth;
	        int bottom = panelY + panelHeight;
	        g.setColor(highlightColor);
	        g.fillRect(panelX, panelY, panelWidth, topBarHeight);
	        g.fillRect(panelX, bottom - bottomBarHeight, panelWidth, bottomBarHeight);
	        g.setColor(0, 0, 0);
	        g.drawLine(panelX, panelY + topBarHeight - 3, right, panelY + topBarHeight - 3);
	        g.drawLine(panelX, bottom - bottomBarHeight + 2, right, bottom - bottomBarHeight + 2);
	        g.setColor(255, 255, 255);
	        g.drawLine(panelX, panelY + topBarHeight - 2, right, panelY + topBarHeight - 2);
	        g.drawLine(panelX, bottom - bottomBarHeight + 1, right, bottom - bottomBarHeight + 1);
	        g.setColor(118, 154, 137);
	        g.drawLine(panelX, panelY + topBarHeight - 1, right, panelY + topBarHeight - 1);
	        g.drawLine(panelX, bottom - bottomBarHeight, right, bottom - bottomBarHeight);
	        g.setColor(textColor);
	        // The title is centered across the panel with its bottom five pixels above the top
	        // bar's lower edge.
	        textRenderer.drawChars(g, textChars, lineInfo[currentLine][1], lineInfo[currentLine][2] - lineInfo[currentLine][1] + 1, panelX + centerX, panelY + topBarHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
	        g.setClip(textX - 2, textY, textAreaWidth + 2, textAreaHeight);
	        int start = 0;

	        int end=0 ;
	        int y = textY + textPadding;
	        int first = topLine;
	        int last = lastVisibleLine;
	        int bottomLimit = textY + textAreaHeight - textPadding;

	        int line;
	        // Lines are drawn while the next one fits above bottomLimit. y moves by each line's
	        // height plus lineGap, so the loop ends on the first line that would not fit.
	        for(line = first; line <= last && y + lineInfo[line][0] <= bottomLimit; y += lineInfo[line++][0] + lineGap) {
	            start = lineInfo[line][1];
	            end = lineInfo[line][2];
	            // Rows written only as break markers keep start and end at -1 and take space
	            // without drawing text.
	            if (start >= 0 & end >= 0) {
	                int x;
	                int anchor;
	                switch(lineInfo[line][3]) {
	                case 0:
	                    x = textX;
	                    anchor = Graphics.LEFT;
	                    break;
	                case 1:
	                    x = textX + centerOffset;
	                    anchor = Graphics.HCENTER;
	                    break;
	                case 2:
	                    x = textX + textAreaWidth;
	                    anchor = Graphics.RIGHT;
	                    break;
	                default:
	                    x = textX;
	                    anchor = Graphics.LEFT;
	                }

	                textRenderer.drawChars(g, textChars, start, end - start + 1, x, y, anchor | Graphics.TOP);
	            }
	        }

	        // If the loop passed the last content line, everything is on screen and tick stops
	        // scrolling down.
	        if (line > pageRanges[currentPage][1]) {
	            lastScreen = true;
	            lastVisibleLine = line - 1;
	        } else {
	            lastScreen = false;
	            lastVisibleLine = line;
	        }

	        if (!noScrollBar) {
	            int arrowX = panelX + panelWidth - 7;
	            int arrowY = panelY + topBarHeight - 11;
	            g.setClip(panelX, panelY, panelWidth, panelHeight);
	            g.setColor(0xffff00);
	            g.drawLine(arrowX, arrowY + 4, arrowX + 4, arrowY + 4);
	            g.drawLine(arrowX + 1, arrowY + 3, arrowX + 3, arrowY + 3);
	            g.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
	            g.drawLine(arrowX, arrowY + textAreaHeight + 17, arrowX + 4, arrowY + textAreaHeight + 17);
	            g.drawLine(arrowX + 1, arrowY + textAreaHeight + 18, arrowX + 3, arrowY + textAreaHeight + 18);
	            g.drawLine(arrowX + 2, arrowY + textAreaHeight + 19, arrowX + 2, arrowY + textAreaHeight + 19);
	            g.setClip(arrowX, textY + 2, 5, scrollTrackLength);

	            int thumbY;
	            // The thumb moves with the top line's y offset over the scrollable height, then is
	            // kept inside the track. A track of 85, a thumb of 21, an offset of 60 and a
	            // content height of 340 with an 89-pixel area and 10-pixel lines give 64 * 60 /
	            // 261 = 14.
	            if ((thumbY = (scrollTrackLength - thumbHeight) * lineInfo[topLine][6] / (lineInfo[currentLine][0] - textAreaHeight + lineHeight)) + thumbHeight > scrollTrackLength) {
	                thumbY = scrollTrackLength - thumbHeight;
	            }

	            g.setColor(0x005000);
	            g.drawRect(arrowX, textY + thumbY + 2, 4, thumbHeight - 1);
	            g.setColor(0xffffff);
	            g.fillRect(arrowX + 1, textY + thumbY + 3, 3, thumbHeight - 2);
	        }
	    }
         
   
    /**
     * Centers text on the screen using textRenderer's width, then moves it by offsetX.
     */
    private static void drawCenteredText(Graphics g , String text , int y , int offsetX ) {
        g.setFont(menuFont);
        int w = textRenderer.getStringWidth(text);
        int drawX = (screenWidth-w)/2;
        drawX+=offsetX;
        textRenderer.drawString(g, text, drawX, y, Graphics.LEFT | Graphics.TOP);
        
    }
    
    private static void drawText(Graphics g, String text, int y) {
    	drawCenteredText(g, text, y, 0);
    }
    
     
    
    /**
     * menuChoice picks the resource name: 0 gives "HELP", 1 gives "CREDITS". gameLoop opens the
     * panel on its next pass.
     */
    private void queueScreen() {
        currentText = menuLabels[menuChoice];
        pendingLoad = true;
    }
    
    /**
     * Sets the menu up again: returning from help puts the cursor on item 3 and from credits on
     * item 4. For choice 2 it stores index -1 and a pending select, so the next updateMenu calls
     * shutdown.
     */
    private final void initMenuState() {
        backgroundDirty = true;
        menuMode = 0;
        pendingLoad = false;

        if (menuChoice != 2) {
       menuIndex = 1;
            if (menuChoice == 0) {
                menuIndex = 3;
            }

            if (menuChoice == 1) {
              menuIndex = 4;
            }

            menuMode = 0;
            pendingLoad = false;
            pendingAction = 0;
        } else {
          menuIndex = -1;
       pendingAction = Canvas.KEY_NUM5;
        }
    }
    
    
    /**
     * Repaints the board and waits for the paint to finish, then pads the call to at least 75 ms;
     * a 30 ms paint is followed by a 45 ms sleep.
     */
    private final void flushFrame() {
        if(board == null) {
            return;
        }     
        long f0 = System.currentTimeMillis();
        board.repaint();
        board.serviceRepaints();
        long f1 = System.currentTimeMillis();
        long fD = f1-f0;
        long minD = 75;
        if(fD<minD) {
            // give the system a minimum time to flush its buffer
            try {
                Thread.sleep(minD-fD);
            } catch(Exception e) {}
        }        
    }
    
    
    /**
     * Entry point of the menu thread. It plays the splash sequence once, draws the first frame,
     * then loops until shutdown clears running. Each pass acts on a held key with the repeat
     * timing, opens a queued panel and redraws while something is animating.
     */
    public final void gameLoop() {

         if (!introShowing) {
            applySound();
         }

        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0);

        try {
            // First splash: "/lp.png" centered on black for 1.5 s; a failure here only skips it.
            if (showSplash) {
                logoImage = Image.createImage("/lp.png");
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);         
                flushFrame();
                logoImage = null;                
                Thread.sleep(1500L);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
            }
        } catch (Exception e) {
        }

        try {
            if (showSplash) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

                // Second splash: a three-byte header from the "lz" resource gives the position and
                // length of an image read from the same resource, shown for 3 s and then followed
                // by the logo for 3 s. A failure in this block calls dur.quit().
                byte[] header = TextStore.instance.readResource("lz", 3);
                byte[] imageData = TextStore.instance.readObfuscatedResource("lz", 3 + BoardCanvas.decodeUnsigned(header[0], header[1]), header[2] - 3);
                logoImage = Image.createImage(imageData, 3, imageData.length - 3);
                bufferGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                logoImage = null;
                bufferGraphics.setFont(menuFont);
                flushFrame();
                Thread.sleep(3000L);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                logoImage = Image.createImage("/or_f.png");
                bufferGraphics.drawImage(logoImage, (screenWidth -logoImage.getWidth())/2, (screenHeight-logoImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
                flushFrame();
                Thread.sleep(3000L);
            }
        } catch (Exception e0) {
            dur.quit();
        }

        // The flags are cleared before the first requestAction, which would do nothing while
        // showSplash or loaded is set.
        showSplash = false;
        loaded = false;
        requestAction(0);
        running = true;
        pendingAction = 0;
        nextAction = 0;

        while(running) {
            try {
                boolean idle = true;
                if (nextAction != 0) {
                    waiting = true;

                    // Waits up to sleepMs sleeps of 3 ms, leaving early on release or a new press,
                    // then acts on the key and sets the next wait: frameMs for repeats, or
                    // longDelayMs after a fresh press.
                    for(int step = 0; step < sleepMs; ++step) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception e) {
                            ;
                        }

                        if (nextAction == 0 | interruptPending) {
                            break;
                        }
                    }

                    requestAction(nextAction);
                    idle = false;
                    if (resetPending) {
                        nextAction = 0;
                        resetPending = false;
                        sleepMs = 0L;
                    }

                    sleepMs = frameMs;
                    if (interruptPending) {
                        interruptPending = false;
                        sleepMs = longDelayMs;
                    }
                }

                // Opens the queued help or credits panel; setting nextAction to key 2 first makes
                // tick take its first step at once.
                if (pendingLoad) {
                    pendingAction = Canvas.KEY_NUM2;
                    nextAction = pendingAction;
                    // Blocks here until the panel is closed; afterwards the keys are cleared so
                    // the leave key does not also act on the menu.
                    loadScreen();
                    pendingAction = 0;
                    nextAction = 0;
                    pendingLoad = false;
                    flushFrame();
                }

                updateBlink();
                // With no key this pass, a frame is still drawn while the logo slides, the arm
                // sprite is loaded or the prompt blinks.
                if (idle & (backgroundDirty|(armImage != null)|showTitle)) {
                    requestAction(0);
                }

                // The short sleep keeps the loop from running flat out between key presses.
                Thread.sleep(3L);
            } catch (Exception e) {
            }
        }
    }

    
    private void refresh() {
        flushFrame();
    }

    
    
    /**
     * Loads the saved state if it has not been loaded yet and repaints the current buffer.
     */
    final void onResume() {    	
        if (needsInit) {
            refreshMenu();
        }
        flushFrame();
    }
        
    /**
     * There is something to continue if the level is above 1 or the stored mode is not 0.
     */
    private static boolean hasProgress() {
        return TextStore.level > 1 | TextStore.mode != 0;
    }

    /**
     * Allocates a screen-sized buffer and resets the menu state. queueScreen only sets currentText
     * here, because initMenuState clears pendingLoad just after it. needsInit and loaded make the
     * state load on first paint and hold back drawing until gameLoop starts.
     */
    final void initBuffers() {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
            menuItems = new String[maxMenuItems + 2];
            queueScreen();
            initMenuState();
            needsInit = true;
            finished = false;
            backgroundDirty = true;
            loaded = true;
        }
    
    static{
     	showSplash = true;
        showTitle = true;
        introShowing = true;
        screenWidth = 128;
        screenHeight = 128;       
        levelChoiceUnlocked = false;    	
    }
}
