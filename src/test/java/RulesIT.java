/*
 * The tests call single game methods directly, such as rectanglesOverlap, saveGame and wrapText,
 * and check the fields they leave and the records they write. Every test starts from the same
 * save, so loading, saving and the level clock can be checked against known bytes. The image
 * checks compare each loaded image with the width and height in the PNG headers of the jar's
 * resource files.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules the jobs rest on, checked in the running MIDlet. */
public class RulesIT {
    Phone phone;

    /**
     * The save is chapter 2, slot 4, boss flag set, with level 7 at count 20 and time 0x010203.
     * The other counts are 0 and the other times -1.
     */
    @Before
    public void startPhone() throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        int[] times = new int[18];
        Arrays.fill(times, -1);
        times[7] = 0x010203;
        byte[] counts = new byte[18];
        counts[7] = 20;
        Phone.save(stores, 2, 4, true, counts, times);
        phone = Phone.start(stores);
        phone.toMenu();
    }

    @After
    public void stopPhone() {
        phone.stop();
    }

    boolean overlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) throws Exception {
        Class<?> i = int.class;
        // getDeclaredMethod needs the exact parameter types, so all eight ints are listed.
        return (Boolean) Phone.call(phone.midlet, "rectanglesOverlap", new Class[] {i, i, i, i, i, i, i, i}, ax, ay, aw, ah, bx, by, bw, bh);
    }

    @Test
    public void rectanglesOverlapCountsTouchingEdgesAndContainment() throws Exception {
        // Rectangles that share the edge at x 10 overlap. A one-pixel gap, at x 11, does not.
        assertTrue(overlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(overlap(0, 0, 10, 10, 11, 0, 10, 10));
        assertTrue(overlap(10, 0, 10, 10, 0, 0, 10, 10));
        assertTrue(overlap(0, 10, 10, 10, 0, 0, 10, 10));
        assertTrue(overlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(overlap(0, 0, 10, 10, 0, 11, 10, 10));
        // Containment counts either way round.
        assertTrue(overlap(0, 0, 30, 30, 10, 10, 5, 5));
        assertTrue(overlap(10, 10, 5, 5, 0, 0, 30, 30));
        // The first rectangle lies wholly to the right of the second (20 > 0 + 10), so they do not
        // overlap.
        assertFalse(overlap(20, 0, 10, 10, 0, 0, 10, 10));
    }

    @Test
    public void savedGameUsesItsRecordLayoutBothWays() throws Exception {
        // Loading filled the chapter, slot, boss flag, count and time from the save written in
        // startPhone.
        assertEquals(2, phone.num("chapter"));
        assertEquals(4, phone.num("chapterSelect"));
        assertTrue(phone.bool("bossActive"));
        assertEquals(20, ((byte[]) phone.get("bestCounts"))[7]);
        assertEquals(0x010203, ((int[]) phone.get("bestTimes"))[7]);
        assertEquals(-1, ((int[]) phone.get("bestTimes"))[8]);

        phone.set("bossActive", false);
        ((int[]) phone.get("bestTimes"))[8] = 300;
        assertTrue((Boolean) Phone.call(phone.midlet, "saveGame", new Class[0]));
        RecordStoreManager stores = Phone.stores();
        // The boss flag, now cleared, is written as 1, the reverse of its in-memory value.
        assertArrayEquals(new byte[] {2, 4, 1}, Phone.record(stores, "GulosTale", 1));
        assertEquals(18, Phone.record(stores, "GulosTale", 2).length);
        byte[] times = Phone.record(stores, "GulosTale", 3);
        // The 72 bytes are 18 levels of four bytes each.
        assertEquals(72, times.length);
        // Bytes 28 to 39 hold levels 7 to 9. 0x010203 is stored as 0, 1, 2, 3; 300 = 0x012C as 0,
        // 0, 1, 0x2C; and -1 as four 0xFF bytes.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 0, 0, 1, 0x2C, -1, -1, -1, -1}, Arrays.copyOfRange(times, 28, 40));
    }

    @Test
    public void levelClockWarnsAtThirtyAndEndsTheRunAtZero() throws Exception {
        phone.press(GameIT.DOWN);
        phone.press(GameIT.DOWN);
        phone.select();
        phone.toPlay();
        // Continue loads chapter 2's hub at slot 4's door, and this select enters level 10.
        phone.select(); // the door of slot 4
        phone.toPlay();
        assertEquals(10, phone.num("levelIndex"));
        // At 31 the clock is one step above the warning at 30. Ten frames after the warning, play
        // goes on in the same level with the best count unchanged.
        phone.set("health", 31);
        phone.waitFor("the warning", () -> phone.num("health") < 30);
        phone.frames(10);
        assertEquals(7, phone.screen());
        assertEquals(10, phone.num("levelIndex"));
        assertEquals(20, ((byte[]) phone.get("bestCounts"))[7]);
        // At 1 the clock runs out, which ends the run on the fall screen with no lives left.
        phone.set("health", 1);
        phone.toScreen("the fall screen", 6, 3);
        assertEquals(0, phone.num("lives"));
    }

    /** Width and height of each image of a resource file, read from its directory and PNG headers. */
    static int[][] sizes(String file, int count) throws Exception {
        try (JarFile jar = new JarFile(System.getProperty("game.jar", "target/gulostale.jar"));
                InputStream in = jar.getInputStream(jar.getEntry(file))) {
            // The entry's size sizes the buffer. The file starts with a directory of 3-byte
            // little-endian offsets, one per image.
            byte[] data = new byte[jar.getEntry(file).getSize() > 0 ? (int) jar.getEntry(file).getSize() : 0];
            new DataInputStream(in).readFully(data);
            int[][] sizes = new int[count][];
            for (int i = 0; i < count; i++) {
                // For example, the bytes 0x10, 0x02, 0x00 give offset 0x210 = 528.
                int at = (data[i * 3] & 0xFF) + ((data[i * 3 + 1] & 0xFF) << 8) + ((data[i * 3 + 2] & 0xFF) << 16);
                // A PNG opens with an 8-byte signature and the IHDR chunk's length and type, so
                // its width and height are big-endian ints at 16 and 20. ByteBuffer reads
                // big-endian by default.
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data, at + 16, 8);
                sizes[i] = new int[] {b.getInt(), b.getInt()};
            }
            return sizes;
        }
    }

    void assertImagesMatchTheirFiles(int... loaded) throws Exception {
        int[][] all = new int[73][];
        // These bounds split the 73 slots over five files: 0–1, 2–3, 4–18, 19–42 and 43–72.
        int[] first = {0, 2, 4, 19, 43, 73};
        for (int f = 0; f < 5; f++) {
            int[][] s = sizes("resource" + (f + 1) + ".bin", first[f + 1] - first[f]);
            System.arraycopy(s, 0, all, first[f], s.length);
        }
        Object[] images = (Object[]) phone.get("images");
        List<Integer> got = new ArrayList<Integer>();
        for (int i = 0; i < 73; i++) {
            // Unloaded slots are null. The loaded ones must match their files in size and, in
            // ascending order, equal the wanted list.
            if (images[i] == null) continue;
            got.add(i);
            Image img = (Image) images[i];
            assertArrayEquals("image " + i, all[i], new int[] {img.getWidth(), img.getHeight()});
        }
        List<Integer> want = new ArrayList<Integer>();
        for (int i : loaded) want.add(i);
        assertEquals(want, got);
    }

    @Test
    public void loadImageRangeFindsEachMarkedImageAtItsOffset() throws Exception {
        // On the main menu only images 2 to 5 are loaded.
        assertImagesMatchTheirFiles(2, 3, 4, 5);
        phone.press(GameIT.DOWN);
        phone.press(GameIT.DOWN);
        phone.select();
        phone.toPlay();
        List<Integer> play = new ArrayList<Integer>();
        for (int i = 19; i < 73; i++) {
            if (i != 20 && i != 28) play.add(i);
        }
        // want[0] stays 0, so image 0 is expected as well as 19 to 72 without 20 and 28.
        int[] want = new int[play.size() + 1];
        for (int i = 0; i < play.size(); i++) want[i + 1] = play.get(i);
        assertImagesMatchTheirFiles(want);
    }

    /** Lays the text out and returns its lines, each without the separator it starts on. */
    String wrap(String text, int width, int lines, int page) throws Exception {
        Class<?> i = int.class;
        Phone.call(phone.canvas, "wrapText", new Class[] {String.class, i, i, i}, text, width, lines, page);
        int[] breaks = (int[]) phone.get("lineBreaks");
        StringBuilder out = new StringBuilder();
        // Each line after the first skips the separator at its break. For example, breaks 0, 3, 7
        // on "one two" give [one][two].
        for (int l = 0; l < phone.num("lineCount"); l++) out.append('[').append(text, breaks[l] + (l > 0 ? 1 : 0), breaks[l + 1]).append(']');
        return out.toString();
    }

    @Test
    public void wrapTextPagesThroughTheWholeTextAtSpacesOrBars() throws Exception {
        Font font = ((Graphics) phone.get("graphics")).getFont();
        String text = "one two three four five six seven eight nine ten";
        // One pixel over "three four" lets that pair just fit, so every line must be strictly
        // narrower than width.
        int width = font.stringWidth("three four") + 1;
        StringBuilder pages = new StringBuilder();
        int page = 0;
        // Two-line pages are fetched until textTruncated clears, with ten pages as a guard. Joined
        // together they must give back the text word for word.
        do {
            String lines = wrap(text, width, 2, page++);
            for (String line : lines.substring(1, lines.length() - 1).split("\\]\\[")) {
                assertTrue(line, font.stringWidth(line) < width);
            }
            pages.append(pages.length() > 0 ? " " : "").append(lines.substring(1, lines.length() - 1).replace("][", " "));
            assertTrue(page < 10);
        } while (phone.bool("textTruncated"));
        assertTrue(page > 2);
        assertEquals(text, pages.toString());

        int narrow = font.stringWidth("two");
        // At the width of "two", each longer word gets its own line, and a word wider than the
        // line is kept whole.
        assertEquals("[three][four][five]", wrap("three four five", narrow, 3, 0));
        assertEquals("[seventeen]", wrap("seventeen", narrow, 3, 0));
        // Bars break lines as spaces do. Three lines hold all three words, so nothing is
        // truncated.
        assertEquals("[one][two][three]", wrap("one|two|three", 10, 3, 0));
        assertFalse(phone.bool("textTruncated"));
        // Empty text returns 65537 and leaves wrappedChars null.
        assertEquals(65537, Phone.call(phone.canvas, "wrapText", new Class[] {String.class, int.class, int.class, int.class}, "", 126, 3, 0));
        assertNull(phone.get("wrappedChars"));
    }
}
