package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause and resume (the music stops and comes back) and music on and off. Without a sound
 * device the player still reaches the started state; the emulator logs the missing line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    static GameCanvas c;
    static Board b;

    @BeforeClass
    public static void toMap() {
        c = Play.newGame();
        b = c.board;
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
    }

    /** Another screen comes up (a call, the phone's menu) and goes again. */
    static void interrupt(Runnable whileHidden) {
        Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        d.setCurrent(new Form("call"));
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.get(c, "paused") == Boolean.TRUE;
            }
        }, 2000));
        whileHidden.run();
        d.setCurrent(c);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.get(c, "paused") == Boolean.FALSE;
            }
        }, 2000));
    }

    static boolean playing() {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                Player p = b.musicPlayer;
                return p != null && p.getState() == Player.STARTED;
            }
        }, 2000);
    }

    static boolean dirty2() {
        return ((Boolean) Emu.get(b, "dirty2")).booleanValue();
    }

    @Test
    public void a_theMapTrackStopsWhileHiddenAndResumes() {
        // every frame on the map asks for track 0
        assertTrue(playing());
        assertEquals(0, b.currentMusic);
        interrupt(new Runnable() {
            public void run() {
                assertNull(b.musicPlayer);
            }
        });
        assertTrue(playing());
        assertEquals(0, b.currentMusic);
    }

    @Test
    public void b_musicOffStaysOffOnTheMapAndAfterAPause() {
        Emu.press(Emu.SOFT2);
        Play.box(c, 3);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        Emu.press(Emu.UP, 2);
        assertEquals(3, Play.state(c)[3]);
        Emu.press(Emu.FIRE, 2);
        assertFalse(dirty2());
        assertNull(b.musicPlayer);
        // on and off again with no player in between
        Emu.press(Emu.FIRE, 4);
        assertFalse(dirty2());
        Emu.press(Emu.UP);
        assertEquals(2, Play.state(c)[3]);
        Play.paint(c);
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 9));
        Emu.sleep(200);
        assertNull(b.musicPlayer);
        interrupt(new Runnable() {
            public void run() {
            }
        });
        assertNull(b.musicPlayer);
    }
}
