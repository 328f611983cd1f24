/*
 * Drives one new game through the lord choice and onto the strategy map, then through the city
 * quick panel, the city and general detail screens and the four command pages. The tests run in
 * name order and share the canvas and board set up once, so each one starts on the screen and
 * cursor city the previous one left, and a failure early on carries into the later tests.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Choosing a lord and the strategy map, one player's way through them in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameCanvas c;
    static Board b;

    @BeforeClass
    public static void toLordChoice() {
        c = Play.newGame();
        b = c.board;
    }

    /**
     * This is the command screen's selector byte. e_ sees it at 8 on the general details and back
     * at 0 after SOFT1, and f_ sees it follow each box category from 0 to 3.
     */
    static int selector() {
        return b.packedByte(3, 0, false);
    }

    @Test
    public void a_theChosenLordStartsInItsLeadersCity() {
        // On the lord choice, RIGHT and DOWN bring the selection byte to 4 and UP brings it back
        // to 3, which FIRE then takes.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.DOWN);
        assertEquals(4, b.packedByte(1, 0, false));
        Emu.press(Emu.UP);
        assertEquals(3, b.packedByte(1, 0, false));
        Play.paint(c);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
        assertEquals(4, b.direction);
        assertEquals(3, b.bounds[2]);
        assertEquals(190, b.packedByte(4, 0, false));
        assertEquals(1, b.packedByte(5, 0, false));
        Play.paint(c);
    }

    @Test
    public void b_cursorJumpsFromCityToCityAndTheViewFollows() {
        // This is the view offset at setup. RIGHT moves the cursor from city 3 to 4 and two more
        // presses take it to 6. DOWN from 6 lands on 13 and UP returns it to 6.
        assertEquals(-22, b.bounds[6]);
        Emu.press(Emu.RIGHT);
        assertEquals(4, b.bounds[2]);
        Emu.press(Emu.RIGHT, 2);
        assertEquals(6, b.bounds[2]);
        // the view scrolled to the map's right edge: 176 - 240
        assertEquals(-64, b.bounds[6]);
        Emu.press(Emu.DOWN);
        assertEquals(13, b.bounds[2]);
        Emu.press(Emu.UP);
        assertEquals(6, b.bounds[2]);
        Play.paint(c);
    }

    @Test
    public void c_quickInfoHidesForeignStatsUnlessScouted() {
        // FIRE opens the quick panel and sets bounds[3] to 1. While cellFlags[6] is 0, moved stays
        // false.
        Emu.press(Emu.FIRE);
        assertEquals(1, b.bounds[3]);
        assertFalse(b.moved);
        Play.paint(c);
        // the open panel holds the cursor
        Emu.press(Emu.LEFT);
        assertEquals(6, b.bounds[2]);
        Emu.press(Emu.FIRE);
        assertEquals(0, b.bounds[3]);
        // Once cellFlags[6] is 1, opening the panel again sets moved. The last FIRE closes the
        // panel for the next test.
        b.cellFlags[6] = 1;
        Emu.press(Emu.FIRE);
        assertTrue(b.moved);
        Emu.press(Emu.FIRE);
    }

    @Test
    public void d_cityDetailsTabsAndItsGenerals() {
        // The '*' key opens the city details, screen 8. state[4] holds city 6 and state[5] the
        // screen it came from: 9 here, and 10 when e_ opens the general details from the command
        // screen.
        Emu.press('*');
        assertTrue(Play.at(c, 8));
        short[] s = Play.state(c);
        assertEquals(6, s[4]);
        assertEquals(9, s[5]);
        // grid2 lists five rows, and the entry in each row's column 0 reads 7 in field 3.
        int[][] list = (int[][]) Emu.get(b, "grid2");
        assertEquals(5, list.length);
        for (int i = 0; i < list.length; i++)
            assertEquals(7, b.fieldValue(list[i][0], 3, null, false));
        Play.paint(c);
        Emu.press(Emu.DOWN, 2);
        assertEquals(2, s[3]);
        Emu.press(Emu.RIGHT, 2);
        assertEquals(1, s[6]);
        assertEquals(1, b.items[0]);
        Emu.press(Emu.DOWN);
        assertEquals(1, b.items[1]);
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 9));
        assertEquals(6, b.bounds[2]);
    }

    @Test
    public void e_generalDetailsFourTabsAndBackToTheSameRow() {
        // LEFT three times goes back from city 6 to city 3, where SOFT2 opens the 2x2 command box.
        Emu.press(Emu.LEFT, 3);
        assertEquals(3, b.bounds[2]);
        Emu.press(Emu.SOFT2);
        Play.box(c, 0);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, Play.state(c)[6]);
        int[][] grid = (int[][]) Emu.get(b, "grid");
        Emu.press('*');
        assertTrue(Play.at(c, 7));
        short[] s = Play.state(c);
        assertEquals(grid[0][0], s[4]);
        assertEquals(10, s[5]);
        for (int tab = 1; tab < 4; tab++) {
            Emu.press(Emu.DOWN);
            assertEquals(tab, s[3]);
            Play.paint(c);
        }
        Emu.press(Emu.RIGHT);
        assertEquals(8, selector());
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 10));
        assertEquals(0, selector());
        assertEquals(1, Play.state(c)[3]);
        Play.paint(c);
    }

    @Test
    public void f_fourCommandPagesOfFiveRows() {
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 9));
        // For each category p, SOFT2 turns on box mode (state[4] is 1) and FIRE opens the command
        // screen with the selector at p. Five DOWN presses give rows 1, 2, 3, 4 and then 0,
        // because 5 % 5 wraps back to the top.
        for (int p = 0; p < 4; p++) {
            Emu.press(Emu.SOFT2);
            assertEquals(1, Play.state(c)[4]);
            Play.box(c, p);
            Emu.press(Emu.FIRE);
            assertTrue(Play.at(c, 10));
            assertEquals(p, selector());
            for (int row = 1; row <= 5; row++) {
                Emu.press(Emu.DOWN);
                assertEquals(row % 5, Play.state(c)[3]);
                Play.paint(c);
            }
            Emu.press(Emu.SOFT2);
            assertTrue(Play.at(c, 9));
        }
    }
}
