/*
 * Opens the title, moves UP to item 4 and picks it. The game thread must end within three seconds,
 * stopped must be true and CatMID's static instance must be cleared.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Quit: title item 4 saves the slot index and ends the MIDlet. */
public class QuitTest {
    @Test
    public void titleItem4EndsTheMidlet() throws Exception {
        final GameCanvas c = Emu.title();
        Thread game = (Thread) Emu.get(c, "gameThread");
        Emu.press(Emu.UP);
        assertEquals(4, Emu.getInt(c, "cursor"));
        Emu.press(Emu.FIRE);
        game.join(3000);
        assertFalse(game.isAlive());
        assertEquals(Boolean.TRUE, Emu.get(c, "stopped"));
        java.lang.reflect.Field f = CatMID.class.getDeclaredField("instance");
        f.setAccessible(true);
        assertNull(f.get(null));
    }
}
