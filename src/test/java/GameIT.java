/*
 * Each test starts the game from the built jar through Phone, steers it with key presses and
 * commands, and checks the canvas fields that Phone reads by reflection. Saves are written
 * straight into memory record stores before the start, so a test can begin at a chosen chapter hub
 * with chosen best counts and times. The helpers build those saves, walk to doors and continue a
 * game. phone holds the running MIDlet so that stopPhone can end it even when a test fails.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** One test a job of the game, each on a fresh MIDlet run from the built jar. */
public class GameIT {
    /**
     * These are MIDP number-key codes (50 is '2', 53 is '5'), so UP and JUMP are the same 2 key,
     * and SELECT is the key that Phone.select presses.
     */
    static final int UP = 50, LEFT = 52, SELECT = 53, RIGHT = 54, DOWN = 56, JUMP = 50;

    Phone phone;

    @After
    public void stopPhone() {
        // phone stays null if Phone.start throws; a test that starts several MIDlets leaves only
        // the last one here.
        if (phone != null) phone.stop();
    }

    /** Best counts with 20 for the given levels, -1 elsewhere; times all -1. */
    static byte[] counts(int... twenty) {
        // There is one byte per level index. For example, counts(7, 8) gives 20 at indices 7 and 8
        // and -1 in the other 16.
        byte[] c = new byte[18];
        Arrays.fill(c, (byte) -1);
        for (int i : twenty) c[i] = 20;
        return c;
    }

    /**
     * This uses the same layout as counts: each listed level gets 60 and the rest get -1.
     */
    static int[] times(int... set) {
        int[] t = new int[18];
        Arrays.fill(t, -1);
        for (int i : set) t[i] = 60;
        return t;
    }

    /** Starts on a saved game and continues it (main menu entry 2). */
    Phone continueFrom(int chapter, int slot, boolean boss, byte[] counts, int[] times) throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        // The three records are written before the start, so the game finds them when it loads.
        Phone.save(stores, chapter, slot, boss, counts, times);
        phone = Phone.start(stores);
        phone.toMenu();
        // Two presses move the cursor from entry 0 to entry 2, as the wrap test shows.
        phone.press(DOWN);
        phone.press(DOWN);
        phone.select();
        // The saved chapter's hub loads with the hero at the door of the saved slot.
        phone.toPlay();
        return phone;
    }

    /** Walks to the right until x, then enters the door there with 5. */
    void enterDoorRightOf(int x) throws Exception {
        // The walk stops once x reaches the target, so the hero may stand a few pixels past it.
        // The door must cover that spot.
        phone.hold(RIGHT, "x " + x, () -> phone.x() >= x);
        phone.select();
    }

    /**
     * This mirrors enterDoorRightOf and walks left until x is at or below the target.
     */
    void enterDoorLeftOf(int x) throws Exception {
        phone.hold(LEFT, "x " + x, () -> phone.x() <= x);
        phone.select();
    }

    @Test
    public void startShowsTheMainMenuWithQuitAndSelect() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        // The main menu has eight entries, with the cursor on the first.
        assertEquals(8, phone.num("menuCount"));
        assertEquals(0, phone.num("actionResult"));
        Vector<?> commands = (Vector<?>) Phone.call(phone.canvas, "getCommands", new Class[0]);
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ((Command) commands.get(i)).getLabel();
        assertEquals("[Quit , Select]", Arrays.toString(labels));

        Class<?> texts = phone.midlet.getClass().getClassLoader().loadClass("TextResources");
        Method load = texts.getMethod("loadLocale", String.class);
        // An unknown locale fails, and fails the same way a second time. English then loads and
        // fills the static strings table.
        assertFalse((Boolean) load.invoke(null, "xx"));
        assertFalse((Boolean) load.invoke(null, "xx"));
        assertTrue((Boolean) load.invoke(null, "en"));
        assertEquals("Quit", ((String[]) texts.getField("strings").get(null))[7]);
    }

    @Test
    public void menuWrapsAndReachesOnlyTheSoundEntryThatApplies() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        int[] down = new int[8];
        for (int i = 0; i < 8; i++) {
            phone.press(DOWN);
            down[i] = phone.num("actionResult");
        }
        // Entry 4 never comes up, because with fresh stores entry 3 is the sound entry that
        // applies. Entry 7 wraps to 0.
        assertEquals("[1, 2, 3, 5, 6, 7, 0, 1]", Arrays.toString(down));
        int[] up = new int[8];
        for (int i = 0; i < 8; i++) {
            phone.press(UP);
            up[i] = phone.num("actionResult");
        }
        assertEquals("[0, 7, 6, 5, 3, 2, 1, 0]", Arrays.toString(up));
    }

    @Test
    public void tutorialPlaysChapterOneLevelOneAndItsExitLeadsBackToTheMenu() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        phone.select();
        phone.toPlay();
        assertEquals(1, phone.num("chapter"));
        assertEquals(1, phone.num("chapterSelect"));
        assertTrue(phone.bool("demoMode"));
        // The tutorial's exit door lies left of x 48. Using it returns to the main menu with the
        // cursor on the next entry.
        enterDoorLeftOf(48);
        phone.toMenu();
        assertEquals(1, phone.num("actionResult"));
    }

    @Test
    public void newGameStepsThroughTheStoryThenPlays() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        phone.press(DOWN);
        phone.select();
        phone.waitFor("the story", () -> phone.screen() == 4);
        phone.select(); // skips the opening animation
        // Each SELECT turns one story page, and actionResult holds the page index. After the
        // eighth page the game starts outside demo mode.
        for (int page = 0; page < 8; page++) {
            phone.frames(2);
            assertEquals(page, phone.num("actionResult"));
            assertEquals(4, phone.screen());
            phone.press(SELECT);
        }
        phone.toPlay();
        assertEquals(1, phone.num("chapter"));
        assertEquals(1, phone.num("chapterSelect"));
        assertFalse(phone.bool("demoMode"));
    }

    @Test
    public void continueLoadsTheSavedChapterHubOnlyWithASave() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        phone.press(DOWN);
        phone.press(DOWN);
        phone.select();
        phone.frames(5);
        // With no save, entry 2 does nothing: five frames later the main menu is still up.
        assertEquals(3, phone.screen());
        assertEquals(0, phone.num("menuId"));
        phone.stop();

        // A save at chapter 2, slot 3 loads hub level 6 with the hero at x 100.
        continueFrom(2, 3, false, counts(), times());
        assertEquals(2, phone.num("chapter"));
        assertEquals(6, phone.num("levelIndex"));
        assertEquals(100, phone.x()); // at the door of slot 3
    }

    @Test
    public void soundSettingIsStoredAndReadAtTheNextStart() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        for (int i = 0; i < 3; i++) phone.press(DOWN);
        phone.select();
        // Selecting entry 3 moves the cursor to entry 4, the other sound entry. It also stores a
        // single 0 byte as record 1 of the Sound store.
        assertEquals(4, phone.num("actionResult"));
        RecordStoreManager stores = Phone.stores();
        assertArrayEquals(new byte[] {0}, Phone.record(stores, "Sound", 1));
        phone.stop();

        // The same stores feed the next MIDlet, which reads sound as off and now skips entry 3, so
        // three presses land on 4.
        phone = Phone.start(stores);
        phone.toMenu();
        assertFalse(phone.bool("soundAllowed"));
        for (int i = 0; i < 3; i++) phone.press(DOWN);
        assertEquals(4, phone.num("actionResult"));
    }

    @Test
    public void helpAndAboutTurnTheirPagesAndReturnToTheirEntry() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        for (int i = 0; i < 4; i++) phone.press(DOWN);
        phone.select();
        // Help has three pages. After the last one the main menu returns with the cursor left on
        // Help.
        for (int page = 0; page < 3; page++) {
            assertEquals(5, phone.num("menuId"));
            assertEquals(page, phone.num("actionResult"));
            phone.press(SELECT);
        }
        assertEquals(0, phone.num("menuId"));
        assertEquals(5, phone.num("actionResult"));

        phone.press(DOWN);
        phone.select();
        assertEquals(6, phone.num("menuId"));
        phone.press(SELECT);
        String version = new JarFile(System.getProperty("game.jar", "target/gulostale.jar")).getManifest().getMainAttributes().getValue("MIDlet-Version");
        // The About page puts the jar manifest's MIDlet-Version into the canvas field ownerName.
        phone.waitFor("the version", () -> version.equals(phone.get("ownerName")));
        phone.press(SELECT);
        assertEquals(0, phone.num("menuId"));
        assertEquals(6, phone.num("actionResult"));
    }

    @Test
    public void exitEntriesAndTheQuitCommandEndTheMIDlet() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        // UP from entry 0 wraps to entry 7, which ends the MIDlet.
        phone.press(UP);
        phone.select();
        phone.waitFor("the end", () -> phone.ended());

        phone = Phone.start();
        phone.toMenu();
        phone.select();
        phone.toPlay();
        phone.pauseMenu();
        // The pause menu has six entries, so UP wraps from 0 to entry 5, which also ends the
        // MIDlet.
        phone.press(UP);
        assertEquals(5, phone.num("actionResult"));
        phone.select();
        phone.waitFor("the end", () -> phone.ended());

        phone = Phone.start();
        phone.toMenu();
        // The Quit command is the third way out. Each earlier MIDlet has already ended.
        phone.command("quitCommand");
        phone.waitFor("the end", () -> phone.ended());
    }

    @Test
    public void playWalksJumpsCollectsGetsHurtAndFallsOff() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        phone.select();
        phone.toPlay();
        // y grows downward, so the step top at 520 is 20 pixels above the floor at 540.
        assertEquals(540, phone.y());
        // four tomatoes lie between the start and the step at x 220
        phone.hold(RIGHT, "the step", () -> phone.x() == 215);
        assertEquals(4, phone.num("collected"));
        // RIGHT stays down through the jump and the fall, so the hero keeps walking.
        phone.down(RIGHT);
        phone.press(JUMP);
        // The check needs both the step height and a state below 2, so passing through y 520 in
        // mid-jump does not count.
        phone.waitFor("landing on the step", () -> phone.y() == 520 && phone.num("state") < 2);
        int lives = phone.num("lives");
        // lives is read first so that any drop counts as the enemy's hit.
        phone.waitFor("the enemy", () -> phone.num("lives") < lives);
        phone.toScreen("the fall screen", 6, 3);
        phone.up(RIGHT);
        // Retry restarts the level at x 80 with five lives and nothing collected.
        phone.select(); // retry
        phone.toPlay();
        assertEquals(80, phone.x());
        assertEquals(5, phone.num("lives"));
        assertEquals(0, phone.num("collected"));
    }

    @Test
    public void hubDoorLoadsItsLevelAndChapterDoorLoadsTheOtherHub() throws Exception {
        continueFrom(2, 5, false, counts(), times());
        // In chapter 2's hub the chapter door lies right of x 182. It leads to chapter 3's hub,
        // level 12, at that hub's chapter door.
        enterDoorRightOf(182);
        phone.toPlay();
        assertEquals(3, phone.num("chapter"));
        assertEquals(12, phone.num("levelIndex"));
        assertEquals(340, phone.x()); // at the chapter door
        // The door left of x 278 belongs to slot 4. It loads level 16 and records slot 4.
        enterDoorLeftOf(278);
        phone.toPlay();
        assertEquals(16, phone.num("levelIndex"));
        assertEquals(4, phone.num("chapterSelect"));
    }

    @Test
    public void exitWithTheTargetMetShowsTheResultAndStoresTheBest() throws Exception {
        continueFrom(2, 1, false, counts(), times());
        // The hero starts at slot 1's door, so this select enters level 7 at once.
        phone.select();
        phone.toPlay();
        assertEquals(7, phone.num("levelIndex"));
        enterDoorRightOf(168);
        phone.toScreen("the result screen", 6, 2);
        int best = phone.num("collected");
        assertTrue(best >= 5);
        // The saved counts were all -1, so the first run is the best. It is held in memory and
        // written at once as byte 7 of record 2.
        assertEquals(best, ((byte[]) phone.get("bestCounts"))[7]);
        assertEquals(best, Phone.record(Phone.stores(), "GulosTale", 2)[7]);
        assertEquals(1, phone.num("actionResult")); // "back to the map"
        phone.select();
        phone.toPlay();
        // Back on the map, the hero is at slot 1's door, x 40, in hub level 6.
        assertEquals(6, phone.num("levelIndex"));
        assertEquals(40, phone.x());
    }

    @Test
    public void pauseMenuResumesTheSameLevelOrLeavesIt() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        phone.select();
        phone.toPlay();
        phone.hold(RIGHT, "a step right", () -> phone.x() > 100);
        // Waiting for speedX 0 lets the hero stop, so the raw fixed-point playerX can be compared
        // exactly after resuming.
        phone.waitFor("standing", () -> phone.num("speedX") == 0);
        int x = phone.num("playerX");
        phone.pauseMenu();
        assertEquals(6, phone.num("menuCount"));
        // Entry 0 resumes the same level at the same position. Entry 1, further down, leaves for
        // the main menu.
        phone.select();
        phone.waitFor("play", () -> phone.screen() == 7 && !phone.bool("resetPending"));
        assertEquals(1, phone.num("levelIndex"));
        assertEquals(x, phone.num("playerX"));

        phone.pauseMenu();
        phone.press(DOWN);
        phone.select();
        phone.toMenu();
    }

    @Test
    public void meetingLevel16sTargetUnlocksTheBossShowsTheEndingThenTheHub() throws Exception {
        continueFrom(3, 4, false, counts(), times());
        phone.select();
        phone.toPlay();
        assertEquals(16, phone.num("levelIndex"));
        // The walk to the left end gathers items there before the hero heads for the exit; the
        // count must reach 16.
        phone.hold(LEFT, "the left end", () -> phone.x() <= 10);
        enterDoorRightOf(196);
        phone.toScreen("the result screen", 6, 2);
        assertTrue(phone.num("collected") >= 16);
        phone.select();
        phone.waitFor("the ending", () -> phone.screen() == 5 && !phone.bool("resetPending"));
        assertTrue(phone.bool("bossActive"));
        // A boss flag that is set is stored as 0 in byte 2 of record 1, so the save happened on
        // the way to the ending.
        assertEquals(0, Phone.record(Phone.stores(), "GulosTale", 1)[2]);
        phone.press(SELECT); // leaves the opening picture
        // Page turns only count once animOffset is past 2000, after the opening picture.
        phone.waitFor("the pages", () -> phone.num("animOffset") > 2000);
        // Eleven pages, each shown by its index, lead back to hub level 12 at slot 4's door, x
        // 260.
        for (int page = 0; page < 11; page++) {
            assertEquals(page, phone.num("actionResult"));
            phone.press(SELECT);
            phone.frames(2);
        }
        phone.toPlay();
        assertEquals(12, phone.num("levelIndex"));
        assertEquals(260, phone.x()); // at the door of slot 4
    }

    @Test
    public void timeTrialStoresItsTimeAndTheFourthRecordOpensTheKeyDoor() throws Exception {
        // The boss flag is saved and levels 7 to 10 are at 20. Levels 8 to 10 already hold times,
        // so level 7's time will be the fourth.
        continueFrom(2, 1, true, counts(7, 8, 9, 10), times(8, 9, 10));
        phone.select();
        phone.toPlay();
        assertTrue(phone.bool("timeAttack"));
        // In a time trial, health holds the clock, which starts at 0 or 1 and counts up.
        assertTrue(phone.num("health") <= 1);
        phone.waitFor("the clock", () -> phone.num("health") > 0);
        enterDoorRightOf(168);
        phone.toScreen("the result screen", 6, 2);
        int time = ((int[]) phone.get("bestTimes"))[7];
        assertTrue(time > 0 && time < 75);
        // Each level's time takes four big-endian bytes, so level 7 uses bytes 28 to 31, and a
        // time under 75 fits wholly in byte 31.
        assertEquals(time, Phone.record(Phone.stores(), "GulosTale", 3)[31]);
        phone.select();
        // The fourth time brings up the key notice on screen 8, which two presses close.
        phone.waitFor("the key notice", () -> phone.screen() == 8 && !phone.bool("resetPending"));
        phone.press(SELECT);
        phone.press(SELECT);
        phone.toPlay();
        assertTrue(phone.bool("hasKey"));
        // With the key, the door right of x 151 leads to level 11.
        enterDoorRightOf(151);
        phone.toPlay();
        assertEquals(11, phone.num("levelIndex"));
    }

    @Test
    public void progressSavedByOneMIDletIsReadByTheNext() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        // Field.set can widen a Byte but never narrows an Integer, so the casts suit a byte field.
        phone.set("chapter", (byte) 3);
        phone.set("chapterSelect", (byte) 2);
        phone.set("bossActive", true);
        ((byte[]) phone.get("bestCounts"))[13] = 12;
        ((int[]) phone.get("bestTimes"))[14] = 300;
        // saveGame writes to this MIDlet's record stores, which the next start reuses.
        assertTrue((Boolean) Phone.call(phone.midlet, "saveGame", new Class[0]));
        RecordStoreManager stores = Phone.stores();
        phone.stop();

        phone = Phone.start(stores);
        phone.toMenu();
        assertTrue(phone.bool("hasSavedGame"));
        assertEquals(3, phone.num("chapter"));
        assertEquals(2, phone.num("chapterSelect"));
        assertTrue(phone.bool("bossActive"));
        assertEquals(12, ((byte[]) phone.get("bestCounts"))[13]);
        assertEquals(300, ((int[]) phone.get("bestTimes"))[14]);
    }

    @Test
    public void hostPauseStopsTheLoopAndResumeGoesOnWhereItWas() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        // The cursor is moved off entry 0 first, so the test can tell that the menu state survives
        // the pause.
        phone.press(DOWN);
        Phone.call(phone.midlet, "pauseApp", new Class[0]);
        // The 100 ms give the loop time to stop before the frame count is read.
        Thread.sleep(100);
        int frame = phone.num("frameCounter2");
        Thread.sleep(300);
        assertEquals(frame, phone.num("frameCounter2"));
        // After startApp the loop draws again, and the main menu comes back with the cursor still
        // on entry 1.
        Phone.call(phone.midlet, "startApp", new Class[0]);
        phone.frames(5);
        assertEquals(3, phone.screen());
        assertEquals(0, phone.num("menuId"));
        assertEquals(1, phone.num("actionResult"));
    }
}
