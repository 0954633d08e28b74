package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The resources and the saved data. Texts come from /texts_CODE.txt in the chosen language, with
 * placeholders {L.i} filled from argument list L; tables from /tables/ID.txt; images from
 * /img/ID.png, whose frames lie side by side as /sprites.txt counts them; the menus from
 * /menus.txt. The staged load reads resource id i at step i. Record store 0 holds the settings and
 * store 1 the high scores, each in its record 1; writes are staged and saved by commitRecord.
 */
public final class Strings {
    /**
     * Language codes by index; the language menu's row i chooses language i.
     */
    public static final String[] LANGUAGES = {"en", "de"};
    private static final int LOAD_STEPS = 164;
    private static final int IDS = 256;

    public static int language;
    private static final String[] texts = new String[IDS];
    private static String[] pages = new String[0];
    private static final String[][] args = new String[20][];
    private static String[] lines = new String[0];
    private static int lineCount;
    private static final String[] fitted = new String[24];
    private static final int[][][] tables = new int[IDS][][];
    private static final Image[] images = new Image[IDS];
    /**
     * Frame count per image id from /sprites.txt; 0 means there is no such image.
     */
    private static int[] frames;
    private static int loadState;
    private static int loadedCount;
    private static String[] storeNames;
    private static final byte[][] stagedRecords = new byte[2][];
    private static int storeState;

    private Strings() {
    }

    /**
     * Loads the texts and help pages of language index i; an unknown index gives language 0.
     */
    public static void setLanguage(int i) {
        if (i < 0 || i >= LANGUAGES.length) i = 0;
        language = i;
        Vector pageList = new Vector();
        for (int id = 0; id < IDS; id++) texts[id] = null;
        String[] rows = readLines("/texts_" + LANGUAGES[i] + ".txt");
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int eq = row.indexOf('=');
            if (eq <= 0) continue;
            String key = row.substring(0, eq);
            String text = unescape(row.substring(eq + 1));
            if (key.equals("page")) pageList.addElement(text);
            else texts[Integer.parseInt(key)] = text;
        }
        pages = new String[pageList.size()];
        pageList.copyInto(pages);
    }

    /**
     * Chooses the language by its two-letter code; an unknown code gives language 0.
     */
    public static void setLanguageCode(String code) {
        int index = 0;
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i].equalsIgnoreCase(code)) index = i;
        setLanguage(index);
    }

    /**
     * Text id with its placeholders filled; an unknown id gives "".
     */
    public static String getText(int id) {
        if (id < 0 || id >= IDS || texts[id] == null) return "";
        return fill(texts[id]);
    }

    public static void setText(int id, String text) {
        texts[id] = text;
    }

    public static void setArg(int list, String value) {
        args[list] = new String[]{value};
    }

    public static void setArgs(int list, String first, String second) {
        args[list] = new String[]{first, second};
    }

    public static void setArgList(int list, String[] values) {
        args[list] = values;
    }

    /**
     * Replaces each {L.i} by element i of argument list L, or by "" when it is not set.
     */
    private static String fill(String text) {
        int open = text.indexOf('{');
        if (open < 0) return text;
        StringBuffer out = new StringBuffer();
        int from = 0;
        while (open >= 0) {
            int close = text.indexOf('}', open);
            int dot = text.indexOf('.', open);
            if (close < 0 || dot < 0 || dot > close) break;
            out.append(text.substring(from, open));
            int list = Integer.parseInt(text.substring(open + 1, dot));
            int index = Integer.parseInt(text.substring(dot + 1, close));
            String[] values = args[list];
            if (values != null && index < values.length && values[index] != null) out.append(values[index]);
            from = close + 1;
            open = text.indexOf('{', from);
        }
        out.append(text.substring(from));
        return out.toString();
    }

    public static int getPageCount() {
        return pages.length;
    }

    public static String getPageText(int page) {
        return pages[page];
    }

    /**
     * Forgets the wrapped lines and makes room for count of them.
     */
    public static void setLineCount(int count) {
        lines = new String[count];
        lineCount = 0;
    }

    /**
     * Stores a wrapped line and returns its number for getLine.
     */
    public static int addLine(String line) {
        if (lineCount == lines.length) {
            String[] grown = new String[lineCount + 8];
            System.arraycopy(lines, 0, grown, 0, lineCount);
            lines = grown;
        }
        lines[lineCount] = line;
        return lineCount++;
    }

    public static String getLine(int i) {
        return lines[i];
    }

    /**
     * Stores text in slot, cut short with ".." when it is wider than width in font.
     */
    public static void setFittedText(String text, int slot, int width, Font font) {
        if (font.stringWidth(text) > width) {
            int length = text.length();
            while (length > 0 && font.stringWidth(text.substring(0, length) + "..") > width) length--;
            text = text.substring(0, length) + "..";
        }
        fitted[slot] = text;
    }

    public static String getFittedText(int slot) {
        return fitted[slot];
    }

    /**
     * Cell of table id; a cell the table does not have reads 0.
     */
    public static int tableValue(int id, int row, int col) {
        int[][] table = table(id);
        if (row < 0 || row >= table.length || col < 0 || col >= table[row].length) return 0;
        return table[row][col];
    }

    /**
     * Element i of one-row table id, or -1 past its end.
     */
    public static int getListValue(int id, int i) {
        int[][] table = table(id);
        if (table.length == 0 || i >= table[0].length) return -1;
        return table[0][i];
    }

    public static int rowCount(int id) {
        return table(id).length;
    }

    private static int[][] table(int id) {
        if (tables[id] == null) tables[id] = parseRows(readLines("/tables/" + id + ".txt"));
        return tables[id];
    }

    private static int[][] parseRows(String[] rows) {
        int[][] table = new int[rows.length][];
        for (int r = 0; r < rows.length; r++) table[r] = parseInts(rows[r]);
        return table;
    }

    private static int[] parseInts(String row) {
        Vector values = new Vector();
        int i = 0;
        int length = row.length();
        while (i < length) {
            while (i < length && row.charAt(i) <= ' ') i++;
            int start = i;
            while (i < length && row.charAt(i) > ' ') i++;
            if (i > start) values.addElement(row.substring(start, i));
        }
        int[] ints = new int[values.size()];
        for (int v = 0; v < ints.length; v++) ints[v] = Integer.parseInt((String) values.elementAt(v));
        return ints;
    }

    /**
     * Loads image id if it exists and is not loaded yet.
     */
    public static void loadImage(int id) {
        if (images[id] != null || frameCount(id) == 0) return;
        try {
            images[id] = Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
        }
    }

    public static void freeImage(int id) {
        images[id] = null;
    }

    public static boolean isImageLoaded(int id) {
        return images[id] != null;
    }

    /**
     * The image, loaded again when it was freed; null for an id without an image.
     */
    public static Image getImage(int id) {
        loadImage(id);
        return images[id];
    }

    /**
     * Width of one frame of image id.
     */
    public static int imageWidth(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getWidth() / frameCount(id);
    }

    public static int imageHeight(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    }

    public static int frameCount(int id) {
        if (frames == null) {
            frames = new int[IDS];
            int[][] list = parseRows(readLines("/sprites.txt"));
            for (int r = 0; r < list.length; r++) frames[list[r][0]] = list[r][1];
        }
        return frames[id];
    }

    public static void releaseAll() {
        for (int id = 0; id < IDS; id++) images[id] = null;
    }

    /**
     * 0 before loading, 1 while loading, 2 when done.
     */
    public static int getLoadState() {
        return loadState;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Runs the load: step i reads image i and table i where they exist, step 163 the menus; each
     * step reports its count to RankTable, and the end advances the startup stage.
     */
    public static void startLoading() {
        loadState = 1;
        loadedCount = 0;
        RankTable.setLoadTotal(LOAD_STEPS);
        for (int step = 0; step < LOAD_STEPS; step++) {
            loadImage(step);
            table(step);
            if (step == LOAD_STEPS - 1) loadMenus();
            loadedCount = step + 1;
            RankTable.setLoadProgress(loadedCount);
        }
        loadState = 2;
        RankTable.advanceStage();
    }

    /**
     * Reads /menus.txt: per menu a line @M, its header row and its item rows, whose enabled
     * column is added here.
     */
    private static void loadMenus() {
        String[] rows = readLines("/menus.txt");
        Vector headers = new Vector();
        Vector menus = new Vector();
        Vector items = null;
        for (int r = 0; r < rows.length; r++) {
            if (rows[r].trim().charAt(0) == '@') {
                items = new Vector();
                menus.addElement(items);
                headers.addElement(toBytes(parseInts(rows[++r]), -1));
            } else items.addElement(toBytes(parseInts(rows[r]), 3));
        }
        byte[][] levels = new byte[headers.size()][];
        byte[][][] menuItems = new byte[menus.size()][][];
        headers.copyInto(levels);
        for (int m = 0; m < menuItems.length; m++) {
            Vector list = (Vector) menus.elementAt(m);
            menuItems[m] = new byte[list.size()][];
            list.copyInto(menuItems[m]);
        }
        RankTable.menuHeaders = levels;
        RankTable.menuItemData = menuItems;
    }

    /**
     * Values as bytes, with a 1 inserted at position enabledAt (none when negative).
     */
    private static byte[] toBytes(int[] values, int enabledAt) {
        byte[] bytes = new byte[values.length + (enabledAt >= 0 ? 1 : 0)];
        for (int i = 0, b = 0; i < values.length; i++, b++) {
            if (b == enabledAt) bytes[b++] = 1;
            bytes[b] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * The non-empty, non-comment lines of a UTF-8 resource; none when it is missing.
     */
    private static String[] readLines(String name) {
        Vector rows = new Vector();
        InputStream in = Strings.class.getResourceAsStream(name);
        if (in != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) end = all.length();
                    // Trailing spaces are kept: a text may end in one before a number.
                    String row = all.substring(start, end);
                    if (row.endsWith("\r")) row = row.substring(0, row.length() - 1);
                    String trimmed = row.trim();
                    if (trimmed.length() > 0 && trimmed.charAt(0) != '#') rows.addElement(row);
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private static String unescape(String text) {
        int at = text.indexOf("\\n");
        while (at >= 0) {
            text = text.substring(0, at) + "\n" + text.substring(at + 2);
            at = text.indexOf("\\n", at + 1);
        }
        return text;
    }

    public static void setStoreNames(String[] names) {
        storeNames = names;
    }

    /**
     * 0 when the last read went well, 1 when it failed, 2 when the record did not exist.
     */
    public static int getStoreState() {
        return storeState;
    }

    /**
     * The ints of store's record, as many as it holds, or null when there is none.
     */
    public static int[] readInts(int store) {
        byte[] bytes = readRecord(store, false);
        if (bytes == null) return null;
        int[] values = new int[bytes.length / 4];
        DataInputStream in = openInput(bytes);
        try {
            for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        } catch (Exception e) {
            storeState = 1;
        }
        closeInput(in);
        return values;
    }

    /**
     * Stages the ints for commitRecord.
     */
    public static void writeInts(int store, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) out.writeInt(values[i]);
        } catch (Exception e) {
        }
        closeOutput(out);
        writeRecord(store, bytes.toByteArray());
    }

    /**
     * The bytes of store's record, or null when it does not exist; create makes an empty store.
     */
    public static byte[] readRecord(int store, boolean create) {
        storeState = 0;
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(storeNames[store], create);
            if (records.getNumRecords() == 0) {
                storeState = 2;
                return null;
            }
            byte[] bytes = records.getRecord(1);
            return bytes == null ? new byte[0] : bytes;
        } catch (RecordStoreNotFoundException e) {
            storeState = 2;
        } catch (Exception e) {
            storeState = 1;
        } finally {
            close(records);
        }
        return null;
    }

    public static void writeRecord(int store, byte[] bytes) {
        stagedRecords[store] = bytes;
    }

    /**
     * Saves the staged bytes of store as its record 1.
     */
    public static void commitRecord(int store) {
        byte[] bytes = stagedRecords[store];
        if (bytes == null) return;
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(storeNames[store], true);
            if (records.getNumRecords() == 0) records.addRecord(bytes, 0, bytes.length);
            else records.setRecord(1, bytes, 0, bytes.length);
            stagedRecords[store] = null;
        } catch (Exception e) {
        } finally {
            close(records);
        }
    }

    /**
     * Creates the store with an empty record 1.
     */
    public static void createRecord(int store) {
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(storeNames[store], true);
            if (records.getNumRecords() == 0) records.addRecord(new byte[0], 0, 0);
        } catch (Exception e) {
        } finally {
            close(records);
        }
    }

    public static void deleteRecord(int store) {
        stagedRecords[store] = null;
        try {
            RecordStore.deleteRecordStore(storeNames[store]);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes both stores: settings and high scores.
     */
    public static void resetData() {
        deleteRecord(0);
        deleteRecord(1);
    }

    private static void close(RecordStore records) {
        if (records == null) return;
        try {
            records.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static DataInputStream openInput(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static void readBytes(DataInputStream in, byte[] buffer) throws java.io.IOException {
        in.readFully(buffer);
    }

    public static void closeInput(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public static void closeOutput(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rectangles are stored as left, top, right, bottom from offset; this cuts one to the clip
     * x, y, width, height.
     */
    public static void clipRect(int[] rects, int offset, int x, int y, int width, int height) {
        rects[offset] = Math.max(rects[offset], x);
        rects[offset + 1] = Math.max(rects[offset + 1], y);
        rects[offset + 2] = Math.min(rects[offset + 2], x + width);
        rects[offset + 3] = Math.min(rects[offset + 3], y + height);
    }

    public static boolean isRectEmpty(int[] rects, int offset) {
        return rects[offset + 2] <= rects[offset] || rects[offset + 3] <= rects[offset + 1];
    }

    /**
     * Left and top edges are inside, right and bottom edges outside.
     */
    public static boolean rectContains(int[] rects, int offset, int x, int y) {
        return x >= rects[offset] && x < rects[offset + 2] && y >= rects[offset + 1] && y < rects[offset + 3];
    }

    public static void growRect(int[] rect, int left, int top, int right, int bottom) {
        rect[0] -= left;
        rect[1] -= top;
        rect[2] += right;
        rect[3] += bottom;
    }
}
