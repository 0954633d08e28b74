/*
 * Runs the front end of a MIDP game around its play screen: a staged startup sequence with a
 * loading bar and splash images, table-driven menus, a five-character name editor, high-score
 * tables and a persisted settings array. An outside loop calls update() and paint() each frame.
 * update reads the pointer first, then keys, and then either advances the startup stage machine
 * (screenMode 0), navigates menus (mode 1) or lets the Hud run the game (mode 2). Menus are
 * described by the byte tables menuHeaders and menuItemData, and showMenu, select and
 * performAction move between them. paint draws the current view and rebuilds the touch rectangles
 * that the next update hit-tests, so all shared static state depends on that per-frame order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Holds only static state; the single instance exists so that a TextBox can report its commands
 * back through commandAction.
 */
public final class RankTable implements CommandListener {
    public static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * The one Hud in use, also stored as screens[0]; it paints and updates the game and draws menu
     * backgrounds.
     */
    public static Hud currentScreen;
    /**
     * Every Hud here is asked in turn to handle unknown actions, report soft-key masks and unlock
     * state, and paint into menus; init fills only slot 0.
     */
    public static Hud[] screens = new Hud[1];
    /**
     * Two-letter language code from the application properties, or null; when set, menu 3 loses
     * item 60 and the language is chosen from the code instead of settingsArray[5].
     */
    private static String forcedLanguage;
    /**
     * Opened by action 44; when null, item 86 is removed from menu 0 during initMenus.
     */
    private static String catalogUrl;
    /**
     * Default written to settingsArray[1] by a full resetSettings; readAppProperties sets it
     * false.
     */
    private static boolean soundEnabledFlag;
    /**
     * Default written to settingsArray[4] by a full resetSettings.
     */
    private static boolean vibrateEnabledFlag;
    /**
     * When true, startup stage 8 shows the countdown menu 17, and menu 3 keeps items 4 and 6 and
     * gets its sound label refreshed.
     */
    private static boolean soundPromptEnabled;
    /**
     * When set, stage 13 runs action 78 instead of opening menu 0.
     */
    private static boolean demoMode;
    /**
     * Slot 0 is the application name, used as the prefix of both record store names; both slots
     * are published as text argument list 0.
     */
    private static String[] appNameAndVersion = new String[2];
    /**
     * One header row per menu: [0] title text id (-1 for none), [1] menu type, [2] and [3] left
     * and right soft-key ids (-1 for none), which updateNameInput and openInfoMenu rewrite at run
     * time.
     */
    public static byte[][] menuHeaders;
    /**
     * Per menu, one row per item: [0] text id, [1] action, [2] action argument, [3] enabled flag
     * recomputed by updateItemStates, [4] enable condition for isItemEnabled.
     */
    public static byte[][][] menuItemData;
    /**
     * Start time and length of the splash that is showing; updateSplash compares the current time
     * against them.
     */
    private static long splashStartTime;
    private static int splashTimeoutMs;
    /**
     * Number of the splash image showing (0 to 2), or -1 when none is; stages 6 and 12 use it to
     * tell "not yet shown" from "showing".
     */
    private static int currentSplash;
    /**
     * Milliseconds since the current splash began, kept so paintStartup can tell whether stage 5
     * is still inside its splash time.
     */
    private static int splashElapsedMs;
    private static int frameCount;
    /**
     * 0 while starting up, 1 while a menu is showing, 2 while the game runs; paint and update
     * branch on it.
     */
    public static int screenMode;
    /**
     * Startup stage counter advanced by nextStage; any value of 13 or more means startup is
     * finished.
     */
    private static int gameStage;
    private static boolean needsRedraw;
    /**
     * Menus are addressed by index into menuHeaders; the starting value 13 is only the "previous
     * menu" seen by the first showMenu call.
     */
    private static int currentMenuIndex = 13;
    /**
     * Row index within the current menu; for type-2 text menus it is the top visible line, and -1
     * means nothing is selectable.
     */
    private static int selectedItem;
    /**
     * Target scroll in whole pixels, always between -maxScroll and 0; scrollPosFine eases toward
     * it.
     */
    private static int scrollOffset;
    /**
     * Drawn scroll position in fixed point with 10 fraction bits, so 1024 equals one pixel.
     */
    private static int scrollPosFine;
    /**
     * Parent menu of each menu, set by setParentMenu and read by getParentMenu; action 3 returns
     * to it, with -2 meaning "resume the game" and -3 meaning "back to startup".
     */
    private static byte[] parentMenus;
    /**
     * Remembered selection for each menu, restored by showMenu; slot 2 is cleared whenever play
     * starts.
     */
    private static byte[] savedSelections;
    /**
     * Per-item text widths written by measureItems and read for the selected-item marquee; its 24
     * entries cap the item count of a menu.
     */
    private static int[] itemTextWidths;
    /**
     * Set when play was interrupted by onHide or pauseGame; showMenu uses it to call leaveGame
     * once when the player returns to menu 0 or 1.
     */
    private static boolean gameInterrupted = false;
    /**
     * Top edge and height of the visible list window, recomputed by updateScroll and used as the
     * clip when rows are drawn.
     */
    private static int listTopY;
    private static int listHeight;
    /**
     * Largest scroll distance, total content height minus listHeight; it can be negative when the
     * content fits.
     */
    private static int maxScroll;
    /**
     * True when there is content above or below the window; paintMenu then draws scroll arrows.
     */
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    /**
     * Whether the left or right soft key is currently active; handleSoftKeys ignores a disabled
     * key.
     */
    private static boolean softKeyLeftEnabled;
    private static boolean softKeyRightEnabled;
    /**
     * Wrapped text lines of the current type-2 menu, built by wrapMenuText as copies of the menu's
     * first row; null for other menus.
     */
    private static byte[][] wrappedLines;
    /**
     * Menu opened when autoAdvanceCounter counts down to zero in update, and by pauseGame while
     * such a countdown is pending.
     */
    private static int autoAdvanceMenu;
    /**
     * Decremented once per update outside startup; reaching exactly zero opens menu
     * autoAdvanceMenu, and the game screen updates only while it is negative.
     */
    private static int autoAdvanceCounter;
    /**
     * Per-row rank-and-name strings and score strings filled by prepareScoreTable; a null score
     * marks an empty row.
     */
    private static String[] labelTexts;
    private static String[] valueTexts;
    /**
     * Four tables of five names and scores, persisted together in record 1.
     */
    private static String[][] highScoreNames;
    private static int[][] highScoreValues;
    /**
     * Pending high-score entry saved by checkHighScore and consumed by insertHighScore: table row,
     * score and sort sign.
     */
    private static int pendingRow;
    private static int pendingScore;
    private static int pendingSign;
    /**
     * Selected score table row, always 0 to 3 through wrapIndex; onMenuChange also sets it from
     * the Hud control mode.
     */
    private static int selectedScoreTable;
    /**
     * Set when no score record exists yet; setLoadProgress then writes the default scores once
     * loading reaches count 163.
     */
    private static boolean scoresNeedLoad = false;
    /**
     * Which text from 53 onward is shown as text 52: optionBase for item 0, 2 for any other item;
     * action 75 flips optionBase between 0 and 1.
     */
    private static int lastOptionChoice = 0;
    private static int optionBase = lastOptionChoice;
    /**
     * Edit position in the active name buffer, kept between 0 and cursorLimit, the length of the
     * typed text from textLength.
     */
    private static int cursorIndex;
    private static int cursorLimit;
    /**
     * Player name padded with spaces to nameLength(); its characters are mirrored into
     * settingsArray[14..18].
     */
    private static StringBuffer inputText;
    /**
     * Copy of inputText taken on entering menu 23; action 30 restores it when that menu is
     * cancelled.
     */
    private static StringBuffer backupInputText;
    /**
     * Buffer edited instead of inputText when the selected item is not 0.
     */
    private static StringBuffer alternateInputText;
    /**
     * textAreaTop is the bottom of the content area and textAreaBottom sits one arrow sprite
     * height above it, leaving room for the lower scroll arrow.
     */
    private static int textAreaBottom;
    private static int textAreaTop;
    private static int contentBottom;
    public static int contentTop;
    private static int arrowHeight;
    private static int contentWidth;
    /**
     * Left offset of the list inside the content area; paintMenu resets it to 0 each frame.
     */
    public static int contentLeftPad;
    /**
     * Text drawn at the bottom left by paintLoading, or null to draw nothing.
     */
    private static String loadingMessage;
    /**
     * Image drawn in the menu header, or -1; showMenu clears it, and while it is set headerBottom
     * adds the image height.
     */
    private static int iconIndex;
    private static int headerOffset;
    /**
     * 0 for the normal layout and 1 for the wide layout, so updateWideLayout recomputes sizes only
     * on a change.
     */
    private static int layoutMode = 0;
    private static boolean wideLayout;
    // Marquee state per text line: [active, position << 10, max, min, delay, direction]
    private static final int[][] marqueeStates = new int[2][6];
    /**
     * The 21 persisted settings in record 0: [0] an on/off option, [1] sound on/off, [2] and [3]
     * volumes, [4] the vibrate default, [5] language index where 5 means not chosen yet, [12] and
     * [13] cleared on reset, and [14..18] the name characters.
     */
    public static int[] settingsArray;
    /**
     * Set while a blocking task runs; paint then draws only the loading view and update returns
     * early. Being volatile, writes to it are visible to other threads that read it.
     */
    private static volatile boolean loadingActive;
    private static int drawCounter;
    /**
     * Time the startup countdown began; markPause and resumeFromPause shift it forward by the time
     * spent paused.
     */
    private static long countdownStartTime;
    private static int countdownElapsedMs;
    private static long pauseMarkTime;
    /**
     * True while menu music was started and not stopped; showMenu restarts the music only when
     * this is false.
     */
    private static boolean playbackActive = false;
    /**
     * The player created by createPlayer; it is updated every frame outside startup and is lent to
     * the Hud while the game runs.
     */
    private static PlaybackController playbackController;
    /**
     * Needed because a CommandListener must be an object; it is created by init and registered on
     * the TextBox in action 32.
     */
    private static RankTable controllerInstance;
    /**
     * When set, items with enable condition 2 are always disabled.
     */
    public static boolean debugFlag;
    /**
     * Font for the wrapped lines of type-2 menus; wrapMenuText replaces it with the font it
     * wrapped with.
     */
    private static Font smallFont;
    /**
     * A negative offset and the character '\0' mean no pending character; drawNameInput then
     * measures the buffer character at the cursor.
     */
    private static int textCursorOffset;
    private static char cursorChar;
    /**
     * Page shown in help menu 25; action 49 steps it and wraps it at both ends.
     */
    private static int helpPage;
    /**
     * Slide-in countdown set to 5 on a menu change and decremented each update; no touch
     * rectangles are registered while it is above 0.
     */
    private static int slideInFrames;
    /**
     * Slide direction for the menu transition: 1 for forward actions, -1 for back actions.
     */
    private static int slideDirection;
    /**
     * Total load steps from setLoadTotal, 164 by default; the loading bar shows loadProgress out of
     * this total.
     */
    private static int loadTotal;
    /**
     * Load steps done so far, set by setLoadProgress; the loading bar's numerator.
     */
    private static int loadProgress;
    /**
     * Last pointer position; paintCrosshair draws its lines through this point.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Crosshair growth in 1/1024 units, kept between 0 and 1024 by paintCrosshair.
     */
    private static int crosshairProgress;
    /**
     * 1 grows the crosshair and 2 shrinks it by 341 units per painted frame; any other value
     * leaves it unchanged.
     */
    private static int crosshairDirection;
    /**
     * Touch rectangles registered by the last paint: rectCount entries of five ints each, so the
     * 140-int array holds at most 28.
     */
    private static int rectCount;
    private static int[] rectData;
    /**
     * Bounds of the touched rectangle, filled by findTouchAreaBounds and enlarged for the
     * crosshair brackets.
     */
    private static int[] highlightRect;
    /**
     * Blocks repeated key presses while one in-game touch button is held, unless the Hud control
     * mode is 2; it is cleared on release.
     */
    private static boolean touchLatch;
    /**
     * Hit areas of the name editor's up arrow, down arrow and cursor cell, as left, top, right,
     * bottom with inclusive edges, recomputed by every drawNameInput.
     */
    private static int[] upperButtonRect;
    private static int[] lowerButtonRect;
    private static int[] cursorCellRect;
    private static int touchState;
    /**
     * Frames left before another name-editor touch is accepted; a held touch repeats every three
     * updates.
     */
    private static int touchHoldTimer;
    /**
     * Index into charSet of the character under the cursor; 10 selects 'A'.
     */
    private static int charIndex;
    /**
     * The 36 characters a name can use: digits at 0 to 9 and A to Z at 10 to 35.
     */
    private static final char[] charSet;
    private static TextBox textBox;
    private static Command okCommand;
    private static Command cancelCommand;
    /**
     * Set by promoteDeferredRequest from deferredRequest; while set, the resume actions 4 and 23
     * start a new game through action 8 instead.
     */
    private static boolean pendingDeferred;
    private static boolean deferredRequest;

    static {
        char[][] cs = {{'0'}, {'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'},
                {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
                {'w', 'x', 'y', 'z', '9'}};
        loadTotal = 164;
        touchLatch = false;
        touchState = 0;
        touchHoldTimer = 0;
        // Start on 'A', the first letter, rather than on a digit.
        charIndex = 10;
        charSet = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        // Room for 28 rectangles of five ints: left, top, right, bottom, and kind OR id.
        rectData = new int[140];
        highlightRect = new int[4];
        upperButtonRect = new int[4];
        lowerButtonRect = new int[4];
        cursorCellRect = new int[4];
        pendingDeferred = false;
        deferredRequest = false;
    }

    private RankTable() {
    }

    /**
     * Moves a raised request into pendingDeferred, which the next resume action consumes.
     */
    public static final void promoteDeferredRequest() {
        if (deferredRequest) {
            deferredRequest = false;
            pendingDeferred = true;
        }
    }

    /**
     * Creates the controller, the Hud and the screens slot before starting the engine thread, so
     * they exist before the thread first runs.
     */
    public static void init() {
        controllerInstance = new RankTable();
        currentScreen = new Hud();
        screens[0] = currentScreen;
        GameEngine.thread = new Thread(new GameEngine());
        GameEngine.thread.start();
    }

    /**
     * Acts on GameEngine.stopRequested once and clears it; resources are released and playback
     * stopped only after startup has finished, behind a loading message.
     */
    public static void handleStopRequest() {
        if (GameEngine.stopRequested) {
            if (gameStage >= 13) {
                showLoading(84);
                releaseResources();
                stopPlayback();
            }
            GameEngine.stopRequested = false;
        }
    }

    private static void releaseResources() {
        Strings.releaseAll();
    }

    /**
     * Clearing rectCount first means only rectangles drawn in this frame can be hit by the next
     * update.
     */
    public static final void paint(Graphics graphics) {
        rectCount = 0;
        if (loadingActive) {
            paintLoading(graphics);
            return;
        }
        switch (screenMode) {
            case 0:
                paintStartup(graphics);
                // Resetting the crosshair during startup keeps it hidden until the first touch
                // after the menus appear.
                crosshairProgress = 0;
                break;
            case 1:
                paintMenu(graphics, currentMenuIndex);
                break;
            case 2:
                GameEngine.softKeysHidden = true;
                currentScreen.paint(graphics);
                break;
            default:
                break;
        }
        // Neither the game nor the startup screen draws the crosshair over itself.
        if (screenMode != 2 && screenMode != 0) paintCrosshair(graphics);
    }

    /**
     * Each call can pass through several stages, because the checks run in sequence and are not
     * exclusive. The order is deliberate: 8 is tested before 7, and 6 after 11. For example, 9
     * advances twice to 11, 11 advances to 12 in the same call, and stage 12 then shows splash 2.
     * Stages that return wait for time, a key or outside code: stage 2 waits for loading, stage 10
     * waits without any action in this method, and 7 or 8 wait on menus 18 or 17.
     */
    private static final void updateStartup() {
        if (gameStage == 0) {
            currentSplash = -1;
            nextStage();
        }
        if (gameStage == 1) {
            loadSettings();
            nextStage();
        }
        if (gameStage == 2) {
            // Only starts loading when Strings reports load state 0, so repeated calls in stage 2
            // do not restart it.
            if (Strings.getLoadState() == 0) Strings.startLoading();
            return;
        }
        if (gameStage == 3) {
            GameEngine.prepare();
            initMenus();
            nextStage();
        }
        if (gameStage == 4) {
            nextStage();
        }
        if (gameStage == 5) {
            updateSplash(isSkipPressed());
            return;
        }
        if (gameStage == 8) {
            if (soundPromptEnabled) {
                updateCountdownText();
                countdownStartTime = GameEngine.currentTime();
                showMenu(17, false);
                return;
            }
            nextStage();
            return;
        }
        if (gameStage == 7) {
            // A language value of 5 means none was ever chosen, so the language menu 18 is shown;
            // action 38 later advances the stage.
            if (settingsArray[5] == 5) {
                showMenu(18, false);
                return;
            }
            nextStage();
        }
        if (gameStage == 9) {
            nextStage();
            nextStage();
        }
        if (gameStage == 10) return;
        if (gameStage == 11) nextStage();
        if (gameStage == 6) {
            if (currentSplash >= 0) {
                updateSplash(isSkipPressed());
                return;
            }
            // Shows splash 1 for at most 4000 ms; later calls go to updateSplash until a timeout
            // or skip advances to stage 7.
            showSplash(1, 4000);
            return;
        }
        if (gameStage == 12) {
            if (currentSplash >= 0) {
                updateSplash(isSkipPressed());
                return;
            }
            showSplash(2, 10000);
            return;
        }
        if (gameStage == 13) {
            if (!demoMode) {
                showMenu(0, false);
                return;
            }
            // In demo mode startup ends by running action 78 rather than opening the main menu.
            performAction(78, -1);
        }
    }

    /**
     * Clearing input on every stage change keeps a key press from also acting on the next stage.
     */
    private static final void nextStage() {
        GameEngine.clearInput();
        gameStage++;
    }

    public static final boolean isStartupDone() {
        if (gameStage >= 13) return true;
        return false;
    }

    /**
     * Fills text argument 7 with a label chosen by settingsArray[1] (text 68 when 0, else 71) and
     * the time left of a 10999 ms countdown; after 4000 ms GameEngine.toSeconds receives 6999.
     */
    private static final void updateCountdownText() {
        String label = Strings.getText(68);
        if (settingsArray[1] != 0) label = Strings.getText(71);
        Strings.setArgs(7, label, String.valueOf(GameEngine.toSeconds(10999 - countdownElapsedMs)));
    }

    /**
     * Key state is released with releaseKeys(7) at every exit, so a press acts only in the update
     * that sees it.
     */
    public static final void update() {
        handlePointer();
        if (loadingActive) return;
        if (screenMode == 0) {
            updateStartup();
            GameEngine.releaseKeys(7);
            return;
        }
        if (playbackController != null) playbackController.update();
        // A soft-key event consumes the whole update, so menu keys are not also processed in the
        // same frame.
        if (handleSoftKeys()) {
            GameEngine.releaseKeys(7);
            return;
        }
        if (screenMode == 2 && autoAdvanceCounter < 0) currentScreen.update();
        // Only the step that reaches exactly zero opens the menu; later updates keep counting
        // below zero, which lets the game update again.
        if (--autoAdvanceCounter == 0) showMenu(autoAdvanceMenu, false);
        if (slideInFrames > 0) slideInFrames--;
        if (screenMode == 1) {
            // Type 3 is the name editor; every other type is navigated as a list.
            if (getMenuType(currentMenuIndex) != 3) {
                if (GameEngine.isUpPressed()) select(currentMenuIndex, selectedItem - 1, -1, false);
                if (GameEngine.isDownPressed()) select(currentMenuIndex, selectedItem + 1, 1, false);
                if (GameEngine.isFirePressed() && Hud.canSelect()) selectCurrent();
                int i = 0;
                while (i < screens.length) {
                    if (!screens[i].isActive()) {
                        i++;
                        continue;
                    }
                    if (GameEngine.isLeftPressed() || !GameEngine.isRightPressed()) {
                    }
                    break;
                }
                // Menu 17 counts down on its own and returns to startup after 10999 ms, otherwise
                // it redraws with the updated seconds.
                if (currentMenuIndex == 17) {
                    countdownElapsedMs = (int) (GameEngine.currentTime() - countdownStartTime);
                    if (countdownElapsedMs >= 10999) {
                        nextStage();
                        setScreenMode(0, -1);
                    } else {
                        updateCountdownText();
                        refreshMenu();
                    }
                }
                // The help menu pages with left and right through action 49.
                if (currentMenuIndex == 25) {
                    if (GameEngine.isLeftPressed()) performAction(49, -1);
                    if (GameEngine.isRightPressed()) performAction(49, 1);
                }
                // Left and right cycle the score table through rows 0 to 3 and rebuild the menu.
                if (currentMenuIndex == 22) {
                    if (GameEngine.isLeftPressed()) {
                        selectedScoreTable = wrapIndex(-1, selectedScoreTable);
                        showMenu(currentMenuIndex, true);
                    }
                    if (GameEngine.isRightPressed()) {
                        selectedScoreTable = wrapIndex(1, selectedScoreTable);
                        showMenu(currentMenuIndex, true);
                    }
                }
            } else
                updateNameInput();
        }
        GameEngine.releaseKeys(7);
    }

    /**
     * Adds a step of -1, 0 or +1 to a row in 0..3 and wraps at both ends: 3 + 1 becomes 0 and 0 -
     * 1 becomes 3.
     */
    private static int wrapIndex(int step, int row) {
        int wrapped = row + step;
        if (wrapped < 0) wrapped = 3;
        if (wrapped > 3) wrapped = 0;
        return wrapped;
    }

    /**
     * Together with resumeFromPause this moves countdownStartTime forward by the paused time, so the
     * startup countdown does not run while the game is paused.
     */
    public static final void markPause() {
        pauseMarkTime = GameEngine.currentTime();
    }

    public static final void resumeFromPause() {
        addElapsed(GameEngine.currentTime() - pauseMarkTime);
    }

    private static void addElapsed(long pausedMs) {
        countdownStartTime += pausedMs;
    }

    /**
     * Refreshes the soft keys each frame: the left key is 16 in menu 23 or 13 elsewhere and is
     * disabled while the trimmed name is shorter than minNameLength(); the right key is 15 when
     * nothing is typed and 14 otherwise. The values are also written into the menu header so
     * handleSoftKeys acts on them.
     */
    private static final void updateNameInput() {
        handleNameInputKeys();
        byte leftKey = (byte) (currentMenuIndex == 23 ? 16 : 13);
        int rightKey = 14;
        if (cursorLimit == 0) rightKey = 15;
        if (inputText == null || inputText.toString().trim().length() < minNameLength()) leftKey = -1;
        softKeyRightEnabled = rightKey != -1;
        softKeyLeftEnabled = leftKey != -1;
        menuHeaders[currentMenuIndex][2] = leftKey;
        menuHeaders[currentMenuIndex][3] = (byte) rightKey;
        GameEngine.setSoftKeys(leftKey, rightKey);
    }

    private static final void handleNameInputKeys() {
        if (currentMenuIndex == -1) {
            if (GameEngine.isKeyPressed(1)) select(currentMenuIndex, selectedItem - 1, -1, false);
            if (GameEngine.isKeyPressed(4)) select(currentMenuIndex, selectedItem + 1, 1, false);
        }
        handleCursorKeys();
        handleNameInputTouch();
    }

    /**
     * Left moves back; right moves forward and, on landing at the end of the text, writes the
     * current character, which grows the name. On an empty buffer up and down first set charIndex
     * to 9 or 11, so the step lands on 'A': 9 + 1 = 10 and 11 - 1 = 10.
     */
    private static final void handleCursorKeys() {
        if (GameEngine.isLeftPressed()) {
            moveCursor(-1);
            syncCharIndex();
            return;
        }
        if (GameEngine.isRightPressed()) {
            moveCursor(1);
            syncCharIndex();
            if (cursorIndex == cursorLimit) putChar(charSet[charIndex]);
            return;
        }
        if (GameEngine.isUpPressed()) {
            if (cursorIndex == 0 && cursorIndex == cursorLimit) charIndex = 9;
            nextChar();
            return;
        }
        if (GameEngine.isDownPressed()) {
            if (cursorIndex == 0 && cursorIndex == cursorLimit) charIndex = 11;
            previousChar();
            return;
        }
    }

    /**
     * Tests the pointer against the three rectangles laid out by drawNameInput; the top arrow
     * steps forward, the bottom arrow steps back, and a tap on the cursor cell moves on and writes
     * 'A'. After an accepted touch, touchHoldTimer ignores the pointer for three updates.
     */
    private static final void handleNameInputTouch() {
        boolean upHit = false;
        boolean downHit = false;
        boolean cursorHit = false;
        if (touchHoldTimer == 0) {
            touchState = GameEngine.getPointerState();
            if (touchState != 0) {
                int pointerX = GameEngine.getPointerX();
                int pointerY = GameEngine.getPointerY();
                if (pointerX >= upperButtonRect[0] && pointerX <= upperButtonRect[2] && pointerY >= upperButtonRect[1] && pointerY <= upperButtonRect[3]) {
                    upHit = true;
                    touchHoldTimer = 3;
                }
                if (pointerX >= lowerButtonRect[0] && pointerX <= lowerButtonRect[2] && pointerY >= lowerButtonRect[1] && pointerY <= lowerButtonRect[3]) {
                    downHit = true;
                    touchHoldTimer = 3;
                }
                if (pointerX >= cursorCellRect[0] && pointerX <= cursorCellRect[2] && pointerY >= cursorCellRect[1] && pointerY <= cursorCellRect[3]) {
                    cursorHit = true;
                    touchHoldTimer = 3;
                }
            }
        }
        if (touchHoldTimer > 0) touchHoldTimer--;
        if (upHit) nextChar();
        if (downHit) previousChar();
        if (cursorHit) {
            moveCursor(1);
            charIndex = 10;
            putChar(charSet[charIndex]);
        }
    }

    /**
     * Sets charIndex from the character under the cursor; a space or any character outside charSet
     * maps to 10 ('A').
     */
    private static final void syncCharIndex() {
        char currentChar = activeBuffer().charAt(cursorIndex);
        for (int i = 0; i < charSet.length; i++) {
            if (currentChar == charSet[i]) {
                charIndex = i;
                return;
            }
        }
        charIndex = 10;
    }

    /**
     * Wraps from 'Z' (index 35) to '0' and writes the result at the cursor.
     */
    private static final void nextChar() {
        charIndex++;
        if (charIndex > charSet.length - 1) charIndex = 0;
        putChar(charSet[charIndex]);
    }

    /**
     * Wraps from '0' to 'Z' and writes the result at the cursor.
     */
    private static final void previousChar() {
        charIndex--;
        if (charIndex < 0) charIndex = charSet.length - 1;
        putChar(charSet[charIndex]);
    }

    /**
     * Draws label above the box with the clip widened by one arrow-button height above and below,
     * so the label is not cut off. The box content text is shifted left by scrollX pixels so that
     * the cursor stays inside the box.
     */
    private static void drawInputField(Graphics graphics, Font font, String label, String text, int scrollX, int left,
                                       int top, int width, int height) {
        int buttonHeight = upperButtonRect[3] - upperButtonRect[1] + 1;
        int labelY = top - buttonHeight;
        GameEngine.saveClip(graphics);
        graphics.setClip(graphics.getClipX(), graphics.getClipY() - buttonHeight, graphics.getClipWidth(),
                graphics.getClipHeight() + (buttonHeight << 1));
        drawMarqueeText(graphics, label, font, -14076552, left, labelY);
        GameEngine.restoreClip(graphics);
        int boxY = top + height;
        graphics.setColor(-14076552);
        graphics.drawRect(left, boxY, width, height);
        GameEngine.saveClip(graphics);
        Font titleFont = GameEngine.titleFont;
        if (GameEngine.clipTo(graphics, left, boxY, width, height))
            GameEngine.drawString(graphics, titleFont, -14076552, text, left + 2 - scrollX, boxY + 1, 20);
        GameEngine.restoreClip(graphics);
    }

    /**
     * Places the box so that its label row ends mid-way between listTop() and textAreaBottom,
     * indented 10 pixels on each side. The cursor x is the sum of the widths of the characters
     * before it; when its right edge passes boxWidth, the text is scrolled left by the overflow
     * scrollX. The same pass sets the touch rectangles and the length counter.
     */
    private static final void drawNameInput(Graphics graphics, StringBuffer buffer, int menu, int maxLength) {
        int rowHeight = GameEngine.fontHeight(GameEngine.menuFont) + 2;
        Font menuFont = GameEngine.menuFont;
        int left = marginX();
        int top = listTop() + (textAreaBottom - listTop() >> 1) - rowHeight;
        int boxWidth = contentWidth - contentLeftPad - 1;
        left += 10;
        boxWidth -= 20;
        String text = buffer.toString().trim();
        int scrollX = 0;
        char charUnderCursor = buffer.charAt(cursorIndex);
        int cursorOffset = 0;
        for (int i = 0; i < cursorIndex; i++) cursorOffset += GameEngine.charWidth(buffer.charAt(i), menuFont);
        int unscrolledX = left + cursorOffset + 1;
        int cursorWidth = GameEngine.charWidth(textCursorOffset < 0 ? buffer.charAt(cursorIndex) : cursorChar, menuFont);
        if (unscrolledX + cursorWidth > boxWidth) scrollX = cursorWidth + unscrolledX - boxWidth;
        int cursorX = unscrolledX - scrollX;
        int cursorY = top + rowHeight;
        // Blinking cursor
        if ((GameEngine.getTicks() & 7) != 0) {
            graphics.setColor(-7624757);
            // A space under the cursor is drawn as a thin line, any other character as a filled
            // block one pixel wider than the character.
            if (charUnderCursor == ' ') graphics.drawLine(cursorX, cursorY + 2, cursorX, cursorY + rowHeight - 2);
            else graphics.fillRect(cursorX, cursorY + 2, cursorWidth + 1, rowHeight - 4);
        }
        int arrowWidth = GameEngine.spriteWidth(1);
        int arrowSpriteHeight = GameEngine.spriteHeight(1);
        int cellWidth = charUnderCursor == ' ' ? arrowWidth : cursorWidth + 1;
        // The cursor cell is padded by 10 pixels on all sides; the up and down buttons share its
        // width and sit directly above and below it, each one text row plus 20 pixels tall.
        cursorCellRect[0] = cursorX - 10;
        cursorCellRect[1] = cursorY - 10;
        cursorCellRect[2] = cursorCellRect[0] + cellWidth + 20;
        cursorCellRect[3] = cursorCellRect[1] + rowHeight + 20;
        upperButtonRect[0] = cursorCellRect[0];
        upperButtonRect[1] = cursorCellRect[1] - rowHeight - 20;
        upperButtonRect[2] = cursorCellRect[2];
        upperButtonRect[3] = cursorCellRect[1];
        lowerButtonRect[0] = cursorCellRect[0];
        lowerButtonRect[1] = cursorCellRect[3];
        lowerButtonRect[2] = cursorCellRect[2];
        lowerButtonRect[3] = lowerButtonRect[1] + rowHeight + 20;
        GameEngine.drawSprite(1, upperButtonRect[0] + (upperButtonRect[2] - upperButtonRect[0] >> 1), upperButtonRect[1] + (upperButtonRect[3] - upperButtonRect[1] - arrowSpriteHeight >> 1), 2);
        GameEngine.drawSprite(1, lowerButtonRect[0] + (lowerButtonRect[2] - lowerButtonRect[0] >> 1), lowerButtonRect[1] + (lowerButtonRect[3] - lowerButtonRect[1] - arrowSpriteHeight >> 1), 3);
        drawInputField(graphics, menuFont, Strings.getText(getItemText(menuItemData[menu][0])), text, scrollX, left, top,
                boxWidth, rowHeight);
        rowHeight += 8;
        // Shows the typed length against the maximum, for example "3/5".
        drawText(graphics, menuFont, -14076552, String.valueOf(text.length()) + "/" + String.valueOf(maxLength),
                marginX(), textAreaBottom - rowHeight, 20);
    }

    /**
     * Length of every stored name; the settings slots 14..18 and the 5-byte name fields in the
     * score record depend on it.
     */
    private static final int nameLength() {
        return 5;
    }

    private static final int minNameLength() {
        return 1;
    }

    /**
     * Treats null, or text made only of spaces or '\0' characters, as empty.
     */
    public static final boolean isNameEmpty() {
        if (inputText == null || cleanName(inputText.toString(), false).length() == 0)
            return true;
        return false;
    }

    private static final boolean isSkipPressed() {
        return GameEngine.isKeyPressed(1040);
    }

    /**
     * Frees the previous splash image before loading the new one: splashIndex 1 frees image 4 and
     * loads image 5. The start time is recorded for updateSplash.
     */
    private static final void showSplash(int splashIndex, int timeoutMs) {
        splashStartTime = GameEngine.currentTime();
        splashTimeoutMs = timeoutMs;
        currentSplash = splashIndex;
        int previousImage = splashImage(currentSplash - 1);
        if (previousImage >= 0) Strings.freeImage(previousImage);
        Strings.loadImage(splashImage(currentSplash));
        GameEngine.repaint();
    }

    /**
     * Passing true skips the wait; otherwise the splash ends once more than splashTimeoutMs has
     * passed.
     */
    private static final void updateSplash(boolean skip) {
        if (!skip) {
            splashElapsedMs = (int) (GameEngine.currentTime() - splashStartTime);
            if (splashElapsedMs <= splashTimeoutMs) return;
        }
        finishSplash();
    }

    /**
     * Advances the stage and frees the splash image, except image 6, which stays loaded until
     * freeGameImage.
     */
    private static void finishSplash() {
        if (currentSplash >= 0) {
            nextStage();
            int image = splashImage(currentSplash);
            if (image >= 0 && image != 6) Strings.freeImage(image);
            currentSplash = -1;
        }
    }

    /**
     * A full reset (true) also restores the language marker, the option and sound flags, volumes
     * of 50 and the vibrate default; both kinds clear slots 12 and 13 and the Hud progress.
     */
    private static final void resetSettings(boolean full) {
        if (settingsArray == null) settingsArray = new int[21];
        if (full) settingsArray[5] = 5;
        if (full) {
            settingsArray[0] = 0;
            settingsArray[1] = soundEnabledFlag ? 1 : 0;
            settingsArray[2] = 50;
            settingsArray[3] = 50;
            settingsArray[4] = vibrateEnabledFlag ? 1 : 0;
        }
        for (int i = 12; i < 14; i++) settingsArray[i] = 0;
        if (currentScreen != null) currentScreen.resetProgress();
    }

    public static final int getSetting(int index) {
        return settingsArray[index];
    }

    /**
     * Writes only a changed value; it does not save, which saveSettings does.
     */
    public static final void setSetting(int index, int value) {
        if (value != settingsArray[index]) settingsArray[index] = value;
    }

    private static final void resetName() {
        inputText = createNameBuffer("", 14, nameLength());
    }

    /**
     * Builds a buffer of exactly length characters from text, cutting it short or padding it with
     * spaces, and when firstSlot > 0 copies the characters into
     * settingsArray[firstSlot..firstSlot+length). For "AB", 14, 5 the buffer is "AB   " and slots
     * 14 to 18 get 65, 66, 32, 32, 32.
     */
    private static final StringBuffer createNameBuffer(String text, int firstSlot, int length) {
        StringBuffer buffer = new StringBuffer(length);
        buffer.insert(0, text);
        buffer.setLength(length);
        for (int i = text.length(); i < length; i++)
            buffer.setCharAt(i, ' ');
        if (firstSlot > 0) {
            int endSlot = firstSlot + length;
            for (int slot = firstSlot; slot < endSlot; slot++)
                settingsArray[slot] = buffer.charAt(slot - firstSlot);
        }
        return buffer;
    }

    /**
     * Names the two record stores after the application name, then reads record 0. A missing
     * record or store state 1 resets the settings; a record of the wrong length is deleted and
     * recreated with defaults; otherwise the name is rebuilt from slots 14..18. A forced language
     * code wins over the stored index, and a stored 5 (not chosen) falls back to language 0.
     */
    private static final void loadSettings() {
        String[] storeNames = new String[2];
        storeNames[0] = appNameAndVersion[0] + "_opt";
        storeNames[1] = appNameAndVersion[0] + "_his";
        Strings.setStoreNames(storeNames);
        settingsArray = Strings.readInts(0);
        if (settingsArray == null || Strings.getStoreState() == 1) resetSettings(true);
        else if (settingsArray.length != 21) {
            Strings.deleteRecord(0);
            settingsArray = null;
            resetSettings(true);
            Strings.createRecord(0);
        } else inputText = readNameBuffer(14, nameLength());
        loadHighScores();
        int language = settingsArray[5];
        if (forcedLanguage != null) {
            Strings.setLanguageCode(forcedLanguage);
            settingsArray[5] = Strings.language;
        } else {
            if (language == 5) language = 0;
            Strings.setLanguage(language);
        }
        if (inputText == null) resetName();
    }

    /**
     * Writes record 1 as 20 entries of a 5-byte space-padded name followed by a 4-byte score, then
     * the player name in the same 5-byte form; five full-length names give 20 × 9 + 5 = 185 bytes.
     * Any exception drops the save silently, and the output stream is closed in every case.
     */
    public static final void saveHighScores() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        int maxLength = nameLength();
        byte[] blankName = new byte[maxLength];
        for (int i = 0; i < maxLength; i++) blankName[i] = 32;
        try {
            for (int table = 0; table < 4; table++)
                for (int rank = 0; rank < 5; rank++) {
                    String name = highScoreNames[table][rank];
                    if (name == null) dataStream.write(blankName);
                    else {
                        byte[] bytes = name.getBytes();
                        int length = bytes.length;
                        dataStream.write(bytes);
                        for (int i = length; i < maxLength; i++) dataStream.writeByte(32);
                    }
                    dataStream.writeInt(highScoreValues[table][rank]);
                }
            String name = !isNameEmpty() ? inputText.toString() : "";
            if (name == null) dataStream.write(blankName);
            else {
                byte[] bytes = name.getBytes();
                int length = bytes.length;
                dataStream.write(bytes);
                for (int i = length; i < maxLength; i++)
                    dataStream.writeByte(32);
            }
            dataStream.close();
            Strings.writeRecord(1, byteStream.toByteArray());
            storeRecord(1);
        } catch (Exception e) {
        } finally {
            Strings.closeOutput(dataStream);
        }
    }

    /**
     * Reads record 1 in the layout written by saveHighScores and restores the player name from its
     * last field; when there is no record, the tables stay zeroed and scoresNeedLoad asks for
     * defaults once loading ends.
     */
    private static final void loadHighScores() {
        highScoreNames = new String[4][5];
        highScoreValues = new int[4][5];
        byte[] nameBytes = new byte[nameLength()];
        byte[] record = Strings.readRecord(1, false);
        if (record != null && Strings.getStoreState() != 1) {
            DataInputStream stream = Strings.openInput(record);
            try {
                for (int table = 0; table < 4; table++)
                    for (int rank = 0; rank < 5; rank++) {
                        Strings.readBytes(stream, nameBytes);
                        highScoreNames[table][rank] = new String(nameBytes);
                        highScoreValues[table][rank] = stream.readInt();
                    }
                Strings.readBytes(stream, nameBytes);
                setName(new String(nameBytes));
            } catch (Exception e) {
            } finally {
                Strings.closeInput(stream);
            }
        } else scoresNeedLoad = true;
    }

    /**
     * The reverse of createNameBuffer: rebuilds a length-character buffer from
     * settingsArray[firstSlot..firstSlot+length).
     */
    private static final StringBuffer readNameBuffer(int firstSlot, int length) {
        StringBuffer buffer = new StringBuffer(length);
        buffer.setLength(length);
        int endSlot = firstSlot + length;
        for (int slot = firstSlot; slot < endSlot; slot++)
            buffer.setCharAt(slot - firstSlot, (char) settingsArray[slot]);
        return buffer;
    }

    /**
     * Copies at most five characters, turning '\0' into a space, and trims the result; when
     * blankAsEmpty is true and no visible character was found, it returns "" directly. Null input
     * gives "". For example "A\0B" becomes "A B".
     */
    private static final String cleanName(String name, boolean blankAsEmpty) {
        int visibleLength = 0;
        StringBuffer buffer = null;
        int maxLength = nameLength();
        if (name != null) {
            buffer = new StringBuffer(maxLength);
            buffer.setLength(maxLength);
            int copyLength = Math.min(maxLength, name.length());
            for (int i = 0; i < copyLength; i++) {
                char ch = name.charAt(i);
                char stored;
                if (ch != '\0' && ch != ' ') {
                    visibleLength = i + 1;
                    stored = ch;
                } else {
                    stored = ' ';
                }
                buffer.setCharAt(i, stored);
            }
        }
        if ((!blankAsEmpty || visibleLength != 0) && buffer != null) return buffer.toString().trim();
        else return "";
    }

    /**
     * Stops sound and input and pauses once per interruption; startup and type-4 menus are not
     * paused.
     */
    public static final void onHide() {
        GameEngine.clearInput();
        GameEngine.releaseKeys(7);
        stopPlayback();
        if (!gameInterrupted) {
            gameInterrupted = true;
            if (screenMode != 0 && (screenMode == 2 || getMenuType(currentMenuIndex) != 4)) pauseGame();
        }
    }

    /**
     * Opens menu 2, or the pending auto-advance menu after cancelling its countdown; it does
     * nothing outside the game.
     */
    public static final void pauseGame() {
        if (screenMode == 2) {
            gameInterrupted = true;
            int menu;
            if (autoAdvanceCounter > 0) {
                autoAdvanceCounter = -1;
                menu = autoAdvanceMenu;
            } else
                menu = 2;
            showMenu(menu, false);
        }
    }

    /**
     * Returns the index of the first space, which is where typing continues; with no space it
     * returns length - 1 so the cursor stays inside the buffer. "AB   " gives 2 and "ABCDE" gives
     * 4.
     */
    private static final int textLength(StringBuffer buffer) {
        int typedLength = 0;
        int length = buffer.length();
        for (int i = 0; i < length && buffer.charAt(i) != ' '; i++)
            typedLength++;
        if (typedLength < length) return typedLength;
        else return length - 1;
    }

    private static final void resetCursorChar() {
        textCursorOffset = -1;
        cursorChar = '\0';
    }

    private static final StringBuffer activeBuffer() {
        if (selectedItem == 0) return inputText;
        else return alternateInputText;
    }

    private static void setName(String name) {
        inputText.delete(0, inputText.length());
        inputText.append(name);
    }

    /**
     * Removes the character at the cursor by shifting the rest left and padding the end with a
     * space; an empty buffer first goes back a menu through action 3. When the cursor rests on a
     * blank past the text, the character before it is removed instead: "ABC  " with the cursor at
     * 3 becomes "AB   " with the cursor at 2.
     */
    private static final void deleteChar() {
        if (cursorLimit <= 0) doAction(3);
        StringBuffer buffer = activeBuffer();
        boolean onBlank = buffer.charAt(cursorIndex) == ' ' && cursorIndex > 0;
        if (textCursorOffset >= 0) {
            if (cursorIndex == cursorLimit) moveCursor(1);
            resetCursorChar();
        }
        int last = buffer.length() - 1;
        if (onBlank) moveCursor(-1);
        for (int i = cursorIndex; i < last; i++)
            buffer.setCharAt(i, buffer.charAt(i + 1));
        buffer.setCharAt(last, ' ');
        moveCursor(-1);
        if (onBlank) moveCursor(1);
        updateInputSoftKeys();
    }

    /**
     * An empty name offers only right key 1; otherwise the right key is 14 and the left key is 16
     * in menu 23 or 13 in menu 24.
     */
    private static final void updateInputSoftKeys() {
        int leftKey = -1;
        int rightKey;
        if (isNameEmpty()) rightKey = 1;
        else {
            rightKey = 14;
            if (currentMenuIndex == 23) leftKey = 16;
            if (currentMenuIndex == 24) leftKey = 13;
        }
        GameEngine.setSoftKeys(leftKey, rightKey);
    }

    /**
     * Any move drops the pending character and clamps the cursor to 0..cursorLimit, recomputed
     * from the active buffer first.
     */
    private static final void moveCursor(int delta) {
        textCursorOffset = -1;
        resetCursorChar();
        cursorLimit = textLength(activeBuffer());
        cursorIndex = Math.max(0, Math.min(cursorIndex + delta, cursorLimit));
    }

    /**
     * Overwrites in place, so the buffer length never changes; only the typed length is
     * recomputed.
     */
    private static final void putChar(char c) {
        StringBuffer buffer = activeBuffer();
        buffer.setCharAt(cursorIndex, c);
        cursorLimit = textLength(buffer);
    }

    public static final int getMenuType(int menu) {
        return menuHeaders[menu][1];
    }

    private static int getMenuTitle(int menu) {
        byte title = menuHeaders[menu][0];
        if (title != -1) return title & 0xFF;
        return -1;
    }

    public static final int getParentMenu(int menu) {
        return parentMenus[menu];
    }

    /**
     * Type-2 menus and menu -1 always run the action of row 0, because their rows are copies of
     * one template; with no selection (-1) it goes back instead.
     */
    private static final void selectCurrent() {
        if (selectedItem >= 0) {
            int item = getMenuType(currentMenuIndex) != 2 && currentMenuIndex != -1 ? selectedItem : 0;
            byte[] row = menuItemData[currentMenuIndex][item];
            performAction(row[1] & 0xFF, row[2] & 0xFF);
        } else
            doAction(3);
    }

    /**
     * Only index 1 is flipped; the new volume is then applied and a sample is played, the game's
     * sound when the menu's parent is menu 2, otherwise the menu music.
     */
    private static final void toggleSetting(int index) {
        int value = settingsArray[index];
        if (index == 1) settingsArray[index] = value == 0 ? 1 : 0;
        applyVolume();
        if (parentMenus[currentMenuIndex] == 2) playSound(currentScreen.getSoundId());
        else playMenuMusic(false);
        refreshMenu();
    }

    private static final void updatePrimaryOptionLabel() {
        // Shows text 68 when settingsArray[0] is 0 and text 71 otherwise.
        Strings.setArg(15, Strings.getText(settingsArray[0] == 0 ? 68 : 71));
    }

    public static boolean isPrimaryOptionOn() {
        if (settingsArray[0] == 0) return false;
        else return true;
    }

    private static final void updateSoundLabel() {
        Strings.setArg(6, Strings.getText(settingsArray[1] == 0 ? 68 : 71));
    }

    public static final void doAction(int action) {
        performAction(action, -1);
    }

    /**
     * Runs action with argument. Every nonzero action sets the slide direction forward and
     * back-type actions reset it to -1. Ids not handled here are offered to each screen until one
     * accepts; anything still unhandled does nothing.
     */
    public static final void performAction(int action, int argument) {
        if (action != 0) slideDirection = 1;
        switch (action) {
            case 0:
                return;
            case 1:
                selectCurrent();
                return;
            case 2:
                doAction(3);
                return;
            case 3:
                // Back: parent -2 resumes the game through action 4, parent -3 returns to startup
                // mode, and any other parent menu is reopened.
                if (parentMenus[currentMenuIndex] != -2) {
                    if (parentMenus[currentMenuIndex] == -3) {
                        setScreenMode(0, -1);
                        return;
                    }
                    slideDirection = -1;
                    showMenu(parentMenus[currentMenuIndex], false);
                    return;
                }
                slideDirection = -1;
                doAction(4);
                return;
            case 4:
                if (pendingDeferred) {
                    pendingDeferred = false;
                    doAction(8);
                    return;
                }
                setScreenMode(2, -1);
                return;
            case 5:
                // Action 5 opens a submenu and records the current menu as its parent; actions 6
                // and 7 replace the menu without doing so, and 7 also slides backward.
                showMenu(argument, true);
                return;
            case 6:
                showMenu(argument, false);
                return;
            case 7:
                slideDirection = -1;
                showMenu(argument, false);
                return;
            case 8:
                // New game: the order stops music, frees image 6, shows the loading text, builds
                // the game, switches to play and only then clears the loading state.
                stopPlayback();
                freeGameImage();
                showLoading(61);
                currentScreen.newGame(false);
                setScreenMode(2, -1);
                endLoading();
                return;
            case 23:
                if (pendingDeferred) {
                    pendingDeferred = false;
                    doAction(8);
                    return;
                }
                currentScreen.continueGame(true);
                setScreenMode(2, -1);
                return;
            case 26:
                slideDirection = -1;
                performAction(7, 0);
                return;
            case 27:
                slideDirection = -1;
                showMenu(1, false);
                return;
            case 28:
                handleStopRequest();
                return;
            case 29:
                // With an empty name, delete does nothing at all.
                if (!isNameEmpty()) {
                    deleteChar();
                    return;
                }
                break;
            case 30:
                // Cancelling menu 23 restores the name saved on entry; other menus keep the edits.
                if (currentMenuIndex == 23) {
                    inputText.delete(0, inputText.length());
                    inputText.append(backupInputText.toString());
                }
                showMenu(parentMenus[currentMenuIndex], false);
                return;
            case 31:
                showLoading(84);
                saveHighScores();
                hideLoading();
                showMenu(parentMenus[currentMenuIndex], false);
                return;
            case 32: {
                // Opens the platform text editor with the trimmed name, a limit of 5 characters
                // and no input constraint, with OK and BACK commands whose replies arrive in
                // commandAction.
                String name = new String();
                if (inputText != null) name = inputText.toString().trim();
                textBox = new TextBox(null, name, 5, 0);
                okCommand = new Command(Strings.getText(70), Command.OK, 0);
                cancelCommand = new Command(Strings.getText(21), Command.BACK, 0);
                textBox.addCommand(okCommand);
                textBox.addCommand(cancelCommand);
                textBox.setCommandListener(controllerInstance);
                Display.getDisplay(AppHost.instance).setCurrent(textBox);
                return;
            }
            case 34:
                return;
            case 39:
                // Factory reset: wipes stored data, resets settings and name, reloads scores,
                // writes the defaults over them and saves both records before going back.
                showLoading(36);
                Strings.resetData();
                resetSettings(false);
                resetName();
                loadHighScores();
                loadDefaultScores();
                showLoading(84);
                saveHighScores();
                saveSettings();
                hideLoading();
                doAction(3);
                return;
            case 41: {
                // Flips settingsArray[argument] between 0 and any nonzero value, and redraws the menu.
                settingsArray[argument] = settingsArray[argument] == 0 ? 1 : 0;
                refreshMenu();
                return;
            }
            case 48:
                openInfoMenu(25);
                return;
            case 49:
                // Steps the help page and wraps it at either end, then loads that page into text
                // 88.
                helpPage += argument;
                if (helpPage < 0) helpPage = Strings.getPageCount() - 1;
                if (helpPage >= Strings.getPageCount()) helpPage = 0;
                Strings.setText(88, Strings.getPageText(helpPage));
                updatePageLabel();
                refreshMenu();
                return;
            case 71:
                selectedScoreTable = wrapIndex(1, selectedScoreTable);
                showMenu(currentMenuIndex, true);
                return;
            default: {
                // Language choice: saves the index, refreshes the text arguments, and either goes
                // back or, during startup, advances the stage and runs one update at once.
                if (action == 38) {
                    showLoading(61);
                    Strings.setLanguage(argument);
                    settingsArray[5] = Strings.language;
                    saveSettings();
                    updateTextArgs();
                    hideLoading();
                    if (gameStage >= 13) doAction(3);
                    else {
                        nextStage();
                        setScreenMode(0, -1);
                        update();
                    }
                    return;
                }
                if (action == 75) {
                    // Only on item 0 does the choice toggle between texts 53 and 54.
                    if (selectedItem == 0) {
                        optionBase = optionBase == 0 ? 1 : 0;
                        Strings.setText(52, Strings.getText(53 + optionBase));
                        lastOptionChoice = optionBase;
                        resetCursorChar();
                    }
                    return;
                }
                if (action == 37) {
                    // Opens the score table for the argument's row, using row 0 when the argument is negative.
                    if (argument < 0) argument = 0;
                    prepareScoreTable(highScoreNames[argument], highScoreValues[argument], null);
                    showMenu(22, true);
                    return;
                }
                if (action == 40) {
                    toggleSetting(argument);
                    return;
                }
                if (action == 59) {
                    // Actions 59 and 60 answer the startup sound prompt by turning sound on or
                    // off, continuing startup and saving.
                    settingsArray[1] = 1;
                    nextStage();
                    setScreenMode(0, -1);
                    saveSettings();
                    return;
                }
                if (action == 60) {
                    settingsArray[1] = 0;
                    nextStage();
                    setScreenMode(0, -1);
                    saveSettings();
                    return;
                }
                if (action == 44) {
                    openUrl(catalogUrl);
                    return;
                }
                if (action == 45) return;
                for (int i = 0; i < screens.length; i++) {
                    if (screens[i].handleAction(action)) return;
                }
                break;
            }
        }
    }

    /**
     * OK replaces the name with the editor text and returns to the game canvas; BACK only returns.
     * Either way the editor and its commands are dropped.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Padded to the name length like every other name buffer, which the editor indexes.
            if (textBox != null) inputText = createNameBuffer(textBox.getString(), 0, nameLength());
            Display.getDisplay(AppHost.instance).setCurrent(GameEngine.getCanvas());
        }
        if (command == cancelCommand) Display.getDisplay(AppHost.instance).setCurrent(GameEngine.getCanvas());
        textBox = null;
        okCommand = null;
        cancelCommand = null;
    }

    /**
     * Lets the info menu work from both places: in play, its right soft key becomes 6 and a final
     * item with text 21 resumes the game (action 4); from menus they become 1 and back (action 3).
     */
    private static final void openInfoMenu(int menu) {
        menuHeaders[menu][3] = (byte) (screenMode == 2 ? 6 : 1);
        int lastItem = itemCount(menu) - 1;
        if (getItemTextAt(menu, lastItem) == 21) {
            menuItemData[menu][lastItem][1] = (byte) (screenMode == 2 ? 4 : 3);
        }
        showMenu(menu, true);
    }

    /**
     * A successful open triggers the stop-request handling; a refused one shows menu 0 through
     * action 7. Exceptions are ignored.
     */
    private static void openUrl(String url) {
        try {
            if (UrlOpener.open(AppHost.instance, url))
                handleStopRequest();
            else performAction(7, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the current menu and restores the old selection when it is still in range and
     * enabled; type-2 and type-5 menus keep it without that check.
     */
    public static final void refreshMenu() {
        if (screenMode == 1) {
            int previousItem = selectedItem;
            showMenu(currentMenuIndex, false);
            boolean keepSelection = true;
            int menuType = getMenuType(currentMenuIndex);
            if (menuType != 2 && menuType != 5)
                keepSelection = previousItem < menuItemData[currentMenuIndex].length && menuItemData[currentMenuIndex][previousItem][3] != 0;
            if (keepSelection) select(currentMenuIndex, previousItem, 0, false);
        }
    }

    /**
     * Maps splash numbers 0, 1 and 2 to images 4, 5 and 6, and anything else to -1.
     */
    private static final int splashImage(int splash) {
        switch (splash) {
            case 0:
                return 4;
            case 1:
                return 5;
            case 2:
                return 6;
            default:
                return -1;
        }
    }

    public static int getStage() {
        return gameStage;
    }

    /**
     * Clears the screen only while a splash shows or a redraw is pending, using one fill colour
     * before stage 12 and another from stage 12 on.
     */
    private static final void paintStartup(Graphics graphics) {
        if (currentSplash >= 0 || needsRedraw) {
            graphics.setColor(gameStage < 12 ? -1 : -16777216);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            needsRedraw = false;
        }
        int image;
        if (currentSplash >= 0 && currentSplash <= 2 && Strings.isImageLoaded(image = splashImage(currentSplash)))
            GameEngine.drawImage(image, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
        // The value is 1 while the skip prompt should show: in stages 6 or 12, or in stage 5 while
        // its splash time runs, and never during a loading task.
        int promptVisible = gameStage != 6 && gameStage != 12 && (gameStage != 5 || splashElapsedMs >= splashTimeoutMs || splashElapsedMs == 0)
                || loadingActive ? 0 : 1;
        if (gameStage >= 2 && gameStage <= 5 && promptVisible == 0) {
            // Loading progress bar
            int barWidth = GameEngine.screenWidth * 819 >> 10;
            int barHeight = GameEngine.screenHeight * 41 >> 10;
            int barX = GameEngine.screenWidth * 102 >> 10;
            int barY = GameEngine.screenHeight * 921 >> 10;
            int innerWidth = GameEngine.screenWidth * 798 >> 10;
            int innerHeight = GameEngine.screenHeight * 20 >> 10;
            if ((barWidth & 1) != 0) barWidth--;
            if ((barHeight & 1) != 0) barHeight--;
            if ((innerWidth & 1) != 0) innerWidth--;
            if ((innerHeight & 1) != 0) innerHeight--;
            if (barWidth - innerWidth < 2) innerWidth = barWidth - 2;
            if (barHeight - innerHeight < 2) innerHeight = barHeight - 2;
            if (barHeight < 4) {
                barHeight = 4;
                innerHeight = 2;
            }
            int innerX = barX + (barWidth - innerWidth >> 1);
            int innerY = barY + (barHeight - innerHeight >> 1);
            // Fill width = inner width × progress / total, using 10 fraction bits: with 164 steps
            // and progress 82 this is (190464 / 164) × 82 >> 10 = 1161 × 82 >> 10 = 92 pixels.
            int fillWidth = (innerWidth << 10) / loadTotal * loadProgress >> 10;
            graphics.setColor(-4144960);
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.setColor(-15785404);
            graphics.fillRect(innerX, innerY, fillWidth, innerHeight);
        } else if (promptVisible != 0 && currentSplash >= 0) {
            int lineHeight = GameEngine.fontHeight(GameEngine.plainFont);
            int textY = GameEngine.getHeight() - lineHeight - 5;
            graphics.setFont(GameEngine.plainFont);
            drawLoadingText(graphics, Strings.getText(77), GameEngine.getWidth() >> 1, textY, 17);
        }
        frameCount++;
    }

    private static void drawLoadingText(Graphics graphics, String text, int x, int y, int anchor) {
        GameEngine.drawString(graphics, GameEngine.plainFont, -15785404, text, x, y, anchor);
    }

    /**
     * Sets the menu geometry from the fonts, sprites and screen; contentTop ends as contentBottom
     * minus the Hud panel height, and the content width is 334 minus twice the width of image 38.
     */
    private static void computeLayout() {
        smallFont = GameEngine.plainFont;
        arrowHeight = GameEngine.spriteHeight(1);
        contentTop = 6 + GameEngine.fontHeight(GameEngine.titleFont) + 3;
        contentBottom = GameEngine.getContentHeight();
        contentBottom = Math.min(contentBottom, GameEngine.screenHeight - Strings.imageHeight(10) - 1);
        textAreaTop = contentBottom;
        textAreaBottom = textAreaTop - arrowHeight;
        contentWidth = 334;
        contentTop = 120;
        Hud.setLayout(350, contentBottom - contentTop);
        contentTop = contentBottom - Hud.getPanelHeight();
        contentWidth -= Strings.imageWidth(38) << 1;
        textAreaBottom = textAreaTop - arrowHeight;
        layoutMode = 0;
    }

    /**
     * Recomputes the layout and, if a menu is showing, rebuilds it at the new size.
     */
    public static final void onSizeChanged() {
        computeLayout();
        if (screenMode == 1) refreshMenu();
    }

    /**
     * Runs once during startup stage 3: the layout first, then the per-menu arrays, then removes
     * items that the application properties rule out, refreshes the text arguments, expands score
     * menu 22 and creates the player.
     */
    private static void initMenus() {
        computeLayout();
        parentMenus = new byte[menuHeaders.length];
        setParentMenu(0, 15);
        savedSelections = new byte[menuHeaders.length];
        itemTextWidths = new int[24];
        if (forcedLanguage != null) removeMenuItem(3, 60);
        if (!soundPromptEnabled) {
            removeMenuItem(3, 4);
            removeMenuItem(3, 6);
        }
        if (catalogUrl == null) removeMenuItem(0, 86);
        updateTextArgs();
        expandScoreMenu(22);
        createPlayer();
    }

    /**
     * Replaces the menu's items with five copies of the first five bytes of its first row, giving
     * one row per score line.
     */
    private static final void expandScoreMenu(int menu) {
        byte[] firstRow = menuItemData[menu][0];
        byte[][] rows = new byte[5][5];
        for (int i = 0; i < 5; i++)
            System.arraycopy(firstRow, 0, rows[i], 0, 5);
        menuItemData[menu] = rows;
        selectedScoreTable = wrapIndex(0, selectedScoreTable);
    }

    public static final boolean isLoaded() {
        if (gameStage > 4) return true;
        return false;
    }

    /**
     * Publishes the two soft-key label texts as list 2, in reversed order when
     * GameEngine.swapSoftKeys is set.
     */
    private static final void updateTextArgs() {
        Strings.setArgList(0, appNameAndVersion);
        boolean swapped = GameEngine.swapSoftKeys;
        String firstLabel = Strings.getText(swapped ? 83 : 82);
        String secondLabel = Strings.getText(swapped ? 82 : 83);
        Strings.setArgList(2, new String[]{firstLabel, secondLabel});
    }

    /**
     * Removes only the first item showing text textId; a missing item leaves the menu unchanged.
     */
    private static void removeMenuItem(int menu, int textId) {
        byte[][] items = menuItemData[menu];
        int length = items.length;
        int foundItem = -1;
        for (int i = 0; i < length; i++)
            if (getItemText(items[i]) == textId) {
                foundItem = i;
                break;
            }
        if (foundItem >= 0) {
            byte[][] remaining = new byte[length - 1][];
            int count = 0;
            for (int i = 0; i < length; i++)
                if (i != foundItem) remaining[count++] = items[i];
            menuItemData[menu] = remaining;
        }
    }

    private static final void createPlayer() {
        playbackController = new PlaybackController();
        currentScreen.attachPlayer(playbackController);
    }

    /**
     * Plays track 13 with the looping flag set.
     */
    private static void playMenuMusic(boolean restart) {
        playTrack(13, true, restart);
        playbackActive = true;
    }

    /**
     * Plays only when sound (setting 1) is on.
     */
    public static final void playSound(int track) {
        if (getSetting(1) != 0) playTrack(track, false, false);
    }

    /**
     * Applies the current volume before every play; negative track ids only apply the volume.
     */
    private static final void playTrack(int track, boolean loop, boolean restart) {
        if (playbackController != null) {
            applyVolume();
            if (track >= 0) playbackController.play(track, loop, restart);
        }
    }

    private static void stopPlayback() {
        try {
            if (playbackController != null) playbackController.stop();
        } catch (Exception e) {
        }
        playbackActive = false;
    }

    /**
     * Both volumes are multiplied by the sound flag, so with sound off they become 0; with sound
     * on and both at 50 they stay 50.
     */
    private static final void applyVolume() {
        if (playbackController != null) {
            int soundFlag = settingsArray[1];
            playbackController.setVolume(settingsArray[2] * soundFlag, settingsArray[3] * soundFlag);
        }
    }

    /**
     * Remembers the row, score and sign when a place exists, for a later insertHighScore.
     */
    public static final boolean checkHighScore(int row, int score, byte[] unusedData, int sign) {
        boolean placed = findScoreSlot(row, score, sign) > -1;
        if (placed) {
            pendingRow = row;
            pendingScore = score;
            pendingSign = sign;
        }
        return placed;
    }

    /**
     * Finds the first place whose value is 0 (empty) or not better than the new score; multiplying
     * by the sign makes sign -1 rank lower scores first. For [500, 300, 0, 0, 0], 400 with sign 1
     * gives place 1, and for [20, 30, ...], 25 with sign -1 gives place 1. A tie is placed before
     * the existing entry, and -1 means no place.
     */
    private static int findScoreSlot(int row, int score, int sign) {
        int place = -1;
        int signedScore = score * sign;
        for (int i = 0; i < 5; i++) {
            int value = highScoreValues[row][i] * sign;
            if (value == 0 || value <= signedScore) {
                place = i;
                break;
            }
        }
        return place;
    }

    /**
     * Shifts entries place..3 down one place, which drops the fifth, then stores the score with the
     * player name, or text 50 when the name is empty, and saves at once.
     */
    public static final int insertHighScore() {
        int row = pendingRow;
        int score = pendingScore;
        int place = findScoreSlot(row, score, pendingSign);
        int[] scores = highScoreValues[row];
        String[] names = highScoreNames[row];
        if (place >= 0) {
            for (int i = 3; i >= place; i--) {
                scores[i + 1] = scores[i];
                names[i + 1] = names[i];
            }
            scores[place] = score;
            String name;
            if (isNameEmpty()) name = Strings.getText(50);
            else name = inputText.toString();
            names[place] = name;
            saveHighScores();
        }
        return place;
    }

    /**
     * Fills five rows: a row with a positive score becomes "rank. name" fitted to the width left
     * after its score (for example "1. BOB" and "1200"), and any other row gets placeholder text
     * 51 with a null score. Ranks come from ranks when given, otherwise from 1 to 5. It returns
     * false when either table is null.
     */
    private static final boolean prepareScoreTable(String[] names, int[] scores, int[] ranks) {
        if (names != null && scores != null) {
            if (labelTexts == null) {
                labelTexts = new String[5];
                valueTexts = new String[5];
            }
            int length = scores.length;
            for (int row = 0; row < 5; row++) {
                String scoreText;
                if (row < length && scores[row] > 0) {
                    scoreText = String.valueOf(scores[row]);
                    int scoreWidth = GameEngine.stringWidth(scoreText, GameEngine.menuFont);
                    int rank = ranks == null ? row + 1 : ranks[row];
                    Strings.setFittedText(rank + ". " + cleanName(names[row], true), row, contentWidth - contentLeftPad - scoreWidth - 2 * marginX(),
                            GameEngine.menuFont);
                    labelTexts[row] = Strings.getFittedText(row);
                } else {
                    labelTexts[row] = Strings.getText(51);
                    scoreText = null;
                }
                valueTexts[row] = scoreText;
            }
            return true;
        } else return false;
    }

    /**
     * Draws the game or menu background, or a plain fill during startup, with the loading text at
     * the bottom left, under a full-screen clip that is restored afterward.
     */
    private static final void paintLoading(Graphics graphics) {
        GameEngine.saveClip(graphics);
        graphics.setClip(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
        if (screenMode != 0) currentScreen.paintBackground(graphics, -1);
        else {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
        drawCounter++;
        if (loadingMessage != null)
            drawText(graphics, GameEngine.plainFont, -14076552, loadingMessage, 5, GameEngine.screenHeight - GameEngine
                    .fontHeight(GameEngine.plainFont) - 5, 20);
        GameEngine.restoreClip(graphics);
    }

    /**
     * Draws the header icon and background, slides the view during a transition, and lets each
     * screen paint first. A screen's return bit 2 suppresses the title and bit 1 the list; the
     * list is drawn as a name editor (type 3), a score table (type 5) or rows, followed by arrows.
     */
    private static final void paintMenu(Graphics graphics, int menu) {
        int menuType = getMenuType(menu);
        byte[][] items = getItems(menu);
        if (items == null) return;
        int length = items.length;
        contentLeftPad = 0;
        int listWidth = contentWidth;
        int centerX = GameEngine.getWidth() >> 1;
        if (iconIndex >= 0)
            graphics.drawImage(Strings.getImage(iconIndex), GameEngine.screenWidth - Strings.imageWidth(iconIndex) - marginX(),
                    headerBottom() - Strings.imageHeight(iconIndex) - marginX(), 20);
        currentScreen.paintBackground(graphics, menu);
        // Slide-in animation while switching menus
        if (slideInFrames > 0) graphics.translate((GameEngine.screenWidth * slideInFrames * slideDirection << 10) / 5 >> 10, 0);
        int paintFlags = 0;
        for (int i = 0; i < screens.length; i++) paintFlags |= screens[i].paintMenu(graphics, menu, contentTop);
        if ((paintFlags & 2) == 0) {
            int titleId = getMenuTitle(menu);
            if (titleId != -1) {
                // The title is centered, or placed at the marquee position when it is too wide.
                int titleX = marqueeStates[0][0] != 0 ? GameEngine.screenWidth - updateMarquee(marqueeStates[0]) : GameEngine.screenWidth -
                        GameEngine.textWidth(titleId, GameEngine.titleFont) >> 1;
                int titleY = contentTop - Strings.imageHeight(38);
                drawHighlight(graphics, titleY, GameEngine.fontHeight(GameEngine.titleFont));
                graphics.setClip(contentLeftPad + marginX(), titleY, contentWidth, listHeight);
                drawText(graphics, GameEngine.titleFont, -16443260, Strings.getText(titleId), titleX, titleY, 20);
                graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
        }
        if (length > 0 && (paintFlags & 1) == 0) {
            // Called with easing on, so each frame moves the drawn scroll part of the way toward
            // its target.
            updateScroll(currentMenuIndex, true, false);
            int scrollY = listScrollY();
            graphics.setClip(contentLeftPad + marginX(), listTopY, listWidth, listHeight);
            if (menuType == 3) {
                if (GameEngine.getHeight() < 128) {
                    canScrollDown = false;
                    canScrollUp = false;
                }
                graphics.setClip(contentLeftPad + marginX(), listTopY, listWidth, listTopY + listHeight);
                drawNameInput(graphics, inputText, 24, 5);
            } else if (menuType == 5) drawScoreTable(graphics, contentLeftPad, scrollY, selectedScoreTable);
            else drawItems(graphics, menuType, items, length, contentLeftPad, scrollY);
            graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            int upArrowY = listTopY - 10 - GameEngine.spriteHeight(1);
            int downArrowY = listTopY + listHeight + 10 - 5;
            // With no scrolling possible, the first and last rows of a list with more than one
            // enabled item still get arrows, in other sprite frames, to show that moving past the
            // end wraps around.
            if (currentMenuIndex != 1) {
                boolean wrapArrows = menuType != 2 && menuType != 3 && menuType != 5 && countEnabled(menu, length) > 1;
                if (!canScrollUp && wrapArrows && selectedItem == 0) {
                    GameEngine.drawSprite(1, centerX, upArrowY, 2);
                    // The touch ids 1 and 4 are later passed to GameEngine.pressKey by
                    // handlePointer.
                    addArrowArea(centerX, upArrowY, 1);
                }
                if (!canScrollDown && wrapArrows && selectedItem == length - 1) {
                    GameEngine.drawSprite(1, centerX, downArrowY, 3);
                    addArrowArea(centerX, downArrowY, 4);
                }
            }
            if (currentMenuIndex != 1) {
                if (canScrollUp) {
                    GameEngine.drawSprite(1, centerX, upArrowY, 0);
                    addArrowArea(centerX, upArrowY, 1);
                }
                if (canScrollDown) {
                    GameEngine.drawSprite(1, centerX, downArrowY, 1);
                    addArrowArea(centerX, downArrowY, 4);
                }
            }
        }
        // Undoes the slide translation and any other translation, so the next drawing starts from
        // the origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    private static void addArrowArea(int x, int y, int touchId) {
        int arrowWidth = GameEngine.spriteWidth(1);
        addTouchRect(x - arrowWidth, y - 2, x + arrowWidth, y + GameEngine.spriteHeight(1) + 2, 50331648, touchId);
    }

    /**
     * Centers the content width on screen: with a 360-pixel screen and a 10-pixel image 38 the
     * normal margin is (360 - 314) / 2 = 23; wide text menus use a 364-pixel width.
     */
    private static int marginX() {
        if (getMenuType(currentMenuIndex) == 2 && wideLayout) return GameEngine.screenWidth - 364 >> 1;
        return GameEngine.screenWidth - (334 - (Strings.imageWidth(38) << 1)) >> 1;
    }

    /**
     * Rounds the fixed-point scroll to the nearest pixel and adds the list top: -25600 gives -25.
     */
    private static int listScrollY() {
        return (scrollPosFine + 512 >> 10) + listTopY;
    }

    /**
     * Counts enabled rows among the first count, with count clamped to the row count.
     */
    private static int countEnabled(int menu, int count) {
        byte[][] items = menuItemData[menu];
        int limit = MathUtil.clamp(count, 0, items.length);
        int enabled = 0;
        for (int i = 0; i < limit; i++)
            if (items[i][3] != 0) enabled++;
        return enabled;
    }

    /**
     * Puts the selected row at the top, counting only enabled rows before it in type-1 menus where
     * disabled rows are hidden, then clamps the offset to -maxScroll..0.
     */
    private static final void scrollToSelection(int itemHeight, int menuType) {
        scrollOffset = -(menuType == 1 ? countEnabled(currentMenuIndex, selectedItem) : selectedItem) * itemHeight;
        if (scrollOffset < -maxScroll) scrollOffset = -maxScroll;
        if (scrollOffset > 0) scrollOffset = 0;
    }

    /**
     * Returns early during a drag on non-text menus so the layout does not jump under the finger.
     * Content that fits is centered. Otherwise the window is cut to whole rows and centered: 170
     * pixels of 30-pixel rows becomes 150 pixels moved down 10. Lists keep a row of margin around
     * the selection when more than two rows show; text and score menus scroll to their top row.
     */
    private static final void updateScroll(int menu, boolean ease, boolean jumpToSelection) {
        int menuType = getMenuType(menu);
        if ((GameEngine.getPointerState() & 2) != 0 && menuType != 2) return;
        canScrollUp = false;
        canScrollDown = false;
        byte[][] items = getItems(menu);
        if (items == null || items.length == 0) return;
        int length = items.length;
        int availableHeight = textAreaBottom - listTop() - 20;
        int totalHeight = contentHeight(menu);
        listTopY = listTop() + 10;
        listHeight = textAreaBottom - 10 - listTopY;
        if (availableHeight >= totalHeight) {
            scrollOffset = availableHeight - totalHeight >> 1;
            scrollPosFine = scrollOffset << 10;
            maxScroll = totalHeight - listHeight;
            return;
        }
        int itemHeight = rowHeight(items[0], menuType);
        int windowHeight = listHeight;
        int visibleRows = listHeight / itemHeight;
        listHeight = visibleRows * itemHeight;
        listTopY += windowHeight - listHeight >> 1;
        maxScroll = totalHeight - listHeight;
        if (menuType != 2 && menuType != 5) {
            if (jumpToSelection) scrollToSelection(itemHeight, menuType);
            int selectedRow = selectedItem;
            if (menuType == 1) selectedRow = countEnabled(currentMenuIndex, selectedItem);
            int offset = -scrollOffset;
            int firstRow = offset / itemHeight;
            int endRow = firstRow + visibleRows;
            if (visibleRows > 2) {
                if (selectedRow <= firstRow) offset -= itemHeight;
                if (selectedRow >= endRow - 1) offset += itemHeight;
            } else {
                if (selectedRow < firstRow) offset -= itemHeight;
                if (selectedRow > endRow - 1) offset += itemHeight;
            }
            if (offset > maxScroll) offset = maxScroll;
            if (offset < 0) offset = 0;
            scrollOffset = -offset;
        } else {
            if (selectedItem > length - visibleRows) selectedItem = length - visibleRows;
            scrollToSelection(itemHeight, menuType);
        }
        if (ease) {
            // Ease towards the target offset
            int step;
            // Moves a quarter of the remaining distance each frame and snaps within 3 units
            // (3/1024 pixel): from 0 toward -60 pixels (-61440) the first step reaches -15360.
            int distance = (scrollOffset << 10) - scrollPosFine;
            if (distance >= -3 && distance <= 3) step = distance;
            else step = distance / 4;
            scrollPosFine += step;
        } else
            scrollPosFine = scrollOffset << 10;
        // Scroll arrows reflect the target offset, not the eased drawing position.
        canScrollUp = scrollOffset < 0;
        canScrollDown = scrollOffset > -maxScroll;
    }

    /**
     * Draws at x, or at the marquee position from marqueeStates[1] while that marquee is active.
     */
    private static void drawMarqueeText(Graphics graphics, String text, Font font, int color, int x, int y) {
        int[] marquee = marqueeStates[1];
        int drawX;
        if (marquee[0] == 0) {
            drawX = x;
        } else {
            drawX = GameEngine.screenWidth - updateMarquee(marquee);
        }
        drawText(graphics, font, color, text, drawX, y, 20);
    }

    /**
     * Draws rows at a fixed pitch of font height plus 10, starting at top. Hidden rows of types 1
     * and 4 take no space, and drawing stops once a row starts below the clip. Enabled rows
     * register full-width touch rectangles; type-2 lines are centered with smallFont and get none.
     */
    private static void drawItems(Graphics graphics, int menuType, byte[][] rows, int count, int left, int top) {
        int centerX = left + (GameEngine.getWidth() - left >> 1);
        int y = top;
        Font font = menuType != 2 ? GameEngine.menuFont : smallFont;
        int fontHeight = GameEngine.fontHeight(font);
        int[] marquee = marqueeStates[1];
        int rowPitch = fontHeight + 10;
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        for (int item = 0; item < count; item++) {
            byte[] row = rows[item];
            boolean enabled = row[3] != 0;
            if (isVisible(menuType, row)) {
                int textId;
                if (y > clipY - fontHeight && (textId = getItemText(row)) != -1) {
                    // The selected row of ordinary lists gets its own colour; disabled rows use a
                    // third colour whatever their selection.
                    int enabledColor = item == selectedItem && menuType != 2 && menuType != 5 ? -2955010 : -14076552;
                    int color = enabled ? enabledColor : -10524839;
                    if (menuType != 2) {
                        if (item == selectedItem) drawHighlight(graphics, y, fontHeight);
                        // A selected row that is too wide scrolls through the shared item marquee
                        // instead of showing its fitted text.
                        if (item == selectedItem && marquee[0] != 0) {
                            int textX = GameEngine.screenWidth - updateMarquee(marquee);
                            drawText(graphics, font, color, Strings.getText(textId), textX, y, 20);
                            if (enabled) {
                                registerTouchRect(graphics, textX, y, textX + GameEngine.textWidth(textId, font),
                                        y + fontHeight, 33554432, item);
                            }
                        } else {
                            int textX = centerX - (GameEngine.stringWidth(Strings.getFittedText(item), font) >> 1);
                            drawText(graphics, font, color, Strings.getFittedText(item), textX, y, 20);
                            if (enabled) {
                                registerTouchRect(graphics, textX, y,
                                        textX + GameEngine.stringWidth(Strings.getFittedText(item), font), y + fontHeight,
                                        33554432, item);
                            }
                        }
                    } else
                        drawLineText(graphics, smallFont, color, Strings.getLine(textId), centerX, y, 17);
                }
                y += rowPitch;
            }
            if (y >= clipBottom) return;
        }
    }

    /**
     * Draws the 334-pixel bar centered on screen and vertically centered on a text row of the
     * given height at y, under a full-screen clip.
     */
    private static void drawHighlight(Graphics graphics, int y, int height) {
        GameEngine.saveClip(graphics);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        Hud.drawBar(graphics, GameEngine.screenWidth - 334 >> 1, y - (Strings.imageHeight(38) - height >> 1), 334);
        GameEngine.restoreClip(graphics);
    }

    /**
     * Types 1 and 4 hide disabled rows instead of greying them.
     */
    private static final boolean hidesDisabled(int menuType) {
        if (menuType != 1 && menuType != 4) return false;
        else return true;
    }

    private static final boolean isVisible(int menuType, byte[] row) {
        boolean enabled = row[3] != 0;
        if (hidesDisabled(menuType) && !enabled) return false;
        else return true;
    }

    /**
     * Returns the position before this step. After the initial 20-call delay it moves 1536 units
     * (1.5 pixels) per call and reverses at the bounds; callers draw at screenWidth minus the
     * result.
     */
    private static int updateMarquee(int[] marquee) {
        int position = marquee[1];
        int pixelPosition = position >> 10;
        if (--marquee[4] < 0) {
            int max = marquee[2];
            int min = marquee[3];
            int next = position + 1536 * marquee[5];
            marquee[1] = next;
            if (next >= max || next < min) marquee[5] *= -1;
        }
        return pixelPosition;
    }

    private static final int itemPadding() {
        return 0;
    }

    /**
     * A name that is the same String object as text 51 marks an empty row and is centered; other
     * rows show the name on the left and the score right-aligned.
     */
    private static final void drawScoreTable(Graphics graphics, int x, int top, int table) {
        int y = top;
        Font menuFont = GameEngine.menuFont;
        int fontHeight = GameEngine.fontHeight(menuFont);
        String emptyName = Strings.getText(51);
        for (int row = 0; row < 5; row++) {
            String name = highScoreNames[table][row];
            String scoreText = "" + highScoreValues[table][row];
            String text;
            int textX;
            int anchor;
            if (name == emptyName) {
                text = name;
                textX = GameEngine.screenWidth >> 1;
                anchor = 17;
            } else {
                drawText(graphics, menuFont, -14076552, name, x + marginX(), y, 20);
                text = scoreText;
                textX = GameEngine.screenWidth - marginX();
                anchor = 24;
            }
            drawText(graphics, menuFont, -14076552, text, textX, y, anchor);
            y += fontHeight;
            y += 10;
        }
    }

    private static void drawText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
        GameEngine.drawString(graphics, font, color, text, x, y, anchor);
    }

    private static void drawLineText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
        GameEngine.drawString(graphics, font, color, text, x, y, anchor);
    }

    /**
     * Stores a text id in one byte; reading it back with & 0xFF gives ids 0 to 254, since byte -1
     * (255) means no text.
     */
    private static final void setItemText(byte[] row, int textId) {
        row[0] = (byte) textId;
    }

    private static int itemCount(int menu) {
        return menuItemData[menu].length;
    }

    private static int getItemText(byte[] row) {
        byte textId = row[0];
        if (textId != -1) return textId & 0xFF;
        return -1;
    }

    private static int getItemTextAt(int menu, int item) {
        byte textId = menuItemData[menu][item][0];
        if (textId != -1)
            return textId & 0xFF;
        return -1;
    }

    private static void setParentMenu(int menu, int parentMenu) {
        parentMenus[menu] = (byte) parentMenu;
    }

    public static final int getCurrentMenu() {
        return currentMenuIndex;
    }

    public static final boolean isInGame() {
        return gameInterrupted;
    }

    private static int rowHeightOf(int menu) {
        return rowHeight(menuItemData[menu][0], getMenuType(menu));
    }

    /**
     * A row is the font height plus 10 pixels, or 4 × the font height plus 10 for the name editor:
     * a 14-pixel font gives 24 and 66.
     */
    private static final int rowHeight(byte[] row, int menuType) {
        int fontHeight = GameEngine.fontHeight(menuType == 2 ? smallFont : GameEngine.menuFont);
        int height = fontHeight;
        if (menuType == 3) height = Math.max(fontHeight, height * 4);
        return height + 10;
    }

    /**
     * Type-2 menus show their wrapped lines instead of their item rows.
     */
    private static byte[][] getItems(int menu) {
        if (getMenuType(menu) != 2) return menuItemData[menu];
        else return wrappedLines;
    }

    /**
     * Counts only enabled rows for menus that hide disabled ones, so 4 enabled rows of 6 at 24
     * pixels give 96; menu -1 adds five rows to its lines, and an empty menu counts as one font
     * height.
     */
    private static int contentHeight(int menu) {
        byte[][] rows = getItems(menu);
        if (rows != null && rows.length > 0) {
            int menuType = getMenuType(menu);
            if (hidesDisabled(menuType)) {
                int length = rows.length;
                int itemHeight = rowHeight(rows[0], menuType);
                int height = 0;
                for (int i = 0; i < length; i++)
                    if (rows[i][3] != 0) height += itemHeight;
                return height;
            } else if (menu == -1)
                return rowHeight(rows[0], menuType) * (5 + wrappedLines.length);
            else
                return rowHeight(rows[0], menuType) * rows.length;
        }
        return GameEngine.fontHeight(GameEngine.menuFont);
    }

    private static final int listTop() {
        return headerBottom() + arrowHeight;
    }

    /**
     * The header ends at contentTop plus headerOffset, or below the header icon plus a margin when
     * one is shown.
     */
    private static int headerBottom() {
        int bottom = contentTop + headerOffset;
        if (iconIndex >= 0) {
            bottom = bottom + Strings.imageHeight(iconIndex) + marginX();
        }
        return bottom;
    }

    /**
     * Fits each visible item's text for drawItems and stores its full width for the marquee test;
     * hidden items store only the margin.
     */
    private static final void measureItems(int menu) {
        byte[][] rows = menuItemData[menu];
        int length = rows.length;
        int menuType = getMenuType(menu);
        for (int item = 0; item < length; item++) {
            byte[] row = rows[item];
            int width = marginX();
            if (isVisible(menuType, row)) {
                int padding = itemPadding() << 1;
                String text = Strings.getText(getItemText(row));
                Strings.setFittedText(text, item, contentWidth - contentLeftPad - padding, GameEngine.menuFont);
                width = padding + GameEngine.stringWidth(text, GameEngine.menuFont);
            }
            itemTextWidths[item] = width;
        }
    }

    /**
     * In menus, one event maps to header slot 2 (left) and two others to slot 3 (right); the third
     * falls back to slot 2 in a type-2 menu without a right key. The slot's soft-key id selects a
     * GameEngine.softKeyData row whose column 3 is the action run. In play, two of the events
     * pause. Any event in these modes consumes the update.
     */
    private static final boolean handleSoftKeys() {
        int event = GameEngine.getSoftKeyEvent();
        if (event != 0) {
            switch (screenMode) {
                case 1: {
                    int slot = -1;
                    if (event == 131072 && softKeyLeftEnabled) slot = 2;
                    if (event == 262144 && softKeyRightEnabled) slot = 3;
                    if (event == 524288 && softKeyRightEnabled) {
                        slot = 3;
                        if (getMenuType(currentMenuIndex) == 2 && menuHeaders[currentMenuIndex][3] < 0)
                            slot = 2;
                    }
                    byte softKeyId;
                    if (slot != -1 && (softKeyId = menuHeaders[currentMenuIndex][slot]) >= 0) {
                        doAction(GameEngine.softKeyData[softKeyId][3]);
                    }
                    break;
                }
                case 2:
                    if (event == 131072 || event == 524288) pauseGame();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Entering play clears the pause flag, stops menu music, resets the pause menu selection and
     * starts the Hud. Going from play to a menu stops music only if the Hud is playing and then
     * halts it. Startup hides the soft keys.
     */
    private static final void setScreenMode(int mode, int menu) {
        GameEngine.clearInput();
        if (mode == 2) {
            gameInterrupted = false;
            stopPlayback();
            savedSelections[2] = 0;
            softKeyLeftEnabled = true;
            softKeyRightEnabled = true;
            setGameRunning(true);
        } else if (mode == 1) {
            if (screenMode == 2) {
                if (currentScreen.isPlaying()) stopPlayback();
                setGameRunning(false);
            }
        } else if (mode == 0) GameEngine.setSoftKeys(-1, -1);
        GameEngine.softKeysHidden = mode == 0;
        screenMode = mode;
    }

    /**
     * The player is lent to the Hud only while it runs.
     */
    private static final void setGameRunning(boolean running) {
        currentScreen.setRunning(running);
        if (running) currentScreen.attachPlayer(playbackController);
        else currentScreen.detachPlayer(playbackController);
    }

    private static final void freeGameImage() {
        Strings.freeImage(6);
    }

    /**
     * Opens menu `menu`. When the player returns to menu 0 or 1 from an interrupted game, the game
     * is left once behind a loading text. The current selection is saved (recordParent also records
     * the parent), and the slide starts when the menu or screen mode changes. Text menus are
     * wrapped, items measured, the saved selection restored and the list laid out. currentMenuIndex
     * changes only at the end, so onMenuChange and the saving above see the old menu.
     */
    public static final void showMenu(int menu, boolean recordParent) {
        GameEngine.clearInput();
        iconIndex = -1;
        headerOffset = 0;
        if (gameInterrupted && (menu == 0 || menu == 1)) {
            gameInterrupted = false;
            showLoading(61);
            if (currentScreen != null) currentScreen.leaveGame();
            endLoading();
        }
        if (recordParent) {
            if (getMenuType(currentMenuIndex) != 2) savedSelections[currentMenuIndex] = (byte) selectedItem;
            if (menu != currentMenuIndex) setParentMenu(menu, currentMenuIndex);
        } else {
            byte savedItem = (byte) (currentMenuIndex != menu ? 0 : selectedItem);
            if (menuHeaders[currentMenuIndex][1] == 4) savedItem = 0;
            savedSelections[currentMenuIndex] = savedItem;
        }
        if (currentMenuIndex == 15) savedSelections[0] = 0;
        boolean changed = menu != currentMenuIndex || screenMode != 1;
        if (changed) slideInFrames = 5;
        onMenuChange(currentMenuIndex, menu);
        if (screenMode != 1) setScreenMode(1, menu);
        boolean startMusic = false;
        // Music restarts on return to menu 0 except from menus 0 and 16, and only if it is not
        // already marked as playing.
        if (menu == 0 && currentMenuIndex != 0 && currentMenuIndex != 16) startMusic = true;
        wrappedLines = null;
        Strings.setLineCount(0);
        updateWideLayout(menu);
        if (getMenuType(menu) == 2 || menu == -1)
            wrapMenuText(menu, smallFont, contentWidth - contentLeftPad - GameEngine.charWidth('X', GameEngine.menuFont), false, false);
        measureItems(menu);
        select(menu, savedSelections[menu], 0, changed);
        updateScroll(menu, false, false);
        updateTitleMarquee(menu);
        currentMenuIndex = menu;
        if (startMusic && !playbackActive) playMenuMusic(false);
    }

    /**
     * Menus listed in Strings list 161 (up to nine ids) use a 364-pixel-wide layout; switching
     * back restores the normal one.
     */
    private static final void updateWideLayout(int menu) {
        wideLayout = false;
        for (int i = 0; i < 9; i++)
            if (Strings.getListValue(161, i) == menu) {
                wideLayout = true;
                break;
            }
        if (wideLayout) {
            if (layoutMode != 1) {
                Hud.setLayout(380, contentBottom - 4);
                contentTop = contentBottom - Hud.getPanelHeight();
                textAreaBottom = textAreaTop - arrowHeight;
                contentWidth = 364;
                layoutMode = 1;
            }
        } else {
            Hud.resetLayout();
            computeLayout();
        }
    }

    /**
     * Runs entry and exit effects for a change from menu oldMenu to newMenu: preselects the current
     * language, opens help at page 0 (-1 stepped by +1), saves settings when leaving menu 3 for its
     * parent, refreshes labels, backs up the name for menu 23, picks a score row from the Hud
     * control mode, and recomputes which items are enabled.
     */
    private static final void onMenuChange(int oldMenu, int newMenu) {
        if (forcedLanguage == null && newMenu == 18 && Strings.language != 5) savedSelections[18] = (byte) Strings.language;
        if (newMenu == 25 && newMenu != oldMenu) {
            helpPage = -1;
            performAction(49, 1);
        }
        if (oldMenu == 3 && newMenu == parentMenus[3]) saveSettings();
        if (soundPromptEnabled && newMenu == 3) updateSoundLabel();
        if (newMenu == 3) updatePrimaryOptionLabel();
        if (newMenu == 23 || newMenu == 24) updateInputSoftKeys();
        if (newMenu == 23) {
            backupInputText = new StringBuffer(inputText.toString());
            initTextMarquee(74, marginX());
        }
        if (newMenu == 22) {
            if (oldMenu == 2) {
                // Control modes 1, 2, 3 and 4 map to rows 0, 3, 1 and 2; any other mode keeps the
                // current row.
                switch (Hud.getControlMode()) {
                    case 1:
                        selectedScoreTable = 0;
                        break;
                    case 2:
                        selectedScoreTable = 3;
                        break;
                    case 3:
                        selectedScoreTable = 1;
                        break;
                    case 4:
                        selectedScoreTable = 2;
                        break;
                }
            }
            int textId = -1;
            switch (selectedScoreTable) {
                case 0:
                    textId = 99;
                    break;
                case 1:
                    textId = 100;
                    break;
                case 2:
                    textId = 102;
                    break;
                case 3:
                    textId = 101;
                    break;
            }
            if (textId != -1) Strings.setArg(3, Strings.getText(textId));
        }
        updateItemStates(newMenu);
        fixMenuState(newMenu);
    }

    private static final void fixMenuState(int menu) {
        if (menu == 15) savedSelections[menu] = 1;
    }

    /**
     * Recomputes each row's enabled flag from its condition byte [4] and its argument byte [2].
     */
    private static void updateItemStates(int menu) {
        byte[][] rows = menuItemData[menu];
        int length = rows.length;
        for (int item = 0; item < length; item++) {
            byte[] row = rows[item];
            row[3] = (byte) (isItemEnabled(row[4], row[2] & 0xFF) ? 1 : 0);
        }
    }

    private static final void updatePageLabel() {
        Strings.setArgs(16, String.valueOf(helpPage + 1), String.valueOf(Strings.getPageCount()));
    }

    private static final void storeRecord(int store) {
        Strings.commitRecord(store);
    }

    public static final void saveSettings() {
        Strings.writeInts(0, settingsArray);
        storeRecord(0);
    }

    /**
     * Conditions -1, 0 and 17 are always enabled; 2 and 3 require menu 3's parent to be 0, and 2
     * also needs debugFlag off; 4 requires a first score in table argument. Any other condition
     * asks the screens in order: the first nonzero unlock state decides, negative disables, and
     * all zeros enable.
     */
    private static boolean isItemEnabled(int condition, int argument) {
        switch (condition) {
            case -1:
            case 0:
                return true;
            case 2:
                if (!debugFlag && parentMenus[3] == 0) return true;
                else return false;
            case 4:
                if (highScoreValues[argument][0] != 0) return true;
                else return false;
            case 17:
                return true;
            default:
                if (condition == 3) {
                    if (parentMenus[3] == 0) return true;
                    return false;
                }
                for (int i = 0; i < screens.length; i++) {
                    int state = screens[i].getUnlockState();
                    if (state < 0) return false;
                    if (state > 0) return true;
                }
                return true;
        }
    }

    private static final void select(int menu, int item, int direction, boolean restore) {
        selectItem(menu, item, direction, restore, false);
    }

    /**
     * Moves the selection of menu to item, or by direction. restore means a fresh restore when
     * opening a menu, and keepScroll skips rescrolling. Lists wrap past either end, while text and
     * score menus clamp. Disabled rows are skipped in the direction of travel: a step that runs off an
     * end keeps the old selection, while a restore wraps from the bottom. With no enabled row the
     * result is 0, and an empty menu gives -1.
     */
    private static final void selectItem(int menu, int item, int direction, boolean restore, boolean keepScroll) {
        byte[][] rows = menuItemData[menu];
        int previousItem = -1;
        if (!restore) previousItem = selectedItem;
        int menuType = getMenuType(menu);
        if (menuType == 2) rows = wrappedLines;
        int length = rows.length;
        if (menuType == 2 && !restore) {
            int visibleRows = listHeight / rowHeightOf(menu);
            item = MathUtil.clamp(item - direction + (visibleRows - 1) * direction, 0, length - 1);
        }
        if (menu == -1) length = 5 + wrappedLines.length;
        boolean wrapped = menuType != 2 && menuType != 5 && (item < 0 || item >= length);
        if (wrapped) {
            if (item < 0) item = length - 1;
            if (item >= length) item = 0;
        } else {
            if (item < 0) item = 0;
            if (item >= length) item = length - 1;
        }
        int enabledCount = countEnabled(menu, length);
        resolved: {
            int fallbackItem;
            fallback: {
                if (length == 0) fallbackItem = -1;
                else {
                    if (enabledCount != 0) {
                        // Skip disabled items in the direction of travel
                        if (menuType != 2 && menu != -1 && item >= 0)
                            while (rows[item][3] == 0) {
                                if (direction == 0) direction = 1;
                                if ((item += direction) < 0) {
                                    if (!restore) {
                                        fallbackItem = previousItem;
                                        break fallback;
                                    }
                                    item = 0;
                                    direction = -direction;
                                }
                                if (item >= length) {
                                    if (restore) {
                                        item = 0;
                                        direction = -direction;
                                        continue;
                                    }
                                    fallbackItem = previousItem;
                                    break fallback;
                                }
                            }
                        break resolved;
                    }
                    fallbackItem = 0;
                }
            }
            item = fallbackItem;
        }
        selectedItem = item;
        // Scrolls only after a wrap or when restoring, so plain steps leave scrolling to the
        // margin rule in updateScroll.
        if (selectedItem != -1 && (wrapped || restore) && !keepScroll) updateScroll(menu, false, true);
        // Entering the name editor picks the label text, puts the cursor at 0 and measures the
        // typed length.
        if (menuType == 3) {
            lastOptionChoice = selectedItem == 0 ? optionBase : 2;
            Strings.setText(52, Strings.getText(53 + lastOptionChoice));
            resetCursorChar();
            cursorIndex = 0;
            cursorLimit = textLength(activeBuffer());
        } else {
            softKeyLeftEnabled = true;
            softKeyRightEnabled = true;
            if (!GameEngine.softKeysHidden) {
                int mask = 0;
                // Menu 18 opened from anywhere but menu 3, as during startup, loses its right soft
                // key through mask bit 2.
                if (menu == 18 && parentMenus[menu] != 3) mask = 2;
                for (int i = 0; i < screens.length; i++)
                    mask |= screens[i].getSoftKeyMask();
                softKeyLeftEnabled &= (mask & 1) == 0;
                softKeyRightEnabled &= (mask & 2) == 0;
                byte[] header = menuHeaders[menu];
                GameEngine.setSoftKeys(softKeyLeftEnabled ? (int) header[2] : -1,
                        softKeyRightEnabled ? (int) header[3] : -1);
            }
        }
        if (length > 0) updateItemMarquee(menu);
    }

    private static final void updateTitleMarquee(int menu) {
        int titleId = getMenuTitle(menu);
        if (titleId != -1) {
            initMarquee(marqueeStates[0], GameEngine.textWidth(titleId, GameEngine.titleFont), 0);
        } else marqueeStates[0][0] = 0;
    }

    /**
     * Starts the item marquee from the selected item's measured width; text and score menus have
     * none.
     */
    private static final void updateItemMarquee(int menu) {
        int menuType = getMenuType(menu);
        if (menuType != 2 && menuType != 5) {
            initMarquee(marqueeStates[1], itemTextWidths[selectedItem], itemPadding());
        } else marqueeStates[1][0] = 0;
    }

    private static final void initTextMarquee(int textId, int offset) {
        initMarquee(marqueeStates[1], GameEngine.textWidth(textId, GameEngine.menuFont), offset);
    }

    /**
     * Activates the marquee only when textWidth exceeds the room left after offset. Positions
     * have 10 fraction bits, and the text scrolls left until its right end sits one 'W' inside the
     * right margin. Screen 360, margin 23, 'W' 10 and width 400 give x from 33 to -73, where -73 +
     * 400 = 327.
     */
    private static final void initMarquee(int[] marquee, int textWidth, int offset) {
        marquee[0] = 0;
        if (textWidth > contentWidth - offset) {
            int charWidth = GameEngine.defaultCharWidth('W');
            marquee[0] = 1;
            marquee[2] = textWidth + marginX() + charWidth - offset << 10;
            marquee[3] = GameEngine.screenWidth - marginX() - charWidth - offset << 10;
            marquee[4] = 20;
            marquee[1] = marquee[3];
            marquee[5] = 1;
        }
    }

    /**
     * Shows text textId over a frozen screen, removes the soft keys and halts the game, then sleeps
     * 50 ms before returning, which leaves time for the requested repaint before the caller's work.
     */
    public static final void showLoading(int textId) {
        loadingActive = true;
        loadingMessage = Strings.getText(textId);
        GameEngine.setSoftKeys(-1, -1);
        GameEngine.softKeysHidden = true;
        drawCounter = 0;
        if (screenMode == 2) setGameRunning(false);
        GameEngine.repaint();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /**
     * Ends a loading task begun with showLoading: keeps soft keys hidden in play and restarts the
     * game, or rebuilds the menu.
     */
    public static final void hideLoading() {
        loadingActive = false;
        loadingMessage = null;
        GameEngine.clearInput();
        GameEngine.softKeysHidden = screenMode == 2;
        if (screenMode == 2) setGameRunning(true);
        else refreshMenu();
    }

    /**
     * A lighter ending than hideLoading: shows the soft keys and restarts play, but does not
     * rebuild a menu.
     */
    public static final void endLoading() {
        loadingActive = false;
        loadingMessage = null;
        GameEngine.softKeysHidden = false;
        GameEngine.clearInput();
        if (screenMode == 2) setGameRunning(true);
    }

    private static final int nextLineBreak(int breakIndex, String text, Font font, int maxWidth,
            boolean measureWithFont) {
        int end = breakIndex;
        int length = text.length();
        if (breakIndex >= length) return -1;
        int lineStart = breakIndex;
        while (true) {
            if (end < length) {
                char c = text.charAt(end);
                if (c > ' ' || c == '\u0093') {
                    end++;
                    continue;
                }
                if (end < length - 1) {
                    char next = text.charAt(end + 1);
                    if (next == '!' || next == '?' || next == ':' || next == '\u00bb') {
                        end += 2;
                        continue;
                    }
                    if (end > 0 && text.charAt(end - 1) == '\u00ab') {
                        end++;
                        continue;
                    }
                }
            }
            int width = measureWithFont ? font.substringWidth(text, lineStart, end - lineStart)
                    : GameEngine.substringWidth(text, lineStart, end - lineStart, font);
            if (breakIndex == lineStart && width > maxWidth) {
                // A single word is wider than the line: break it inside
                while (true) {
                    int substringWidth;
                    if (measureWithFont) {
                        end--;
                        substringWidth = font.substringWidth(text, lineStart, end - lineStart);
                    } else {
                        end--;
                        substringWidth = GameEngine.substringWidth(text, lineStart, end - lineStart, font);
                    }
                    if (substringWidth < maxWidth) {
                        breakIndex = end;
                        break;
                    }
                    char c = text.charAt(end);
                    if (c != '.' && c != ',' && c != '\u3002') continue;
                    end--;
                }
                break;
            }
            if (width <= maxWidth) breakIndex = end;
            if (width > maxWidth || end >= length || text.charAt(end) == '\n') break;
            end++;
        }
        if (breakIndex < length) breakIndex++;
        return breakIndex;
    }

    /**
     * Wraps every item text of menu into lines no wider than maxWidth, with a blank line between
     * items, registers each line with Strings.addLine and stores copies of row 0 carrying the new
     * line ids in wrappedLines. An empty line is kept only right after a non-empty one. withLoading
     * wraps the work in a loading screen.
     */
    private static final void wrapMenuText(int menu, Font font, int maxWidth, boolean measureWithFont,
            boolean withLoading) {
        if (withLoading) showLoading(61);
        System.gc();
        smallFont = font;
        Vector lines = new Vector(10, 2);
        byte[][] items = menuItemData[menu];
        int length = items.length;
        int previousLength = 0;
        for (int i = 0; i < length; i++) {
            String text = Strings.getText(getItemText(items[i]));
            int end;
            for (int start = 0; start >= 0 && (end = nextLineBreak(start, text, font, maxWidth, measureWithFont)) >= 0;
                    start = end) {
                String line = text.substring(start, end).trim();
                int lineLength = line.length();
                if (lineLength > 0 || previousLength > 0)
                    lines.addElement(line.replace('\u0093', ' '));
                previousLength = lineLength;
            }
            if (previousLength > 0) {
                lines.addElement("");
                previousLength = 0;
            }
        }
        byte[] firstRow = menuItemData[menu][0];
        int rowLength = firstRow.length;
        int lineCount = lines.size();
        // Drop trailing empty lines
        for (int i = lineCount - 1; i >= 0; i--) {
            if (((String) lines.elementAt(i)).length() > 0) {
                lineCount = i + 1;
                break;
            }
        }
        // Trailing blank lines were dropped above, so the last stored line always has text.
        byte[][] rows = new byte[lineCount][rowLength];
        Strings.setLineCount(lineCount);
        for (int i = 0; i < lineCount; i++) {
            byte[] row = rows[i];
            System.arraycopy(firstRow, 0, row, 0, rowLength);
            setItemText(row, Strings.addLine((String) lines.elementAt(i)));
        }
        wrappedLines = rows;
        if (withLoading) endLoading();
    }

    /**
     * Appends the non-empty wrapped lines of text to lines and returns its new size.
     */
    public static int wrapText(Vector lines, Font font, String text, int maxWidth, boolean measureWithFont) {
        int start = 0;
        while (true) {
            int end;
            if (start < 0 || (end = nextLineBreak(start, text, font, maxWidth, measureWithFont)) < 0)
                return lines.size();
            String line = text.substring(start, end).trim();
            if (line.length() > 0)
                lines.addElement(line.replace('\u0093', ' '));
            start = end;
        }
    }

    /**
     * The loading bar's total number of steps.
     */
    public static final void setLoadTotal(int total) {
        loadTotal = total;
        GameEngine.repaint();
    }

    /**
     * Called for each loaded step: shows splash 0 once more than four items are loaded, keeps
     * events flowing, repaints every 32 steps, and writes default scores at count 163 when no
     * score record existed.
     */
    public static final void setLoadProgress(int progress) {
        loadProgress = progress;
        if (Strings.getLoadedCount() > splashImage(0) && currentSplash < 0) showSplash(0, 4000);
        GameEngine.processEvents();
        if ((progress & 0x1F) == 0) GameEngine.repaint();
        GameEngine.serviceRepaints();
        if (scoresNeedLoad && Strings.getLoadedCount() == 163) {
            loadDefaultScores();
            saveHighScores();
        }
    }

    /**
     * Table 162 holds pairs of rows per score table: row 2n holds the five scores and row 2n + 1
     * the text ids of the five names.
     */
    private static void loadDefaultScores() {
        for (int table = 0; table < 4; table++)
            for (int entry = 0; entry < 5; entry++) {
                highScoreValues[table][entry] = Strings.tableValue(162, table << 1, entry);
                highScoreNames[table][entry] = Strings.getText(Strings.tableValue(162, (table << 1) + 1, entry));
            }
    }

    public static final void advanceStage() {
        nextStage();
    }

    /**
     * Reads the name, version, language overrides (a code must be two characters, else it is
     * ignored), demo flag, catalog address and forced screen size from the application properties.
     */
    public static final void readAppProperties() {
        appNameAndVersion[0] = getAppProperty("MIDlet-Name") + "";
        appNameAndVersion[1] = getAppProperty("MIDlet-Version") + "";
        forcedLanguage = getAppProperty("UNITYFORCELANGUAGE");
        if (forcedLanguage == null) forcedLanguage = getAppProperty("UNITYLANGUAGE");
        if (forcedLanguage != null && forcedLanguage.length() != 2) forcedLanguage = null;
        demoMode = getIntProperty("UNITYDEMOMODE", 0) != 0;
        int width = GameEngine.screenWidth;
        int height = GameEngine.screenHeight;
        catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
        soundEnabledFlag = false;
        soundPromptEnabled = true;
        GameEngine.setScreenSize(getIntProperty("FORCEDSCREENWIDTH", width), getIntProperty("FORCEDSCREENHEIGHT", height));
    }

    /**
     * Returns the property trimmed, or null when it is absent.
     */
    private static String getAppProperty(String name) {
        String value = AppHost.instance.getAppProperty(name);
        if (value != null) value = value.trim();
        return value;
    }

    /**
     * Parses an integer and also accepts "Y" as 1 and "N" as 0; anything else, or a missing
     * property, gives the default: "Y" gives 1, "abc" gives defaultValue.
     */
    private static int getIntProperty(String name, int defaultValue) {
        String value = getAppProperty(name);
        int result = defaultValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                if ("Y".equals(value)) result = 1;
                else if (!"N".equals(value)) return result;
                else result = 0;
            }
        }
        return result;
    }

    public static int getScreenMode() {
        return screenMode;
    }

    /**
     * Pointer state bit 1 is a press, bit 2 a drag and bit 4 a release. Presses and drags select
     * the touched row; in play a press holds or taps a touch key. A release first checks soft-key
     * areas (ids 1, 2 and 3 send key codes -6, 0 and -7), then rows, which activate, then tap
     * areas, where a first tap selects and a second activates. It then presses or releases touch
     * keys, and during startup presses the skip key.
     */
    private static final void handlePointer() {
        int previousDirection = crosshairDirection;
        int state = GameEngine.getPointerState();
        touchX = GameEngine.getPointerX();
        touchY = GameEngine.getPointerY();
        if ((state & 0) != 0) crosshairDirection = crosshairProgress > 0 ? 2 : 0;
        if ((state & 1) != 0) {
            crosshairDirection = 1;
            if (previousDirection != state) crosshairProgress = 0;
            int row = findTouchArea(touchX, touchY, 33554432);
            if (row >= 0) selectItem(currentMenuIndex, row, 0, false, true);
            int key;
            if (getScreenMode() == 2 && (key = findTouchArea(touchX, touchY, 50331648)) > 0) {
                if (Hud.getControlMode() == 2) {
                    GameEngine.holdKey(key);
                } else if (!touchLatch) {
                    GameEngine.pressKey(key);
                    touchLatch = true;
                }
            }
        }
        if ((state & 2) != 0) {
            crosshairDirection = 1;
            crosshairProgress = 1024;
            int row = findTouchArea(touchX, touchY, 33554432);
            if (row >= 0) selectItem(currentMenuIndex, row, 0, false, true);
        }
        if ((state & 4) != 0) {
            crosshairDirection = 2;
            if (previousDirection != state) crosshairProgress = 1024;
            int softKey = findTouchArea(touchX, touchY, 16777216);
            if (softKey > 0) {
                int keyCode;
                switch (softKey) {
                    case 1:
                        keyCode = -6;
                        break;
                    case 2:
                        keyCode = 0;
                        break;
                    case 3:
                        keyCode = -7;
                        break;
                    default:
                        keyCode = 0;
                }
                GameEngine.simulateKey(keyCode);
                return;
            }
            if (findTouchArea(touchX, touchY, 33554432) >= 0) {
                selectCurrent();
                return;
            }
            int item = findTouchArea(touchX, touchY, 67108864);
            if (item >= 0) {
                if (selectedItem == item) {
                    selectCurrent();
                    return;
                }
                selectedItem = item;
            }
            if (getScreenMode() != 2) {
                int key = findTouchArea(touchX, touchY, 50331648);
                if (key > 0) GameEngine.pressKey(key);
            } else {
                int key;
                if (Hud.getControlMode() == 2 && (key = findTouchArea(touchX, touchY, 50331648)) > 0) GameEngine.releaseKey(key);
                touchLatch = false;
            }
            if (screenMode == 0) GameEngine.pressKey(1040);
        }
    }

    /**
     * Draws four lines from the edges toward the touch point, scaled by progress/1024: with
     * progress 341 and touchX 100 the left line ends at 33. Over a registered rectangle, the lines
     * stop at that rectangle grown by the margins, and corner brackets appear once it is fully
     * grown.
     */
    private static final void paintCrosshair(Graphics graphics) {
        if (gameStage < 13) return;
        boolean animating = false;
        switch (crosshairDirection) {
            case 1:
                crosshairProgress += 341;
                animating = true;
                break;
            case 2:
                crosshairProgress -= 341;
                animating = true;
                break;
        }
        if (animating) {
            crosshairProgress = MathUtil.clamp(crosshairProgress, 0, 1024);
            int width = GameEngine.getWidth();
            int height = GameEngine.getHeight();
            int x = touchX;
            int y = touchY;
            int leftEnd = crosshairProgress * x >> 10;
            int topEnd = crosshairProgress * y >> 10;
            int rightStart = width - (crosshairProgress * (width - x) >> 10);
            int bottomStart = height - (crosshairProgress * (height - y) >> 10);
            boolean overRect = false;
            if (findTouchAreaBounds(x, y, 0, highlightRect) >= 0) {
                Strings.growRect(highlightRect, marginX(), marginX() >> 1, marginX(), marginX() >> 1);
                leftEnd = Math.min(leftEnd, highlightRect[0]);
                topEnd = Math.min(topEnd, highlightRect[1]);
                rightStart = Math.max(rightStart, highlightRect[2]);
                bottomStart = Math.max(bottomStart, highlightRect[3]);
                overRect = true;
            }
            graphics.setColor(-6858967);
            graphics.drawLine(0, y, leftEnd, y);
            graphics.drawLine(x, 0, x, topEnd);
            graphics.drawLine(rightStart, y, width, y);
            graphics.drawLine(x, bottomStart, x, height);
            if (overRect && crosshairProgress >= 1024) {
                int rectLeft = highlightRect[0];
                int rectRight = highlightRect[2];
                int rectTop = highlightRect[1];
                int rectBottom = highlightRect[3];
                graphics.setColor(-16443260);
                graphics.drawLine(rectLeft, rectTop, rectLeft, rectBottom);
                graphics.drawLine(rectRight, rectTop, rectRight, rectBottom);
                graphics.drawLine(rectLeft, rectTop, rectLeft + 6, rectTop);
                graphics.drawLine(rectLeft, rectBottom, rectLeft + 6, rectBottom);
                graphics.drawLine(rectRight - 6, rectTop, rectRight, rectTop);
                graphics.drawLine(rectRight - 6, rectBottom, rectRight, rectBottom);
            }
        }
    }

    /**
     * Converts an anchored position into a top-left rectangle, using the Graphics anchor bits for
     * horizontal centre (1), right (8), vertical centre (2) and bottom (0x20), and pads soft-key
     * areas by 15 pixels.
     */
    public static final void addTouchArea(int left, int top, int right, int bottom, int kind, int id, int anchor) {
        if ((anchor & 1) != 0) {
            int shift = right - left >> 1;
            left -= shift;
            right -= shift;
        }
        if ((anchor & 8) != 0) {
            int shift = right - left;
            left -= shift;
            right -= shift;
        }
        if ((anchor & 2) != 0) {
            int shift = bottom - top >> 1;
            top -= shift;
            bottom -= shift;
        }
        if ((anchor & 0x20) != 0) {
            int shift = bottom - top;
            top -= shift;
            bottom -= shift;
        }
        if (kind == 16777216) {
            left -= 15;
            top -= 15;
            right += 15;
            bottom += 15;
        }
        addTouchRect(left, top, right, bottom, kind, id);
    }

    public static final void addTouchRect(int left, int top, int right, int bottom, int kind, int id) {
        registerTouchRect(null, left, top, right, bottom, kind, id);
    }

    /**
     * Stores the kind in the top byte and the id in the low 24 bits. Row rectangles span the width
     * inside the margins, with 5 pixels added above and below. Key and tap areas get 15 pixels on
     * every side. With a Graphics, the entry is clipped to the current clip and dropped when
     * empty. Nothing is registered while a menu slides in.
     */
    private static void registerTouchRect(Graphics graphics, int left, int top, int right, int bottom, int kind,
            int id) {
        if (slideInFrames > 0) return;
        int offset = rectCount * 5;
        if (kind == 33554432) {
            left = marginX();
            right = GameEngine.getWidth() - left;
            top -= 5;
            bottom += 5;
        } else if (kind == 50331648 || kind == 67108864) {
            left -= 15;
            top -= 15;
            right += 15;
            bottom += 15;
        }
        // Each entry: left, top, right, bottom, kind | id
        rectData[offset + 0] = left;
        rectData[offset + 1] = top;
        rectData[offset + 2] = right;
        rectData[offset + 3] = bottom;
        rectData[offset + 4] = kind | id;
        if (graphics != null) {
            Strings.clipRect(rectData, offset, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics
                    .getClipHeight());
            if (Strings.isRectEmpty(rectData, offset)) return;
        }
        rectCount++;
    }

    private static final int findTouchArea(int x, int y, int kind) {
        return findTouchAreaBounds(x, y, kind, null);
    }

    /**
     * Returns the id of the first registered rectangle containing the point whose kind matches kind
     * (0 matches any), copying its bounds into bounds when given, or -1 when none does.
     */
    private static final int findTouchAreaBounds(int x, int y, int kind, int[] bounds) {
        int id = -1;
        int offset = 0;
        for (int i = 0; i < rectCount; i++) {
            if (Strings.rectContains(rectData, offset, x, y)) {
                int entry = rectData[offset + 4];
                if (kind == 0 || (entry & ~0xFFFFFF) == kind) {
                    id = entry & 0xFFFFFF;
                    if (bounds != null) {
                        bounds[0] = rectData[offset + 0];
                        bounds[1] = rectData[offset + 1];
                        bounds[2] = rectData[offset + 2];
                        bounds[3] = rectData[offset + 3];
                    }
                    return id;
                }
            }
            offset += 5;
        }
        return id;
    }

}
