package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game host. As RankTable's screen it starts, runs, paints and releases the chosen game
 * (0 SledGame, 1 GameScreen, 2 GameScene), handles the actions the menus hand on and draws the
 * menu panel. As the games' HUD it keeps the numbered score panels, the result message box, the
 * sky band above the horizon and the game sounds. The games are static, so is all HUD state.
 */
public final class Hud {
    /**
     * Control mode per game: 1, 3 and 2 give score rows 0, 1 and 3; mode 2 holds touch keys.
     */
    private static final int[] CONTROL_MODES = {1, 3, 2};
    private static final int[] SCORE_ROWS = {0, 1, 3};
    /**
     * The sample each game plays when sound is switched on in the pause menu's options.
     */
    private static final int[] SOUND_IDS = {25, 14, 17};
    /**
     * Ticks the result message takes to come in.
     */
    private static final int MESSAGE_TICKS = 8;
    private static final int SLOTS = 8;

    /**
     * Game chosen in the menu, and the game loaded and playing, or -1.
     */
    private static int chosenGame;
    private static int loadedGame = -1;
    private static boolean running;
    private static PlaybackController player;

    private static int panelWidth;
    private static int panelHeight;

    private static final int[] slotColors = new int[SLOTS];
    private static final int[] slotValues = new int[SLOTS];
    private static final Image[] slotImages = new Image[SLOTS];
    private static final boolean[] slotDirty = new boolean[SLOTS];
    private static int hudHeight;
    private static int gameOverTicks;

    private static String[] messageLines;
    private static int messageTicks;
    private static Image messageImage;

    private static int skyTop;
    private static int skyHeight;
    private static int bannerHeight;
    private static int skyOffset;
    private static int bannerY;
    private static Image skyImage;

    /**
     * Starts the chosen game afresh; its variant runs when variant is set or setting 0 is on.
     */
    public void newGame(boolean variant) {
        leaveGame();
        loadedGame = chosenGame;
        boolean flag = variant || RankTable.isPrimaryOptionOn();
        switch (loadedGame) {
            case 0:
                SledGame.init();
                SledGame.start(flag);
                break;
            case 1:
                GameScreen.init();
                GameScreen.start(flag);
                break;
            default:
                GameScene.layoutHud();
                GameScene.startGame(flag);
                break;
        }
    }

    /**
     * Goes on with the loaded game; with startIfNone a new one starts when none is loaded.
     */
    public void continueGame(boolean startIfNone) {
        if (loadedGame < 0 && startIfNone) newGame(false);
    }

    /**
     * Releases the loaded game.
     */
    public void leaveGame() {
        switch (loadedGame) {
            case 0:
                SledGame.release();
                break;
            case 1:
                GameScreen.release();
                break;
            case 2:
                GameScene.stopGame();
                break;
        }
        loadedGame = -1;
        running = false;
    }

    public void update() {
        if (!running) return;
        switch (loadedGame) {
            case 0:
                SledGame.update();
                break;
            case 1:
                GameScreen.update();
                break;
            case 2:
                GameScene.update();
                break;
        }
    }

    /**
     * Paints the game and makes the whole screen a touch key that acts as fire.
     */
    public void paint(Graphics g) {
        paintGame(g);
        if (loadedGame >= 0) RankTable.addTouchArea(0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 50331648, 16, 20);
    }

    private static void paintGame(Graphics g) {
        switch (loadedGame) {
            case 0:
                SledGame.paint(g);
                break;
            case 1:
                GameScreen.paint(g);
                break;
            case 2:
                GameScene.render(g);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
    }

    /**
     * Behind a menu: the loaded game as it stood (the pause menu and those opened from it) or a
     * plain fill, then the menu panel under the title and the list.
     */
    public void paintBackground(Graphics g, int menu) {
        if (loadedGame >= 0) paintGame(g);
        else {
            g.setColor(0x2C4A6E);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
        int top = RankTable.contentTop - Strings.imageHeight(38) - 6;
        g.setColor(0xF2EAD0);
        g.fillRoundRect(GameEngine.screenWidth - panelWidth >> 1, top, panelWidth, RankTable.contentTop + panelHeight - top, 12, 12);
    }

    /**
     * The host adds nothing to the menus, so the title and the list are always drawn.
     */
    public int paintMenu(Graphics g, int menu, int top) {
        return 0;
    }

    /**
     * Game choice (9, 10, 11), exit (12) and the demo start (78, the first game, without menus).
     */
    public boolean handleAction(int action) {
        if (action >= 9 && action <= 11 || action == 78) {
            chosenGame = action == 78 ? 0 : action - 9;
            RankTable.doAction(8);
            return true;
        }
        if (action == 12) {
            GameEngine.stopRequested = true;
            return true;
        }
        return false;
    }

    /**
     * No menu item is locked.
     */
    public int getUnlockState() {
        return 0;
    }

    /**
     * Both soft keys stay available.
     */
    public int getSoftKeyMask() {
        return 0;
    }

    public boolean isActive() {
        return running;
    }

    /**
     * A reset forgets the game last chosen.
     */
    public void resetProgress() {
        chosenGame = 0;
    }

    public void attachPlayer(PlaybackController controller) {
        player = controller;
    }

    public void detachPlayer(PlaybackController controller) {
        if (player == controller) player = null;
    }

    public void setRunning(boolean run) {
        running = run && loadedGame >= 0;
    }

    /**
     * True while a game is loaded, whose sounds stop when a menu opens over it.
     */
    public boolean isPlaying() {
        return loadedGame >= 0;
    }

    public int getSoundId() {
        return SOUND_IDS[loadedGame >= 0 ? loadedGame : chosenGame];
    }

    /**
     * Fire always selects in the menus.
     */
    public static boolean canSelect() {
        return true;
    }

    /**
     * The loaded game's control mode, 0 when none is loaded.
     */
    public static int getControlMode() {
        return loadedGame >= 0 ? CONTROL_MODES[loadedGame] : 0;
    }

    /**
     * The score-table row of the game being played.
     */
    public static int gameId() {
        return SCORE_ROWS[loadedGame >= 0 ? loadedGame : chosenGame];
    }

    /**
     * Size of the menu panel.
     */
    public static void setLayout(int width, int height) {
        panelWidth = width;
        panelHeight = height;
    }

    public static int getPanelHeight() {
        return panelHeight;
    }

    public static void resetLayout() {
        panelWidth = 0;
        panelHeight = 0;
    }

    /**
     * The highlight bar: image 38's frame 0 and 1 as its ends, filled between them.
     */
    public static void drawBar(Graphics g, int x, int y, int width) {
        int end = Strings.imageWidth(38);
        g.setColor(0x3A6EA5);
        g.fillRect(x + end, y, width - 2 * end, Strings.imageHeight(38));
        GameEngine.drawSprite(g, 38, x, y, true, 0);
        GameEngine.drawSprite(g, 38, x + width - end, y, true, 1);
    }

    public static void setColor(int slot, int rgb) {
        slotColors[slot] = rgb;
        slotDirty[slot] = true;
    }

    public static void setScoreValue(int slot, int value) {
        if (slotValues[slot] != value) slotDirty[slot] = true;
        slotValues[slot] = value;
    }

    /**
     * Redraws the slot's panel when its value or colour changed: the number on the panel colour,
     * at least table 29's width for the slot and its height (or the HUD height).
     */
    public static void refreshScore(int slot) {
        if (!slotDirty[slot] && slotImages[slot] != null) return;
        Font font = GameEngine.menuFont;
        String text = String.valueOf(slotValues[slot]);
        int width = Math.max(Strings.tableValue(29, slot, 0), GameEngine.stringWidth(text, font) + 8);
        int height = Strings.tableValue(29, slot, 1);
        if (height <= 0) height = hudHeight > 0 ? hudHeight : GameEngine.fontHeight(font) + 6;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(slotColors[slot]);
        g.fillRect(0, 0, width, height);
        g.setColor(0x202020);
        g.drawRect(0, 0, width - 1, height - 1);
        GameEngine.drawString(g, font, 0x202020, text, width >> 1, height - GameEngine.fontHeight(font) >> 1, Graphics.TOP | Graphics.HCENTER);
        slotImages[slot] = image;
        slotDirty[slot] = false;
    }

    public static Image scoreImage(int slot) {
        refreshScore(slot);
        return slotImages[slot];
    }

    /**
     * Draws the slot's panel; after game over (updateGameOver) it blinks.
     */
    public static void drawScore(Graphics g, int slot, int x, int y) {
        if ((gameOverTicks & 8) != 0) return;
        g.drawImage(scoreImage(slot), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void releaseSlot(int slot) {
        slotImages[slot] = null;
    }

    public static void releaseDigits() {
        for (int slot = 0; slot < SLOTS; slot++) releaseSlot(slot);
    }

    /**
     * Height of the score panels whose table 29 row gives none.
     */
    public static void setHudHeight(int height) {
        hudHeight = height;
    }

    /**
     * One game-over tick: the score panels blink.
     */
    public static void updateGameOver() {
        gameOverTicks++;
    }

    /**
     * Shows the result box; '\n' breaks its lines. It comes in over MESSAGE_TICKS ticks.
     */
    public static void showMessage(String text) {
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) count++;
        messageLines = new String[count];
        int start = 0;
        for (int line = 0; line < count; line++) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            messageLines[line] = text.substring(start, end);
            start = end + 1;
        }
        messageTicks = 0;
        messageImage = null;
    }

    /**
     * True while the result box is still coming in.
     */
    public static boolean isHudBusy() {
        return messageLines != null && messageTicks < MESSAGE_TICKS;
    }

    public static void tickHud() {
        if (messageLines != null && messageTicks < MESSAGE_TICKS) messageTicks++;
    }

    /**
     * The result box, centred in the sky above the banner line, sliding down as it comes in.
     */
    public static void drawMessage(Graphics g) {
        if (messageLines == null) return;
        if (messageImage == null) {
            Font font = GameEngine.menuFont;
            int lineHeight = GameEngine.fontHeight(font) + 4;
            int width = 0;
            for (int i = 0; i < messageLines.length; i++)
                width = Math.max(width, GameEngine.stringWidth(messageLines[i], font));
            width += 24;
            messageImage = Image.createImage(width, lineHeight * messageLines.length + 16);
            Graphics mg = messageImage.getGraphics();
            mg.setColor(0x1E2A44);
            mg.fillRect(0, 0, width, messageImage.getHeight());
            mg.setColor(0xF2EAD0);
            mg.drawRect(1, 1, width - 3, messageImage.getHeight() - 3);
            for (int i = 0; i < messageLines.length; i++)
                GameEngine.drawString(mg, font, 0xFFFFFF, messageLines[i], width >> 1, 8 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        int centre = (bannerY > 0 ? bannerY : GameEngine.screenHeight) >> 1;
        int y = (centre - (messageImage.getHeight() >> 1)) * messageTicks / MESSAGE_TICKS;
        g.drawImage(messageImage, GameEngine.screenWidth - messageImage.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Forgets the result message.
     */
    public static void resetRank() {
        messageLines = null;
        messageImage = null;
    }

    public static void releaseMessages() {
        resetRank();
    }

    /**
     * The text of the result line for a high-score place: 104 for none, 105 + place otherwise.
     */
    public static int rankMessageId(int place) {
        return place < 0 ? 104 : 105 + place;
    }

    /**
     * HUD reset at a game's start: no message, no blinking, the last game's sound stopped.
     */
    public static void playReset() {
        resetRank();
        gameOverTicks = 0;
        if (player != null) player.stop();
    }

    /**
     * The sky band: top padding, the band itself and the banner below it; the horizon is at
     * their sum.
     */
    public static void layoutHud(int top, int band, int banner) {
        skyTop = top;
        skyHeight = band;
        bannerHeight = banner;
        skyImage = null;
    }

    public static int horizonY() {
        return skyTop + skyHeight + bannerHeight;
    }

    /**
     * Moves the sky band down by offset pixels, on top of drawSky's own shift.
     */
    public static void setLayerOffset(int offset) {
        skyOffset = offset;
    }

    /**
     * Builds the sky band's image for the current layout.
     */
    public static void finishLayout() {
        int height = Math.max(1, skyHeight);
        skyImage = Image.createImage(GameEngine.screenWidth, height);
        Graphics g = skyImage.getGraphics();
        for (int y = 0; y < height; y++) {
            g.setColor(MathUtil.blend(0x6FA8DC, 0xDDEEFF, (y << 10) / height));
            g.drawLine(0, y, GameEngine.screenWidth, y);
        }
    }

    /**
     * Draws the sky from the screen top down to the horizon, shifted down by dy: the top colour
     * above the band, the band, and the band's last colour behind the banner.
     */
    public static void drawSky(Graphics g, int dy) {
        if (skyImage == null) finishLayout();
        int y = skyTop + skyOffset + dy;
        g.setColor(0x6FA8DC);
        g.fillRect(0, 0, GameEngine.screenWidth, y);
        g.drawImage(skyImage, 0, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xDDEEFF);
        g.fillRect(0, y + skyHeight, GameEngine.screenWidth, bannerHeight);
    }

    /**
     * Where the horizon line is on screen this frame; the result box is centred above it.
     */
    public static void setBannerY(int y) {
        bannerY = y;
    }

    public static void releaseBackground() {
        skyImage = null;
        skyOffset = 0;
    }

    public static void releaseAll() {
        releaseDigits();
        releaseMessages();
        releaseBackground();
        hudHeight = 0;
    }

    /**
     * Whether two rectangles share any pixel; touching edges do not count.
     */
    public static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * Whether ranges start1..end1 and start2..end2 overlap; touching ends do not count.
     */
    public static boolean rangesOverlap(int start1, int end1, int start2, int end2) {
        return start1 < end2 && start2 < end1;
    }

    /**
     * amplitude * sin(angle), with 256 a quarter turn.
     */
    public static int sinFixed(int angle, int amplitude) {
        return (int) (amplitude * Math.sin(angle * Math.PI / 512));
    }

    public static int cosFixed(int angle, int amplitude) {
        return (int) (amplitude * Math.cos(angle * Math.PI / 512));
    }

    /**
     * Grows with t at one per tick and levels off at limit, so cycle - curve(t, 3 * cycle) falls
     * from cycle through 0 (the top) to -2 * cycle (the fastest fall).
     */
    public static int curve(int t, int limit) {
        return t < limit ? t : limit;
    }

    /**
     * Plays a game sound through the lent player, silent while sound (setting 1) is off.
     */
    public static void playSound(int id, boolean loop) {
        if (player != null && RankTable.getSetting(1) != 0) player.play(id, loop, false);
    }
}
