/*
 * Drives the running program through Phone and checks startup, the main menu, options, help, high
 * scores, the name editor and the score rules, reading RankTable and Strings static state by
 * reflection. The methods run in name order and share one program instance. a1 starts it and
 * leaves it at the main menu. Later tests begin from home() or restart startup with promptAgain.
 * Several tests change saved settings, score tables or the name, so later ones read current values
 * rather than assuming defaults. open, home, waitMenu and waitStage wrap the key presses and the
 * per-frame polling that all tests use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Startup, the main menu, options, help, high scores, the name editor and their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Reads a static field of RankTable, private or not, through Phone.get.
     */
    static Object get(String name) {
        return Phone.get(RankTable.class, name);
    }

    static int stage() {
        return RankTable.getStage();
    }

    /**
     * Polls once a frame until screen mode 1, the mode the menus show in, has menu `menu` current;
     * fails after ms.
     */
    static void waitMenu(final int menu, long ms) {
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return RankTable.getScreenMode() == 1 && RankTable.getCurrentMenu() == menu;
            }
        }, ms);
    }

    /**
     * The fixed 20 s limit leaves room for the startup splashes.
     */
    static void waitStage(final int s) {
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return stage() == s;
            }
        }, 20000);
    }

    /** Opens row r of the current menu with fire and checks that menu m shows. */
    static void open(int r, int m) throws Exception {
        // Phone.row moves with the arrow keys and fails if row r is not reached.
        Phone.row(r);
        Phone.key(Phone.FIRE);
        assertEquals(m, RankTable.getCurrentMenu());
    }

    /** Back to the main menu, out of play through the pause menu. */
    static void home() throws Exception {
        // Each pass takes one step back and the loop stops once menu 0 shows in mode 1. In play
        // (mode 2) the left soft key opens the pause menu. In menu 2, row 5 is fired, and open
        // asserts that it leads to menu 0. Anywhere else, the right soft key goes back. The limit
        // of 12 bounds the walk.
        for (int i = 0; i < 12 && !(RankTable.getScreenMode() == 1 && RankTable.getCurrentMenu() == 0); i++) {
            if (RankTable.getScreenMode() == 2) Phone.key(Phone.SOFT_LEFT);
            else if (RankTable.getCurrentMenu() == 2) open(5, 0);
            else Phone.key(Phone.SOFT_RIGHT);
        }
        // Fails if twelve steps did not reach the main menu.
        assertEquals(0, RankTable.getCurrentMenu());
    }

    /** Splash 2 (stage 12) ends on a key or a tap long before its 10 s, and the main menu follows. */
    static void skipSplash2(boolean tap) {
        waitStage(12);
        // Two frames let the splash's update run before the key arrives.
        Phone.frames(2);
        // 88, 110 is the middle of the 176x220 headless screen.
        if (tap) Phone.tap(88, 110);
        else Phone.key(Phone.FIRE);
        // Reaching menu 0 within 3 s, well short of the splash's 10 s, shows the key or tap ended
        // it.
        waitMenu(0, 3000);
    }

    /** Runs startup again from stage 8, the sound prompt, as a first run reaches it. */
    static void promptAgain() throws Exception {
        // Writing gameStage directly makes startup resume at the sound prompt. Screen mode 0 takes
        // the menus out of the way so the startup path runs again.
        Phone.field(RankTable.class, "gameStage").setInt(null, 8);
        RankTable.screenMode = 0;
        waitMenu(17, 5000);
    }

    @Test
    public void a1_firstRunLanguageSoundPromptYesSplashesMainMenu() throws Exception {
        // Phone.start launches the program once per JVM, so this test must be the first to run.
        // Stage 6 is splash 1, and a key skips it.
        Phone.start();
        waitStage(6);
        Phone.frames(2);
        Phone.key(Phone.FIRE);
        assertTrue("splash 1 skipped by a key", stage() >= 7);
        // Menu 18 is the language list. Fire on its first row gives setting 5 the value 0.
        waitMenu(18, 3000);
        Phone.key(Phone.FIRE);
        assertEquals(0, RankTable.getSetting(5));
        waitMenu(17, 3000);
        // Text 26 carries a seconds count, so it must change while the prompt waits. The wait
        // below proves the countdown ticks within 3 s.
        final String label = Strings.getText(26);
        assertTrue(label, label.matches("Sound on\\? \\(Off, \\d+s\\)"));
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return !Strings.getText(26).equals(label);
            }
        }, 3000);
        // Row 0 is preselected, and fire on it turns sound on (setting 1 becomes 1).
        assertEquals(0, Phone.sel());
        Phone.key(Phone.FIRE);
        assertEquals(1, RankTable.getSetting(1));
        // Record 0 holds the settings as ints, with sound at slot 1.
        assertEquals("saved", 1, Strings.readInts(0)[1]);
        skipSplash2(false);
    }

    @Test
    public void a2_soundPromptNoTurnsSoundOffAndGoesOn() throws Exception {
        promptAgain();
        // Down moves to row 1, whose fire turns sound off.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(0, RankTable.getSetting(1));
        skipSplash2(false);
    }

    @Test
    public void b_mainMenuRowsOpenTheirMenus() throws Exception {
        home();
        // Main menu rows 0 to 4 open these menus in order. The right soft key must bring each one
        // back to menu 0.
        int[] menus = {1, 22, 3, 25, 4};
        for (int r = 0; r < menus.length; r++) {
            open(r, menus[r]);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, RankTable.getCurrentMenu());
        }
        open(4, 4);
        String[] nameVersion = (String[]) get("appNameAndVersion");
        // Menu 4's text 32 opens with the name and version held in appNameAndVersion.
        assertTrue(Strings.getText(32).startsWith(nameVersion[0] + "\nVersion " + nameVersion[1] + "\n"));
    }

    @Test
    public void c_helpPagesTurnWithLeftAndRight() throws Exception {
        home();
        open(3, 25);
        int n = Strings.getPageCount();
        // More than one page is needed for turning to show.
        assertTrue(n > 1);
        assertEquals("Help 1/" + n, Strings.getText(31));
        // Text 88 is the shown page body, and it must start with the first line of the current
        // page.
        assertTrue(Strings.getText(88).startsWith(Strings.getPageText(0).split("\n")[0]));
        Phone.key(Phone.RIGHT);
        assertEquals("Help 2/" + n, Strings.getText(31));
        assertTrue(Strings.getText(88).startsWith(Strings.getPageText(1).split("\n")[0]));
        Phone.key(Phone.LEFT);
        // Two left presses from page 2 pass page 1 and wrap to the last page; with n = 4 the title
        // goes 2, 1, 4.
        Phone.key(Phone.LEFT);
        assertEquals("wraps", "Help " + n + "/" + n, Strings.getText(31));
        assertTrue(Strings.getText(88).startsWith(Strings.getPageText(n - 1).split("\n")[0]));
    }

    @Test
    public void d_exitQuestionDefaultsToNo() throws Exception {
        home();
        // On the main menu the right soft key opens the exit question (menu 15) with row 1
        // preselected. Fire on that row returns to the main menu, still in mode 1.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(15, RankTable.getCurrentMenu());
        assertEquals(1, Phone.sel());
        Phone.key(Phone.FIRE);
        assertEquals(0, RankTable.getCurrentMenu());
        assertEquals(1, RankTable.getScreenMode());
    }

    @Test
    public void e_optionsToggleSoundAndVariantAndSaveOnLeaving() throws Exception {
        home();
        open(2, 3);
        // Each toggle flips its setting between 0 and 1, so 1 - old is the expected value. For
        // example, sound 1 becomes 0 and text 4 reads "Sound: Off".
        int sound = RankTable.getSetting(1), variant = RankTable.getSetting(0);
        Phone.row(0);
        Phone.key(Phone.FIRE);
        assertEquals(1 - sound, RankTable.getSetting(1));
        assertEquals("Sound: " + (sound == 0 ? "On" : "Off"), Strings.getText(4));
        Phone.row(2);
        Phone.key(Phone.FIRE);
        assertEquals(1 - variant, RankTable.getSetting(0));
        assertEquals("Variant: " + (variant == 0 ? "On" : "Off"), Strings.getText(19));
        // Leaving options writes record 0, with variant at slot 0 and sound at slot 1.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, RankTable.getCurrentMenu());
        int[] saved = Strings.readInts(0);
        assertEquals(1 - sound, saved[1]);
        assertEquals(1 - variant, saved[0]);
    }

    /** The enabled flag of the row of menu 3 that shows text 24 (reset all data). */
    static int resetRowFlag() {
        // Byte 0 of each row, read unsigned, is the row's text id, and byte 3 is its enabled flag.
        // Fails if no row of menu 3 shows text 24.
        for (byte[] item : RankTable.menuItemData[3]) if ((item[0] & 0xFF) == 24) return item[3];
        throw new AssertionError("no reset row");
    }

    /** Starts the first game and opens options from its pause menu. */
    static void pauseOptions() throws Exception {
        home();
        // Play leads to the game choice, where row 0 starts a game (mode 2). The left soft key
        // then opens the pause menu, whose row 2 leads to options.
        open(0, 1);
        Phone.row(0);
        Phone.key(Phone.FIRE);
        assertEquals(2, RankTable.getScreenMode());
        Phone.key(Phone.SOFT_LEFT);
        open(2, 3);
    }

    @Test
    public void f_resetDataOnlyOfferedFromTheMainMenu() throws Exception {
        home();
        open(2, 3);
        // The same reset row is enabled when options is opened from the main menu and disabled
        // when it is opened from pause.
        assertEquals(1, resetRowFlag());
        pauseOptions();
        assertEquals(0, resetRowFlag());
    }

    @Test
    public void g_selectionWrapsAndSkipsHiddenRows() throws Exception {
        home();
        Phone.row(0);
        // The main menu has rows 0 to 5, so up from row 0 wraps to 5 and down wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(5, Phone.sel());
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.sel());
        pauseOptions();
        // From pause, the disabled reset row after row 5 is skipped, so the wrap again lands on 5.
        Phone.row(0);
        Phone.key(Phone.UP);
        assertEquals("wraps past the hidden reset row", 5, Phone.sel());
    }

    @Test
    public void h_highScoreTablesCycleWithTheirTitle() throws Exception {
        home();
        open(1, 22);
        // The entry at table index k is the text id of that table's title: 0 to 99, 1 to 100, 2 to
        // 102 and 3 to 101.
        int[] order = {99, 100, 102, 101};
        // Earlier tests may have changed the selected table, so the start index is read rather
        // than assumed.
        int k = (Integer) get("selectedScoreTable");
        int[] keys = {Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.SOFT_LEFT};
        int[] steps = {1, 1, 1, 1, -1, 1};
        assertEquals("High scores: " + Strings.getText(order[k]), Strings.getText(30));
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            // Right, fire and left soft all move forward one table and left moves back one. Adding
            // 4 keeps the result non-negative; for example, k = 0 with left gives (0 - 1 + 4) % 4
            // = 3.
            k = (k + steps[i] + 4) % 4;
            assertEquals(22, RankTable.getCurrentMenu());
            assertEquals("High scores: " + Strings.getText(order[k]), Strings.getText(30));
        }
    }

    static String name() throws Exception {
        // The editor's five-cell name buffer, as text.
        return get("inputText").toString();
    }

    @Test
    public void i_nameEditorEditsSavesAndCancelRestores() throws Throwable {
        home();
        open(2, 3);
        // Options row 4 opens the name editor, menu 23.
        open(4, 23);
        // While the name is not empty, the right soft key deletes. Six presses cover all five
        // cells.
        for (int i = 0; i < 6 && !RankTable.isNameEmpty(); i++) Phone.key(Phone.SOFT_RIGHT);
        assertEquals("     ", name());
        // Up steps the cursor's cell forward through the characters, from space to A to B. Two
        // downs from B give 9.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals("B    ", name());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals("9    ", name());
        Phone.key(Phone.UP);
        // Moving right into an empty cell puts A in it.
        Phone.key(Phone.RIGHT);
        assertEquals("AA   ", name());
        Phone.key(Phone.UP);
        // Two lefts from cell 1 stop at cell 0; the cursor does not wrap.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(0, get("cursorIndex"));
        Phone.key(Phone.UP);
        assertEquals("BB   ", name());
        // Five rights fill cells 2 to 4 with A and stop on the last cell.
        for (int i = 0; i < 5; i++) Phone.key(Phone.RIGHT);
        assertEquals("BBAAA", name());
        assertEquals("cursor stays on the last cell", 4, get("cursorIndex"));
        Phone.key(Phone.LEFT);
        // Deleting from cell 3 takes one A out and leaves a space at the end.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("delete", "BBAA ", name());
        // The left soft key saves the name and returns to options. Record 1 ends with the name's
        // five bytes.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("save", 3, RankTable.getCurrentMenu());
        byte[] rec = Strings.readRecord(1, false);
        assertEquals("BBAA ", new String(rec, rec.length - 5, 5));
        open(4, 23);
        for (int i = 0; i < 6 && !RankTable.isNameEmpty(); i++) Phone.key(Phone.SOFT_RIGHT);
        // With the name already empty, the right soft key cancels instead, and the saved name
        // comes back.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("cancel", 3, RankTable.getCurrentMenu());
        assertEquals("BBAA ", name());
        // Row 5 opens the platform TextBox. OK is sent through the controller on the event thread,
        // as the device would deliver it. Both "AB" and "" come back padded with spaces to five
        // characters.
        for (String typed : new String[]{"AB", ""}) { // OK in the platform editor, row 5
            Phone.row(5);
            Phone.key(Phone.FIRE);
            Phone.ui(() -> {
                TextBox box = (TextBox) Display.getDisplay(AppHost.instance).getCurrent();
                box.setString(typed);
                ((RankTable) get("controllerInstance")).commandAction((Command) get("okCommand"), box);
            });
            assertEquals("padded for the editor", (typed + "     ").substring(0, 5), name());
        }
    }

    @Test
    public void j_scoreSlotsOrderAndTies() throws Exception {
        // Table 2's value and name arrays are changed in place, so RankTable sees the entries
        // written here.
        int[] v = ((int[][]) get("highScoreValues"))[2];
        String[] n = ((String[][]) get("highScoreNames"))[2];
        System.arraycopy(new int[]{50, 40, 30, 20, 10}, 0, v, 0, 5);
        System.arraycopy(new String[]{"A", "B", "C", "D", "E"}, 0, n, 0, 5);
        // The inserted entry takes the player's name, or text 50 when the name is empty.
        String me = RankTable.isNameEmpty() ? Strings.getText(50) : name();
        // The last argument 1 ranks higher scores first. 9 is below the lowest entry, 10, so it
        // gets no place.
        assertFalse(RankTable.checkHighScore(2, 9, null, 1));
        assertTrue(RankTable.checkHighScore(2, 30, null, 1));
        // 30 ties slot 2 and goes before the old 30. Entries below it shift down one and 10 drops
        // out.
        assertEquals("a tie goes before", 2, RankTable.insertHighScore());
        assertArrayEquals(new int[]{50, 40, 30, 30, 20}, v);
        assertArrayEquals(new String[]{"A", "B", me, "C", "D"}, n);
        assertTrue(RankTable.checkHighScore(2, 99, null, 1));
        assertEquals(0, RankTable.insertHighScore());
        assertArrayEquals(new int[]{99, 50, 40, 30, 30}, v);
        v[3] = v[4] = 0;
        // With slots 3 and 4 zeroed, score 1 takes slot 3, the first of them.
        assertTrue("empty slot", RankTable.checkHighScore(2, 1, null, 1));
        assertEquals(3, RankTable.insertHighScore());
        System.arraycopy(new int[]{10, 20, 30, 40, 50}, 0, v, 0, 5);
        // Direction -1 ranks lower scores first. 25 goes between 20 and 30 at slot 2, and 50 drops
        // out.
        assertTrue("lower first", RankTable.checkHighScore(2, 25, null, -1));
        assertEquals(2, RankTable.insertHighScore());
        assertArrayEquals(new int[]{10, 20, 25, 30, 40}, v);
    }

    @Test
    public void k_enableConditions() throws Exception {
        // The private isItemEnabled(condition, row) is called by reflection, with row 1
        // throughout.
        Method m = RankTable.class.getDeclaredMethod("isItemEnabled", int.class, int.class);
        m.setAccessible(true);
        byte[] parents = (byte[]) get("parentMenus");
        int[] v = ((int[][]) get("highScoreValues"))[1];
        byte parent = parents[3];
        int best = v[0];
        try {
            // With entry 3 of parentMenus set to 0, conditions -1, 0, 2, 3, 17 and 9 all give
            // true.
            parents[3] = 0;
            for (int c : new int[]{-1, 0, 2, 3, 17, 9}) assertEquals("condition " + c, true, m.invoke(null, c, 1));
            // debugFlag turns condition 2 off.
            RankTable.debugFlag = true;
            assertEquals(false, m.invoke(null, 2, 1));
            RankTable.debugFlag = false;
            // With the entry set to 2 instead, conditions 2 and 3 give false.
            parents[3] = 2;
            assertEquals(false, m.invoke(null, 2, 1));
            assertEquals(false, m.invoke(null, 3, 1));
            // Condition 4 follows the best value of score table 1: false at 0, true at 5.
            v[0] = 0;
            assertEquals(false, m.invoke(null, 4, 1));
            v[0] = 5;
            assertEquals(true, m.invoke(null, 4, 1));
        } finally {
            // Restores the shared static state so later tests see it unchanged.
            parents[3] = parent;
            v[0] = best;
            RankTable.debugFlag = false;
        }
    }

    @Test
    public void l_soundPromptCountdownRunningOutGoesOn() throws Exception {
        home();
        int sound = RankTable.getSetting(1);
        promptAgain();
        // Moving the start time 11 s back makes the countdown run out on the next frames. Startup
        // then reaches stage 12 and leaves the sound setting as it was.
        Phone.field(RankTable.class, "countdownStartTime").setLong(null, GameEngine.currentTime() - 11000);
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return stage() >= 12;
            }
        }, 3000);
        assertEquals(sound, RankTable.getSetting(1));
        // This time splash 2 is ended by a tap rather than a key.
        skipSplash2(true);
    }
}
