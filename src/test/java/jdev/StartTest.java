package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start, as a player runs it; the title menu is in TitleTest, which starts at the title. */
public class StartTest {
    @Test
    public void splashCountsDownAndAKeyShortensIt() {
        final GameCanvas c = Emu.start();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                int t = Emu.getInt(c, "frameTick");
                return t < 10 && t > 2;
            }
        }, 3000));
        assertEquals(0, c.state);
        long t = System.currentTimeMillis();
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return c.state == 100;
            }
        }, 3000));
        assertTrue(System.currentTimeMillis() - t < 2500);
    }
}
