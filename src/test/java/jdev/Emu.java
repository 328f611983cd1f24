package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs jdev.CatMID in MicroEmulator's headless device inside the test JVM (records in
 * memory) and presses keys through the device, as a player does. One MIDlet per JVM, so the
 * build forks a fresh JVM for every test class.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    interface Cond {
        boolean holds();
    }

    private Emu() {
    }

    /** Starts the MIDlet and returns its canvas once it is on the display. */
    static GameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "jdev.CatMID"});
        final GameCanvas[] c = new GameCanvas[1];
        waitFor(new Cond() {
            public boolean holds() {
                Displayable d = MIDletBridge.getCurrentMIDlet() == null ? null
                        : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                c[0] = d instanceof GameCanvas ? (GameCanvas) d : null;
                return c[0] != null;
            }
        }, 10000);
        return c[0];
    }

    /** Starts the MIDlet, skips the splash and waits for the title menu. */
    static GameCanvas title() {
        final GameCanvas c = start();
        waitFor(new Cond() {
            public boolean holds() {
                return c.state == 0;
            }
        }, 5000);
        press(FIRE);
        waitFor(new Cond() {
            public boolean holds() {
                return c.state == 100 && c.board != null && get(c, "menuItems") != null;
            }
        }, 10000);
        return c;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game loop time to poll it. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(150);
        display().keyReleased(key);
        sleep(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Waits until the condition holds; false when the time ran out. */
    static boolean waitFor(Cond cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    /** Reads a field of the game that is private to its class. */
    static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
