/*
 * Follows one player's path through the save slots: cancelling out of the slot menu, an empty slot
 * that leads to a new game, saving to slot 1, loading it back after a turn, quitting to the title
 * and continuing from the saved slot. The tests run in name order on shared static state. c_
 * stores the city, gold and lord name it saved, and d_ and f_ compare the loaded game against
 * them. systemRow is the route from the map to a row of the system command page.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue from the title, save, load during play and quit to the title, one
 * player's way through them in order (the record store lives in memory for this JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameCanvas c;
    static Board b;
    /**
     * These are filled by c_ at save time and read by d_ and f_ after each load.
     */
    static int savedCity, savedGold;
    static String savedName;

    @BeforeClass
    public static void toTitle() {
        c = Emu.title();
        b = c.board;
    }

    static String line(int group, int n) {
        return c.lineAt(c.strings[group], n);
    }

    static String[] menu() {
        return (String[]) Emu.get(c, "menuItems");
    }

    /**
     * Reads field 2 of the city under the map cursor. The turn in d_ must change it, and each load
     * must bring it back.
     */
    static int gold() {
        return b.accessField(b.bounds[2], 2, null, false);
    }

    /** From the map: the command pages at page 3 ("system"), row r. */
    static void systemRow(int r) {
        Emu.press(Emu.SOFT2);
        Play.box(c, 3);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        // Rows wrap after 4, so DOWN reaches any r from 0 to 4; r must lie in that range.
        while (Play.state(c)[3] != r)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
    }

    @Test
    public void a_cancellingTheSlotMenuOrItsDifficultyListGivesTheTitleBack() {
        // FIRE on the first title item opens the slot menu and SOFT1 closes it. Three FIREs then
        // open the menu, pick empty slot 1 and dismiss its notice, reaching the difficulty list
        // from strings[22], which CLEAR cancels.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT1);
        assertTrue(Play.title(c));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertArrayEquals(c.splitLines(c.strings[22]), menu());
        Emu.press(Emu.CLEAR);
        assertTrue(Play.title(c));
    }

    @Test
    public void b_anEmptySlotSaysSoAndOffersTheNewGameMenu() {
        Emu.press(Emu.FIRE);
        assertArrayEquals(new String[] {line(4, 7) + "1", line(4, 7) + "2"}, menu());
        Emu.press(Emu.FIRE);
        assertEquals(line(4, 2), Play.dialog(c)[0]);
        Emu.press(Emu.FIRE);
        assertArrayEquals(c.splitLines(c.strings[22]), menu());
        // The first difficulty opens the lord choice, and FIRE takes the lord under the cursor to
        // reach the map.
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 0));
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
    }

    @Test
    public void c_saveWritesSlot1AndTheIndexTheNextStartReads() {
        savedCity = b.bounds[2];
        savedGold = gold();
        savedName = b.getString(44);
        // music off: the index record keeps that setting too
        systemRow(3);
        // Together with systemRow's own FIRE, this makes the two presses that turn the music off
        // in MusicTest.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 9));
        // Row 1 and one more FIRE save into slot 1.
        systemRow(1);
        Emu.press(Emu.FIRE);
        assertTrue(b.recordIds[1] > 1);
        assertEquals(savedName, b.names[1]);
        // 190 sits in the low bits and 1 from bit 10 up: 190 + 1024 = 1214.
        assertEquals(190 | 1 << 10, b.codes[1]);
        Play.paint(c);
        // what the next start reads from the index record
        Board next = new Board(c, 0);
        next.loadIndexRecord();
        assertArrayEquals(new int[] {-1, b.recordIds[1], -1, -1}, next.recordIds);
        assertArrayEquals(b.names, next.names);
        assertArrayEquals(b.codes, next.codes);
        assertEquals(Boolean.FALSE, Emu.get(next, "dirty2"));
    }

    @Test
    public void d_loadDuringPlayBringsBackTheSavedMap() {
        // end the turn: the month passes and the city's income and upkeep change its gold
        Emu.press(Emu.UP);
        // The wait ends once byte 5 has gone from 1 to 2 and direction is 1, within ten seconds.
        Emu.press(Emu.FIRE, 2);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                // the computer lords' reports wait for a key
                if (Play.dialog(c) != null)
                    Emu.press(Emu.FIRE);
                return b.packedByte(5, 0, false) == 2 && b.direction == 1;
            }
        }, 10000));
        assertTrue(Play.at(c, 9));
        assertTrue(gold() != savedGold);
        // Row 2 and FIRE load slot 1. Byte 5 goes back to 1, the city and gold equal the saved
        // values, and busy is cleared.
        systemRow(2);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
        assertFalse(b.busy);
        assertEquals(1, b.packedByte(5, 0, false));
        assertEquals(savedCity, b.bounds[2]);
        assertEquals(savedGold, gold());
        Play.paint(c);
    }

    @Test
    public void e_quitToTitleAsksFirstAndLeavesTheLoopRunning() {
        systemRow(4);
        Emu.press(Emu.FIRE);
        assertEquals(line(7, 0), Play.dialog(c)[0]);
        Emu.press(Emu.SOFT2);
        assertTrue(Play.at(c, 10));
        Emu.press(Emu.FIRE);
        assertEquals(line(7, 0), Play.dialog(c)[0]);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return c.state == 100 && menu() != null;
            }
        }, 3000));
        // Back on the title, the board's entries are emptied and the main layer holds the title
        // picture. 300 ms later paused is still false, so the loop keeps running.
        assertArrayEquals(c.splitLines(c.strings[0]), menu());
        assertEquals(0, b.entries.size());
        assertTrue(c.mainLayer.size() > 0);
        Emu.sleep(300);
        assertEquals(Boolean.FALSE, Emu.get(c, "paused"));
    }

    @Test
    public void f_continueShowsTheSavedLordAndDateAndLoadsTheGame() {
        Emu.press(Emu.FIRE);
        String saved = c.formatText(line(4, 6), new String[] {savedName, "190", "1"});
        assertArrayEquals(new String[] {saved, line(4, 7) + "2"}, menu());
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
        assertFalse(b.busy);
        assertEquals(savedCity, b.bounds[2]);
        assertEquals(savedGold, gold());
        Play.paint(c);
    }
}
