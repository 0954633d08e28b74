package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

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

    /**
     * The selected row of the current menu.
     */
    static int sel() {
        return (Integer) get(RankTable.class, "selectedItem");
    }

    /**
     * Moves the selection of the current list to row r with the arrow keys.
     */
    static void row(int r) {
        for (int i = 0; i < 12 && sel() != r; i++) key(sel() < r ? DOWN : UP);
        assertEquals(r, sel());
    }

    /**
     * From the main menu: play, then game g of the game choice (menu 1); waits up to ms for it to run.
     */
    static void play(int g, long ms) {
        row(0);
        key(FIRE);
        assertEquals(1, RankTable.getCurrentMenu());
        row(g);
        key(FIRE);
        waitUntil(() -> RankTable.getScreenMode() == 2 && RankTable.currentScreen.isActive(), ms);
    }

    interface Step {
        void run() throws Throwable;
    }

    /**
     * Runs s on the phone's event thread, which also paints, and waits for it; rethrows what it threw.
     */
    static void ui(Step s) throws Throwable {
        Throwable[] error = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(AppHost.instance).callSerially(() -> {
            try {
                s.run();
            } catch (Throwable e) {
                error[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        if (error[0] != null) throw error[0];
    }

    /**
     * Game g of menu 1 started by the host (unless loaded), its updates by the engine stopped (the
     * Hud set not running, as RankTable's pause does), then s on the event thread, between paints.
     */
    static void paused(int g, Step s) throws Throwable {
        if ((Integer) get(Hud.class, "loadedGame") != g) play(g, 10000);
        RankTable.currentScreen.setRunning(false);
        ui(s);
    }

    /**
     * Runs s with the fire key held (game key 16) if fire, released afterwards.
     */
    static void withFire(boolean fire, Step s) throws Throwable {
        if (fire) GameEngine.holdKey(16);
        try {
            s.run();
        } finally {
            GameEngine.releaseKey(16);
        }
    }

    /**
     * Field name of class c, private or not, made accessible.
     */
    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The value of field name: of class o's static field if o is a Class, else of object o.
     */
    static Object get(Object o, String name) {
        try {
            return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets field name: class o's static field if o is a Class, else object o's.
     */
    static void set(Object o, String name, Object value) {
        try {
            field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls the static method name of c that takes args.length arguments, private or not; throws
     * what the method threw.
     */
    static Object call(Class<?> c, String name, Object... args) throws Throwable {
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }
}
