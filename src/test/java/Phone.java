import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the built jar's MIDlet in MicroEmulator, headless with memory record stores, as
 * org.microemu.app.Headless does, and drives its canvas as the phone does. The game's classes come
 * from the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = field(midlet, "gameCanvas");
    }

    /** Starts a fresh MIDlet with record stores of its own. */
    static Phone start() throws Exception {
        return start(new MemoryRecordStoreManager());
    }

    /**
     * Starts a fresh MIDlet on the given record stores, as org.microemu.app.Headless.main does
     * (--rms memory, the default device, the jar's MIDlet), so a second MIDlet can read what the
     * first one saved.
     */
    static Phone start(RecordStoreManager stores) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Common emulator = (Common) field(new Headless(), "emulator");
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--classpath",
                System.getProperty("game.jar", "target/gulostale.jar"), "GulosTale"));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(stores);
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(10);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** The record stores this MIDlet uses. */
    static RecordStoreManager stores() {
        return MIDletBridge.getRecordStoreManager();
    }

    /** True once the MIDlet has ended (its context is gone). */
    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    void stop() {
        try {
            call(midlet, "destroyApp", new Class[] {boolean.class}, Boolean.TRUE);
        } catch (Exception e) {
        }
    }

    // ---- keys and commands, as the phone hands them on
    /** Presses a key and lets the game loop see it for a few frames before it is let go. */
    void press(int key) throws Exception {
        call(canvas, "keyPressed", new Class[] {int.class}, key);
        frames(3);
        call(canvas, "keyReleased", new Class[] {int.class}, key);
    }

    void down(int key) throws Exception {
        call(canvas, "keyPressed", new Class[] {int.class}, key);
    }

    void up(int key) throws Exception {
        call(canvas, "keyReleased", new Class[] {int.class}, key);
    }

    /**
     * Presses key 5 (select, or enter a door) once the game takes input again. At a door the game
     * loop may take the press in the same frame as a launch (attackState 1) instead, as on a
     * phone; the next press ends the launch and the one after enters.
     */
    void select() throws Exception {
        waitFor("ready for input", () -> !bool("resetPending"));
        press(53);
        for (int i = 0; i < 3 && num("attackState") > 0; i++) {
            press(53);
            press(53);
        }
    }

    /** Fires the MIDlet's command whose static field in GulosTale is given: quitCommand, menuCommand or selectCommand. */
    void command(String which) throws Exception {
        Command c = (Command) staticField(midlet.getClass(), which);
        call(midlet, "commandAction", new Class[] {Command.class, Displayable.class}, c, canvas);
    }

    // ---- state of the running game
    int num(String name) throws Exception {
        return ((Number) field(canvas, name)).intValue();
    }

    boolean bool(String name) throws Exception {
        return (Boolean) field(canvas, name);
    }

    Object get(String name) throws Exception {
        return field(canvas, name);
    }

    void set(String name, Object value) throws Exception {
        Field f = find(canvas.getClass(), name);
        f.set(canvas, value);
    }

    /** Screen state and menu id. */
    int screen() throws Exception {
        return num("screenState");
    }

    int x() throws Exception {
        return num("playerX") >> 16;
    }

    int y() throws Exception {
        return num("playerY") >> 16;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        waitFor(what, 15000, check);
    }

    void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** Waits until the game has drawn n more frames. */
    void frames(int n) throws Exception {
        int to = num("frameCounter2") + n;
        waitFor(n + " frames", () -> num("frameCounter2") >= to || ended());
    }

    /** Writes a saved game in the layout GulosTale.saveGame uses: slot, boss flag, best counts and times. */
    static void save(RecordStoreManager stores, int chapter, int slot, boolean boss, byte[] counts, int[] times) throws Exception {
        RecordStore rs = stores.openRecordStore("GulosTale", true);
        rs.addRecord(new byte[] {(byte) chapter, (byte) slot, (byte) (boss ? 0 : 1)}, 0, 3);
        rs.addRecord(counts, 0, counts.length);
        byte[] t = new byte[times.length * 4];
        for (int i = 0; i < times.length; i++) {
            for (int b = 0; b < 4; b++) t[i * 4 + b] = (byte) (times[i] >> (24 - 8 * b));
        }
        rs.addRecord(t, 0, t.length);
        rs.closeRecordStore();
    }

    /** A record of a store as the game left it. */
    static byte[] record(RecordStoreManager stores, String store, int id) throws Exception {
        RecordStore rs = stores.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    /** Waits for the main menu: loading ends, the logo screen passes and menu 0 is up. */
    void toMenu() throws Exception {
        waitFor("the main menu", () -> screen() == 3 && num("menuId") == 0 && !bool("resetPending"));
    }

    /** Waits for the given screen state and menu id. */
    void toScreen(String what, int screen, int menuId) throws Exception {
        waitFor(what, () -> screen() == screen && num("menuId") == menuId);
    }

    /** Opens the pause menu with the Menu command and waits until it takes input. */
    void pauseMenu() throws Exception {
        command("menuCommand");
        waitFor("the pause menu", () -> screen() == 3 && num("menuId") == 1 && !bool("resetPending"));
    }

    /** Waits until a level is loaded and the hero has left the spawn state 8. */
    void toPlay() throws Exception {
        waitFor("play", () -> screen() == 7 && !bool("resetPending") && num("state") != 8 && num("state") != 9);
    }

    /** Holds a key until the check holds. */
    void hold(int key, String what, Check check) throws Exception {
        down(key);
        try {
            waitFor(what, check);
        } finally {
            up(key);
        }
    }

    // ---- reflection
    static Field find(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object field(Object o, String name) throws Exception {
        return find(o.getClass(), name).get(o);
    }

    static Object staticField(Class<?> c, String name) throws Exception {
        return find(c, name).get(null);
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name);
    }
}
