/*
 * Drives the title menu, help and about screens with Emu key presses on one canvas, which is
 * brought to the title once and shared by all tests. Each test returns to state 100 before it
 * ends, so the next test starts from the title. The reach helper waits for a state, tap gives
 * brief presses for the scroll screens, and pick chooses a menu item by moving the cursor down
 * from 0.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, help and about, as a player runs them from one title screen. */
public class TitleTest {
    static GameCanvas c;

    @BeforeClass
    public static void toTitle() {
        c = Emu.title();
    }

    static int cursor() {
        return Emu.getInt(c, "cursor");
    }

    static boolean reach(final int state) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                // For the title state 100, it also waits until menuItems is built, so no key is
                // pressed before the menu exists.
                return c.state == state && (state != 100 || Emu.get(c, "menuItems") != null);
            }
        }, 3000);
    }

    /** A press shorter than one 50 ms poll: the scroll screens repeat a held key on every poll. */
    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emu.display().keyPressed(key);
            Emu.display().keyReleased(key);
            // The pause after each release lets the game act on one tap before the next.
            Emu.sleep(150);
        }
    }

    /** Moves the title cursor from 0 to item and picks it. */
    static void pick(int item) {
        Emu.press(Emu.DOWN, item);
        assertEquals(item, cursor());
        Emu.press(Emu.FIRE);
    }

    @Test
    public void titleCursorWrapsAndOnlyAPickLeavesIt() {
        assertEquals(5, ((String[]) Emu.get(c, "menuItems")).length);
        assertEquals(0, cursor());
        // Up from item 0 wraps to the last of the five items.
        Emu.press(Emu.UP);
        assertEquals(4, cursor());
        Emu.press(Emu.DOWN);
        assertEquals(0, cursor());
        // the title cannot be cancelled
        Emu.press(Emu.SOFT1);
        Emu.press(Emu.CLEAR);
        assertEquals(100, c.state);
        Emu.press(Emu.DOWN, 2);
        // The right soft key picks the item under the cursor, just as FIRE does.
        Emu.press(Emu.SOFT2);
        assertTrue(reach(2));
        Emu.press(Emu.FIRE);
        assertTrue(reach(100));
    }

    @Test
    public void helpScrollsItsPageLinesAndAnyActionKeyReturns() {
        // strings[3] was wrapped into pageLines once and dropped
        assertNull(c.strings[3]);
        assertEquals("帮助", c.pageLines[0]);
        pick(2);
        assertTrue(reach(2));
        int rows = Emu.getInt(c, "visibleCount");
        // With e.g. 20 page lines and 13 lines per screen, this gives 20 + 5 - 13 = 12 scroll
        // positions.
        assertEquals(c.pageLines.length + 5 - GameCanvas.screenHeight / c.lineHeight, rows);
        assertTrue(rows > 1);
        // At the top, up is clamped and does not wrap.
        tap(Emu.UP, 1);
        assertEquals(0, cursor());
        tap(Emu.DOWN, 1);
        assertEquals(1, cursor());
        // Tapping down more times than there are positions stops at the last one, rows - 1.
        tap(Emu.DOWN, rows);
        assertEquals(rows - 1, cursor());
        Emu.press(Emu.SOFT1);
        assertTrue(reach(100));
        pick(2);
        assertTrue(reach(2));
        Emu.press(Emu.CLEAR);
        assertTrue(reach(100));
    }

    @Test
    public void aboutShowsLayer3AndScrollsThenReturns() {
        pick(3);
        assertTrue(reach(3));
        // The about screen shows two layer entries, and leaving it empties the list again.
        assertEquals(2, c.listLayer.size());
        int rows = Emu.getInt(c, "visibleCount");
        assertTrue(rows > 0);
        tap(Emu.DOWN, rows);
        assertEquals(rows - 1, cursor());
        tap(Emu.UP, 1);
        assertEquals(rows - 2, cursor());
        Emu.press(Emu.SOFT2);
        assertTrue(reach(100));
        assertEquals(0, c.listLayer.size());
    }
}
