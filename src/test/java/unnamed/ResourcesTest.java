/*
 * Checks the resources RankTable relies on, mostly through Strings: the staged load, texts with
 * argument slots, fitted text, the language switch, tables and lists, images and their frame
 * sizes, the settings record (0), the score record (1), and the rectangle helpers. startUp brings
 * the program to the main menu once and keeps the first-run score record as a baseline. home
 * returns to menu 0 before each test. Tests that wipe or change stored data write the baseline
 * scores and the settings back, so later tests still find a complete store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Texts, tables, images, the staged load and the record stores, as RankTable uses them. */
public class ResourcesTest {
    /**
     * Record 1 as it stood right after startup. It is compared against and written back.
     */
    private static byte[] firstRunScores;

    @BeforeClass
    public static void startUp() {
        Phone.toMainMenu();
        firstRunScores = Strings.readRecord(1, false);
    }

    @Before
    public void home() {
        // Each right soft press backs out one menu, with at most ten presses.
        for (int i = 0; i < 10 && RankTable.getCurrentMenu() != 0; i++) Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, RankTable.getCurrentMenu());
    }

    /** Moves the selection of the current menu down to row, then presses fire. */
    private static void open(int row) throws Exception {
        // Only presses down. Because the selection wraps, any row is reached within 20 presses.
        for (int i = 0; i < 20 && Phone.sel() != row; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    /** Startup's own call, as after a restart of the program. */
    private static void loadSettings() throws Exception {
        // The private static loadSettings, run by reflection.
        Method m = RankTable.class.getDeclaredMethod("loadSettings");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void stagedLoadCompletesAndFirstRunScoresComeFromTable162() throws Exception {
        assertEquals(2, Strings.getLoadState());
        assertEquals(164, Strings.getLoadedCount());
        // Load state 2 with 164 items loaded marks the staged load as finished.
        assertEquals(26, RankTable.menuHeaders.length);
        assertTrue(Strings.isImageLoaded(1) && Strings.isImageLoaded(10));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Rebuilds the expected score record. There are 4 tables with 5 places each. Each place is
        // a name text from table 162 row 2t+1, padded or cut to 5 bytes, followed by a 4-byte
        // score from row 2t. Five spaces at the end hold the empty player name. That makes 4 × 5 ×
        // 9 + 5 = 185 bytes; table 0, place 0 holds 500.
        for (int t = 0; t < 4; t++)
            for (int p = 0; p < 5; p++) {
                out.write((Strings.getText(Strings.tableValue(162, 2 * t + 1, p)) + "     ").substring(0, 5).getBytes());
                out.writeInt(Strings.tableValue(162, 2 * t, p));
            }
        out.write("     ".getBytes());
        assertEquals(500, Strings.tableValue(162, 0, 0));
        assertArrayEquals("scores saved at load count 163", bytes.toByteArray(), firstRunScores);
    }

    @Test
    public void textsFillArgumentLists() throws Exception {
        assertTrue(Strings.getText(32).endsWith("Left soft key: select\nRight soft key: back"));
        // {19.n} in a text is replaced by argument n of list 19, and a slot with no argument gives
        // "". setArgs fills slots 0 and 1.
        Strings.setText(254, "<{19.0}{19.1}|{19.4}>");
        Strings.setArgs(19, "a", "b");
        assertEquals("<ab|>", Strings.getText(254));
        // setArg sets only slot 0 and leaves slot 1 empty, so "b" disappears.
        Strings.setArg(19, "c");
        assertEquals("<c|>", Strings.getText(254));
        assertEquals("", Strings.getText(16));
        // An id with no text, such as 300, reads as "".
        assertEquals("", Strings.getText(300));
        open(1);
        assertEquals(22, RankTable.getCurrentMenu());
        assertEquals("High scores: Launch", Strings.getText(30));
        Phone.key(Phone.RIGHT);
        assertEquals("High scores: Ride", Strings.getText(30));
    }

    @Test
    public void helpPagesTurnAndWrap() throws Exception {
        open(3);
        assertEquals(25, RankTable.getCurrentMenu());
        // Help has four pages; left from page 1 wraps to page 4.
        assertEquals("Help 1/4", Strings.getText(31));
        assertTrue(Strings.getText(88).startsWith("LAUNCH\n"));
        assertEquals("LAUNCH", Strings.getLine(0));
        Phone.key(Phone.LEFT);
        assertEquals("Help 4/4", Strings.getText(31));
        assertTrue(Strings.getText(88).startsWith("MENUS\n"));
        Phone.key(Phone.RIGHT);
        assertEquals("Help 1/4", Strings.getText(31));
    }

    @Test
    public void languageMenuSwitchesTextsAndSavesTheChoice() throws Exception {
        open(2);
        // Options row 3 opens the language menu (18). Down and fire pick language 1, return to
        // options and save the choice at slot 5 of record 0.
        open(3);
        assertEquals(18, RankTable.getCurrentMenu());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(3, RankTable.getCurrentMenu());
        assertEquals(1, Strings.language);
        assertEquals("Spielen", Strings.getText(1));
        assertEquals("Sprache", Strings.getFittedText(3));
        assertEquals(4, Strings.getPageCount());
        assertEquals(1, Strings.readInts(0)[5]);
        // Row 3 is still selected, so fire reopens the list. Up and fire go back to language 0.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals("Play", Strings.getText(1));
        assertEquals("Language", Strings.getFittedText(3));
        assertEquals(0, Strings.readInts(0)[5]);
        // setLanguageCode maps "DE" to the German texts. An unmatched code such as "xx" gives
        // English.
        Strings.setLanguageCode("DE");
        assertEquals("Spielen", Strings.getText(1));
        Strings.setLanguageCode("xx");
        assertEquals("Play", Strings.getText(1));
    }

    @Test
    public void fittedTextIsCutToTheWidth() {
        Font font = GameEngine.menuFont;
        // Text that does not fit the width is cut and ends in "..". Text that fits exactly stays
        // whole. With width 0 only ".." is left.
        Strings.setFittedText("Hello world", 23, font.stringWidth("Hello.."), font);
        assertEquals("Hello..", Strings.getFittedText(23));
        Strings.setFittedText("Hello", 23, font.stringWidth("Hello"), font);
        assertEquals("Hello", Strings.getFittedText(23));
        Strings.setFittedText("Hello", 23, 0, font);
        assertEquals("..", Strings.getFittedText(23));
    }

    @Test
    public void tablesAndListsReadTheirFiles() {
        // List 161 holds 4 and 25. Reading past its end gives -1.
        assertEquals(4, Strings.getListValue(161, 0));
        assertEquals(25, Strings.getListValue(161, 1));
        assertEquals(-1, Strings.getListValue(161, 2));
        assertEquals(113, Strings.tableValue(162, 1, 0));
        // Row 8 or column 5 of table 162 lies outside it and reads as 0. For id 7, the table and
        // list readers give their empty values, 0 and -1.
        assertEquals(0, Strings.tableValue(162, 8, 0));
        assertEquals(0, Strings.tableValue(162, 0, 5));
        assertEquals(0, Strings.tableValue(7, 0, 0));
        assertEquals(-1, Strings.getListValue(7, 0));
        assertEquals(17, GameEngine.softKeyData.length);
        assertEquals(31, GameEngine.softKeyData[16][3]);
    }

    @Test
    public void imagesHaveTheirFrameSizes() {
        assertTrue("splash 2 stays loaded", Strings.isImageLoaded(6));
        // Image 4 was freed after startup. imageWidth loads it again, which the next check shows,
        // and freeImage releases it.
        assertFalse("splash 0 was freed", Strings.isImageLoaded(4));
        assertEquals(200, Strings.imageWidth(4));
        assertEquals(120, Strings.imageHeight(4));
        assertTrue(Strings.isImageLoaded(4));
        Strings.freeImage(4);
        assertFalse(Strings.isImageLoaded(4));
        assertEquals(16, Strings.imageWidth(1));
        assertEquals(12, GameEngine.spriteHeight(1));
        assertEquals(4, GameEngine.frameCount(1));
        assertEquals(10, GameEngine.spriteWidth(38));
        // Image 7 has no picture, and its width reads as 0.
        assertNull(Strings.getImage(7));
        assertEquals(0, Strings.imageWidth(7));
    }

    @Test
    public void changedSettingIsSavedAndReadBack() throws Exception {
        open(2);
        // Options row 2 flips setting 0.
        int value = 1 - RankTable.getSetting(0);
        open(2);
        assertEquals(value, RankTable.getSetting(0));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, RankTable.getCurrentMenu());
        int[] stored = Strings.readInts(0);
        // The settings record holds 21 ints.
        assertEquals(21, stored.length);
        assertEquals(value, stored[0]);
        // Changing the setting in memory and then loading shows that loadSettings takes the stored
        // value.
        RankTable.setSetting(0, 1 - value);
        loadSettings();
        assertEquals(value, RankTable.getSetting(0));
    }

    @Test
    public void wrongLengthSettingsRecordIsDeletedAndRecreated() throws Exception {
        // resetData deletes both records.
        Strings.resetData();
        assertNull(Strings.readInts(0));
        assertEquals(2, Strings.getStoreState());
        assertNull(Strings.readRecord(1, false));
        // A three-int settings record has the wrong length. loadSettings then leaves record 0
        // empty and sets all 21 settings to their defaults, such as 50 for setting 2 and language
        // 0.
        Strings.writeInts(0, new int[]{1, 2, 3});
        Strings.commitRecord(0);
        assertEquals(3, Strings.readInts(0).length);
        RankTable.setSetting(5, 1);
        loadSettings();
        assertEquals(0, Strings.readInts(0).length);
        assertEquals(0, Strings.getStoreState());
        assertEquals(21, RankTable.settingsArray.length);
        assertEquals(5, RankTable.getSetting(5));
        assertEquals(50, RankTable.getSetting(2));
        assertEquals(0, Strings.language);
        // Writes the baseline scores back and saves the settings, so later tests find a full
        // store.
        Strings.writeRecord(1, firstRunScores);
        Strings.commitRecord(1);
        RankTable.saveSettings();
        loadSettings();
    }

    @Test
    public void resetDataBringsBackTheDefaults() throws Exception {
        // Changes table 0 and setting 12 and saves both, so the reset has something to undo.
        assertTrue(RankTable.checkHighScore(0, 9999, null, 1));
        assertEquals(0, RankTable.insertHighScore());
        RankTable.setSetting(12, 7);
        RankTable.saveSettings();
        assertFalse(java.util.Arrays.equals(firstRunScores, Strings.readRecord(1, false)));
        open(2);
        // Options row 6 opens the confirmation (menu 5). Its row 1 resets and returns to options.
        open(6);
        assertEquals(5, RankTable.getCurrentMenu());
        open(1);
        assertEquals(3, RankTable.getCurrentMenu());
        assertArrayEquals(firstRunScores, Strings.readRecord(1, false));
        assertEquals(0, Strings.readInts(0)[12]);
    }

    @Test
    public void rectangleHelpersKeepTheirEdges() {
        // A rectangle is stored at offset 5 as left 10, top 20, right 30, bottom 40. Points on the
        // left or top edge are inside; points on the right or bottom edge are not.
        int[] r = {0, 0, 0, 0, 0, 10, 20, 30, 40};
        assertTrue(Strings.rectContains(r, 5, 10, 20));
        assertTrue(Strings.rectContains(r, 5, 29, 39));
        assertFalse(Strings.rectContains(r, 5, 30, 25));
        assertFalse(Strings.rectContains(r, 5, 15, 40));
        assertFalse(Strings.rectContains(r, 5, 9, 25));
        assertFalse(Strings.rectContains(r, 5, 15, 19));
        // Clipping to 15, 0, 100, 35 raises left to 15 and lowers bottom to 35.
        Strings.clipRect(r, 5, 15, 0, 100, 35);
        assertArrayEquals(new int[]{15, 20, 30, 35}, java.util.Arrays.copyOfRange(r, 5, 9));
        assertFalse(Strings.isRectEmpty(r, 5));
        // Clipping to left 30, right 10 leaves nothing, so the rectangle counts as empty.
        Strings.clipRect(r, 5, 30, 0, 10, 100);
        assertTrue(Strings.isRectEmpty(r, 5));
        int[] g = {10, 20, 30, 40};
        // growRect moves each edge outward: left - 1, top - 2, right + 3, bottom + 4.
        Strings.growRect(g, 1, 2, 3, 4);
        assertArrayEquals(new int[]{9, 18, 33, 44}, g);
    }
}
