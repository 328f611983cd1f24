package jdev;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ending the turn, the computer lords' turns and the month's upkeep, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    static GameCanvas c;
    static Board b;
    /** Each report shown, after the number of the lord whose turn it was. */
    static StringBuffer reports = new StringBuffer();

    @BeforeClass
    public static void startAsLord1() {
        c = Play.newGame();
        b = c.board;
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 9));
    }

    static int month() {
        return b.packedByte(5, 0, false);
    }

    /** Page 3 row 0, then the reports are read and closed until the player's turn is back. */
    static void endTurn() {
        final int m = month();
        Emu.press(Emu.SOFT2);
        Play.box(c, 3);
        Emu.press(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                String[] d = Play.dialog(c);
                if (d != null) {
                    reports.append(b.direction).append(':');
                    for (int i = 0; i < d.length; i++)
                        reports.append(d[i]);
                    reports.append('\n');
                    Emu.press(Emu.FIRE);
                }
                return c.state == 100 || month() != m && b.direction == 1 && Play.at(c, 9);
            }
        }, 30000));
    }

    static int[] generals(int city) {
        return b.filterIndices(false, 3, city + 1, 0, false, false, 0, null, false);
    }

    @Test
    public void a_endTurnGoesRoundTheLordsAndAMonthPasses() {
        int gold = b.accessField(0, 2, null, false);
        int paid = generals(0).length;
        endTurn();
        assertEquals(2, month());
        assertEquals(190, b.packedByte(4, 0, false));
        // January had no income: only the salaries of city 0
        assertEquals(gold - 100 * paid, b.accessField(0, 2, null, false));
        Play.paint(c);
    }

    @Test
    public void b_computerLordsReportTheirTurnsAndTakeEmptyCities() {
        for (int round = 0; round < 5 && !taken(); round++)
            endTurn();
        assertTrue(taken());
        String[] lines = reports.toString().split("\n");
        boolean occupied = false;
        for (int i = 0; i < lines.length; i++) {
            int lord = lines[i].charAt(0) - '0';
            if (lines[i].indexOf("君主") < 0)
                continue;
            // a report belongs to the lord whose turn it is, never to the player
            assertTrue(lord >= 2 && lord <= 6);
            assertTrue(lines[i].startsWith(lord + ":" + b.getString(b.tableValue(lord, 0, false))));
            occupied |= lines[i].indexOf("君主占领") >= 0;
        }
        assertTrue(occupied);
    }

    static boolean taken() {
        for (int city = 30; city < 35; city++)
            if (b.accessField(city, 1, null, false) != 0)
                return true;
        return false;
    }

    @Test
    public void c_monthUpkeepIncomeStaminaSkillsAndPrices() {
        b.packedByte(5, 3, true);
        int[] in0 = generals(0);
        int g = in0[0];
        int[] v = {0};
        b.fieldValue(g, 8, new int[] {50}, true);
        b.fieldValue(g, 9, new int[] {100}, true);
        for (int f = 12; f < 44; f++)
            b.fieldValue(g, f, v, true);
        for (int k = 0; k < 35; k++)
            b.buffer2[k] = 0;
        int gold = b.accessField(0, 2, null, false);
        int food = b.accessField(0, 5, null, false);
        int people = b.accessField(0, 7, null, false);
        endTurn();
        assertEquals(4, month());
        // April brings the commerce income on top of the salaries
        assertTrue(b.accessField(0, 2, null, false) > gold - 100 * in0.length);
        assertEquals(food - people / 500, b.accessField(0, 5, null, false));
        assertEquals(60, b.fieldValue(g, 8, null, false));
        // experience 100 turns into one new skill
        assertEquals(0, b.fieldValue(g, 9, null, false));
        int skills = 0;
        for (int f = 12; f < 44; f++)
            skills += b.fieldValue(g, f, null, false);
        assertEquals(1, skills);
        for (int k = 0; k < 35; k++) {
            assertTrue((b.buffer2[k] & 31) >= 1);
            assertTrue((b.buffer2[k] >> 5 & 7) >= 1);
        }
    }

    @Test
    public void ca_aCityTakenWithoutABattleGainsTheFullShareOfLargeGoldAndFood() throws Exception {
        // city 29 (lord 6) sends all its generals into city 30, its empty first neighbour, and
        // with them its 100000 gold and food, more than a short holds; 30's other neighbours, 23
        // and 31, are lord 6's too and have no generals, so they take no step
        int[] cities = {23, 29, 31};
        for (int i = 0; i < cities.length; i++)
            b.accessField(cities[i], 1, new int[] {6}, true);
        b.accessField(30, 1, new int[] {0}, true);
        b.accessField(29, 2, new int[] {100000}, true);
        b.accessField(29, 5, new int[] {100000}, true);
        int[][] lists = {{29, 64, 99, 134}, generals(23), generals(29), generals(30), generals(31)};
        for (int l = 0; l < lists.length; l++)
            for (int i = 0; i < lists[l].length; i++) {
                b.fieldValue(lists[l][i], 1, new int[] {6}, true);
                b.fieldValue(lists[l][i], 3, new int[] {30}, true);
                b.fieldValue(lists[l][i], 10, new int[] {0}, true);
            }
        int[] sent = generals(29);
        int gold = b.accessField(30, 2, null, false), food = b.accessField(30, 5, null, false);
        // every roll 81: a general goes (over 80) and the empty city is taken (over 50)
        CommandTest.b = b;
        CommandTest.random(new Random() {
            public int nextInt() {
                return 81;
            }
        });
        endTurn();
        CommandTest.random(new Random());
        assertEquals(6, b.accessField(30, 1, null, false));
        assertEquals(sent.length, generals(30).length);
        assertTrue(b.accessField(30, 2, null, false) > gold + 90000);
        assertTrue(b.accessField(30, 5, null, false) > food + 90000);
    }

    /**
     * Makes lord's leader a captive and frees its other generals: no one can succeed him. Every
     * general is made fully loyal, so no attacker caught in the lord's cities joins the lord.
     */
    static void noSuccessor(int lord) {
        int leader = b.tableValue(lord, 0, false);
        int[] all = b.filterIndices(false, 1, lord, 0, false, false, 0, null, false);
        for (int i = 0; i < all.length; i++)
            b.fieldValue(all[i], 1, new int[] {0}, true);
        b.fieldValue(leader, 1, new int[] {8}, true);
        for (int g = 0; g < 148; g++)
            b.fieldValue(g, 2, new int[] {100}, true);
    }

    @Test
    public void d_aLordWithoutSuccessorDropsOut() {
        String name = b.getString(b.tableValue(2, 0, false));
        noSuccessor(2);
        endTurn();
        assertEquals(-1, b.tableValue(2, 0, false));
        assertTrue(reports.toString().indexOf("无人继任！" + name + "退出争霸") >= 0);
        int[] left = b.filterIndices(true, 1, 2, 0, false, false, 0, null, false);
        assertEquals(0, left.length);
        assertEquals(101, c.state);
    }

    @Test
    public void e_theCampaignEndsWhenThePlayersLordDropsOut() {
        noSuccessor(1);
        endTurn();
        assertEquals(100, c.state);
    }
}
