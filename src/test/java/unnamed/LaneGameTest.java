/*
 * Tests the lane game in two ways: by playing it through the host, and by setting GameScene's
 * static fields and calling its private methods by reflection. The reflective tests run inside
 * Phone.paused(2, …), which keeps the engine from changing the state they set. The helpers i, set
 * and call wrap that reflection for GameScene. combo, falling and first build the inputs and read
 * the results. G is an offscreen Graphics the size of the engine screen, so render and draw can
 * run outside the host's own paint.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The lane game (GameScene, Lane, ScorePopup) through the host, and its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaneGameTest {
    private static Graphics G;

    @BeforeClass
    public static void begin() {
        Phone.toMainMenu();
        // Matches the engine screen size, so drawing positions behave as they do on screen.
        G = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight).getGraphics();
    }

    @Test
    public void a_userPlaysUntilTheGameEndsAndTheScoreEntersTheTable() throws Throwable {
        play();
        assertEquals(3, Hud.gameId());
        // The host's own row for game 3, changed in place, so the score it records shows up in
        // table[0].
        int[] table = ((int[][]) Phone.get(RankTable.class, "highScoreValues"))[Hud.gameId()];
        Arrays.fill(table, 0); // an empty table gives any positive score a place
        Phone.waitUntil(() -> GameScene.getGameState() == 3, 10000); // blink, then the drop
        // The game lasts up to 3600 ticks, 3 minutes at 20 frames a second: the Hud is set not
        // running (as RankTable's pause does), so the engine no longer updates the game, and the
        // test plays it on the phone's event thread, each update followed by a paint as the host
        // does, pressing fire (turn) every 9th tick.
        RankTable.currentScreen.setRunning(false);
        // Up to 4000 updates, more than the 3601 ticks allowed, so a game that never ends fails
        // the assert below.
        Phone.ui(() -> {
            for (int n = 0; n < 4000 && GameScene.getGameState() != 4; n++) {
                update(n % 9 == 0);
                GameScene.render(G);
            }
            assertEquals(4, GameScene.getGameState());
            assertTrue(GameScene.getTick() <= 3601);
            int score = i("score");
            assertTrue("the score after a game, " + score, score > 0);
            String[] lines = (String[]) Phone.get(Hud.class, "messageLines");
            // Text 95 followed by the score, then text 105, the message Hud gives for place 0.
            assertEquals(Strings.getText(95) + score, lines[0]);
            assertEquals(Strings.getText(105), lines[1]);
            assertEquals(score, table[0]);
            // FIRE on the end state restarts: state 1 with the score cleared.
            update(true);
            assertEquals("fire starts again", 1, GameScene.getGameState());
            assertEquals(0, i("score"));
        });
        RankTable.currentScreen.setRunning(true);
    }

    @Test
    public void b_aTouchFlingsAnObjectAndScoresTheChainUntilItExpires() throws Throwable {
        // State 3 allows touches, and the character stands in lane 3 at 50, 100, where falling()
        // places each object.
        paused(() -> {
            set("mode", 1);
            set("hitCount", 0);
            set("score", 0);
            set("state", 3);
            set("lane", 3);
            set("posX", 50);
            set("posY", 100);
            // Running totals in mode 1: the first hit pays 10, the second 35, an object in the
            // blinking state pays nothing, and after the chain expires (tick moved 21 on and
            // resetHits called) a hit pays 10 again.
            int[] expected = {10, 45, 45, 55};
            Lane[] o = new Lane[4];
            for (int n = 0; n < 4; n++) {
                if (n == 2) set("state", 1); // blinking: no touch
                if (n == 3) {
                    set("state", 2); // dropping in, after the chain expired
                    set("tick", GameScene.getTick() + 21);
                    call("resetHits");
                }
                o[n] = falling();
                o[n].update();
                assertEquals("object " + n, expected[n], i("score"));
            }
            // Flag 1024 marks a flung object: it is set on object 0, which was touched, and not on
            // object 2, which was not.
            assertEquals(1024, (Integer) Phone.get(o[0], "stateFlags") & 1024);
            assertEquals(0, (Integer) Phone.get(o[2], "stateFlags") & 1024);
            set("mode", 2);
            assertEquals(15, GameScene.scoreFor(1));
            assertEquals(50, GameScene.scoreFor(2));
            boolean stopped = false;
            // At most 100 updates. Each frame must stay within sprite 13's frame count, and
            // flingStopped must be seen at least once before the object finishes.
            for (int n = 0; n < 100 && !o[0].isFinished(); n++) { // flung away, it leaves
                o[0].update();
                int frame = (Integer) Phone.get(o[0], "animIndex");
                assertTrue("sprite 13 frame " + frame, frame >= 0 && frame < GameEngine.frameCount(13));
                stopped |= (Boolean) Phone.get(o[0], "flingStopped");
            }
            assertTrue("the fling animation reaches its stop frame", stopped);
            assertTrue(o[0].isFinished());
        });
    }

    @Test
    public void c_awardPointsPaysLevels1To4ByMode() throws Throwable {
        paused(() -> {
            // Points per level 0 to 5, by mode; levels 0 and 5 pay nothing. For example, mode 2
            // level 3 turns a score of 7 into 27.
            int[][] points = {{0, 5, 10, 15, 20, 0}, {0, 10, 15, 20, 25, 0}};
            for (int mode = 1; mode <= 2; mode++) {
                set("mode", mode);
                for (int level = 0; level <= 5; level++) {
                    set("score", 7);
                    call("awardPoints", level);
                    assertEquals("mode " + mode + " level " + level, 7 + points[mode - 1][level], i("score"));
                }
            }
            set("popupX", 33);
            // Mode is still 2 from the loop, so level 3 pays 20, and the popup takes popupX as its
            // origin.
            call("awardPoints", 3);
            Object popup = Phone.get(GameScene.class, "popup");
            assertEquals(20, Phone.get(popup, "value"));
            assertEquals(33, Phone.get(popup, "originX"));
        });
    }

    @Test
    public void d_checkComboPaysRunsOfSixAndTenLanes() throws Throwable {
        paused(() -> {
            set("mode", 1);
            set("comboIndexA", 0);
            set("comboIndexB", 0);
            // Six lanes in a row, up or down, pay 100 in mode 1 and 150 in mode 2; the run 1 to 11
            // pays 200; five lanes pay nothing.
            assertEquals(100, combo(true, 1, 2, 3, 4, 5, 6, 5));
            assertEquals(100, combo(true, 11, 10, 9, 8, 7, 6, 7));
            assertEquals(200, combo(true, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
            assertEquals("five lanes", 0, combo(true, 1, 2, 3, 4, 5, 4));
            // With armed false, the last lane change is checked without the combo pending, so
            // nothing is paid.
            assertEquals("not armed in the air", 0, combo(false, 1, 2, 3, 4, 5, 6, 5));
            set("mode", 2);
            assertEquals(150, combo(true, 1, 2, 3, 4, 5, 6, 5));
        });
    }

    @Test
    public void e_advanceLaneWrapsPastTheLastLaneToLane0AndEmptiesStamina() throws Throwable {
        paused(() -> {
            int last = GameEngine.frameCount(23) - 1;
            // from lane, direction: returns, new lane, stamina left of 30
            int[][] cases = {{last, 1, 1, 0, 0}, {0, 1, 1, 0, 30}, {0, 2, 1, 0, 30}, {5, 1, 0, 6, 30}, {5, 2, 0, 4, 30}, {5, 0, 0, 5, 30}};
            for (int[] c : cases) {
                set("lane", c[0]);
                set("stamina", 30);
                assertEquals(Arrays.toString(c), c[2] == 1, call("advanceLane", c[1]));
                assertEquals(Arrays.toString(c), c[3], i("lane"));
                assertEquals(Arrays.toString(c), c[4], i("stamina"));
            }
        });
    }

    @Test
    public void f_anObjectAppearsRisesPausesFallsAndLeaves() throws Throwable {
        paused(() -> {
            set("state", 1); // no touch
            Lane o = new Lane();
            o.reset();
            int t0 = GameScene.getTick(), pause = (Integer) Phone.get(o, "pauseTicks");
            int[] flags = new int[1000], height = new int[1000];
            int n = 0;
            // Each step moves the tick on by one and stops once the object is both finished and
            // timed out.
            for (; n < 1000 && !(o.isFinished() && o.isTimedOut()); n++) {
                set("tick", t0 + n);
                o.update();
                o.draw(G);
                flags[n] = (Integer) Phone.get(o, "stateFlags");
                height[n] = (Integer) Phone.get(o, "jumpHeight");
            }
            assertTrue(n < 1000);
            // The first step at which each flag bit appears, so the asserts can check the order of
            // the phases.
            int shown = first(flags, 4), up = first(flags, 1), top = first(flags, 256), on = first(flags, 512);
            int fall = first(flags, 16), fast = first(flags, 32), leave = first(flags, 64), end = first(flags, 128);
            String life = Arrays.toString(Arrays.copyOf(flags, n));
            assertTrue(life, shown >= 0 && shown < up && up <= top && top < on && on < fall && fall < fast && fast < leave && leave < end);
            // The pause lasts from the first step at the top to the first step of flag 512, and
            // the height holds through it.
            assertEquals(life, pause, on - top);
            assertEquals(height[top], height[on - 1]);
            assertTrue(height[top] > height[0]);
            // Flags 8 and 16 are both set when the fall starts.
            assertEquals(24, flags[fall] & 24);
            assertEquals(life, 64, flags[leave] & (64 | 32 | 4 | 1)); // no longer drawn rising or falling
            assertEquals(128, flags[end]);
            assertTrue("leaving plays sprite 24's frames", end - leave >= GameEngine.frameCount(24));
        });
    }

    // ---- helpers

    /** Score gained by the lane changes, each checked as update does, armed in the air or not. */
    private static int combo(boolean armed, int... lanes) throws Throwable {
        int before = i("score");
        for (int n = 0; n < lanes.length; n++) {
            // Every change but the last is armed; the last one is armed only when armed is true.
            boolean arm = armed || n < lanes.length - 1;
            set("comboPendingA", arm);
            set("comboPendingB", arm);
            set("lane", lanes[n]);
            call("checkCombo", 1);
            call("checkCombo", 2);
        }
        return i("score") - before;
    }

    /** A new object in its fall, over the character standing in lane 3 at 50, 100. */
    private static Lane falling() throws Exception {
        Lane o = new Lane();
        o.reset();
        // Flags 1, 4, 8, 16 and 512 put the object straight into its fall, with a 32 by 32 box at
        // 60, 105.
        Phone.set(o, "stateFlags", 1 | 4 | 8 | 16 | 512);
        Phone.set(o, "spriteX", 60);
        Phone.set(o, "spriteY", 105);
        Phone.set(o, "boxWidth", 32);
        Phone.set(o, "boxHeight", 32);
        return o;
    }

    private static int first(int[] flags, int bit) {
        // Returns -1 when the bit never appears.
        for (int n = 0; n < flags.length; n++) if ((flags[n] & bit) != 0) return n;
        return -1;
    }

    /** Starts the game from the main menu: menu 1, its row 2, with keys. */
    private static void play() {
        Phone.play(2, 10000);
    }

    private static void paused(Phone.Step s) throws Throwable {
        Phone.paused(2, s);
    }

    private static void update(boolean fire) throws Throwable {
        // Runs one GameScene update with FIRE held or not.
        Phone.withFire(fire, GameScene::update);
    }

    private static int i(String name) {
        return (Integer) Phone.get(GameScene.class, name);
    }

    private static void set(String name, Object value) {
        Phone.set(GameScene.class, name, value);
    }

    private static Object call(String name, Object... args) throws Throwable {
        return Phone.call(GameScene.class, name, args);
    }
}
