/*
 * Drives the running engine through the Phone helper. startUp brings it to the main menu once, and
 * home puts it back on menu 0, row 0 before each test. Tests run in name order, so
 * zExitEndsTheEngineThread, which ends the frame loop, runs last. Touch tests find their targets
 * in the rectangles the last paint registered in RankTable, then tap their centres.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The frame loop, keys, soft keys, the pointer and the fixed-point helpers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
    /**
     * Kinds 1 << 24, 2 << 24 and 3 << 24. An area's tag is kind | id, so an id must fit in the low
     * 24 bits.
     */
    private static final int SOFT_AREA = 16777216, ROW = 33554432, ARROW = 50331648;

    @BeforeClass
    public static void startUp() {
        Phone.toMainMenu();
    }

    @Before
    public void home() throws Exception {
        // At most ten presses each. The asserts below fail if a test left the engine deeper than
        // that.
        for (int i = 0; i < 10 && RankTable.getCurrentMenu() != 0; i++) Phone.key(Phone.SOFT_RIGHT);
        for (int i = 0; i < 10 && Phone.sel() != 0; i++) Phone.key(Phone.UP);
        assertEquals(0, RankTable.getCurrentMenu());
        assertEquals(0, Phone.sel());
    }

    private static Object field(String name) {
        return Phone.get(RankTable.class, name);
    }

    /** The centre of the touch area of kind and id that the last paint registered. */
    private static int[] area(int kind, int id) throws Exception {
        int[] last = null;
        // rectData holds five ints per area: left, top, right, bottom and the tag. The copy is
        // compared across frames, and a centre is returned only once two successive frames agree,
        // so a layout still settling is not tapped. The last matching area wins, and the search
        // gives up after 100 frames.
        for (int t = 0; t < 100; t++) {
            int n = (Integer) field("rectCount");
            int[] r = ((int[]) field("rectData")).clone();
            int[] found = null;
            for (int i = 0; i < n; i++)
                if (r[i * 5 + 4] == (kind | id)) found = new int[]{(r[i * 5] + r[i * 5 + 2]) / 2, (r[i * 5 + 1] + r[i * 5 + 3]) / 2};
            if (found != null && last != null && found[0] == last[0] && found[1] == last[1]) return found;
            last = found;
            Phone.frames(1);
        }
        throw new AssertionError("no touch area " + kind + "/" + id);
    }

    private static void tap(int kind, int id) throws Exception {
        int[] p = area(kind, id);
        Phone.tap(p[0], p[1]);
    }

    @Test
    public void fixedPointAndRandomRules() {
        // 1024 stands for 1.0: 3072 * 512 >> 10 = 1536, that is 3.0 * 0.5 = 1.5. The 1 << 20 cases
        // need a product or dividend wider than int to give 1 << 30.
        assertEquals(1536, GameEngine.mulFixed(3072, 512));
        assertEquals(-3072, GameEngine.mulFixed(-2048, 1536));
        assertEquals(1 << 30, GameEngine.mulFixed(1 << 20, 1 << 20));
        assertEquals(1536, GameEngine.divFixed(3072, 2048));
        assertEquals(-512, GameEngine.divFixed(1024, -2048));
        assertEquals(1 << 30, GameEngine.divFixed(1 << 30, 1024));
        assertEquals(5, GameEngine.randomRange(5, 5));
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 500; i++) {
            // Bounds given in either order must still yield 3..7. Over 500 draws, every one of the
            // five values has to appear.
            int a = GameEngine.randomRange(7, 3), b = GameEngine.randomRange(3, 7);
            assertTrue(a >= 3 && a <= 7 && b >= 3 && b <= 7);
            seen[a - 3] = true;
        }
        for (boolean s : seen) assertTrue(s);
    }

    @Test
    public void frameCounterAdvancesAtTheFrameRate() {
        int t0 = GameEngine.getTicks();
        long start = System.currentTimeMillis();
        Phone.sleep(1000);
        int ticks = GameEngine.getTicks() - t0;
        long ms = System.currentTimeMillis() - start;
        // The upper bound allows at most one tick per 50 ms plus two of slack. The lower bound
        // allows a slow start.
        assertTrue("ticks " + ticks, ticks >= 3 && ticks <= ms / 50 + 2);
    }

    @Test
    public void keysMoveThroughMenusAndFireSelects() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.frames(3);
        assertEquals("one press, one step", 1, Phone.sel());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // Row 1, then UP to 0, then UP wraps to 5, so menu 0 has six rows. Three DOWNs go 5, 0, 1,
        // 2.
        assertEquals("wraps to the last row", 5, Phone.sel());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.sel());
        Phone.key('5');
        assertEquals(3, RankTable.getCurrentMenu());
        Phone.key(Phone.SOFT_RIGHT);
        // FIRE on row 2 must reach the same menu 3 that the digit key '5' opened.
        Phone.key(Phone.FIRE);
        assertEquals(3, RankTable.getCurrentMenu());
    }

    @Test
    public void pointerPressAndDragDoNotActivateReleaseDoes() throws Exception {
        int[] p = area(ROW, 0);
        Phone.canvas().pointerPressed(p[0], p[1]);
        Phone.frames(3);
        // A drag of two pixels that stays inside row 0 must not select it; only the release opens
        // menu 1.
        Phone.canvas().pointerDragged(p[0], p[1] + 2);
        Phone.frames(3);
        assertEquals(0, RankTable.getCurrentMenu());
        Phone.canvas().pointerReleased(p[0], p[1] + 2);
        Phone.frames(3);
        assertEquals(1, RankTable.getCurrentMenu());
    }

    @Test
    public void softKeysRunTheirActionsOncePerPress() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("Select runs row 0", 1, RankTable.getCurrentMenu());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.frames(8);
        assertEquals("Back, and only once", 0, RankTable.getCurrentMenu());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Exit opens the question", 15, RankTable.getCurrentMenu());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, RankTable.getCurrentMenu());
        // With swapSoftKeys set, SOFT_LEFT takes Back/Exit and SOFT_RIGHT takes Select.
        GameEngine.swapSoftKeys = true;
        try {
            Phone.key(Phone.SOFT_LEFT);
            assertEquals(15, RankTable.getCurrentMenu());
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals("Select on the default row No", 0, RankTable.getCurrentMenu());
        } finally {
            GameEngine.swapSoftKeys = false;
        }
    }

    @Test
    public void tapsOnArrowRowAndSoftKeyActLikeKeys() throws Exception {
        tap(ARROW, 4);
        assertEquals(1, Phone.sel());
        tap(ROW, 1);
        assertEquals(22, RankTable.getCurrentMenu());
        tap(SOFT_AREA, 3);
        // Ten extra frames give a repeated Back time to show up as a second step.
        Phone.frames(10);
        assertEquals("Back, and only once", 0, RankTable.getCurrentMenu());
        tap(SOFT_AREA, 1);
        assertEquals("Select runs the selected row", 22, RankTable.getCurrentMenu());
    }

    @Test
    public void zExitEndsTheEngineThread() throws Exception {
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(15, RankTable.getCurrentMenu());
        assertEquals("No is the default", 1, Phone.sel());
        Phone.key(Phone.UP);
        Thread loop = GameEngine.thread;
        // The press and release go straight to the canvas. The loop thread, captured beforehand,
        // must then die within ten seconds, leaving stopRequested false.
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.canvas().keyReleased(Phone.FIRE);
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertFalse(GameEngine.stopRequested);
    }
}
