/*
 * Runs the front end of a MIDP game around its play screen: a staged startup sequence with a
 * loading bar and splash images, table-driven menus, a five-character name editor, high-score
 * tables and a persisted settings array. An outside loop calls update() and paint() each frame.
 * update reads the pointer first, then keys, and then either advances the startup stage machine
 * (screenMode 0), navigates menus (mode 1) or lets the Hud run the game (mode 2). Menus are
 * described by the byte tables levelItemData and menuItemData, and showMenu, select and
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
import javax.microedition.midlet.MIDlet;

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
    public static byte[][] levelItemData;
    /**
     * Per menu, one row per item: [0] text id, [1] action, [2] action argument, [3] enabled flag
     * recomputed by updateItemStates, [4] enable condition for isItemEnabled.
     */
    public static byte[][][] menuItemData;
    /**
     * Start time and length of the splash that is showing; updateSplash compares the current time
     * against them.
     */
    private static long pauseStartTime;
    private static int pauseTimeoutMs;
    /**
     * Number of the splash image showing (0 to 2), or -1 when none is; stages 6 and 12 use it to
     * tell "not yet shown" from "showing".
     */
    private static int pendingScreenIndex;
    /**
     * Milliseconds since the current splash began, kept so paintStartup can tell whether stage 5
     * is still inside its splash time.
     */
    private static int elapsedMs;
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
     * Menus are addressed by index into levelItemData; the starting value 13 is only the "previous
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
    private static byte[] itemModes;
    /**
     * Remembered selection for each menu, restored by showMenu; slot 2 is cleared whenever play
     * starts.
     */
    private static byte[] itemStates;
    /**
     * Per-item text widths written by measureItems and read for the selected-item marquee; its 24
     * entries cap the item count of a menu.
     */
    private static int[] itemRowHeights;
    /**
     * Set when play was interrupted by onHide or pauseGame; showMenu uses it to call leaveGame
     * once when the player returns to menu 0 or 1.
     */
    private static boolean inGameFlag = false;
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
    private static byte[][] subItemData;
    /**
     * Menu opened when autoAdvanceCounter counts down to zero in update, and by pauseGame while
     * such a countdown is pending.
     */
    private static int sessionCounter;
    /**
     * Decremented once per update outside startup; reaching exactly zero opens menu
     * sessionCounter, and the game screen updates only while it is negative.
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
    private static int recordSlotRow;
    private static int recordSlotCol;
    private static int recordSlotValue;
    /**
     * Selected score table row, always 0 to 3 through wrapIndex; onMenuChange also sets it from
     * the Hud control mode.
     */
    private static int selectedOption;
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
    private static final int[][] popupBounds = new int[2][6];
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
    private static long gameStartTime;
    private static int elapsedSinceStart;
    private static long pauseMarkTimeLong;
    /**
     * True while menu music was started and not stopped; showMenu restarts the music only when
     * this is false.
     */
    private static boolean playbackActive = false;
    /**
     * The player created by createPlayer; it is updated every frame outside startup and is lent to
     * the Hud while the game runs.
     */
    private static PlaybackController recorderPlayer;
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
    private static int pageIndex;
    /**
     * Slide direction for the menu transition: 1 for forward actions, -1 for back actions.
     */
    private static int animSpeed;
    /**
     * Total load steps from setLoadTotal, 164 by default; the loading bar shows lastKeyCode out of
     * this total.
     */
    private static int speedFactor;
    /**
     * Load steps done so far, set by setLoadProgress; despite its name it is the loading bar's
     * numerator.
     */
    private static int lastKeyCode;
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
    private static int transitionDirection;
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
    private static int[] charPickerRect;
    private static int touchFlags;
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
        speedFactor = 164;
        touchLatch = false;
        touchFlags = 0;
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
        charPickerRect = new int[4];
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
            pendingScreenIndex = -1;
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
                gameStartTime = GameEngine.currentTime();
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
            if (pendingScreenIndex >= 0) {
                updateSplash(isSkipPressed());
                return;
            }
            // Shows splash 1 for at most 4000 ms; later calls go to updateSplash until a timeout
            // or skip advances to stage 7.
            showSplash(1, 4000);
            return;
        }
        if (gameStage == 12) {
            if (pendingScreenIndex >= 0) {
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
        String s1 = Strings.getText(68);
        if (settingsArray[1] != 0) s1 = Strings.getText(71);
        Strings.setArgs(7, s1, String.valueOf(GameEngine.toSeconds(10999 - elapsedSinceStart)));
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
        if (recorderPlayer != null) recorderPlayer.update();
        // A soft-key event consumes the whole update, so menu keys are not also processed in the
        // same frame.
        if (handleSoftKeys()) {
            GameEngine.releaseKeys(7);
            return;
        }
        if (screenMode == 2 && autoAdvanceCounter < 0) currentScreen.update();
        // Only the step that reaches exactly zero opens the menu; later updates keep counting
        // below zero, which lets the game update again.
        if (--autoAdvanceCounter == 0) showMenu(sessionCounter, false);
        if (pageIndex > 0) pageIndex--;
        if (screenMode == 1) {
            int b1;
            // Type 3 is the name editor; every other type is navigated as a list.
            if ((b1 = getMenuType(currentMenuIndex)) != 3) {
                if (GameEngine.isUpPressed()) select(currentMenuIndex, selectedItem - 1, -1, false);
                if (GameEngine.isDownPressed()) select(currentMenuIndex, selectedItem + 1, 1, false);
                if (GameEngine.isFirePressed() && Hud.canSelect()) selectCurrent();
                int i1 = 0;
                while (i1 < screens.length) {
                    Hud s1;
                    if (!(s1 = screens[i1]).isActive()) {
                        i1++;
                        continue;
                    }
                    if (GameEngine.isLeftPressed() || !GameEngine.isRightPressed()) {
                    }
                    break;
                }
                // Menu 17 counts down on its own and returns to startup after 10999 ms, otherwise
                // it redraws with the updated seconds.
                if (currentMenuIndex == 17) {
                    long now;
                    elapsedSinceStart = (int) ((now = GameEngine.currentTime()) - gameStartTime);
                    if (elapsedSinceStart >= 10999) {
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
                        selectedOption = wrapIndex(-1, selectedOption);
                        showMenu(currentMenuIndex, true);
                    }
                    if (GameEngine.isRightPressed()) {
                        selectedOption = wrapIndex(1, selectedOption);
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
    private static int wrapIndex(int i1, int i2) {
        int i3;
        if ((i3 = i2 + i1) < 0) i3 = 3;
        if (i3 > 3) i3 = 0;
        return i3;
    }

    /**
     * Together with resumeFromPause this moves gameStartTime forward by the paused time, so the
     * startup countdown does not run while the game is paused.
     */
    public static final void markPause() {
        pauseMarkTimeLong = GameEngine.currentTime();
    }

    public static final void resumeFromPause() {
        addElapsed(GameEngine.currentTime() - pauseMarkTimeLong);
    }

    private static void addElapsed(long l1) {
        gameStartTime += l1;
    }

    /**
     * Refreshes the soft keys each frame: the left key is 16 in menu 23 or 13 elsewhere and is
     * disabled while the trimmed name is shorter than minNameLength(); the right key is 15 when
     * nothing is typed and 14 otherwise. The values are also written into the menu header so
     * handleSoftKeys acts on them.
     */
    private static final void updateNameInput() {
        handleNameInputKeys();
        byte b1 = (byte) (currentMenuIndex == 23 ? 16 : 13);
        int i1 = 14;
        if (cursorLimit == 0) i1 = 15;
        if (inputText == null || inputText.toString().trim().length() < minNameLength()) b1 = -1;
        softKeyRightEnabled = i1 != -1;
        softKeyLeftEnabled = b1 != -1;
        levelItemData[currentMenuIndex][2] = b1;
        levelItemData[currentMenuIndex][3] = (byte) i1;
        GameEngine.setSoftKeys(b1, i1);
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
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        if (touchHoldTimer == 0) {
            touchFlags = GameEngine.getPointerState();
            if (touchFlags != 0) {
                int pointerX = GameEngine.getPointerX();
                int pointerY = GameEngine.getPointerY();
                if (pointerX >= upperButtonRect[0] && pointerX <= upperButtonRect[2] && pointerY >= upperButtonRect[1] && pointerY <= upperButtonRect[3]) {
                    i1 = 1;
                    touchHoldTimer = 3;
                }
                if (pointerX >= lowerButtonRect[0] && pointerX <= lowerButtonRect[2] && pointerY >= lowerButtonRect[1] && pointerY <= lowerButtonRect[3]) {
                    i2 = 1;
                    touchHoldTimer = 3;
                }
                if (pointerX >= charPickerRect[0] && pointerX <= charPickerRect[2] && pointerY >= charPickerRect[1] && pointerY <= charPickerRect[3]) {
                    i3 = 1;
                    touchHoldTimer = 3;
                }
            }
        }
        if (touchHoldTimer > 0) touchHoldTimer--;
        if (i1 != 0) nextChar();
        if (i2 != 0) previousChar();
        if (i3 != 0) {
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
        StringBuffer buffer;
        char charAt = (buffer = activeBuffer()).charAt(cursorIndex);
        for (int i1 = 0; i1 < charSet.length; i1++) {
            if (charAt == charSet[i1]) {
                charIndex = i1;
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
     * Draws label s1 above the box with the clip widened by one arrow-button height above and
     * below, so the label is not cut off. The box content s2 is shifted left by i1 pixels so that
     * the cursor stays inside the box.
     */
    private static void drawInputField(Graphics graphics, Font font, String s1, String s2, int i1, int i2, int i3, int i4,
                                       int i5) {
        int i6 = i3;
        int i7 = upperButtonRect[3] - upperButtonRect[1] + 1;
        int i8 = i6 - i7;
        GameEngine.saveClip(graphics);
        graphics.setClip(graphics.getClipX(), graphics.getClipY() - i7, graphics.getClipWidth(),
                graphics.getClipHeight() + (i7 << 1));
        drawMarqueeText(graphics, s1, font, -14076552, i2, i8);
        GameEngine.restoreClip(graphics);
        int i9 = i3 + i5;
        graphics.setColor(-14076552);
        graphics.drawRect(i2, i9, i4, i5);
        GameEngine.saveClip(graphics);
        Font titleFont = GameEngine.titleFont;
        if (GameEngine.clipTo(graphics, i2, i9, i4, i5))
            GameEngine.drawString(graphics, titleFont, -14076552, s2, i2 + 2 - i1, i9 + 1, 20);
        GameEngine.restoreClip(graphics);
    }

    /**
     * Places the box so that its label row ends mid-way between listTop() and textAreaBottom,
     * indented 10 pixels on each side. The cursor x is the sum of the widths of the characters
     * before it; when its right edge passes i5, the text is scrolled left by the overflow i6. The
     * same pass sets the touch rectangles and the length counter.
     */
    private static final void drawNameInput(Graphics graphics, StringBuffer buffer, int i1, int i2) {
        int i3 = GameEngine.fontHeight(GameEngine.menuFont) + 2;
        Font menuFont = GameEngine.menuFont;
        int left = marginX();
        int i4 = listTop() + (textAreaBottom - listTop() >> 1) - i3;
        int i5 = contentWidth - contentLeftPad - 1;
        left += 10;
        i5 -= 20;
        String s1 = buffer.toString().trim();
        int i6 = 0;
        char charAt = buffer.charAt(cursorIndex);
        int i7 = 0;
        for (int i8 = 0; i8 < cursorIndex; i8++) i7 += GameEngine.charWidth(buffer.charAt(i8), menuFont);
        int i8 = left + i7 + 1;
        int a1 = GameEngine.charWidth(textCursorOffset < 0 ? buffer.charAt(cursorIndex) : cursorChar, menuFont);
        if (i8 + a1 > i5) i6 = a1 + i8 - i5;
        int i9 = i8 - i6;
        int i10 = i4 + i3;
        // Blinking cursor
        if ((GameEngine.getTicks() & 7) != 0) {
            graphics.setColor(-7624757);
            // A space under the cursor is drawn as a thin line, any other character as a filled
            // block one pixel wider than the character.
            if (charAt == ' ') graphics.drawLine(i9, i10 + 2, i9, i10 + i3 - 2);
            else graphics.fillRect(i9, i10 + 2, a1 + 1, i3 - 4);
        }
        int arrowWidth = GameEngine.spriteWidth(1);
        int arrowSpriteHeight = GameEngine.spriteHeight(1);
        int i11 = charAt == ' ' ? arrowWidth : a1 + 1;
        // The cursor cell is padded by 10 pixels on all sides; the up and down buttons share its
        // width and sit directly above and below it, each one text row plus 20 pixels tall.
        charPickerRect[0] = i9 - 10;
        charPickerRect[1] = i10 - 10;
        charPickerRect[2] = charPickerRect[0] + i11 + 20;
        charPickerRect[3] = charPickerRect[1] + i3 + 20;
        upperButtonRect[0] = charPickerRect[0];
        upperButtonRect[1] = charPickerRect[1] - i3 - 20;
        upperButtonRect[2] = charPickerRect[2];
        upperButtonRect[3] = charPickerRect[1];
        lowerButtonRect[0] = charPickerRect[0];
        lowerButtonRect[1] = charPickerRect[3];
        lowerButtonRect[2] = charPickerRect[2];
        lowerButtonRect[3] = lowerButtonRect[1] + i3 + 20;
        GameEngine.drawSprite(1, upperButtonRect[0] + (upperButtonRect[2] - upperButtonRect[0] >> 1), upperButtonRect[1] + (upperButtonRect[3] - upperButtonRect[1] - arrowSpriteHeight >> 1), 2);
        GameEngine.drawSprite(1, lowerButtonRect[0] + (lowerButtonRect[2] - lowerButtonRect[0] >> 1), lowerButtonRect[1] + (lowerButtonRect[3] - lowerButtonRect[1] - arrowSpriteHeight >> 1), 3);
        drawInputField(graphics, menuFont, Strings.getText(getItemText(menuItemData[i1][0])), s1, i6, left, i4, i5, i3);
        i3 += 0;
        String s2 = s1;
        i3 += 8;
        // Shows the typed length against the maximum, for example "3/5".
        drawText(graphics, menuFont, -14076552, String.valueOf(s2.length()) + "/" + String.valueOf(i2),
                marginX(), textAreaBottom - i3, 20);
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
        pauseStartTime = GameEngine.currentTime();
        pauseTimeoutMs = timeoutMs;
        pendingScreenIndex = splashIndex;
        int e1;
        if ((e1 = splashImage(pendingScreenIndex - 1)) >= 0) Strings.freeImage(e1);
        Strings.loadImage(splashImage(pendingScreenIndex));
        GameEngine.repaint();
    }

    /**
     * Passing true skips the wait; otherwise the splash ends once more than pauseTimeoutMs has
     * passed.
     */
    private static final void updateSplash(boolean z1) {
        if (!z1) {
            elapsedMs = (int) (GameEngine.currentTime() - pauseStartTime);
            if (elapsedMs <= pauseTimeoutMs) return;
        }
        finishSplash();
    }

    /**
     * Advances the stage and frees the splash image, except image 6, which stays loaded until
     * freeGameImage.
     */
    private static void finishSplash() {
        if (pendingScreenIndex >= 0) {
            nextStage();
            int e1;
            if ((e1 = splashImage(pendingScreenIndex)) >= 0 && e1 != 6) Strings.freeImage(e1);
            pendingScreenIndex = -1;
        }
    }

    /**
     * A full reset (true) also restores the language marker, the option and sound flags, volumes
     * of 50 and the vibrate default; both kinds clear slots 12 and 13 and the Hud progress.
     */
    private static final void resetSettings(boolean z1) {
        if (settingsArray == null) settingsArray = new int[21];
        if (z1) settingsArray[5] = 5;
        if (z1) {
            settingsArray[0] = 0;
            settingsArray[1] = soundEnabledFlag ? 1 : 0;
            settingsArray[2] = 50;
            settingsArray[3] = 50;
            settingsArray[4] = vibrateEnabledFlag ? 1 : 0;
        }
        for (int i1 = 12; i1 < 14; i1++) settingsArray[i1] = 0;
        if (currentScreen != null) currentScreen.resetProgress();
    }

    public static final int getSetting(int i1) {
        return settingsArray[i1];
    }

    /**
     * Writes only a changed value; it does not save, which saveSettings does.
     */
    public static final void setSetting(int i1, int i2) {
        if (i2 != settingsArray[i1]) settingsArray[i1] = i2;
    }

    private static final void resetName() {
        inputText = createNameBuffer("", 14, nameLength());
    }

    /**
     * Builds a buffer of exactly i2 characters from s1, cutting it short or padding it with
     * spaces, and when i1 > 0 copies the characters into settingsArray[i1..i1+i2). For "AB", 14, 5
     * the buffer is "AB   " and slots 14 to 18 get 65, 66, 32, 32, 32.
     */
    private static final StringBuffer createNameBuffer(String s1, int i1, int i2) {
        StringBuffer buffer;
        (buffer = new StringBuffer(i2)).insert(0, s1);
        buffer.setLength(i2);
        for (int length = s1.length(); length < i2; length++)
            buffer.setCharAt(length, ' ');
        if (i1 > 0) {
            int i3 = i1 + i2;
            for (int i4 = i1; i4 < i3; i4++)
                settingsArray[i4] = buffer.charAt(i4 - i1);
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
        String[] ss;
        (ss = new String[2])[0] = appNameAndVersion[0] + "_opt";
        ss[1] = appNameAndVersion[0] + "_his";
        Strings.setStoreNames(ss);
        settingsArray = Strings.readInts(0);
        if (settingsArray == null || Strings.getStoreState() == 1) resetSettings(true);
        else if (settingsArray.length != 21) {
            Strings.deleteRecord(0);
            settingsArray = null;
            resetSettings(true);
            Strings.createRecord(0);
        } else inputText = readNameBuffer(14, nameLength());
        loadHighScores();
        int i1 = settingsArray[5];
        if (forcedLanguage != null) {
            Strings.setLanguageCode(forcedLanguage);
            settingsArray[5] = Strings.language;
        } else {
            if (i1 == 5) i1 = 0;
            Strings.setLanguage(i1);
        }
        if (inputText == null) resetName();
    }

    /**
     * Writes record 1 as 20 entries of a 5-byte space-padded name followed by a 4-byte score, then
     * the player name in the same 5-byte form; five full-length names give 20 × 9 + 5 = 185 bytes.
     * Any exception drops the save silently, and the output stream is closed in every case.
     */
    public static final void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        Object o1 = null;
        int i1 = 0;
        int length1;
        byte[] bs = new byte[length1 = nameLength()];
        for (int i2 = 0; i2 < length1; i2++) bs[i2] = 32;
        try {
            for (int i2 = 0; i2 < 4; i2++)
                for (int i3 = 0; i3 < 5; i3++) {
                    String s1;
                    if ((s1 = highScoreNames[i2][i3]) == null) stream1.write(bs);
                    else {
                        byte[] bytes;
                        int length = (bytes = s1.getBytes()).length;
                        stream1.write(bytes);
                        for (int i4 = length; i4 < length1; i4++) stream1.writeByte(32);
                    }
                    stream1.writeInt(highScoreValues[i2][i3]);
                }
            String s1;
            if ((s1 = !isNameEmpty() ? inputText.toString() : "") == null) stream1.write(bs);
            else {
                byte[] bytes;
                int length = (bytes = s1.getBytes()).length;
                stream1.write(bytes);
                for (int i2 = length; i2 < length1; i2++)
                    stream1.writeByte(32);
            }
            stream1.close();
            Strings.writeRecord(1, stream.toByteArray());
            storeRecord(1);
        } catch (Exception e1) {
        } finally {
            Strings.closeOutput(stream1);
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
        Object o1 = null;
        byte[] bs = new byte[nameLength()];
        byte[] bs1;
        if ((bs1 = Strings.readRecord(1, false)) != null && Strings.getStoreState() != 1) {
            DataInputStream stream = Strings.openInput(bs1);
            try {
                for (int i1 = 0; i1 < 4; i1++)
                    for (int i2 = 0; i2 < 5; i2++) {
                        Strings.readBytes(stream, bs);
                        highScoreNames[i1][i2] = new String(bs);
                        highScoreValues[i1][i2] = stream.readInt();
                    }
                Strings.readBytes(stream, bs);
                setName(new String(bs));
            } catch (Exception e1) {
            } finally {
                Strings.closeInput(stream);
            }
        } else scoresNeedLoad = true;
    }

    /**
     * The reverse of createNameBuffer: rebuilds an i2-character buffer from
     * settingsArray[i1..i1+i2).
     */
    private static final StringBuffer readNameBuffer(int i1, int i2) {
        StringBuffer buffer;
        (buffer = new StringBuffer(i2)).setLength(i2);
        int i3 = i1 + i2;
        for (int i4 = i1; i4 < i3; i4++)
            buffer.setCharAt(i4 - i1, (char) settingsArray[i4]);
        return buffer;
    }

    /**
     * Copies at most five characters, turning '\0' into a space, and trims the result; when z1 is
     * true and no visible character was found, it returns "" directly. Null input gives "". For
     * example "A\0B" becomes "A B".
     */
    private static final String cleanName(String s1, boolean z1) {
        int i1 = 0;
        StringBuffer buffer = null;
        int maxLength = nameLength();
        if (s1 != null) {
            (buffer = new StringBuffer(maxLength)).setLength(maxLength);
            int min = Math.min(maxLength, s1.length());
            for (int i2 = 0; i2 < min; i2++) {
                char charAt;
                StringBuffer buffer1;
                int i3;
                char c1;
                if ((charAt = s1.charAt(i2)) != '\0' && charAt != ' ') {
                    i1 = i2 + 1;
                    buffer1 = buffer;
                    i3 = i2;
                    c1 = charAt;
                } else {
                    buffer1 = buffer;
                    i3 = i2;
                    c1 = ' ';
                }
                buffer1.setCharAt(i3, c1);
            }
        }
        if ((!z1 || i1 != 0) && buffer != null) return buffer.toString().trim();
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
        if (!inGameFlag) {
            inGameFlag = true;
            if (screenMode != 0 && (screenMode == 2 || getMenuType(currentMenuIndex) != 4)) pauseGame();
        }
    }

    /**
     * Opens menu 2, or the pending auto-advance menu after cancelling its countdown; it does
     * nothing outside the game.
     */
    public static final void pauseGame() {
        if (screenMode == 2) {
            inGameFlag = true;
            int p1;
            if (autoAdvanceCounter > 0) {
                autoAdvanceCounter = -1;
                p1 = sessionCounter;
            } else
                p1 = 2;
            showMenu(p1, false);
        }
    }

    /**
     * Returns the index of the first space, which is where typing continues; with no space it
     * returns length - 1 so the cursor stays inside the buffer. "AB   " gives 2 and "ABCDE" gives
     * 4.
     */
    private static final int textLength(StringBuffer buffer) {
        int i1 = 0;
        int length = buffer.length();
        for (int i2 = 0; i2 < length && buffer.charAt(i2) != ' '; i2++)
            i1++;
        if (i1 < length) return i1;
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

    private static void setName(String s1) {
        inputText.delete(0, inputText.length());
        inputText.append(s1);
    }

    /**
     * Removes the character at the cursor by shifting the rest left and padding the end with a
     * space; an empty buffer first goes back a menu through action 3. When the cursor rests on a
     * blank past the text, the character before it is removed instead: "ABC  " with the cursor at
     * 3 becomes "AB   " with the cursor at 2.
     */
    private static final void deleteChar() {
        if (cursorLimit <= 0) doAction(3);
        StringBuffer buffer;
        int i1 = (buffer = activeBuffer()).charAt(cursorIndex) == ' ' && cursorIndex > 0 ? 1 : 0;
        if (textCursorOffset >= 0) {
            if (cursorIndex == cursorLimit) moveCursor(1);
            resetCursorChar();
        }
        int i2 = buffer.length() - 1;
        if (i1 != 0) moveCursor(-1);
        for (int x1 = cursorIndex; x1 < i2; x1++)
            buffer.setCharAt(x1, buffer.charAt(x1 + 1));
        buffer.setCharAt(i2, ' ');
        moveCursor(-1);
        if (i1 != 0) moveCursor(1);
        updateInputSoftKeys();
    }

    /**
     * An empty name offers only right key 1; otherwise the right key is 14 and the left key is 16
     * in menu 23 or 13 in menu 24.
     */
    private static final void updateInputSoftKeys() {
        int i1 = -1;
        int i2 = 0;
        int i3;
        if (isNameEmpty()) i3 = 1;
        else {
            i3 = 14;
            if (currentMenuIndex == 23) i1 = 16;
            if (currentMenuIndex == 24) i1 = 13;
        }
        GameEngine.setSoftKeys(i1, i3);
    }

    /**
     * Any move drops the pending character and clamps the cursor to 0..cursorLimit, recomputed
     * from the active buffer first.
     */
    private static final void moveCursor(int i1) {
        textCursorOffset = -1;
        resetCursorChar();
        cursorLimit = textLength(activeBuffer());
        cursorIndex = Math.max(0, Math.min(cursorIndex + i1, cursorLimit));
    }

    /**
     * Overwrites in place, so the buffer length never changes; only the typed length is
     * recomputed.
     */
    private static final void putChar(char c1) {
        StringBuffer buffer;
        (buffer = activeBuffer()).setCharAt(cursorIndex, c1);
        cursorLimit = textLength(buffer);
    }

    public static final int getMenuType(int i1) {
        return levelItemData[i1][1];
    }

    private static int getMenuTitle(int i1) {
        byte b1;
        if ((b1 = levelItemData[i1][0]) != -1) return b1 & 0xFF;
        return -1;
    }

    public static final int getParentMenu(int i1) {
        return itemModes[i1];
    }

    /**
     * Type-2 menus and menu -1 always run the action of row 0, because their rows are copies of
     * one template; with no selection (-1) it goes back instead.
     */
    private static final void selectCurrent() {
        if (selectedItem >= 0) {
            int b1;
            int i1 = (b1 = getMenuType(currentMenuIndex)) != 2 && currentMenuIndex != -1 ? selectedItem : 0;
            byte[] bs;
            performAction((bs = menuItemData[currentMenuIndex][i1])[1] & 0xFF, bs[2] & 0xFF);
        } else
            doAction(3);
    }

    /**
     * Only index 1 is flipped; the new volume is then applied and a sample is played, the game's
     * sound when the menu's parent is menu 2, otherwise the menu music.
     */
    private static final void toggleSetting(int i1) {
        int i2 = settingsArray[i1];
        if (i1 == 1) settingsArray[i1] = i2 == 0 ? 1 : 0;
        applyVolume();
        if (itemModes[currentMenuIndex] == 2) playSound(currentScreen.getSoundId());
        else playMenuMusic(false);
        refreshMenu();
    }

    private static final void updatePrimaryOptionLabel() {
        Object o1 = null;
        int i1;
        // Shows text 68 when settingsArray[0] is 0 and text 71 otherwise.
        Strings.setArg(15, Strings.getText((i1 = settingsArray[0]) == 0 ? 68 : 71));
    }

    public static boolean isPrimaryOptionOn() {
        if (settingsArray[0] == 0) return false;
        else return true;
    }

    private static final void updateSoundLabel() {
        Object o1 = null;
        int i1;
        Strings.setArg(6, Strings.getText((i1 = settingsArray[1]) == 0 ? 68 : 71));
    }

    public static final void doAction(int i1) {
        performAction(i1, -1);
    }

    /**
     * Runs action i1 with argument i2. Every nonzero action sets the slide direction forward and
     * back-type actions reset it to -1. Ids not handled here are offered to each screen until one
     * accepts; anything still unhandled does nothing.
     */
    public static final void performAction(int i1, int i2) {
        if (i1 != 0) animSpeed = 1;
        switch (i1) {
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
                if (itemModes[currentMenuIndex] != -2) {
                    if (itemModes[currentMenuIndex] == -3) {
                        setScreenMode(0, -1);
                        return;
                    }
                    animSpeed = -1;
                    showMenu(itemModes[currentMenuIndex], false);
                    return;
                }
                animSpeed = -1;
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
                showMenu(i2, true);
                return;
            case 6:
                showMenu(i2, false);
                return;
            case 7:
                animSpeed = -1;
                showMenu(i2, false);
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
                animSpeed = -1;
                performAction(7, 0);
                return;
            case 27:
                animSpeed = -1;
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
                showMenu(itemModes[currentMenuIndex], false);
                return;
            case 31:
                showLoading(84);
                saveHighScores();
                hideLoading();
                showMenu(itemModes[currentMenuIndex], false);
                return;
            case 32: {
                // Opens the platform text editor with the trimmed name, a limit of 5 characters
                // and no input constraint, with OK and BACK commands whose replies arrive in
                // commandAction.
                String s1 = new String();
                if (inputText != null) s1 = inputText.toString().trim();
                textBox = new TextBox(null, s1, 5, 0);
                okCommand = new Command(Strings.getText(70), 4, 0);
                cancelCommand = new Command(Strings.getText(21), 2, 0);
                ((Displayable) textBox).addCommand(okCommand);
                ((Displayable) textBox).addCommand(cancelCommand);
                ((Displayable) textBox).setCommandListener(controllerInstance);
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
                // Flips settingsArray[i2] between 0 and any nonzero value, and redraws the menu.
                int i3 = settingsArray[i2];
                settingsArray[i2] = i3 == 0 ? 1 : 0;
                refreshMenu();
                return;
            }
            case 48:
                openInfoMenu(25);
                return;
            case 49:
                // Steps the help page and wraps it at either end, then loads that page into text
                // 88.
                helpPage += i2;
                if (helpPage < 0) helpPage = Strings.getPageCount() - 1;
                if (helpPage >= Strings.getPageCount()) helpPage = 0;
                Strings.setText(88, Strings.getPageText(helpPage));
                updatePageLabel();
                refreshMenu();
                return;
            case 71:
                selectedOption = wrapIndex(1, selectedOption);
                showMenu(currentMenuIndex, true);
                return;
            default: {
                // Language choice: saves the index, refreshes the text arguments, and either goes
                // back or, during startup, advances the stage and runs one update at once.
                if (i1 == 38) {
                    showLoading(61);
                    Strings.setLanguage(i2);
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
                if (i1 == 75) {
                    // Only on item 0 does the choice toggle between texts 53 and 54.
                    if (selectedItem == 0) {
                        optionBase = optionBase == 0 ? 1 : 0;
                        Strings.setText(52, Strings.getText(53 + optionBase));
                        lastOptionChoice = optionBase;
                        resetCursorChar();
                    }
                    return;
                }
                if (i1 == 37) {
                    // Opens the score table for row i2, using row 0 when the argument is negative.
                    if (i2 < 0) i2 = 0;
                    prepareScoreTable(highScoreNames[i2], highScoreValues[i2], null);
                    showMenu(22, true);
                    return;
                }
                if (i1 == 40) {
                    toggleSetting(i2);
                    return;
                }
                if (i1 == 59) {
                    // Actions 59 and 60 answer the startup sound prompt by turning sound on or
                    // off, continuing startup and saving.
                    settingsArray[1] = 1;
                    nextStage();
                    setScreenMode(0, -1);
                    saveSettings();
                    return;
                }
                if (i1 == 60) {
                    settingsArray[1] = 0;
                    nextStage();
                    setScreenMode(0, -1);
                    saveSettings();
                    return;
                }
                if (i1 == 44) {
                    openUrl(catalogUrl);
                    return;
                }
                if (i1 == 45) return;
                int i3 = 0;
                for (int i4 = 0; i4 < screens.length; i4++) {
                    boolean handled;
                    if (handled = screens[i4].handleAction(i1)) return;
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
    private static final void openInfoMenu(int i1) {
        int i2 = screenMode == 2 ? 6 : 1;
        levelItemData[i1][3] = (byte) i2;
        int i3 = itemCount(i1) - 1;
        if (getItemTextAt(i1, i3) == 21) {
            int i4 = screenMode == 2 ? 4 : 3;
            menuItemData[i1][i3][1] = (byte) i4;
        }
        showMenu(i1, true);
    }

    /**
     * A successful open triggers the stop-request handling; a refused one shows menu 0 through
     * action 7. Exceptions are ignored.
     */
    private static void openUrl(String s1) {
        try {
            boolean opened;
            if (opened = UrlOpener.open(AppHost.instance, s1))
                handleStopRequest();
            else performAction(7, 0);
        } catch (Exception e1) {
        }
    }

    /**
     * Rebuilds the current menu and restores the old selection when it is still in range and
     * enabled; type-2 and type-5 menus keep it without that check.
     */
    public static final void refreshMenu() {
        if (screenMode == 1) {
            int j1 = selectedItem;
            showMenu(currentMenuIndex, false);
            int i1 = 1;
            int b1;
            if ((b1 = getMenuType(currentMenuIndex)) != 2 && b1 != 5)
                i1 = j1 < menuItemData[currentMenuIndex].length && menuItemData[currentMenuIndex][j1][3] != 0 ? 1 : 0;
            if (i1 != 0) select(currentMenuIndex, j1, 0, false);
        }
    }

    /**
     * Maps splash numbers 0, 1 and 2 to images 4, 5 and 6, and anything else to -1.
     */
    private static final int splashImage(int i1) {
        switch (i1) {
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
        if (pendingScreenIndex >= 0 || needsRedraw) {
            graphics.setColor(gameStage < 12 ? -1 : -16777216);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            needsRedraw = false;
        }
        int e1;
        if (pendingScreenIndex >= 0 && pendingScreenIndex <= 2 && Strings.isImageLoaded(e1 = splashImage(pendingScreenIndex)))
            GameEngine.drawImage(e1, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
        // The value is 1 while the skip prompt should show: in stages 6 or 12, or in stage 5 while
        // its splash time runs, and never during a loading task.
        int i1 = gameStage != 6 && gameStage != 12 && (gameStage != 5 || elapsedMs >= pauseTimeoutMs || elapsedMs == 0)
                || loadingActive ? 0 : 1;
        if (gameStage >= 2 && gameStage <= 5 && i1 == 0) {
            // Loading progress bar
            int i2 = GameEngine.screenWidth * 819 >> 10;
            int i3 = GameEngine.screenHeight * 41 >> 10;
            int i4 = GameEngine.screenWidth * 102 >> 10;
            int i5 = GameEngine.screenHeight * 921 >> 10;
            int i6 = GameEngine.screenWidth * 798 >> 10;
            int i7 = GameEngine.screenHeight * 20 >> 10;
            if ((i2 & 1) != 0) i2--;
            if ((i3 & 1) != 0) i3--;
            if ((i6 & 1) != 0) i6--;
            if ((i7 & 1) != 0) i7--;
            if (i2 - i6 < 2) i6 = i2 - 2;
            if (i3 - i7 < 2) i7 = i3 - 2;
            if (i3 < 4) {
                i3 = 4;
                i7 = 2;
            }
            int i8 = i4 + (i2 - i6 >> 1);
            int i9 = i5 + (i3 - i7 >> 1);
            int i10;
            // Fill width = inner width × progress / total, using 10 fraction bits: with 164 steps
            // and progress 82 this is (190464 / 164) × 82 >> 10 = 1161 × 82 >> 10 = 92 pixels.
            int i11 = (i10 = (i6 << 10) / speedFactor) * lastKeyCode >> 10;
            graphics.setColor(-4144960);
            graphics.fillRect(i4, i5, i2, i3);
            graphics.setColor(-15785404);
            graphics.fillRect(i8, i9, i11, i7);
        } else if (i1 != 0 && pendingScreenIndex >= 0) {
            int a1 = GameEngine.fontHeight(GameEngine.plainFont);
            int i2 = GameEngine.getHeight() - a1 - 5;
            i2 += 0;
            i2 += 0;
            graphics.setFont(GameEngine.plainFont);
            drawLoadingText(graphics, Strings.getText(77), GameEngine.getWidth() >> 1, i2, 17);
        }
        frameCount++;
    }

    private static void drawLoadingText(Graphics graphics, String s1, int i1, int i2, int i3) {
        GameEngine.drawString(graphics, GameEngine.plainFont, -15785404, s1, i1, i2, i3);
    }

    /**
     * Sets the menu geometry from the fonts, sprites and screen; contentTop ends as contentBottom
     * minus the Hud panel height, and the content width is 334 minus twice the width of image 38.
     */
    private static void computeLayout() {
        smallFont = GameEngine.plainFont;
        arrowHeight = GameEngine.spriteHeight(1);
        contentTop = 6 + GameEngine.fontHeight(GameEngine.titleFont) + 3 + Math.abs(0);
        contentBottom = GameEngine.getContentHeight();
        contentBottom = Math.min(contentBottom, GameEngine.screenHeight - Strings.imageHeight(10) - 0 - 1);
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
        itemModes = new byte[levelItemData.length];
        setParentMenu(0, 15);
        itemStates = new byte[levelItemData.length];
        itemRowHeights = new int[24];
        if (forcedLanguage != null) removeMenuItem(3, 60);
        if (!soundPromptEnabled) {
            removeMenuItem(3, 4);
            removeMenuItem(3, 6);
        }
        int i1;
        if ((i1 = catalogUrl == null ? 1 : 0) != 0) removeMenuItem(0, 86);
        updateTextArgs();
        expandOptionMenu(22);
        createPlayer();
    }

    /**
     * Replaces the menu's items with five copies of the first five bytes of its first row, giving
     * one row per score line.
     */
    private static final void expandOptionMenu(int i1) {
        int i2 = i1;
        byte[] bs = menuItemData[i2][0];
        byte[][] bs1 = new byte[5][5];
        for (int i3 = 0; i3 < 5; i3++)
            System.arraycopy(bs, 0, bs1[i3], 0, 5);
        menuItemData[i2] = bs1;
        selectedOption = wrapIndex(0, selectedOption);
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
        Object o1 = null;
        Object o2 = null;
        String s1 = Strings.getText(swapped ? 83 : 82);
        String s2 = Strings.getText(swapped ? 82 : 83);
        Strings.setArgList(2, new String[]{s1, s2});
    }

    /**
     * Removes only the first item showing text i2; a missing item leaves the menu unchanged.
     */
    private static void removeMenuItem(int i1, int i2) {
        byte[][] bs;
        int length = (bs = menuItemData[i1]).length;
        int i3 = -1;
        for (int i4 = 0; i4 < length; i4++)
            if (getItemText(bs[i4]) == i2) {
                i3 = i4;
                break;
            }
        if (i3 >= 0) {
            byte[][] bs1 = new byte[length - 1][];
            int i4 = 0;
            for (int i5 = 0; i5 < length; i5++)
                if (i5 != i3) bs1[i4++] = bs[i5];
            menuItemData[i1] = bs1;
        }
    }

    private static final void createPlayer() {
        recorderPlayer = new PlaybackController();
        currentScreen.attachPlayer(recorderPlayer);
    }

    /**
     * Plays track 13 with the looping flag set.
     */
    private static void playMenuMusic(boolean z1) {
        playTrack(13, true, z1);
        playbackActive = true;
    }

    /**
     * Plays only when sound (setting 1) is on.
     */
    public static final void playSound(int i1) {
        if (getSetting(1) != 0) playTrack(i1, false, false);
    }

    /**
     * Applies the current volume before every play; negative track ids only apply the volume.
     */
    private static final void playTrack(int i1, boolean z1, boolean z2) {
        if (recorderPlayer != null) {
            applyVolume();
            if (i1 >= 0) recorderPlayer.play(i1, z1, z2);
        }
    }

    private static void stopPlayback() {
        try {
            if (recorderPlayer != null) recorderPlayer.stop();
        } catch (Exception e1) {
        }
        playbackActive = false;
    }

    /**
     * Both volumes are multiplied by the sound flag, so with sound off they become 0; with sound
     * on and both at 50 they stay 50.
     */
    private static final void applyVolume() {
        if (recorderPlayer != null) {
            int i1 = settingsArray[1];
            recorderPlayer.setVolume(settingsArray[2] * i1, settingsArray[3] * i1);
        }
    }

    /**
     * Remembers the row, score and sign when a place exists, for a later insertHighScore.
     */
    public static final boolean checkHighScore(int row, int score, byte[] bs, int sign) {
        boolean z1;
        if (z1 = findScoreSlot(row, score, sign) > -1) {
            recordSlotRow = row;
            recordSlotCol = score;
            recordSlotValue = sign;
        }
        return z1;
    }

    /**
     * Finds the first place whose value is 0 (empty) or not better than the new score; multiplying
     * by the sign makes sign -1 rank lower scores first. For [500, 300, 0, 0, 0], 400 with sign 1
     * gives place 1, and for [20, 30, ...], 25 with sign -1 gives place 1. A tie is placed before
     * the existing entry, and -1 means no place.
     */
    private static int findScoreSlot(int i1, int i2, int i3) {
        int i4 = -1;
        int i5 = i2 * i3;
        for (int i6 = 0; i6 < 5; i6++) {
            int i7;
            if ((i7 = highScoreValues[i1][i6] * i3) == 0 || i7 <= i5) {
                i4 = i6;
                break;
            }
        }
        return i4;
    }

    /**
     * Shifts entries a1..3 down one place, which drops the fifth, then stores the score with the
     * player name, or text 50 when the name is empty, and saves at once.
     */
    public static final int insertHighScore() {
        int row = recordSlotRow;
        int score = recordSlotCol;
        int a1 = findScoreSlot(row, score, recordSlotValue);
        int[] is = highScoreValues[row];
        Object o1 = null;
        String[] ss = highScoreNames[row];
        if (a1 >= 0) {
            for (int i1 = 3; i1 >= a1; i1--) {
                is[i1 + 1] = is[i1];
                ss[i1 + 1] = ss[i1];
            }
            is[a1] = score;
            String[] ss1;
            int i1;
            String s1;
            if (isNameEmpty()) {
                ss1 = ss;
                i1 = a1;
                s1 = Strings.getText(50);
            } else {
                ss1 = ss;
                i1 = a1;
                s1 = inputText.toString();
            }
            ss1[i1] = s1;
            saveHighScores();
        }
        return a1;
    }

    /**
     * Fills five rows: a row with a positive score becomes "rank. name" fitted to the width left
     * after its score (for example "1. BOB" and "1200"), and any other row gets placeholder text
     * 51 with a null score. Ranks come from is1 when given, otherwise from 1 to 5. It returns
     * false when either table is null.
     */
    private static final boolean prepareScoreTable(String[] ss, int[] is, int[] is1) {
        if (ss != null && is != null) {
            if (labelTexts == null) {
                labelTexts = new String[5];
                valueTexts = new String[5];
            }
            int length = is.length;
            for (int i1 = 0; i1 < 5; i1++) {
                String[] values;
                int i2;
                String s1;
                if (i1 < length && is[i1] > 0) {
                    String s2;
                    int a1 = GameEngine.stringWidth(s2 = String.valueOf(is[i1]), GameEngine.menuFont);
                    int i3 = is1 == null ? i1 + 1 : is1[i1];
                    Strings.setFittedText(i3 + ". " + cleanName(ss[i1], true), i1, contentWidth - contentLeftPad - a1 - 2 * marginX(),
                            GameEngine.menuFont);
                    labelTexts[i1] = Strings.getFittedText(i1);
                    values = valueTexts;
                    i2 = i1;
                    s1 = s2;
                } else {
                    labelTexts[i1] = Strings.getText(51);
                    values = valueTexts;
                    i2 = i1;
                    s1 = null;
                }
                values[i2] = s1;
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
    private static final void paintMenu(Graphics graphics, int i1) {
        int b1 = getMenuType(i1);
        byte[][] bs;
        if ((bs = getItems(i1)) == null) return;
        int length = bs.length;
        contentLeftPad = 0;
        int i2 = contentWidth;
        int i3 = GameEngine.getWidth() >> 1;
        if (iconIndex >= 0)
            graphics.drawImage(Strings.getImage(iconIndex), GameEngine.screenWidth - Strings.imageWidth(iconIndex) - marginX(),
                    headerBottom() - Strings.imageHeight(iconIndex) - marginX(), 20);
        currentScreen.paintBackground(graphics, i1);
        // Slide-in animation while switching menus
        if (pageIndex > 0) graphics.translate((GameEngine.screenWidth * pageIndex * animSpeed << 10) / 5 >> 10, 0);
        int i4 = 0;
        for (int i5 = 0; i5 < screens.length; i5++) i4 |= screens[i5].paintMenu(graphics, i1, contentTop);
        if ((i4 & 2) == 0) {
            int d1 = getMenuTitle(i1);
            int i5 = 0;
            if (d1 != -1) {
                // The title is centered, or placed at the marquee position when it is too wide.
                int i6 = popupBounds[0][0] != 0 ? GameEngine.screenWidth - updateMarquee(popupBounds[0]) : GameEngine.screenWidth -
                        GameEngine.textWidth(d1, GameEngine.titleFont) >> 1;
                int i7 = contentTop - Strings.imageHeight(38);
                drawHighlight(graphics, i7, GameEngine.fontHeight(GameEngine.titleFont));
                graphics.setClip(contentLeftPad + marginX(), i7, contentWidth, listHeight);
                drawText(graphics, GameEngine.titleFont, -16443260, Strings.getText(d1), i6, i7, 20);
                graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
        }
        if (length > 0 && (i4 & 1) == 0) {
            // Called with easing on, so each frame moves the drawn scroll part of the way toward
            // its target.
            updateScroll(currentMenuIndex, true, false);
            int scrollY = listScrollY();
            graphics.setClip(contentLeftPad + marginX(), listTopY, i2, listHeight);
            if (b1 == 3) {
                listTopY -= 0;
                listHeight += 0;
                if (GameEngine.getHeight() < 128) {
                    canScrollDown = false;
                    canScrollUp = false;
                }
                graphics.setClip(contentLeftPad + marginX(), listTopY, i2, listTopY + listHeight);
                drawNameInput(graphics, inputText, 24, 5);
            } else if (b1 == 5) drawScoreTable(graphics, contentLeftPad, scrollY, selectedOption);
            else drawItems(graphics, b1, bs, length, contentLeftPad, scrollY);
            graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            int i5 = listTopY - 10 - GameEngine.spriteHeight(1);
            int i6 = listTopY + listHeight + 10 - 5;
            // With no scrolling possible, the first and last rows of a list with more than one
            // enabled item still get arrows, in other sprite frames, to show that moving past the
            // end wraps around.
            if (currentMenuIndex != 1) {
                int i7 = b1 != 2 && b1 != 3 && b1 != 5 && countEnabled(i1, length) > 1 ? 1 : 0;
                if (!canScrollUp && i7 != 0 && selectedItem == 0) {
                    GameEngine.drawSprite(1, i3, i5, 2);
                    // The touch ids 1 and 4 are later passed to GameEngine.pressKey by
                    // handlePointer.
                    addArrowArea(i3, i5, 1);
                }
                if (!canScrollDown && i7 != 0 && selectedItem == length - 1) {
                    GameEngine.drawSprite(1, i3, i6, 3);
                    addArrowArea(i3, i6, 4);
                }
            }
            if (currentMenuIndex != 1) {
                if (canScrollUp) {
                    GameEngine.drawSprite(1, i3, i5, 0);
                    addArrowArea(i3, i5, 1);
                }
                if (canScrollDown) {
                    GameEngine.drawSprite(1, i3, i6, 1);
                    addArrowArea(i3, i6, 4);
                }
            }
        }
        // Undoes the slide translation and any other translation, so the next drawing starts from
        // the origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    private static void addArrowArea(int i1, int i2, int i3) {
        int arrowWidth = GameEngine.spriteWidth(1);
        addTouchRect(i1 - arrowWidth, i2 - 2, i1 + arrowWidth, i2 + GameEngine.spriteHeight(1) + 2, 50331648, i3);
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
        int i1;
        return i1 = (scrollPosFine + 512 >> 10) + listTopY;
    }

    /**
     * Counts enabled rows among the first i2, with i2 clamped to the row count.
     */
    private static int countEnabled(int i1, int i2) {
        byte[][] bs = menuItemData[i1];
        int limit = MathUtil.clamp(i2, 0, bs.length);
        int i3 = 0;
        for (int i4 = 0; i4 < limit; i4++)
            if (bs[i4][3] != 0) i3++;
        return i3;
    }

    /**
     * Puts the selected row at the top, counting only enabled rows before it in type-1 menus where
     * disabled rows are hidden, then clamps the offset to -maxScroll..0.
     */
    private static final void scrollToSelection(int i1, int i2) {
        scrollOffset = -(i2 == 1 ? countEnabled(currentMenuIndex, selectedItem) : selectedItem) * i1;
        if (scrollOffset < -maxScroll) scrollOffset = -maxScroll;
        if (scrollOffset > 0) scrollOffset = 0;
    }

    /**
     * Returns early during a drag on non-text menus so the layout does not jump under the finger.
     * Content that fits is centered. Otherwise the window is cut to whole rows and centered: 170
     * pixels of 30-pixel rows becomes 150 pixels moved down 10. Lists keep a row of margin around
     * the selection when more than two rows show; text and score menus scroll to their top row.
     */
    private static final void updateScroll(int i1, boolean z1, boolean z2) {
        int b1 = getMenuType(i1);
        if ((GameEngine.getPointerState() & 2) != 0 && b1 != 2) return;
        canScrollUp = false;
        canScrollDown = false;
        byte[][] bs;
        if ((bs = getItems(i1)) == null || bs.length == 0) return;
        int length = bs.length;
        int i2 = textAreaBottom - listTop() - 20;
        int totalHeight = contentHeight(i1);
        listTopY = listTop() + 10;
        listHeight = textAreaBottom - 10 - listTopY;
        if (i2 >= totalHeight) {
            scrollOffset = i2 - totalHeight >> 1;
            scrollPosFine = scrollOffset << 10;
            maxScroll = totalHeight - listHeight;
            return;
        }
        int itemHeight = rowHeight(bs[0], b1);
        int n1 = listHeight;
        int i3;
        listHeight = (i3 = listHeight / itemHeight) * itemHeight;
        listTopY += n1 - listHeight >> 1;
        maxScroll = totalHeight - listHeight;
        if (b1 != 2 && b1 != 5) {
            if (z2) scrollToSelection(itemHeight, b1);
            int j1 = selectedItem;
            if (b1 == 1) j1 = countEnabled(currentMenuIndex, selectedItem);
            int i4;
            int i5;
            int i6 = (i5 = (i4 = -scrollOffset) / itemHeight) + i3;
            if (i3 > 2) {
                if (j1 <= i5) i4 -= itemHeight;
                if (j1 >= i6 - 1) i4 += itemHeight;
            } else {
                if (j1 < i5) i4 -= itemHeight;
                if (j1 > i6 - 1) i4 += itemHeight;
            }
            if (i4 > maxScroll) i4 = maxScroll;
            if (i4 < 0) i4 = 0;
            scrollOffset = -i4;
        } else {
            if (selectedItem > length - i3) selectedItem = length - i3;
            scrollToSelection(itemHeight, b1);
        }
        if (z1) {
            // Ease towards the target offset
            int i4;
            int l1;
            int i5;
            // Moves a quarter of the remaining distance each frame and snaps within 3 units
            // (3/1024 pixel): from 0 toward -60 pixels (-61440) the first step reaches -15360.
            if ((i4 = (scrollOffset << 10) - scrollPosFine) >= -3 && i4 <= 3) {
                l1 = scrollPosFine;
                i5 = i4;
            } else {
                l1 = scrollPosFine;
                i5 = i4 / 4;
            }
            scrollPosFine = l1 + i5;
        } else
            scrollPosFine = scrollOffset << 10;
        // Scroll arrows reflect the target offset, not the eased drawing position.
        canScrollUp = scrollOffset < 0;
        canScrollDown = scrollOffset > -maxScroll;
    }

    /**
     * Draws at x = i2, or at the marquee position from popupBounds[1] while that marquee is
     * active.
     */
    private static void drawMarqueeText(Graphics graphics, String s1, Font font, int i1, int i2, int i3) {
        int[] is;
        Graphics graphics1;
        Font font1;
        int i4;
        String s2;
        int i5;
        if ((is = popupBounds[1])[0] == 0) {
            graphics1 = graphics;
            font1 = font;
            i4 = i1;
            s2 = s1;
            i5 = i2;
        } else {
            int i6 = GameEngine.screenWidth - updateMarquee(is);
            graphics1 = graphics;
            font1 = font;
            i4 = i1;
            s2 = s1;
            i5 = i6;
        }
        drawText(graphics1, font1, i4, s2, i5, i3, 20);
    }

    /**
     * Draws rows at a fixed pitch of font height plus 10, starting at i4. Hidden rows of types 1
     * and 4 take no space, and drawing stops once a row starts below the clip. Enabled rows
     * register full-width touch rectangles; type-2 lines are centered with smallFont and get none.
     */
    private static void drawItems(Graphics graphics, int i1, byte[][] bs, int i2, int i3, int i4) {
        int i5 = i3 + (GameEngine.getWidth() - i3 >> 1);
        int i6 = i4;
        Font font;
        int a1 = GameEngine.fontHeight(font = i1 != 2 ? GameEngine.menuFont : smallFont);
        int[] is = popupBounds[1];
        int i7 = 0;
        int i8 = a1 + 10;
        int clipY;
        int i9 = (clipY = graphics.getClipY()) + graphics.getClipHeight();
        for (int i10 = 0; i10 < i2; i10++) {
            byte[] bs1;
            int i11 = (bs1 = bs[i10])[3] != 0 ? 1 : 0;
            boolean visible;
            if (visible = isVisible(i1, bs1)) {
                int a3;
                if (i6 > clipY - a1 && (a3 = getItemText(bs1)) != -1) {
                    // The selected row of ordinary lists gets its own colour; disabled rows use a
                    // third colour whatever their selection.
                    int i12 = i10 == selectedItem && i1 != 2 && i1 != 5 ? -2955010 : -14076552;
                    int i13 = i11 != 0 ? i12 : -10524839;
                    if (i1 != 2) {
                        if (i10 == selectedItem) drawHighlight(graphics, i6, a1);
                        Graphics graphics1;
                        int i14;
                        int i15;
                        int i16;
                        int a4;
                        // A selected row that is too wide scrolls through the shared item marquee
                        // instead of showing its fitted text.
                        if (i10 == selectedItem && is[0] != 0) {
                            int i17 = GameEngine.screenWidth - updateMarquee(is);
                            Strings.getText(a3);
                            drawText(graphics, font, i13, Strings.getText(a3), i17, i6, 20);
                            if (i11 != 0) {
                                graphics1 = graphics;
                                i14 = i17;
                                i15 = i6;
                                i16 = i17;
                                a4 = GameEngine.textWidth(a3, font);
                                registerTouchRect(graphics1, i14, i15, i16 + a4, i6 + a1, 33554432, i10);
                            }
                        } else {
                            int i17 = i5 - (GameEngine.stringWidth(Strings.getFittedText(i10), font) >> 1);
                            drawText(graphics, font, i13, Strings.getFittedText(i10), i17, i6, 20);
                            if (i11 != 0) {
                                graphics1 = graphics;
                                i14 = i17;
                                i15 = i6;
                                i16 = i17;
                                a4 = GameEngine.stringWidth(Strings.getFittedText(i10), font);
                                registerTouchRect(graphics1, i14, i15, i16 + a4, i6 + a1, 33554432, i10);
                            }
                        }
                    } else
                        drawLineText(graphics, smallFont, i13, Strings.getLine(a3), i5, i6, 17);
                }
                i6 += i8;
            }
            if (i6 >= i9) return;
        }
    }

    /**
     * Draws the 334-pixel bar centered on screen and vertically centered on a text row of height
     * i2, under a full-screen clip.
     */
    private static void drawHighlight(Graphics graphics, int i1, int i2) {
        GameEngine.saveClip(graphics);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        Hud.drawBar(graphics, GameEngine.screenWidth - 334 >> 1, i1 - (Strings.imageHeight(38) - i2 >> 1), 334);
        GameEngine.restoreClip(graphics);
    }

    /**
     * Types 1 and 4 hide disabled rows instead of greying them.
     */
    private static final boolean hidesDisabled(int i1) {
        if (i1 != 1 && i1 != 4) return false;
        else return true;
    }

    private static final boolean isVisible(int i1, byte[] bs) {
        int i2 = bs[3] != 0 ? 1 : 0;
        if (hidesDisabled(i1) && i2 == 0) return false;
        else return true;
    }

    /**
     * Returns the position before this step. After the initial 20-call delay it moves 1536 units
     * (1.5 pixels) per call and reverses at the bounds; callers draw at screenWidth minus the
     * result.
     */
    private static int updateMarquee(int[] is) {
        int i1;
        int i2 = (i1 = is[1]) >> 10;
        if (--is[4] < 0) {
            int i3 = is[2];
            int i4 = is[3];
            int i5 = i1 + 1536 * is[5];
            is[1] = i5;
            if (i5 >= i3 || i5 < i4) is[5] *= -1;
        }
        return i2;
    }

    private static final int itemPadding() {
        return 0;
    }

    /**
     * A name that is the same String object as text 51 marks an empty row and is centered; other
     * rows show the name on the left and the score right-aligned.
     */
    private static final void drawScoreTable(Graphics graphics, int i1, int i2, int i3) {
        int i4 = i2;
        Font menuFont;
        int a1 = GameEngine.fontHeight(menuFont = GameEngine.menuFont);
        String s1 = Strings.getText(51);
        for (int i5 = 0; i5 < 5; i5++) {
            String s2 = highScoreNames[i3][i5];
            String s3 = "" + highScoreValues[i3][i5];
            Graphics graphics1;
            Font font;
            int i6;
            String s4;
            int i7;
            int i8;
            int i9;
            if (s2 == s1) {
                graphics1 = graphics;
                font = menuFont;
                i6 = -14076552;
                s4 = s2;
                i7 = GameEngine.screenWidth >> 1;
                i8 = i4;
                i9 = 17;
            } else {
                drawText(graphics, menuFont, -14076552, s2, i1 + marginX() + 0, i4, 20);
                graphics1 = graphics;
                font = menuFont;
                i6 = -14076552;
                s4 = s3;
                i7 = GameEngine.screenWidth - marginX() - 0;
                i8 = i4;
                i9 = 24;
            }
            drawText(graphics1, font, i6, s4, i7, i8, i9);
            i4 += a1;
            i4 += 10;
        }
    }

    private static void drawText(Graphics graphics, Font font, int i1, String s1, int i2, int i3, int i4) {
        GameEngine.drawString(graphics, font, i1, s1, i2, i3, i4);
    }

    private static void drawLineText(Graphics graphics, Font font, int i1, String s1, int i2, int i3, int i4) {
        GameEngine.drawString(graphics, font, i1, s1, i2, i3, i4);
    }

    /**
     * Stores a text id in one byte; reading it back with & 0xFF gives ids 0 to 254, since byte -1
     * (255) means no text.
     */
    private static final void setItemText(byte[] bs, int i1) {
        bs[0] = (byte) i1;
    }

    private static int itemCount(int i1) {
        return menuItemData[i1].length;
    }

    private static int getItemText(byte[] bs) {
        byte b1;
        if ((b1 = bs[0]) != -1) return b1 & 0xFF;
        return -1;
    }

    private static int getItemTextAt(int i1, int i2) {
        byte b1;
        if ((b1 = menuItemData[i1][i2][0]) != -1)
            return b1 & 0xFF;
        return -1;
    }

    private static void setParentMenu(int i1, int i2) {
        itemModes[i1] = (byte) i2;
    }

    public static final int getCurrentMenu() {
        return currentMenuIndex;
    }

    public static final boolean isInGame() {
        return inGameFlag;
    }

    private static int rowHeightOf(int i1) {
        return rowHeight(menuItemData[i1][0], getMenuType(i1));
    }

    /**
     * A row is the font height plus 10 pixels, or 4 × the font height plus 10 for the name editor:
     * a 14-pixel font gives 24 and 66.
     */
    private static final int rowHeight(byte[] bs, int i1) {
        Font font;
        int a1 = GameEngine.fontHeight(font = i1 == 2 ? smallFont : GameEngine.menuFont);
        int i2 = 0;
        int i3 = a1;
        if (i1 == 3) i3 = Math.max(a1, i3 * 4);
        return i3 + 10;
    }

    /**
     * Type-2 menus show their wrapped lines instead of their item rows.
     */
    private static byte[][] getItems(int i1) {
        if (getMenuType(i1) != 2) return menuItemData[i1];
        else return subItemData;
    }

    /**
     * Counts only enabled rows for menus that hide disabled ones, so 4 enabled rows of 6 at 24
     * pixels give 96; menu -1 adds five rows to its lines, and an empty menu counts as one font
     * height.
     */
    private static int contentHeight(int i1) {
        byte[][] bs;
        if ((bs = getItems(i1)) != null && bs.length > 0) {
            int b1;
            if (hidesDisabled(b1 = getMenuType(i1))) {
                int length = bs.length;
                int itemHeight = rowHeight(bs[0], b1);
                int i2 = 0;
                for (int i3 = 0; i3 < length; i3++)
                    if (bs[i3][3] != 0) i2 += itemHeight;
                return i2;
            } else if (i1 == -1)
                return rowHeight(bs[0], b1) * (5 + subItemData.length);
            else
                return rowHeight(bs[0], b1) * bs.length;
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
        int i1 = contentTop + headerOffset;
        if (iconIndex >= 0) {
            int i2;
            i1 = (i2 = i1 + Strings.imageHeight(iconIndex)) + marginX();
        }
        return i1;
    }

    /**
     * Fits each visible item's text for drawItems and stores its full width for the marquee test;
     * hidden items store only the margin.
     */
    private static final void measureItems(int i1) {
        byte[][] bs;
        int length = (bs = menuItemData[i1]).length;
        int b1 = getMenuType(i1);
        for (int i2 = 0; i2 < length; i2++) {
            byte[] bs1 = bs[i2];
            int width = marginX();
            if (isVisible(b1, bs1)) {
                int i3 = itemPadding() << 1;
                String s1;
                Strings.setFittedText(s1 = Strings.getText(getItemText(bs1)), i2, contentWidth - contentLeftPad - i3, GameEngine.menuFont);
                width = i3 + GameEngine.stringWidth(s1, GameEngine.menuFont);
            }
            itemRowHeights[i2] = width;
        }
    }

    /**
     * In menus, one event maps to header slot 2 (left) and two others to slot 3 (right); the third
     * falls back to slot 2 in a type-2 menu without a right key. The slot's soft-key id selects a
     * GameEngine.softKeyData row whose column 3 is the action run. In play, two of the events
     * pause. Any event in these modes consumes the update.
     */
    private static final boolean handleSoftKeys() {
        int event;
        if ((event = GameEngine.getSoftKeyEvent()) != 0) {
            switch (screenMode) {
                case 1: {
                    int i1 = -1;
                    if (event == 131072 && softKeyLeftEnabled) i1 = 2;
                    if (event == 262144 && softKeyRightEnabled) i1 = 3;
                    if (event == 524288 && softKeyRightEnabled) {
                        i1 = 3;
                        if (getMenuType(currentMenuIndex) == 2 && levelItemData[currentMenuIndex][3] < 0)
                            i1 = 2;
                    }
                    byte b1;
                    if (i1 != -1 && (b1 = levelItemData[currentMenuIndex][i1]) >= 0) {
                        byte b2;
                        doAction(b2 = GameEngine.softKeyData[b1][3]);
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
    private static final void setScreenMode(int mode, int i1) {
        GameEngine.clearInput();
        if (mode == 2) {
            inGameFlag = false;
            stopPlayback();
            itemStates[2] = 0;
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
    private static final void setGameRunning(boolean z1) {
        currentScreen.setRunning(z1);
        if (z1) currentScreen.attachPlayer(recorderPlayer);
        else currentScreen.detachPlayer(recorderPlayer);
    }

    private static final void freeGameImage() {
        Strings.freeImage(6);
    }

    /**
     * Opens menu `menu`. When the player returns to menu 0 or 1 from an interrupted game, the game
     * is left once behind a loading text. The current selection is saved (z1 also records the
     * parent), and the slide starts when the menu or screen mode changes. Text menus are wrapped,
     * items measured, the saved selection restored and the list laid out. currentMenuIndex changes
     * only at the end, so onMenuChange and the saving above see the old menu.
     */
    public static final void showMenu(int menu, boolean z1) {
        GameEngine.clearInput();
        iconIndex = -1;
        headerOffset = 0;
        if (inGameFlag && (menu == 0 || menu == 1)) {
            inGameFlag = false;
            showLoading(61);
            if (currentScreen != null) currentScreen.leaveGame();
            endLoading();
        }
        if (z1) {
            if (getMenuType(currentMenuIndex) != 2) itemStates[currentMenuIndex] = (byte) selectedItem;
            if (menu != currentMenuIndex) setParentMenu(menu, currentMenuIndex);
        } else {
            byte b1 = (byte) (currentMenuIndex != menu ? 0 : selectedItem);
            if (levelItemData[currentMenuIndex][1] == 4) b1 = 0;
            itemStates[currentMenuIndex] = b1;
        }
        if (currentMenuIndex == 15) itemStates[0] = 0;
        boolean z2;
        if (z2 = menu != currentMenuIndex || screenMode != 1) pageIndex = 5;
        onMenuChange(currentMenuIndex, menu);
        if (screenMode != 1) setScreenMode(1, menu);
        int i1 = 0;
        // Music restarts on return to menu 0 except from menus 0 and 16, and only if it is not
        // already marked as playing.
        if (menu == 0 && currentMenuIndex != 0 && currentMenuIndex != 16) i1 = 1;
        subItemData = (byte[][]) null;
        Strings.setLineCount(0);
        updateWideLayout(menu);
        int b1;
        if ((b1 = getMenuType(menu)) == 2 || menu == -1)
            wrapMenuText(menu, smallFont, contentWidth - contentLeftPad - GameEngine.charWidth('X', GameEngine.menuFont), false, false);
        measureItems(menu);
        select(menu, itemStates[menu], 0, z2);
        updateScroll(menu, false, false);
        updateTitleMarquee(menu);
        currentMenuIndex = menu;
        if (i1 != 0 && !playbackActive) playMenuMusic(false);
    }

    /**
     * Menus listed in Strings list 161 (up to nine ids) use a 364-pixel-wide layout; switching
     * back restores the normal one.
     */
    private static final void updateWideLayout(int i1) {
        wideLayout = false;
        for (int i2 = 0; i2 < 9; i2++)
            if (Strings.getListValue(161, i2) == i1) {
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
     * Runs entry and exit effects for a change from menu i1 to i2: preselects the current
     * language, opens help at page 0 (-1 stepped by +1), saves settings when leaving menu 3 for
     * its parent, refreshes labels, backs up the name for menu 23, picks a score row from the Hud
     * control mode, and recomputes which items are enabled.
     */
    private static final void onMenuChange(int i1, int i2) {
        if (forcedLanguage == null && i2 == 18 && Strings.language != 5) itemStates[18] = (byte) Strings.language;
        if (i2 == 25 && i2 != i1) {
            helpPage = -1;
            performAction(49, 1);
        }
        if (i1 == 3 && i2 == itemModes[3]) saveSettings();
        if (soundPromptEnabled && i2 == 3) updateSoundLabel();
        if (i2 == 3) updatePrimaryOptionLabel();
        if (i2 == 23 || i2 == 24) updateInputSoftKeys();
        if (i2 == 23) {
            backupInputText = new StringBuffer(inputText.toString());
            initTextMarquee(74, marginX());
        }
        if (i2 == 22) {
            if (i1 == 2) {
                int mode;
                // Control modes 1, 2, 3 and 4 map to rows 0, 3, 1 and 2; any other mode keeps the
                // current row.
                switch (mode = Hud.getControlMode()) {
                    case 1:
                        selectedOption = 0;
                        break;
                    case 2:
                        selectedOption = 3;
                        break;
                    case 3:
                        selectedOption = 1;
                        break;
                    case 4:
                        selectedOption = 2;
                        break;
                }
            }
            int i3;
            int i4 = -1;
            switch (selectedOption) {
                case 0:
                    i3 = 99;
                    i4 = i3;
                    break;
                case 1:
                    i3 = 100;
                    i4 = i3;
                    break;
                case 2:
                    i3 = 102;
                    i4 = i3;
                    break;
                case 3:
                    i3 = 101;
                    i4 = i3;
                    break;
            }
            if (i4 != -1) Strings.setArg(3, Strings.getText(i4));
        }
        updateItemStates(i2);
        fixMenuState(i2);
    }

    private static final void fixMenuState(int i1) {
        if (i1 == 15) itemStates[i1] = 1;
    }

    /**
     * Recomputes each row's enabled flag from its condition byte [4] and its argument byte [2].
     */
    private static void updateItemStates(int i1) {
        byte[][] bs;
        int length = (bs = menuItemData[i1]).length;
        for (int i2 = 0; i2 < length; i2++) {
            byte[] bs1;
            int i3 = isItemEnabled((bs1 = bs[i2])[4], bs1[2] & 0xFF) ? 1 : 0;
            bs1[3] = (byte) i3;
        }
    }

    private static final void updatePageLabel() {
        Strings.setArgs(16, String.valueOf(helpPage + 1), String.valueOf(Strings.getPageCount()));
    }

    private static final void storeRecord(int i1) {
        Strings.commitRecord(i1);
    }

    public static final void saveSettings() {
        Strings.writeInts(0, settingsArray);
        storeRecord(0);
    }

    /**
     * Conditions -1, 0 and 17 are always enabled; 2 and 3 require menu 3's parent to be 0, and 2
     * also needs debugFlag off; 4 requires a first score in table i2. Any other condition asks the
     * screens in order: the first nonzero unlock state decides, negative disables, and all zeros
     * enable.
     */
    private static boolean isItemEnabled(int i1, int i2) {
        switch (i1) {
            case -1:
            case 0:
                return true;
            case 2:
                if (!debugFlag && itemModes[3] == 0) return true;
                else return false;
            case 4:
                if (highScoreValues[i2][0] != 0) return true;
                else return false;
            case 17:
                return true;
            default:
                if (i1 == 3) {
                    if (itemModes[3] == 0) return true;
                    return false;
                }
                for (int i3 = 0; i3 < screens.length; i3++) {
                    int state;
                    if ((state = screens[i3].getUnlockState()) < 0) return false;
                    if (state > 0) return true;
                }
                return true;
        }
    }

    private static final void select(int i1, int i2, int i3, boolean z1) {
        selectItem(i1, i2, i3, z1, false);
    }

    /**
     * Moves the selection of menu i1 to j1, or by direction i2. z1 means a fresh restore when
     * opening a menu, and z2 skips rescrolling. Lists wrap past either end, while text and score
     * menus clamp. Disabled rows are skipped in the direction of travel: a step that runs off an
     * end keeps the old selection, while a restore wraps from the bottom. With no enabled row the
     * result is 0, and an empty menu gives -1.
     */
    private static final void selectItem(int i1, int j1, int i2, boolean z1, boolean z2) {
        byte[][] bs = menuItemData[i1];
        int i3 = -1;
        if (!z1) i3 = selectedItem;
        int b1;
        if ((b1 = getMenuType(i1)) == 2) bs = subItemData;
        int length = bs.length;
        if (b1 == 2 && !z1) {
            int i4 = listHeight / rowHeightOf(i1);
            int i5;
            j1 = MathUtil.clamp((i5 = j1 - i2) + (i4 - 1) * i2, 0, length - 1);
        }
        if (i1 == -1) length = 5 + subItemData.length;
        int i4;
        int i5;
        if ((i4 = b1 != 2 && b1 != 5 && (j1 < 0 || j1 >= length) ? 1 : 0) != 0) {
            if (j1 < 0) j1 = length - 1;
            if (j1 >= length) {
                i5 = 0;
                j1 = i5;
            }
        } else {
            if (j1 < 0) j1 = 0;
            if (j1 >= length) {
                i5 = length - 1;
                j1 = i5;
            }
        }
        int enabledCount = countEnabled(i1, length);
        resolved: {
            int i6;
            fallback: {
                if (length == 0) i6 = -1;
                else {
                    if (enabledCount != 0) {
                        // Skip disabled items in the direction of travel
                        if (b1 != 2 && i1 != -1 && j1 >= 0)
                            while (bs[j1][3] == 0) {
                                if (i2 == 0) i2 = 1;
                                if ((j1 += i2) < 0) {
                                    if (!z1) {
                                        i6 = i3;
                                        break fallback;
                                    }
                                    j1 = 0;
                                    i2 = -i2;
                                }
                                if (j1 >= length) {
                                    if (z1) {
                                        j1 = 0;
                                        i2 = -i2;
                                        continue;
                                    }
                                    i6 = i3;
                                    break fallback;
                                }
                            }
                        break resolved;
                    }
                    i6 = 0;
                }
            }
            j1 = i6;
        }
        selectedItem = j1;
        // Scrolls only after a wrap or when restoring, so plain steps leave scrolling to the
        // margin rule in updateScroll.
        if (selectedItem != -1 && (i4 != 0 || z1) && !z2) updateScroll(i1, false, true);
        // Entering the name editor picks the label text, puts the cursor at 0 and measures the
        // typed length.
        if (b1 == 3) {
            lastOptionChoice = selectedItem == 0 ? optionBase : 2;
            Strings.setText(52, Strings.getText(53 + lastOptionChoice));
            resetCursorChar();
            cursorIndex = 0;
            cursorLimit = textLength(activeBuffer());
        } else {
            softKeyLeftEnabled = true;
            softKeyRightEnabled = true;
            if (!GameEngine.softKeysHidden) {
                int i6 = 0;
                // Menu 18 opened from anywhere but menu 3, as during startup, loses its right soft
                // key through mask bit 2.
                if (i1 == 18 && itemModes[i1] != 3) i6 = 2;
                for (int i7 = 0; i7 < screens.length; i7++)
                    i6 |= screens[i7].getSoftKeyMask();
                softKeyLeftEnabled &= (i6 & 1) == 0;
                softKeyRightEnabled &= (i6 & 2) == 0;
                byte[] bs1 = levelItemData[i1];
                GameEngine.setSoftKeys(softKeyLeftEnabled ? (int) bs1[2] : -1, softKeyRightEnabled ? (int) bs1[3] : -1);
            }
        }
        if (length > 0) updateItemMarquee(i1);
    }

    private static final void updateTitleMarquee(int i1) {
        int d1;
        if ((d1 = getMenuTitle(i1)) != -1) {
            int a1 = GameEngine.textWidth(d1, GameEngine.titleFont);
            initMarquee(popupBounds[0], a1, 0);
        } else popupBounds[0][0] = 0;
    }

    /**
     * Starts the item marquee from the selected item's measured width; text and score menus have
     * none.
     */
    private static final void updateItemMarquee(int i1) {
        int b1;
        if ((b1 = getMenuType(i1)) != 2 && b1 != 5) {
            int i2 = 0;
            int padding = itemPadding();
            initMarquee(popupBounds[1], itemRowHeights[selectedItem], padding);
        } else popupBounds[1][0] = 0;
    }

    private static final void initTextMarquee(int i1, int i2) {
        initMarquee(popupBounds[1], GameEngine.textWidth(i1, GameEngine.menuFont), i2);
    }

    /**
     * Activates the marquee only when width i1 exceeds the room left after offset i2. Positions
     * have 10 fraction bits, and the text scrolls left until its right end sits one 'W' inside the
     * right margin. Screen 360, margin 23, 'W' 10 and width 400 give x from 33 to -73, where -73 +
     * 400 = 327.
     */
    private static final void initMarquee(int[] is, int i1, int i2) {
        is[0] = 0;
        if (i1 > contentWidth - i2) {
            int a1 = GameEngine.defaultCharWidth('W');
            is[0] = 1;
            is[2] = i1 + 0 + marginX() + a1 - i2 << 10;
            is[3] = GameEngine.screenWidth - marginX() - a1 - i2 << 10;
            is[4] = 20;
            is[1] = is[3];
            is[5] = 1;
        }
    }

    /**
     * Shows text i1 over a frozen screen, removes the soft keys and halts the game, then sleeps 50
     * ms before returning, which leaves time for the requested repaint before the caller's work.
     */
    public static final void showLoading(int i1) {
        loadingActive = true;
        loadingMessage = Strings.getText(i1);
        GameEngine.setSoftKeys(-1, -1);
        GameEngine.softKeysHidden = true;
        drawCounter = 0;
        if (screenMode == 2) setGameRunning(false);
        GameEngine.repaint();
        try {
            Thread.sleep(50L);
        } catch (Exception e1) {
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

    private static final int nextLineBreak(int i1, String s1, Font font, int i2, boolean z1) {
        int i3 = i1;
        int length = s1.length();
        if (i1 >= length) return -1;
        int i4 = i1;
        while (true) {
            if (i3 < length) {
                char charAt;
                if ((charAt = s1.charAt(i3)) > ' ' || charAt == '\u0093') {
                    i3++;
                    continue;
                }
                if (i3 < length - 1) {
                    char charAt1;
                    if ((charAt1 = s1.charAt(i3 + 1)) == '!' || charAt1 == '?' || charAt1 == ':' || charAt1 == '\u00bb') {
                        i3 += 2;
                        continue;
                    }
                    char charAt2;
                    if (i3 > 0 && (charAt2 = s1.charAt(i3 - 1)) == '\u00ab') {
                        i3++;
                        continue;
                    }
                }
            }
            int i5 = z1 ? font.substringWidth(s1, i4, i3 - i4) : GameEngine.substringWidth(s1, i4, i3 - i4, font);
            if (i1 == i4 && i5 > i2) {
                // A single word is wider than the line: break it inside
                while (true) {
                    int substringWidth;
                    if (z1) {
                        i3--;
                        substringWidth = font.substringWidth(s1, i4, i3 - i4);
                    } else {
                        i3--;
                        substringWidth = GameEngine.substringWidth(s1, i4, i3 - i4, font);
                    }
                    if (substringWidth < i2) {
                        i1 = i3;
                        break;
                    }
                    char charAt;
                    if ((charAt = s1.charAt(i3)) != '.' && charAt != ',' && charAt != '\u3002') continue;
                    i3--;
                }
                break;
            }
            if (i5 <= i2) i1 = i3;
            if (i5 > i2 || i3 >= length || s1.charAt(i3) == '\n') break;
            i3++;
        }
        if (i1 < length) i1++;
        return i1;
    }

    /**
     * Wraps every item text of menu i1 into lines no wider than i2, with a blank line between
     * items, registers each line with Strings.addLine and stores copies of row 0 carrying the new
     * line ids in subItemData. An empty line is kept only right after a non-empty one. z2 wraps
     * the work in a loading screen.
     */
    private static final void wrapMenuText(int i1, Font font, int i2, boolean z1, boolean z2) {
        if (z2) showLoading(61);
        System.gc();
        smallFont = font;
        Vector vector = new Vector<>(10, 2);
        byte[][] bs;
        int length = (bs = menuItemData[i1]).length;
        int i3 = 0;
        for (int i4 = 0; i4 < length; i4++) {
            String s1 = Strings.getText(getItemText(bs[i4]));
            int a1;
            for (int i5 = 0; i5 >= 0 && (a1 = nextLineBreak(i5, s1, font, i2, z1)) >= 0; i5 = a1) {
                String s2;
                int length1;
                if ((length1 = (s2 = s1.substring(i5, a1).trim()).length()) > 0 || i3 > 0)
                    vector.addElement(s2.replace('\u0093', ' '));
                i3 = length1;
            }
            if (i3 > 0) {
                vector.addElement("");
                i3 = 0;
            }
        }
        byte[] bs1;
        int length1 = (bs1 = menuItemData[i1][0]).length;
        int size;
        // Drop trailing empty lines
        for (int i4 = (size = vector.size()) - 1; i4 >= 0; i4--) {
            String s1;
            if ((s1 = (String) vector.elementAt(i4)).length() > 0) {
                size = i4 + 1;
                break;
            }
        }
        // Trailing blank lines were dropped above, so the last stored line always has text.
        byte[][] bs2 = new byte[size][length1];
        Strings.setLineCount(size);
        for (int i4 = 0; i4 < size; i4++) {
            byte[] bs3 = bs2[i4];
            System.arraycopy(bs1, 0, bs3, 0, length1);
            setItemText(bs3, Strings.addLine((String) vector.elementAt(i4)));
        }
        subItemData = bs2;
        if (z2) endLoading();
    }

    /**
     * Appends the non-empty wrapped lines of s1 to vector and returns its new size.
     */
    public static int wrapText(Vector vector, Font font, String s1, int i1, boolean z1) {
        int i2 = 0;
        while (true) {
            int i3 = i2;
            int a1;
            if (i2 < 0 || (a1 = nextLineBreak(i3, s1, font, i1, z1)) < 0) return vector.size();
            String s2;
            int length;
            if ((length = (s2 = s1.substring(i3, a1).trim()).length()) > 0)
                vector.addElement(s2.replace('\u0093', ' '));
            i2 = a1;
        }
    }

    /**
     * The loading bar's total number of steps.
     */
    public static final void setLoadTotal(int i1) {
        speedFactor = i1;
        GameEngine.repaint();
    }

    /**
     * Called for each loaded step: shows splash 0 once more than four items are loaded, keeps
     * events flowing, repaints every 32 steps, and writes default scores at count 163 when no
     * score record existed.
     */
    public static final void setLoadProgress(int i1) {
        lastKeyCode = i1;
        if (Strings.getLoadedCount() > splashImage(0) && pendingScreenIndex < 0) showSplash(0, 4000);
        GameEngine.processEvents();
        if ((i1 & 0x1F) == 0) GameEngine.repaint();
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
        for (int i1 = 0; i1 < 4; i1++)
            for (int i2 = 0; i2 < 5; i2++) {
                highScoreValues[i1][i2] = Strings.tableValue(162, i1 << 1, 0 + i2);
                highScoreNames[i1][i2] = Strings.getText(Strings.tableValue(162, (i1 << 1) + 1, 0 + i2));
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
    private static String getAppProperty(String s1) {
        String appProperty;
        if ((appProperty = ((MIDlet) (AppHost.instance)).getAppProperty(s1)) != null) appProperty = appProperty.trim();
        return appProperty;
    }

    /**
     * Parses an integer and also accepts "Y" as 1 and "N" as 0; anything else, or a missing
     * property, gives the default: "Y" gives 1, "abc" gives i1.
     */
    private static int getIntProperty(String s1, int i1) {
        String s2 = getAppProperty(s1);
        int i2 = i1;
        if (s2 != null) {
            try {
                int parseInt;
                i2 = parseInt = Integer.parseInt(s2);
            } catch (NumberFormatException e1) {
                int i3;
                if ("Y".equals(s2)) i3 = 1;
                else if (!"N".equals(s2)) return i2;
                else i3 = 0;
                i2 = i3;
            }
        }
        return i2;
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
        int i1 = transitionDirection;
        int state = GameEngine.getPointerState();
        touchX = GameEngine.getPointerX();
        touchY = GameEngine.getPointerY();
        if ((state & 0) != 0) transitionDirection = crosshairProgress > 0 ? 2 : 0;
        if ((state & 1) != 0) {
            transitionDirection = 1;
            if (i1 != state) crosshairProgress = 0;
            int b1;
            if ((b1 = findTouchArea(touchX, touchY, 33554432)) >= 0) selectItem(currentMenuIndex, b1, 0, false, true);
            int b2;
            if (getScreenMode() == 2 && (b2 = findTouchArea(touchX, touchY, 50331648)) > 0) {
                if (Hud.getControlMode() == 2) {
                    GameEngine.holdKey(b2);
                } else if (!touchLatch) {
                    GameEngine.pressKey(b2);
                    touchLatch = true;
                }
            }
        }
        if ((state & 2) != 0) {
            transitionDirection = 1;
            crosshairProgress = 1024;
            int b1;
            if ((b1 = findTouchArea(touchX, touchY, 33554432)) >= 0) selectItem(currentMenuIndex, b1, 0, false, true);
        }
        if ((state & 4) != 0) {
            transitionDirection = 2;
            if (i1 != state) crosshairProgress = 1024;
            int b1;
            if ((b1 = findTouchArea(touchX, touchY, 16777216)) > 0) {
                int i2;
                switch (b1) {
                    case 1:
                        i2 = -6;
                        break;
                    case 2:
                        i2 = 0;
                        break;
                    case 3:
                        i2 = -7;
                        break;
                    default:
                        i2 = 0;
                }
                int i3 = i2;
                GameEngine.simulateKey(i2);
                return;
            }
            int b2;
            if ((b2 = findTouchArea(touchX, touchY, 33554432)) >= 0) {
                selectCurrent();
                return;
            }
            int b3;
            if ((b3 = findTouchArea(touchX, touchY, 67108864)) >= 0) {
                if (selectedItem == b3) {
                    selectCurrent();
                    return;
                }
                selectedItem = b3;
            }
            if (getScreenMode() != 2) {
                int b4;
                if ((b4 = findTouchArea(touchX, touchY, 50331648)) > 0) GameEngine.pressKey(b4);
            } else {
                int b4;
                if (Hud.getControlMode() == 2 && (b4 = findTouchArea(touchX, touchY, 50331648)) > 0) GameEngine.releaseKey(b4);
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
        int i1 = 0;
        int i2;
        switch (transitionDirection) {
            case 1:
                i2 = crosshairProgress + 341;
                crosshairProgress = i2;
                i1 = 1;
                break;
            case 2:
                i2 = crosshairProgress - 341;
                crosshairProgress = i2;
                i1 = 1;
                break;
        }
        if (i1 != 0) {
            crosshairProgress = MathUtil.clamp(crosshairProgress, 0, 1024);
            int width = GameEngine.getWidth();
            int height = GameEngine.getHeight();
            int i3 = touchX;
            int i4 = touchY;
            int i5 = crosshairProgress * i3 >> 10;
            int i6 = crosshairProgress * i4 >> 10;
            int i7 = width - (crosshairProgress * (width - i3) >> 10);
            int i8 = height - (crosshairProgress * (height - i4) >> 10);
            int i9 = 0;
            if (findTouchAreaBounds(i3, i4, 0, highlightRect) >= 0) {
                Strings.growRect(highlightRect, marginX(), marginX() >> 1, marginX(), marginX() >> 1);
                i5 = Math.min(i5, highlightRect[0]);
                i6 = Math.min(i6, highlightRect[1]);
                i7 = Math.max(i7, highlightRect[2]);
                i8 = Math.max(i8, highlightRect[3]);
                i9 = 1;
            }
            graphics.setColor(-6858967);
            graphics.drawLine(0, i4, i5, i4);
            graphics.drawLine(i3, 0, i3, i6);
            graphics.drawLine(i7, i4, width, i4);
            graphics.drawLine(i3, i8, i3, height);
            if (i9 != 0 && crosshairProgress >= 1024) {
                int i10 = highlightRect[0];
                int i11 = highlightRect[2];
                int i12 = highlightRect[1];
                int i13 = highlightRect[3];
                graphics.setColor(-16443260);
                graphics.drawLine(i10, i12, i10, i13);
                graphics.drawLine(i11, i12, i11, i13);
                graphics.drawLine(i10, i12, i10 + 6, i12);
                graphics.drawLine(i10, i13, i10 + 6, i13);
                graphics.drawLine(i11 - 6, i12, i11, i12);
                graphics.drawLine(i11 - 6, i13, i11, i13);
            }
        }
    }

    /**
     * Converts an anchored position into a top-left rectangle, using the Graphics anchor bits for
     * horizontal centre (1), right (8), vertical centre (2) and bottom (0x20), and pads soft-key
     * areas by 15 pixels.
     */
    public static final void addTouchArea(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        if ((i7 & 1) != 0) {
            int i8 = i3 - i1 >> 1;
            i1 -= i8;
            i3 -= i8;
        }
        if ((i7 & 8) != 0) {
            int i8 = i3 - i1;
            i1 -= i8;
            i3 -= i8;
        }
        if ((i7 & 2) != 0) {
            int i8 = i4 - i2 >> 1;
            i2 -= i8;
            i4 -= i8;
        }
        if ((i7 & 0x20) != 0) {
            int i8 = i4 - i2;
            i2 -= i8;
            i4 -= i8;
        }
        if (i5 == 16777216) {
            i1 -= 15;
            i2 -= 15;
            i3 += 15;
            i4 += 15;
        }
        addTouchRect(i1, i2, i3, i4, i5, i6);
    }

    public static final void addTouchRect(int i1, int i2, int i3, int i4, int i5, int i6) {
        registerTouchRect(null, i1, i2, i3, i4, i5, i6);
    }

    /**
     * Stores the kind in the top byte and the id in the low 24 bits. Row rectangles span the width
     * inside the margins, with 5 pixels added above and below. Key and tap areas get 15 pixels on
     * every side. With a Graphics, the entry is clipped to the current clip and dropped when
     * empty. Nothing is registered while a menu slides in.
     */
    private static void registerTouchRect(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6) {
        if (pageIndex > 0) return;
        int i7;
        int i8 = (i7 = rectCount) * 5;
        if (i5 == 33554432) {
            i1 = marginX();
            i3 = GameEngine.getWidth() - i1;
            i2 -= 5;
            i4 += 5;
        } else if (i5 == 50331648 || i5 == 67108864) {
            i1 -= 15;
            i2 -= 15;
            i3 += 15;
            i4 += 15;
        }
        // Each entry: left, top, right, bottom, kind | id
        rectData[i8 + 0] = i1;
        rectData[i8 + 1] = i2;
        rectData[i8 + 2] = i3;
        rectData[i8 + 3] = i4;
        rectData[i8 + 4] = i5 | i6;
        if (graphics != null) {
            Strings.clipRect(rectData, i8, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics
                    .getClipHeight());
            if (Strings.isRectEmpty(rectData, i8)) return;
        }
        rectCount++;
    }

    private static final int findTouchArea(int i1, int i2, int i3) {
        return findTouchAreaBounds(i1, i2, i3, null);
    }

    /**
     * Returns the id of the first registered rectangle containing the point whose kind matches i3
     * (0 matches any), copying its bounds into is when given, or -1 when none does.
     */
    private static final int findTouchAreaBounds(int i1, int i2, int i3, int[] is) {
        int i4 = -1;
        int i5 = 0;
        for (int i6 = 0; i6 < rectCount; i6++) {
            if (Strings.rectContains(rectData, i5, i1, i2)) {
                int i7 = rectData[i5 + 4];
                if (i3 == 0 || (i7 & ~0xFFFFFF) == i3) {
                    i4 = i7 & 0xFFFFFF;
                    if (is != null) {
                        is[0] = rectData[i5 + 0];
                        is[1] = rectData[i5 + 1];
                        is[2] = rectData[i5 + 2];
                        is[3] = rectData[i5 + 3];
                    }
                    return i4;
                }
            }
            i5 += 5;
        }
        return i4;
    }

}
