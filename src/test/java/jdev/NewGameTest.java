/*
 * Walks the title's new-game path and then the hub where the player builds a new lord: portrait
 * and name, troop type and points, drawn formations and tactics, and home city. It then starts the
 * campaign and quits back for a second new game. Tests run in name order and share the canvas and
 * board in static fields, each starting where the previous one stopped; b stays null until b_
 * creates the game. open and flags wrap the hub cursor and the record checks, and entry0 compares
 * painted pixels.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game and making a new lord, one player's way through the screens in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static GameCanvas c;
    static Board b;

    @BeforeClass
    public static void toTitle() {
        c = Emu.title();
    }

    /**
     * This is the cursor byte of the hub and command screens; open reads it to know how many DOWN
     * presses reach an option.
     */
    static int selector() {
        return b.packedByte(3, 0, false);
    }

    /** From the hub (screen 1), moves the selector to option and opens it. */
    static void open(int option, int screen) {
        assertTrue(Play.at(c, 1));
        // Presses DOWN option - selector() times, so it can only move downward. With the cursor at
        // 3 and option 1 the count is -2, no key is pressed and the assertion fails, which is why
        // d_ and f_ press UP first.
        Emu.press(Emu.DOWN, option - selector());
        assertEquals(option, selector());
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, screen));
    }

    /**
     * Sums the 16 fields from..from + 15 of entry 148, the new lord's record. f_ and g_ read 0
     * before the draw and 3 after it.
     */
    static int flags(int from) {
        int n = 0;
        for (int f = from; f < from + 16; f++)
            n += b.fieldValue(148, f, null, false);
        return n;
    }

    @Test
    public void a_cancellingTheDifficultyListGivesTheTitleBack() {
        // DOWN and FIRE open the difficulty list and CLEAR cancels it. No loading may have started
        // by then.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.CLEAR);
        assertTrue(Play.title(c));
        assertTrue(c.loadProgress <= 0);
    }

    @Test
    public void b_newGameTakesTheDifficultyAndOpensTheLordChoice() {
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // The list has three difficulties. DOWN and FIRE take the second, where Play.newGame takes
        // the first.
        assertEquals(3, ((String[]) Emu.get(c, "menuItems")).length);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 0));
        // The board is read only now, because the new game has just created it.
        b = c.board;
        assertEquals(1, b.mode);
        assertEquals(0, b.packedByte(1, 0, false));
        // the new lord's leader is as loyal as the six lords' leaders
        assertEquals(100, b.fieldValue(148, 2, null, false));
        // each lord's city count, shown next to its portrait
        byte[] counts = (byte[]) Emu.get(b, "bytes");
        // bytes holds 5 for each of the six lords.
        for (int i = 0; i < 6; i++)
            assertEquals(5, counts[i]);
        Play.paint(c);
    }

    @Test
    public void c_hubMenuPlaysTheNewLordAndComesBackFromEachOption() {
        // SOFT2 leaves the lord choice for the hub, screen 1, with the selection byte at 6 and
        // field 1 of entry 148 at 7.
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 1));
        assertEquals(6, b.packedByte(1, 0, false));
        assertEquals(7, b.fieldValue(148, 1, null, false));
        Play.paint(c);
        open(1, 4);
        // the back key must not reach the hub, where it would start the campaign
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
        // The pause gives any leaked key time to act before the screen and selector are checked
        // again.
        Emu.sleep(300);
        assertEquals(1, Play.screen(c));
        assertEquals(1, selector());
        // the record of the new lord
        Emu.press(Emu.SOFT2);
        // Screen 7 shows entry 148 in state[4], the same screen MapTest opens for a general.
        assertTrue(Play.at(c, 7));
        assertEquals(148, Play.state(c)[4]);
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
    }

    @Test
    public void d_portraitPartsCycleAndTheTypedNameIsTheLordsName() throws Exception {
        // Pressing UP as many times as the selector reads brings it back to 0, because open only
        // moves down.
        Emu.press(Emu.UP, selector());
        open(0, 2);
        Emu.press(Emu.RIGHT);
        // count packs the portrait parts as 3-bit fields. Bits 15-17 read 1 after RIGHT, and bits
        // 12-14 read 5 after DOWN and LEFT.
        assertEquals(1, b.count >> 15 & 7);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);
        assertEquals(5, b.count >> 12 & 7);
        Emu.press(Emu.DOWN, 4);
        assertEquals(5, selector());
        Play.paint(c);
        // FIRE on row 5 puts a Form on the display. The test fills its TextField and calls
        // commandAction with the OK command directly, and the name must land in labels[0] and in
        // entry 148's string.
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Form;
            }
        }, 3000));
        ((TextField) Emu.get(c, "nameField")).setString("刘备");
        c.commandAction((Command) Emu.get(c, "okCommand"), null);
        assertEquals("刘备", b.labels[0]);
        assertEquals("刘备", b.getString(148));
        assertTrue(Play.at(c, 2));
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
    }

    @Test
    public void e_troopTypeAndPointsFromAPoolOf30WithALimitOf100() {
        open(2, 3);
        // counter[2] is the pool of 30 points. Field 4 of entry 148 reads 1, then 2 after RIGHT.
        assertEquals(30, b.counter[2]);
        assertEquals(1, b.fieldValue(148, 4, null, false));
        Emu.press(Emu.RIGHT);
        assertEquals(2, b.fieldValue(148, 4, null, false));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT, 20);
        assertEquals(100, b.fieldValue(148, 5, null, false));
        assertEquals(10, b.counter[2]);
        Emu.press(Emu.RIGHT);
        assertEquals(c.lineAt(c.strings[14], 2), Play.dialog(c)[0]);
        Emu.press(Emu.FIRE);
        assertEquals(100, b.fieldValue(148, 5, null, false));
        // LEFT gives one point back, leaving 99 in the field and 11 in the pool.
        Emu.press(Emu.LEFT);
        assertEquals(99, b.fieldValue(148, 5, null, false));
        assertEquals(11, b.counter[2]);
        Play.paint(c);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 1));
        assertEquals(2, selector());
    }

    @Test
    public void f_threeFormationsAreDrawn() {
        Emu.press(Emu.UP);
        open(1, 4);
        assertEquals(0, flags(28));
        Emu.press(Emu.SOFT2);
        assertEquals(3, flags(28));
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
    }

    @Test
    public void g_threeTacticsAreDrawn() {
        open(3, 5);
        assertEquals(0, flags(12));
        Emu.press(Emu.SOFT2);
        assertEquals(3, flags(12));
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
        assertEquals(3, selector());
    }

    @Test
    public void h_homeCityIsOneOfTheEmptyCitiesAndTheCampaignStartsThere() {
        // The home city list has five rows, and the first starts with 30. DOWN and FIRE mark the
        // second row, after which accessField on 31 reads 7 in field 1 and field 3 of entry 148
        // reads 32.
        open(4, 6);
        int[][] grid = (int[][]) Emu.get(b, "grid");
        assertEquals(5, grid.length);
        assertEquals(30, grid[0][0]);
        Play.paint(c);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, grid[1][1]);
        assertEquals(7, b.accessField(31, 1, null, false));
        assertEquals(32, b.fieldValue(148, 3, null, false));
        // the city's details and back: the choice stays marked
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 8));
        assertEquals(31, Play.state(c)[4]);
        Play.paint(c);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 6));
        assertEquals(1, ((int[][]) Emu.get(b, "grid"))[1][1]);
        // From the hub, SOFT1 starts the campaign. The map opens on city 31 with direction 7 and
        // the same 190 and 1 in bytes 4 and 5 that MapTest sees after a lord is chosen from the
        // list.
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 1));
        assertEquals(4, selector());
        Emu.press(Emu.SOFT1);
        assertTrue(Play.at(c, 9));
        assertEquals(7, b.direction);
        assertEquals(31, b.bounds[2]);
        assertEquals(190, b.packedByte(4, 0, false));
        assertEquals(1, b.packedByte(5, 0, false));
        Play.paint(c);
        // the home city is the new lord's: its command screen opens at the first category
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        assertEquals(0, selector());
        Play.paint(c);
    }

    @Test
    public void i_secondNewGameStartsWithAnEmptyName() {
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 9));
        Emu.press(Emu.SOFT2);
        Play.box(c, 3);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        // Four DOWN presses from row 0 reach row 4.
        Emu.press(Emu.DOWN, 4);
        // the quit row, its question and yes
        Emu.press(Emu.FIRE, 3);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return c.state == 100 && Emu.get(c, "menuItems") != null;
            }
        }, 3000));
        // DOWN, FIRE, FIRE is Play.newGame's path. labels[0] must be empty again, although d_
        // stored a name there.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 0));
        assertEquals("", b.labels[0]);
    }

    /** Paints the draw screen with only field on among from..from + 15; the pixels of entry 0. */
    static int[] entry0(int from, int field) {
        // Writes 1 to the one field equal to field and 0 to the rest. A field of -1 matches none
        // of them, which gives the all-off picture.
        for (int f = from; f < from + 16; f++)
            b.fieldValue(148, f, new int[] {f == field ? 1 : 0}, true);
        Image img = Play.paint(c);
        int[] px = new int[32 * 20];
        // Copies the 32 by 20 block at x 20, y 31 into px: 640 ints with a row length of 32.
        img.getRGB(px, 0, 32, 20, 31, 32, 20);
        return px;
    }

    @Test
    public void j_theDrawScreensLightEntry0FromTheFieldTheRecordReads() {
        Emu.press(Emu.SOFT2);
        open(1, 4);
        // the record and the battle read entry i from field base + 15 - i
        assertFalse(Arrays.equals(entry0(28, -1), entry0(28, 43)));
        Emu.press(Emu.SOFT1);
        open(3, 5);
        assertFalse(Arrays.equals(entry0(12, -1), entry0(12, 27)));
    }
}
