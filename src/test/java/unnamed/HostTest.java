/*
 * Drives the host from its menus with the Phone helper and checks the games in menu 1 through it.
 * Each game must start in its control mode and run, pause on the left soft key and resume, and
 * leave for the main menu. Setting 0 must switch each game's variant, the pause options must play
 * sound only with setting 1 on, and a tap must act as fire. The last tests call Hud's pure helpers
 * directly. Tests run in name order and share one host, so home() first brings it back to the main
 * menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hud runs the games from the menus, pauses and leaves them, their variant and sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    /**
     * Indexed by game number g, for tick(); game 2 is read through GameScene.getTick() instead.
     */
    private static final Class<?>[] GAMES = {SledGame.class, GameScreen.class, GameScene.class};

    @BeforeClass
    public static void startUp() {
        Phone.toMainMenu();
    }

    /** Back to the main menu: out of play through the pause menu's "Main menu" row. */
    @Before
    public void home() throws Exception {
        // At most 12 steps, so a stuck screen fails the assert below instead of hanging. In play
        // (screen mode 2) the left soft key opens pause menu 2, whose row 5 leaves the game; any
        // other menu is backed out of with the right soft key.
        for (int i = 0; i < 12 && !(RankTable.getScreenMode() == 1 && RankTable.getCurrentMenu() == 0); i++) {
            if (RankTable.getScreenMode() == 2) Phone.key(Phone.SOFT_LEFT);
            else if (RankTable.getCurrentMenu() == 2) {
                Phone.row(5);
                Phone.key(Phone.FIRE);
            } else Phone.key(Phone.SOFT_RIGHT);
        }
        // Only the menu is checked here; the loop condition also wanted screen mode 1.
        assertEquals(0, RankTable.getCurrentMenu());
    }

    /** From the main menu: play, then game g of the game choice (menu 1). */
    static void play(int g) {
        Phone.play(g, 5000);
    }

    static int tick(int g) throws Exception {
        // Games 0 and 1 keep their tick in a field named "tick", read by reflection.
        return g == 2 ? GameScene.getTick() : (Integer) Phone.get(GAMES[g], "tick");
    }

    @Test
    public void a_eachGameOfMenu1StartsInItsControlModeAndRuns() throws Exception {
        // Indexed by g: game 2 runs in control mode 2 but its game id is 3, not 2, so the id
        // differs from its menu position.
        int[] modes = {1, 3, 2}, rows = {0, 1, 3};
        for (int g = 0; g < 3; g++) {
            // @Before runs once per test method, so each later game needs its own return to the
            // main menu.
            home();
            play(g);
            assertEquals(modes[g], Hud.getControlMode());
            assertEquals(rows[g], Hud.gameId());
            int t = tick(g);
            Phone.frames(5);
            // A tick that grows over 5 frames shows the engine is updating this game.
            assertTrue("game " + g + " updates", tick(g) > t);
        }
    }

    @Test
    public void b_softKeyInPlayPausesAndResumeGoesOn() throws Exception {
        play(0);
        Phone.key(Phone.SOFT_LEFT);
        // Pausing shows menu 2 over the loaded game (screen mode 1), and the unchanged tick shows
        // updates stopped.
        assertEquals(1, RankTable.getScreenMode());
        assertEquals(2, RankTable.getCurrentMenu());
        int t = tick(0);
        Phone.frames(5);
        assertEquals("paused", t, tick(0));
        // The cursor starts on row 0, so FIRE picks it and play resumes in screen mode 2.
        assertEquals(0, Phone.sel());
        Phone.key(Phone.FIRE);
        assertEquals(2, RankTable.getScreenMode());
        Phone.frames(5);
        assertTrue(tick(0) > t);
    }

    @Test
    public void c_backToTheMenusLeavesTheGame() throws Exception {
        play(1);
        // obstacleData is set while GameScreen plays; null after leaving shows the game released
        // its data.
        assertNotNull(Phone.get(GameScreen.class, "obstacleData"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.row(5);
        Phone.key(Phone.FIRE);
        assertEquals(0, RankTable.getCurrentMenu());
        assertFalse(RankTable.currentScreen.isPlaying());
        assertFalse(RankTable.isInGame());
        assertEquals(0, Hud.getControlMode());
        assertNull("GameScreen.release ran", Phone.get(GameScreen.class, "obstacleData"));
    }

    @Test
    public void d_setting0SwitchesEachGameToItsVariant() throws Exception {
        // v runs 1 then 0, so the test ends with setting 0 back at 0.
        for (int v = 1; v >= 0; v--) {
            home();
            // Main menu row 2 opens menu 3. FIRE on its row 2 flips setting 0, so it is pressed
            // only when the value differs from v.
            Phone.row(2);
            Phone.key(Phone.FIRE);
            assertEquals(3, RankTable.getCurrentMenu());
            Phone.row(2);
            if (RankTable.getSetting(0) != v) Phone.key(Phone.FIRE);
            assertEquals(v, RankTable.getSetting(0));
            boolean on = v == 1;
            for (int g = 0; g < 3; g++) {
                home();
                play(g);
                if (g == 0) assertEquals(on, Phone.get(SledGame.class, "secondGrade"));
                if (g == 1) {
                    assertEquals(on, Phone.get(GameScreen.class, "twoLane"));
                    // Variant on: one obstacle and GameScene mode 2; off: four obstacles and mode
                    // 1.
                    assertEquals(on ? 1 : 4, Phone.get(GameScreen.class, "obstacleCount"));
                }
                if (g == 2) assertEquals(on ? 2 : 1, Phone.get(GameScene.class, "mode"));
            }
        }
    }

    /** Presses key and watches the player every millisecond for three frames: the sound id seen, or -1. */
    static int soundAfter(int key) throws Exception {
        // The sound id must be -1 before the key, so any other value seen comes from this key.
        PlaybackController p = (PlaybackController) Phone.get(RankTable.class, "playbackController");
        assertEquals(-1, p.getSoundId());
        Phone.canvas().keyPressed(key);
        Phone.canvas().keyReleased(key);
        // Polls every millisecond for up to 3 engine ticks, stopping at the first id that is not
        // -1.
        int end = GameEngine.getTicks() + 3, seen = -1;
        while (GameEngine.getTicks() < end && seen < 0) {
            seen = p.getSoundId();
            Phone.sleep(1);
        }
        Phone.frames(2);
        return seen;
    }

    @Test
    public void e_pauseOptionsPlayTheGameSoundOnlyWithSoundOn() throws Exception {
        // Relies on sound being off when this test starts; the last FIRE flips setting 1 back to 0
        // for later tests.
        assertEquals(0, RankTable.getSetting(1));
        play(0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.row(2);
        Phone.key(Phone.FIRE);
        assertEquals(3, RankTable.getCurrentMenu());
        Phone.row(1);
        // Options row 1 plays a test sound, silent while sound is off.
        assertEquals("test sound, sound off", -1, soundAfter(Phone.FIRE));
        Phone.row(0);
        // Row 0 turns sound on, and doing so plays sound 25.
        assertEquals("sound switched on", 25, soundAfter(Phone.FIRE));
        assertEquals(1, RankTable.getSetting(1));
        Phone.key(Phone.FIRE);
        assertEquals(0, RankTable.getSetting(1));
    }

    @Test
    public void f_tapInPlayActsAsFire() throws Exception {
        play(0);
        // Waits for the aiming phase, since a tap before it would not fix the angle.
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                try {
                    return (Integer) Phone.get(SledGame.class, "launchPhase") == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        Phone.frames(2);
        assertEquals(false, Phone.get(SledGame.class, "angleFixed"));
        Phone.tap(88, 100);
        assertEquals(true, Phone.get(SledGame.class, "angleFixed"));
    }

    @Test
    public void g_demoStartupEndsInGame0WithoutMenus() throws Exception {
        // Game 2 is played first, so a demo that ends in game 0 has not just reopened the last
        // game played.
        play(2);
        home();
        // demoMode and gameStage are private statics; stage 13 with screen mode 0 makes the host
        // run its startup again in demo mode.
        Field demo = Phone.field(RankTable.class, "demoMode"), stage = Phone.field(RankTable.class, "gameStage");
        try {
            demo.setBoolean(null, true);
            stage.setInt(null, 13);
            RankTable.screenMode = 0;
            Phone.waitUntil(new Phone.Condition() {
                public boolean holds() {
                    return RankTable.getScreenMode() == 2;
                }
            }, 5000);
        } finally {
            // In finally, so demo mode is cleared even if the wait fails.
            demo.setBoolean(null, false);
        }
        assertEquals(1, Hud.getControlMode());
        assertEquals(0, Hud.gameId());
        int t = tick(0);
        Phone.frames(5);
        assertTrue(tick(0) > t);
    }

    @Test
    public void h_pauseHighScoresShowTheTableOfTheGamePlayed() throws Exception {
        // Per game: the text id of its title and its score table row, the same rows as gameId in
        // test a.
        int[] titles = {99, 100, 101}, rows = {0, 1, 3};
        for (int g = 0; g < 3; g++) {
            home();
            play(g);
            Phone.key(Phone.SOFT_LEFT);
            Phone.row(4);
            Phone.key(Phone.FIRE);
            // Pause row 4 opens menu 22, the table of the game being played, with text 30 as its
            // heading.
            assertEquals(22, RankTable.getCurrentMenu());
            assertEquals(rows[g], Phone.get(RankTable.class, "selectedScoreTable"));
            assertEquals("High scores: " + Strings.getText(titles[g]), Strings.getText(30));
        }
    }

    @Test
    public void i_rankMessageIds() {
        // No place (-1) maps to text 104; places 0 to 4 map to 105 to 109.
        assertEquals(104, Hud.rankMessageId(-1));
        for (int place = 0; place < 5; place++) assertEquals(105 + place, Hud.rankMessageId(place));
    }

    @Test
    public void j_overlapEdges() {
        // Rectangles are x, y, width, height with exclusive far edges: a box at x 10 only touches
        // one spanning 0 to 10.
        assertFalse("touching right edge", Hud.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse("touching bottom edge", Hud.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue("one pixel", Hud.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue("inside", Hud.rectsOverlap(0, 0, 10, 10, 3, 3, 2, 2));
        assertFalse("apart in y only", Hud.rectsOverlap(0, 0, 10, 10, 2, 20, 5, 5));
        // Ranges are start and exclusive end: 0 to 10 and 10 to 20 share no point, while 0 to 10
        // and 9 to 20 share 9.
        assertFalse(Hud.rangesOverlap(0, 10, 10, 20));
        assertFalse(Hud.rangesOverlap(10, 20, 0, 10));
        assertTrue(Hud.rangesOverlap(0, 10, 9, 20));
        assertTrue(Hud.rangesOverlap(0, 10, 4, 5));
    }

    @Test
    public void k_quarterTurnsAndCurve() {
        // A quarter turn is 256 angle units, so q = 1 is 256, a right angle, and the second
        // argument scales the result to 1000.
        int[] sin = {0, 1000, 0, -1000}, cos = {1000, 0, -1000, 0};
        for (int q = 0; q < 4; q++) {
            assertEquals("sin " + q, sin[q], Hud.sinFixed(256 * q, 1000));
            assertEquals("cos " + q, cos[q], Hud.cosFixed(256 * q, 1000));
        }
        // curve returns its first argument up to the limit of 10 and 10 beyond it, as 40 shows.
        assertEquals(5, Hud.curve(5, 10));
        assertEquals(10, Hud.curve(10, 10));
        assertEquals(10, Hud.curve(40, 10));
    }
}
