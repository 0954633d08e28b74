/*
 * Checks the ride game (GameScreen) through Phone. The first test plays whole jumps with keys. The
 * others pause the engine's updates and call GameScreen's private methods on the event thread
 * after setting its fields by reflection. Positions and velocities are in 1/1024 pixel, so a pixel
 * value is shifted left by 10. Tests run in name order. paused starts game 1 only when it is not
 * already loaded, so each test sets the fields it relies on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The ride game (GameScreen) through the host, and the rules its play rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideGameTest {
    @BeforeClass
    public static void begin() {
        Phone.toMainMenu();
    }

    @Test
    public void a_userJumpsRidesWithTapsAndTheDistanceEntersTheTable() throws Throwable {
        play();
        assertEquals(1, Hud.gameId());
        int[] table = ((int[][]) Phone.get(RankTable.class, "highScoreValues"))[Hud.gameId()];
        Arrays.fill(table, 0); // an empty table gives any positive distance a place
        int score = 0;
        // Obstacles are placed at random, and a jump that lands on none scores 0: the user jumps again.
        for (int jump = 0; jump < 5 && score == 0; jump++) {
            // The HUD must be idle before fire starts the next jump.
            if (jump > 0) {
                Phone.waitUntil(() -> !Hud.isHudBusy(), 5000);
                Phone.key(Phone.FIRE);
            }
            // In phase 1 the player waits at the start. Its position comes from table 158, row 3:
            // the screen centre minus column 1 across, and column 2 down.
            Phone.waitUntil(() -> i("phase") == 1, 15000);
            int cx = GameEngine.screenWidth >> 1;
            assertEquals(cx - Strings.tableValue(158, 3, 1) << 10, body("player").x);
            assertEquals(Strings.tableValue(158, 3, 2) << 10, body("player").y);
            // Fire launches the jump. In phase 5 up to six taps are given, and phase 7 ends it.
            Phone.key(Phone.FIRE);
            Phone.waitUntil(() -> i("phase") >= 3, 5000);
            int taps = 0;
            long end = System.currentTimeMillis() + 40000;
            while (i("phase") != 7 && System.currentTimeMillis() < end) {
                if (i("phase") == 5 && taps < 6) {
                    Phone.key(Phone.FIRE);
                    taps++;
                } else Phone.frames(1);
            }
            assertEquals(7, i("phase"));
            score = i("score");
        }
        assertTrue("the jump goes past the launch marker, score " + score, score > 0);
        String[] lines = (String[]) Phone.get(Hud.class, "messageLines");
        // The HUD shows text 95 followed by the score, and then text 105.
        assertEquals(Strings.getText(95) + score, lines[0]);
        assertEquals(Strings.getText(105), lines[1]);
        // The emptied table puts the score at place 0.
        assertEquals(score, table[0]);
        Phone.waitUntil(() -> !Hud.isHudBusy(), 5000);
        // Fire in phase 7 goes back to phase 0.
        Phone.key(Phone.FIRE);
        assertEquals("fire starts again", 0, i("phase"));
    }

    @Test
    public void b_theMeterFallsByTheTapCostAndRefillsAtTheRateTheTapChose() throws Throwable {
        // The gap since the last tap equals tapWindow, which counts as a slow tap. The meter
        // target drops by longJumpStep, power level 2 is chosen, and the ride gets an upward kick.
        paused(() -> {
            set("activeIndex", 0);
            set("meter", 100);
            set("targetMeter", 100);
            set("tick", 1000);
            set("lastTapTick", 1000 - i("tapWindow"));
            step(true); // a slow tap
            assertEquals(100 - i("longJumpStep"), i("targetMeter"));
            assertEquals(2, i("powerLevel"));
            assertTrue("a kick", body("rideVelocity").y > 0);
            int low = i("targetMeter");
            // The meter moves one step toward its target each update, so it runs down 99, 98, … to
            // low.
            for (int m = 99; m >= low; m--) {
                step(false);
                assertEquals(m, i("meter"));
            }
            // One update after reaching the target, the target goes back to 100, and the refill
            // waits powerLong ticks after the tap.
            step(false);
            assertEquals(100, i("targetMeter"));
            assertEquals(i("powerLong"), i("hitThreshold"));
            set("tick", 1000 + i("powerLong") - 1);
            // One tick short of powerLong the meter stays at low. At powerLong it rises by one.
            step(false);
            assertEquals(low, i("meter"));
            set("tick", 1000 + i("powerLong"));
            step(false);
            assertEquals(low + 1, i("meter"));
            set("lastTapTick", i("tick") - 1);
            // A gap of one tick is a quick tap. It chooses power level 1 and a drop of
            // shortJumpStep, and the refill waits powerMedium.
            step(true); // a quick tap
            assertEquals(1, i("powerLevel"));
            assertEquals(low + 1 - i("shortJumpStep"), i("targetMeter"));
            int t = i("tick");
            while (i("meter") != i("targetMeter")) step(false);
            step(false);
            assertEquals(i("powerMedium"), i("hitThreshold"));
            set("tick", t + i("powerMedium"));
            step(false);
            assertEquals(low + 2 - i("shortJumpStep"), i("meter"));
            set("meter", 0); // empty: the tap counts but gives no kick
            set("targetMeter", 0);
            step(true);
            assertEquals(0, i("targetMeter"));
            assertEquals(t + i("powerMedium"), i("lastTapTick"));
            assertEquals(-i("gravity"), body("rideVelocity").y);
        });
    }

    @Test
    public void c_checkHitEngagesTheFirstObstacleWhoseStripMeetsThePlayer() throws Throwable {
        paused(() -> {
            // The player is at 100, 200 px, with a y velocity of 5000 that a ride takes over.
            body("player").setPos(100 << 10, 200 << 10);
            body("playerVelocity").setPos(i("rideSpeedMin") - 1, 5000);
            // the player's 10x10 box meets obstacle x 69..106, height 208..227 (edges touching miss)
            int[][] cases = {{68, 217, 0}, {69, 217, 1}, {106, 217, 1}, {107, 217, 0}, {90, 207, 0}, {90, 208, 1}, {90, 227, 1}, {90, 228, 0}};
            for (int[] c : cases) assertEquals(Arrays.toString(c), c[2] == 1, hitAt(c[0], c[1], 1, 3));
            // Obstacles 1 and 2 sit at the same spot, and the lower index, 1, is engaged. Its
            // field 5 becomes 1, and the ride starts at its position with the player's y velocity.
            hitAt(80, 210, 1, 2);
            assertEquals(1, i("activeIndex"));
            int[] o = (int[]) get("obstacleData");
            assertEquals(1, o[6 + 5]);
            assertEquals(80 << 10, body("ridePosition").x);
            assertEquals(210 << 10, body("ridePosition").y);
            assertEquals(5000, body("rideVelocity").y);
            assertTrue(GameScreen.airborne);
        });
    }

    @Test
    public void d_bounceStepTurnsAtTheFirstAndLastFrame() throws Throwable {
        paused(() -> {
            int[] o = (int[]) get("obstacleData");
            // Obstacle 0's field 2 is its frame and field 3 its direction, +1 or -1.
            int last = GameEngine.frameCount(11) - 1;
            o[2] = last - 1;
            o[3] = 1;
            set("tick", 7);
            // Stepping onto the last frame reverses the direction and returns 1. Middle frames
            // return 0, and reaching frame 0 returns -1 and turns the direction forward again.
            assertEquals(1, call("bounceStep", 0, 1, 0, last));
            assertEquals(-1, o[3]);
            for (int f = last - 1; f > 0; f--) {
                assertEquals(0, call("bounceStep", 0, 1, 0, last));
                assertEquals(f, o[2]);
            }
            assertEquals(-1, call("bounceStep", 0, 1, 0, last));
            assertEquals(0, o[2]);
            assertEquals(1, o[3]);
            // With period 3, tick 7 leaves the frame alone, while tick 9, a multiple of 3, moves
            // it.
            assertEquals("off its period", 0, call("bounceStep", 0, 3, 0, last));
            assertEquals(0, o[2]);
            set("tick", 9);
            call("bounceStep", 0, 3, 0, last);
            assertEquals(1, o[2]);
        });
    }

    @Test
    public void e_theCameraKeepsTheFollowedSpriteFromPassingTheMiddle() throws Throwable {
        paused(() -> {
            // Phase 3 follows the player. The offset puts the centre of sprite 13 at the middle of
            // the screen: player x + w - half, but never below 0.
            int half = GameEngine.screenWidth >> 1, w = GameEngine.spriteWidth(13) >> 1;
            set("subState", 2);
            body("player").x = 300 << 10;
            set("phase", 2);
            assertEquals("still on the ramp", 0, call("computeCameraOffset"));
            set("phase", 3);
            assertEquals(300 + w - half, call("computeCameraOffset"));
            body("player").x = half - w << 10;
            assertEquals(0, call("computeCameraOffset"));
            body("player").x = half - w + 1 << 10;
            assertEquals(1, call("computeCameraOffset"));
            set("phase", 5); // riding: the obstacle is followed, not the player
            set("activeIndex", 2);
            int[] o = (int[]) get("obstacleData");
            o[12] = 500 << 10;
            int at500 = (Integer) call("computeCameraOffset");
            o[12] = 600 << 10;
            body("player").x = 0;
            assertEquals(at500 + 100, call("computeCameraOffset"));
            assertTrue(at500 > 500 - GameEngine.screenWidth && at500 < 500);
        });
    }

    // ---- helpers

    /** Obstacle 1 at x, y (pixels), the others far off, every kind free; then checkHit. */
    private static boolean hitAt(int x, int y, int k, int k2) throws Throwable {
        // Obstacle data holds six ints per obstacle: x at field 0, y at field 1, and field 5
        // cleared. Obstacles other than k and k2 are put at -5000 px, far from the player.
        int[] o = (int[]) get("obstacleData");
        for (int n = 0; n < 4; n++) {
            boolean on = n == k || n == k2;
            o[n * 6] = on ? x << 10 : -5000 << 10;
            o[n * 6 + 1] = y << 10;
            o[n * 6 + 5] = 0;
        }
        return (Boolean) call("checkHit");
    }

    /** One updatePlayer of obstacle 0 ridden high up, from rest, fire held or not. */
    private static void step(boolean fire) throws Throwable {
        // Resets the ride's position and velocity and airborne before each call, so every update
        // starts from rest high above the ground. Fire is game key 16, held only for this call.
        body("ridePosition").setPos(500 << 10, 300 << 10);
        body("rideVelocity").setPos(i("rideSpeedMin"), 0);
        GameScreen.airborne = false;
        Phone.withFire(fire, () -> call("updatePlayer"));
    }

    /** Starts the game from the main menu: menu 1, its row 1, with keys. */
    private static void play() {
        Phone.play(1, 10000);
    }

    private static void paused(Phone.Step s) throws Throwable {
        Phone.paused(1, s);
    }

    private static Object get(String name) {
        return Phone.get(GameScreen.class, name);
    }

    private static int i(String name) {
        return (Integer) get(name);
    }

    private static Body body(String name) {
        return (Body) get(name);
    }

    private static void set(String name, Object value) {
        Phone.set(GameScreen.class, name, value);
    }

    private static Object call(String name, Object... args) throws Throwable {
        return Phone.call(GameScreen.class, name, args);
    }
}
