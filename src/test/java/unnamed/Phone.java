package unnamed;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet on the emulator's headless device (176x220, memory record stores) in this JVM,
 * so that tests see its static state, and presses keys and taps as the device would deliver them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /**
     * Starts the MIDlet once per JVM and waits until startup has begun.
     */
    static void start() {
        if (AppHost.instance == null)
            Headless.main(new String[]{"--appclassloader", "system", "unnamed.AppHost"});
        waitUntil(new Condition() {
            public boolean holds() {
                return RankTable.getStage() > 0;
            }
        }, 10000);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits for the condition, checking every frame; fails after timeoutMs.
     */
    static void waitUntil(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            frames(1);
        }
    }

    /**
     * Waits for n frames of the engine.
     */
    static void frames(int n) {
        int target = GameEngine.getTicks() + n;
        long end = System.currentTimeMillis() + 10000L * n;
        while (GameEngine.getTicks() < target && System.currentTimeMillis() < end) sleep(5);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static GameEngine.Surface canvas() {
        return (GameEngine.Surface) GameEngine.getCanvas();
    }

    /**
     * A key press and release, then two frames so that one update has seen it.
     */
    static void key(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    /**
     * A tap at x, y: press and release a frame apart, as a finger gives.
     */
    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        frames(2);
        canvas().pointerReleased(x, y);
        frames(2);
    }

    /**
     * From a fresh start to the main menu: language English, sound off, splashes skipped.
     */
    static void toMainMenu() {
        start();
        waitUntil(new Condition() {
            public boolean holds() {
                return RankTable.getStage() >= 7;
            }
        }, 20000);
        for (int i = 0; i < 200 && !(RankTable.isStartupDone() && RankTable.getCurrentMenu() == 0 && RankTable.getScreenMode() == 1); i++) {
            int menu = RankTable.getCurrentMenu();
            if (RankTable.getScreenMode() == 1 && menu == 18) key(FIRE);
            else if (RankTable.getScreenMode() == 1 && menu == 17) {
                key(DOWN);
                key(FIRE);
            } else key(FIRE);
        }
    }
}
