package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame loop and everything the front end and the games share: the canvas with its input, the
 * soft-key bar, fonts, sprite drawing, fixed-point helpers (10 fraction bits) and random numbers.
 * All state is static; the one instance is the Runnable that RankTable.init starts. Input events
 * arrive on the phone's event thread and are collected as pending bits, which processEvents hands
 * to the next update; releaseKeys(7) then ends that frame's presses.
 */
public final class GameEngine implements Runnable {
    /**
     * Milliseconds per frame: 20 frames a second.
     */
    private static final int FRAME_MS = 50;
    /**
     * Soft-key events, as getSoftKeyEvent reports them.
     */
    private static final int SOFT_LEFT = 131072;
    private static final int SOFT_RIGHT = 262144;
    private static final int SOFT_MIDDLE = 524288;
    /**
     * Key bits: up 1, left 2, down 4, right 8, fire 16, and 1024 for every key, so that the skip
     * key 1040 is fire or any key.
     */
    private static final int ANY_KEY = 1024;

    public static int screenWidth;
    public static int screenHeight;
    public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * One row per soft key id, from table 160: [0] label text id, [3] the action RankTable runs.
     */
    public static byte[][] softKeyData;
    public static boolean softKeysHidden = true;
    public static boolean swapSoftKeys;
    /**
     * Set to end the program: the loop stops, RankTable releases its resources and the MIDlet is
     * destroyed.
     */
    public static volatile boolean stopRequested;
    /**
     * The loop runs while this is its own thread; setting it to null also ends the loop.
     */
    public static volatile Thread thread;

    private static final Surface canvas = new Surface();
    private static final Random random = new Random();
    private static final Object inputLock = new Object();
    private static Graphics frameGraphics;
    private static boolean sizeForced;
    private static int ticks;
    private static int keysPressed;
    private static int keysHeld;
    private static int keysDown;
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static int softKeyEvent;
    private static int pendingPressed;
    private static int pendingPointer;
    private static int pendingSoftKey;
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static final int[] clipStack = new int[32];
    private static int clipDepth;

    static {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    /**
     * One frame: collected input, RankTable.update, then a repaint that draws RankTable.paint and
     * the soft-key bar, paced to FRAME_MS. A stop request or a cleared thread ends the loop.
     */
    public void run() {
        while (thread == Thread.currentThread() && !stopRequested) {
            long start = currentTime();
            processEvents();
            RankTable.update();
            ticks++;
            repaint();
            serviceRepaints();
            long left = FRAME_MS - (currentTime() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
        RankTable.handleStopRequest();
        AppHost.instance.notifyDestroyed();
    }

    /**
     * Stage 3 of startup, once the data is loaded: the soft keys from table 160.
     */
    public static void prepare() {
        int count = Strings.rowCount(160);
        softKeyData = new byte[count][4];
        for (int row = 0; row < count; row++)
            for (int col = 0; col < 4; col++)
                softKeyData[row][col] = (byte) Strings.tableValue(160, row, col);
    }

    public static Canvas getCanvas() {
        return canvas;
    }

    public static int screenWidth() {
        return screenWidth;
    }

    public static int screenHeight() {
        return screenHeight;
    }

    public static int getWidth() {
        return screenWidth;
    }

    public static int getHeight() {
        return screenHeight;
    }

    /**
     * The height above the soft-key bar.
     */
    public static int getContentHeight() {
        return screenHeight - Strings.imageHeight(10);
    }

    /**
     * Sets the screen size; a size other than the canvas's is kept when the canvas changes.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        sizeForced = width != canvas.getWidth() || height != canvas.getHeight();
    }

    public static void repaint() {
        canvas.repaint();
    }

    public static void serviceRepaints() {
        canvas.serviceRepaints();
    }

    /**
     * Hands the input collected since the last frame to the frame; long tasks call it so that no
     * event is lost while they run.
     */
    public static void processEvents() {
        synchronized (inputLock) {
            keysPressed |= pendingPressed;
            pointerState |= pendingPointer;
            if (pendingSoftKey != 0) softKeyEvent = pendingSoftKey;
            pendingPressed = 0;
            pendingPointer = 0;
            pendingSoftKey = 0;
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int toSeconds(int ms) {
        return ms / 1000;
    }

    public static int getTicks() {
        return ticks;
    }

    public static void clearInput() {
        synchronized (inputLock) {
            keysPressed = keysHeld = keysDown = 0;
            pointerState = softKeyEvent = 0;
            pendingPressed = pendingPointer = pendingSoftKey = 0;
        }
    }

    /**
     * Ends this frame's input: bit 1 the key presses, bit 2 the pointer, bit 4 the soft-key event.
     */
    public static void releaseKeys(int mask) {
        if ((mask & 1) != 0) keysPressed = 0;
        if ((mask & 2) != 0) pointerState = 0;
        if ((mask & 4) != 0) softKeyEvent = 0;
    }

    /**
     * A press of the key bits for one frame, as a touch key or an arrow area gives.
     */
    public static void pressKey(int bits) {
        keysPressed |= bits;
    }

    /**
     * Keeps the key bits pressed until releaseKey.
     */
    public static void holdKey(int bits) {
        keysHeld |= bits;
    }

    public static void releaseKey(int bits) {
        keysHeld &= ~bits;
    }

    /**
     * Acts as a press of the key code: -6 and -7 are the soft keys and 0 the middle one.
     */
    public static void simulateKey(int keyCode) {
        canvas.keyPressed(keyCode);
        processEvents();
    }

    public static boolean isKeyPressed(int mask) {
        return ((keysPressed | keysHeld) & mask) != 0;
    }

    public static boolean isUpPressed() {
        return isKeyPressed(1);
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(2);
    }

    public static boolean isDownPressed() {
        return isKeyPressed(4);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(8);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(16);
    }

    /**
     * Right or fire, pressed or held down, since GameScene reads its turns only every third tick.
     */
    public static boolean isNextPressed() {
        return isKeyPressed(24) || (keysDown & 24) != 0;
    }

    public static boolean isPreviousPressed() {
        return isKeyPressed(2) || (keysDown & 2) != 0;
    }

    public static int getSoftKeyEvent() {
        return softKeyEvent;
    }

    /**
     * Bit 1 a press, 2 a drag and 4 a release since the last frame.
     */
    public static int getPointerState() {
        return pointerState;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    /**
     * Shows the labels of soft keys left and right (softKeyData rows, -1 for none).
     */
    public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Draws the bar of image 10 with the labels, each on its side (swapped with swapSoftKeys),
     * and registers each label as a touch area: id 1 on the left, 3 on the right.
     */
    private static void paintSoftKeys(Graphics g) {
        if (softKeysHidden || softKeyData == null || (leftSoftKey < 0 && rightSoftKey < 0)) return;
        int barHeight = Strings.imageHeight(10);
        int top = screenHeight - barHeight;
        int tileWidth = Strings.imageWidth(10);
        for (int x = 0; tileWidth > 0 && x < screenWidth; x += tileWidth) drawImage(10, x, top, 20);
        int textTop = top + (barHeight - fontHeight(menuFont) >> 1);
        for (int side = 0; side < 2; side++) {
            int key = (side == 0) != swapSoftKeys ? leftSoftKey : rightSoftKey;
            if (key < 0 || key >= softKeyData.length) continue;
            String label = Strings.getText(softKeyData[key][0] & 0xFF);
            int width = stringWidth(label, menuFont);
            int x = side == 0 ? 4 : screenWidth - 4;
            int anchor = side == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
            drawString(g, menuFont, 0x202020, label, x, textTop, anchor);
            RankTable.addTouchArea(x, top, x + width, screenHeight, 16777216, side == 0 ? 1 : 3, anchor);
        }
    }

    /**
     * Draws frame of sprite id on the graphics being painted.
     */
    public static void drawSprite(int id, int x, int y, int frame) {
        drawSprite(frameGraphics, id, x, y, true, frame);
    }

    /**
     * Draws one frame of a sprite strip onto g, clipped to the frame; with keepClip the caller's
     * clip still applies, without it the frame replaces the clip (for drawing onto a new image).
     */
    public static void drawSprite(Graphics g, int id, int x, int y, boolean keepClip, int frame) {
        Image image = Strings.getImage(id);
        if (image == null) return;
        int width = spriteWidth(id);
        frame = MathUtil.clamp(frame, 0, frameCount(id) - 1);
        saveClip(g);
        if (keepClip) g.clipRect(x, y, width, image.getHeight());
        else g.setClip(x, y, width, image.getHeight());
        g.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
        restoreClip(g);
    }

    public static void drawImage(int id, int x, int y) {
        drawImage(id, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(int id, int x, int y, int anchor) {
        Image image = Strings.getImage(id);
        if (image != null) frameGraphics.drawImage(image, x, y, anchor);
    }

    public static void drawString(Graphics g, Font font, int rgb, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    public static void saveClip(Graphics g) {
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    /**
     * Narrows the clip to the rectangle; false when nothing is left to draw in.
     */
    public static boolean clipTo(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int stringWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    public static int substringWidth(String s, int offset, int length, Font font) {
        return font.substringWidth(s, offset, length);
    }

    public static int charWidth(char c, Font font) {
        return font.charWidth(c);
    }

    public static int defaultCharWidth(char c) {
        return charWidth(c, plainFont);
    }

    public static int textWidth(int textId, Font font) {
        return font.stringWidth(Strings.getText(textId));
    }

    /**
     * A sprite's frame width; its frames lie side by side in the image.
     */
    public static int spriteWidth(int id) {
        return Strings.imageWidth(id);
    }

    public static int spriteHeight(int id) {
        return Strings.imageHeight(id);
    }

    public static int frameCount(int id) {
        return Strings.frameCount(id);
    }

    /**
     * a * b in fixed point: (a * b) >> 10.
     */
    public static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 10);
    }

    /**
     * a / b in fixed point: (a << 10) / b.
     */
    public static int divFixed(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    /**
     * A random number from lo to hi, both included, in whichever order they are given.
     */
    public static int randomRange(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * The game canvas: full screen, it passes keys, the pointer, size changes and visibility to
     * the engine and paints RankTable's frame with the soft-key bar over it.
     */
    static final class Surface extends Canvas {
        Surface() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            frameGraphics = g;
            clipDepth = 0;
            g.setClip(0, 0, screenWidth, screenHeight);
            RankTable.paint(g);
            paintSoftKeys(g);
        }

        protected void keyPressed(int keyCode) {
            int event = 0;
            if (keyCode == -6) event = swapSoftKeys ? SOFT_RIGHT : SOFT_LEFT;
            else if (keyCode == -7) event = swapSoftKeys ? SOFT_LEFT : SOFT_RIGHT;
            else if (keyCode == 0) event = SOFT_MIDDLE;
            int bits = ANY_KEY | (event == 0 ? keyBits(keyCode) : 0);
            synchronized (inputLock) {
                pendingPressed |= bits;
                keysDown |= bits;
                if (event != 0) pendingSoftKey = event;
            }
        }

        protected void keyRepeated(int keyCode) {
            keyPressed(keyCode);
        }

        protected void keyReleased(int keyCode) {
            synchronized (inputLock) {
                keysDown &= ~(ANY_KEY | keyBits(keyCode));
            }
        }

        private int keyBits(int keyCode) {
            int action;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
            switch (action) {
                case UP:
                    return 1;
                case LEFT:
                    return 2;
                case DOWN:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    return keyCode == KEY_NUM5 ? 16 : 0;
            }
        }

        protected void pointerPressed(int x, int y) {
            pointerEvent(1, x, y);
        }

        protected void pointerDragged(int x, int y) {
            pointerEvent(2, x, y);
        }

        protected void pointerReleased(int x, int y) {
            pointerEvent(4, x, y);
        }

        private void pointerEvent(int state, int x, int y) {
            synchronized (inputLock) {
                pendingPointer |= state;
                pointerX = x;
                pointerY = y;
            }
        }

        protected void sizeChanged(int width, int height) {
            if (!sizeForced) {
                screenWidth = width;
                screenHeight = height;
            }
            if (RankTable.getStage() > 3) RankTable.onSizeChanged();
        }

        protected void hideNotify() {
            RankTable.markPause();
            RankTable.onHide();
        }

        protected void showNotify() {
            RankTable.resumeFromPause();
        }
    }
}
