package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The launch game (SledGame) through the host, and the rules its play rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchGameTest {
    private static final int F = 10240; // 10 pixels a tick, well above minSpeed

    @BeforeClass
    public static void begin() {
        Phone.toMainMenu();
    }

    @Test
    public void a_userAimsLaunchesFiveTimesAndTheDistanceEntersTheTable() throws Throwable {
        play();
        assertEquals(0, Hud.gameId());
        int[] table = ((int[][]) Phone.get(RankTable.class, "highScoreValues"))[Hud.gameId()];
        Arrays.fill(table, 0); // an empty table gives any positive distance a place
        Phone.waitUntil(() -> i("launchPhase") == 1, 10000);
        Phone.frames(3);
        Phone.key(Phone.FIRE);
        assertTrue(b("angleFixed"));
        assertFalse(b("powerFixed"));
        assertTrue(i("angle") >= 0 && i("angle") <= 90);
        Phone.frames(3);
        Phone.key(Phone.FIRE);
        assertTrue(b("powerFixed"));
        assertTrue(i("power") >= 15 && i("power") <= 70);
        Phone.waitUntil(() -> i("state") == 1, 10000);
        assertEquals(4, i("lives"));
        // Four more lives would take minutes at 20 frames a second: the Hud is set not running
        // (as RankTable's pause does), so the engine no longer updates the game, and the test
        // updates it on the phone's event thread, between paints, firing at about 45 degrees
        // and full power.
        RankTable.currentScreen.setRunning(false);
        Phone.ui(() -> {
            int launches = 1;
            for (int n = 0; n < 30000 && i("state") != 2; n++) {
                int life = i("lives");
                boolean aim = i("state") == 0 && i("launchPhase") == 1;
                update(aim && (b("angleFixed") ? i("power") >= 65 : i("angle") >= 45));
                if (i("lives") != life) launches++;
            }
            assertEquals(2, i("state"));
            assertEquals(5, launches);
            int distance = i("distance");
            assertTrue("a full-power game goes forward, distance " + distance, distance > 0);
            String[] lines = (String[]) Phone.get(Hud.class, "messageLines");
            assertEquals(Strings.getText(95) + distance, lines[0]);
            assertEquals(Strings.getText(105), lines[1]);
            assertEquals(distance, table[0]);
            update(true); // the message is still coming in: fire does nothing yet
            assertEquals(2, i("state"));
            for (int n = 0; n < 8; n++) update(false);
            assertFalse(Hud.isHudBusy());
            update(true);
            assertEquals(0, i("state"));
            assertEquals(5, i("lives"));
        });
        RankTable.currentScreen.setRunning(true);
    }

    @Test
    public void b_onHitActsForEachKindAndSide() throws Throwable {
        paused(() -> {
            // kind 0, solid: a side hit reverses and halves the boosted speed and puts the penguin
            // outside the box; from above or below the vertical speed turns
            assertEquals(-(F + 6000) >> 1, hit(0, 0, 1, F, -2048).x);
            assertEquals(-2048, body("penguinVelocity").y);
            assertEquals(990 << 10, body("penguinPos").x);
            assertEquals(F + 6000 >> 1, hit(0, 0, 2, -F, 0).x);
            Body v = hit(0, 0, 4, F, -4096);
            assertEquals(F + 6000, v.x);
            assertEquals(4096, v.y);
            assertEquals(1, i("penguinMode"));
            assertEquals(-4096, hit(0, 0, 8, F, 4096).y);
            assertEquals(2, i("penguinMode"));
            assertEquals("slow: the type's speed, no boost", -6000, hit(0, 0, 4, -1000, -4096).x);
            // kind 1, bouncing: half the boost, the upward speed raised to at least 3 bounces,
            // once until its animation is back at frame 0
            v = hit(1, 1, 8, F, -4096);
            assertEquals(F + 2500, v.x);
            assertEquals(9000, v.y);
            int[] t = (int[]) get("trackSegments");
            assertEquals("[1, 1, 0]", Arrays.toString(new int[]{t[5], t[4], t[3]}));
            v.setPos(F, -4096);
            call("onHit", 0, 1, 8);
            assertEquals(F, v.x);
            assertEquals(-4096, v.y);
            assertEquals(23000, hit(1, 1, 4, F, 20000).y);
            // kind 2, top-only landing: from above only
            v = hit(2, 2, 4, F, -4096);
            assertEquals(F, v.x);
            assertEquals(7000, v.y);
            for (int side : new int[]{1, 2, 8}) {
                v = hit(2, 2, side, F, -4096);
                assertEquals(F, v.x);
                assertEquals(-4096, v.y);
                assertEquals(1000 << 10, body("penguinPos").x);
            }
            // kind 4, the wall: from the right only
            assertEquals(F >> 1, hit(2, 4, 2, -F, 0).x);
            assertEquals(F, hit(2, 4, 1, F, 0).x);
        });
    }

    @Test
    public void c_aSmashHidesThePenguinThenRelaunchesItAtFrame2() throws Throwable {
        paused(() -> {
            // from the right or above the smashable type acts as a wall
            assertEquals(F >> 1, hit(3, 3, 2, -F, 0).x);
            assertEquals(990 << 10, body("penguinPos").x);
            assertEquals(4096, hit(3, 3, 4, F, -4096).y);
            assertFalse(b("smashed"));
            hit(3, 3, 8, F, 4096);
            assertTrue("from below it smashes", b("smashed"));
            int tick = i("tick");
            hit(3, 3, 1, F, 0);
            assertTrue("from the left it smashes", b("smashed"));
            int[] t = (int[]) get("trackSegments");
            call("animateSegments"); // the rest of the update that saw the hit
            boolean hidden = b("smashed");
            for (int n = 1; n < 12 && b("smashed"); n++) {
                set("tick", tick + n);
                call("animateSegments");
            }
            assertFalse(b("smashed"));
            assertEquals(t[0] + 107 << 10, body("penguinPos").x);
            assertEquals(SledGame.segmentSizes[7] - 17 << 10, body("penguinPos").y);
            assertEquals(i("diveSpeedX"), body("penguinVelocity").x);
            assertEquals(i("diveSpeedY"), body("penguinVelocity").y);
            assertEquals(2, i("penguinMode"));
            assertTrue("the smashed penguin is hidden for at least the frame of the hit", hidden);
        });
    }

    @Test
    public void d_applyMinimumSpeedSetsTheTypeSpeedOnlyAtOrBelowMinSpeed() throws Throwable {
        paused(() -> {
            int min = i("minSpeed");
            Body v = body("penguinVelocity");
            int[][] cases = {{min, -1, 0, -6000, 1}, {-min, 1, 3, 4000, 1}, {0, 1, 1, 5000, 1}, {min + 1, 1, 0, min + 1, 0}, {-min - 1, -1, 2, -min - 1, 0}};
            for (int[] c : cases) {
                v.x = c[0];
                set("lastSpeedX", c[1]);
                assertEquals(c[4] == 1, call("applyMinimumSpeed", c[2]));
                assertEquals(c[3], v.x);
            }
        });
    }

    @Test
    public void e_regeneratedSegmentsKeepTheirSpacing() throws Throwable {
        paused(() -> {
            int[] t = (int[]) get("trackSegments");
            int min = i("gapMin"), wide = i("gapWideMin");
            for (int lap = 0; lap < 30; lap++) {
                for (int n = 0; n < 20; n++) { // the whole ring comes round once
                    set("scrollX", t[(i("firstSegment") + 19) % 20 * 7]);
                    call("recycleSegments");
                }
                int first = i("firstSegment"), since = -1, minors = 0;
                for (int k = 1; k < 20; k++) {
                    int a = (first + k - 1) % 20 * 7, c = (first + k) % 20 * 7, type = t[c + 1];
                    int gap = t[c] - t[a] - SledGame.segmentSizes[t[a + 1] * 2];
                    String ring = "gap " + gap + " before slot " + k + " in " + Arrays.toString(t);
                    assertTrue(ring, gap >= min && type >= 0 && type < 4);
                    minors = type == 1 ? minors + 1 : 0;
                    assertTrue("at most two minor segments in a row: " + ring, minors <= 2);
                    if (since >= 0) since += gap;
                    if (Strings.tableValue(157, type, 3) == 1) {
                        assertTrue(since + " px of gaps between major segments: " + ring, since < 0 || since >= wide);
                        since = 0;
                    }
                }
            }
        });
    }

    @Test
    public void f_distanceReads100PerMarkerAndNeverBelowZeroInTheResult() throws Throwable {
        paused(() -> {
            int start = i("startX"), unit = i("distanceUnit"), w = GameEngine.spriteWidth(13);
            int[] table = ((int[][]) Phone.get(RankTable.class, "highScoreValues"))[0].clone();
            body("penguinPos").x = start - w - 30 << 10;
            call("updateDistance");
            assertTrue(i("distance") < 0);
            call("setState", 2);
            String[] lines = (String[]) Phone.get(Hud.class, "messageLines");
            assertEquals(Strings.getText(95) + 0, lines[0]);
            assertEquals(Strings.getText(104), lines[1]);
            assertArrayEquals(table, ((int[][]) Phone.get(RankTable.class, "highScoreValues"))[0]);
            // the penguin's front on marker k, labelled 100 * k; the 10-bit scale factor is
            // truncated (68/1024 per pixel), so the reading may fall short by up to 1%
            for (int k = 1; k <= 10; k += 9) {
                body("penguinPos").x = start + k * unit - w << 10;
                call("updateDistance");
                assertTrue("at marker " + k, i("distance") <= 100 * k && i("distance") >= 99 * k);
            }
        });
    }

    @Test
    public void g_theCarrierDropsThePenguinOnFireWithinTheScreenOrPastItsRange() throws Throwable {
        paused(() -> {
            Body ps = body("penguinPos"), c = body("carrierPos");
            carry(100);
            int dx = ps.x - c.x;
            call("updateCarrier");
            assertEquals(2, i("carrierMode"));
            assertEquals("carried along", dx, ps.x - c.x);
            fire("updateCarrier");
            assertEquals(3, i("carrierMode"));
            assertFalse(b("carried"));
            assertEquals(i("dropSpeedX"), body("penguinVelocity").x);
            assertEquals(i("dropSpeedY"), body("penguinVelocity").y);
            assertEquals(2, i("penguinMode"));
            carry(400); // carrier above the screen: fire does nothing
            fire("updateCarrier");
            assertTrue(b("carried"));
            set("carrierRising", true);
            set("carrierStartX", c.x + i("carrierSpeed") - (i("carrierRange") << 10));
            call("updateCarrier");
            assertTrue("at its range it still carries", b("carried"));
            call("updateCarrier");
            assertFalse("past its range it drops", b("carried"));
            assertEquals(3, i("carrierMode"));
        });
    }

    // ---- helpers

    /** Starts the game from the main menu: menu 1, its row 0, with keys. */
    private static void play() {
        Phone.play(0, 10000);
    }

    private static void paused(Phone.Step s) throws Throwable {
        Phone.paused(0, s);
    }

    private static void update(boolean fire) throws Throwable {
        Phone.withFire(fire, SledGame::update);
    }

    private static void fire(String method) throws Throwable {
        Phone.withFire(true, () -> call(method));
    }

    /** The carrier takes the penguin at height y (pixels) from rest. */
    private static void carry(int y) throws Throwable {
        set("carrierMode", 0);
        set("carrierRising", false);
        body("penguinPos").setPos(2000 << 10, y << 10);
        call("setCarrierMode", 2);
        assertTrue(b("carried"));
    }

    /** One hit on segment 0 of the given type, the penguin moving at vx, vy; returns its speed. */
    private static Body hit(int type, int kind, int side, int vx, int vy) throws Throwable {
        int[] t = (int[]) get("trackSegments");
        t[1] = type;
        t[5] = t[6] = 0;
        body("penguinVelocity").setPos(vx, vy);
        set("lastSpeedX", vx);
        set("smashed", false);
        body("penguinPos").setPos(1000 << 10, 50 << 10);
        body("correctedPos").setPos(990 << 10, 60 << 10);
        call("onHit", 0, kind, side);
        return body("penguinVelocity");
    }

    private static Object get(String name) {
        return Phone.get(SledGame.class, name);
    }

    private static int i(String name) {
        return (Integer) get(name);
    }

    private static boolean b(String name) {
        return (Boolean) get(name);
    }

    private static Body body(String name) {
        return (Body) get(name);
    }

    private static void set(String name, Object value) {
        Phone.set(SledGame.class, name, value);
    }

    private static Object call(String name, Object... args) throws Throwable {
        return Phone.call(SledGame.class, name, args);
    }
}
