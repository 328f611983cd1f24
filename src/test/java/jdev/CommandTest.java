/*
 * Drives one shared game through key taps on the emulated display to give each order of the city
 * command screen, then checks the board fields the order changed. The game is started once and
 * kept by all tests, which run in name order; each test first calls fresh() to reset city 0 and
 * its generals, so earlier orders leave no mark on the values checked. A test opens a page and row
 * with open(), steps through its prompts with tap() and answer(), and most end with map() to
 * return to the map, the state the next open() starts from. Board tables and counters are read
 * through Emu.get and the field accessors.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The orders of the city command screen, given by lord 1 in its city 0, and the same
 * orders given by the computer (a delegated city). Each order starts from the same city:
 * its generals idle with 80 stamina, 1000 gold, 5000 food.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandTest {
    /**
     * The one canvas and board every test acts on; anything fresh() does not reset carries over
     * from test to test.
     */
    static GameCanvas c;
    static Board b;

    /**
     * Taps fire once past the opening screen and requires state 9 with bounds[2] at 0 before any
     * test runs.
     */
    @BeforeClass
    public static void startAsLord1() {
        c = Play.newGame();
        b = c.board;
        tap(Emu.FIRE);
        assertTrue(Play.at(c, 9));
        assertEquals(0, b.bounds[2]);
    }

    /** Resets city 0 and its generals; returns the generals. */
    static int[] fresh() {
        // Per the doc comment, these arguments select city 0's generals, so the resets below reach
        // exactly the generals the orders can pick.
        int[] gs = b.filterIndices(false, 3, 1, 0, false, false, 0, null, false);
        for (int i = 0; i < gs.length; i++) {
            // field 6's setter also writes field 8, so stamina comes after it
            gen(gs[i], 6, 50);
            gen(gs[i], 8, 80);
            // Field 2 is the loyalty the reward and lure tests check, field 7 the soldiers, field
            // 10 the order kind (0 is idle and busy generals leave the lists), field 11 the months
            // an order still runs.
            gen(gs[i], 2, 80);
            gen(gs[i], 7, 1000);
            gen(gs[i], 10, 0);
            gen(gs[i], 11, 0);
        }
        // Element f-1 goes to city field f: owner 1, gold 1000, loyalty 50, agriculture 100, food
        // 5000, commerce 100, people 100000, governor flag 0, reserve soldiers 2000.
        int[] city = {1, 1000, 50, 100, 5000, 100, 100000, 0, 2000};
        for (int f = 1; f <= 9; f++)
            b.accessField(0, f, new int[] {city[f - 1]}, true);
        return gs;
    }

    /**
     * Writes a general's field: a value array with true stores, while the getter below passes null
     * with false to read.
     */
    static void gen(int id, int field, int value) {
        b.fieldValue(id, field, new int[] {value}, true);
    }

    static int gen(int id, int field) {
        return b.fieldValue(id, field, null, false);
    }

    static int city(int id, int field) {
        return b.accessField(id, field, null, false);
    }

    /** From the map: command page p, row r, entered. */
    static void open(int p, int r) {
        // SOFT2 opens the page box, Play.box picks page p and fire enters the command page (state
        // 10); the row is then reached with r downs.
        tap(Emu.SOFT2);
        Play.box(c, p);
        tap(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        tap(Emu.DOWN, r);
        // Row 4 of page 1 is entered with SOFT1 rather than fire; every entered row must leave
        // phase 1.
        tap(r == 4 && p == 1 ? Emu.SOFT1 : Emu.FIRE);
        assertEquals(1, phase());
    }

    static int phase() {
        // Phase is element 6 of the play state: 1 inside a row, 0 back on the row list.
        return Play.state(c)[6];
    }

    static int[][] table(String name) {
        return (int[][]) Emu.get(b, name);
    }

    static int[] counts() {
        return (int[]) Emu.get(b, "counts2");
    }

    /** Back from the command page (its row left) to the map. */
    static void map() {
        assertEquals(0, phase());
        tap(Emu.SOFT2);
        assertTrue(Play.at(c, 9));
    }

    /** Waits for the text box, answers it with keys and returns its text. */
    static String answer(int... keys) {
        // The box may appear after several game ticks, so this waits up to five seconds instead of
        // reading at once.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Play.dialog(c) != null;
            }
        }, 5000));
        String[] d = Play.dialog(c);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < d.length; i++)
            s.append(d[i]);
        // the box slides in and clears the keys pressed before it stops
        Emu.sleep(400);
        for (int i = 0; i < keys.length; i++)
            tap(keys[i]);
        final String[] shown = d;
        // Compares by identity, so any new line array, even with the same text, or no box at all,
        // ends the wait.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Play.dialog(c) != shown;
            }
        }, 3000));
        // the handler goes on after the box
        Emu.sleep(200);
        return s.toString();
    }

    /** Presses and releases a key at once: the game sees it exactly once (a held key repeats). */
    static void tap(int key) {
        Emu.display().keyPressed(key);
        Emu.display().keyReleased(key);
        // The pause lets the game loop take the key before the next one comes.
        Emu.sleep(250);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++)
            tap(key);
    }

    static String close() {
        return answer(Emu.FIRE);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            tap(digits.charAt(i));
    }

    /** Page 3 row 0, the reports closed until the player's next month has begun. */
    static void endTurn() {
        // Keeps the month byte so the wait below can tell that a new month has begun.
        final int m = b.packedByte(5, 0, false);
        tap(Emu.SOFT2);
        Play.box(c, 3);
        tap(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                if (Play.dialog(c) != null)
                    tap(Emu.FIRE);
                // Any report box met while waiting is closed with fire; the turn ends only when
                // the month changed, direction is 1 and the map is shown again.
                return b.packedByte(5, 0, false) != m && b.direction == 1 && Play.at(c, 9);
            }
        }, 60000));
    }

    static void random(Random r) throws Exception {
        // The board's private generator is swapped by reflection so the computer's rolls can be
        // fixed.
        Field f = Board.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(b, r);
    }

    @Test
    public void a_commerceFor100GoldEachAndNotWithout() {
        // With 50 gold against the 100 the order costs, the order is refused, returns to phase 0
        // and leaves commerce, gold and the general untouched.
        fresh();
        b.accessField(0, 2, new int[] {50}, true);
        open(0, 0);
        int g = table("grid")[0][0];
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertEquals("金钱不够", close());
        assertEquals(0, phase());
        assertEquals(100, city(0, 6));
        assertEquals(50, city(0, 2));
        assertEquals(0, gen(g, 10));

        b.accessField(0, 2, new int[] {1000}, true);
        // Three fires: one enters the row again, one picks the general, one confirms; gold falls
        // 1000 to 900 and the general's stamina 80 to 70.
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertTrue(close().startsWith(b.getString(g)));
        assertEquals(900, city(0, 2));
        // a fifth of field 6 (50)
        assertEquals(110, city(0, 6));
        assertEquals(1, gen(g, 10));
        assertEquals(70, gen(g, 8));
        // a busy general leaves the lists
        int[][] grid = table("grid");
        for (int i = 0; i < grid.length; i++)
            assertTrue(grid[i][0] != g);
        map();
    }

    @Test
    public void b_agricultureNeedsAnIdleGeneral() {
        int[] gs = fresh();
        // Every general busy (kind 5) leaves the list empty, and fire then leaves the row without
        // any change.
        for (int i = 0; i < gs.length; i++)
            gen(gs[i], 10, 5);
        open(0, 1);
        assertEquals(0, table("grid").length);
        tap(Emu.FIRE);
        assertEquals(0, phase());
        assertEquals(100, city(0, 4));

        fresh();
        // Moving off and back onto row 1 rebuilds its list from the reset generals.
        tap(Emu.UP);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        int g = table("grid")[0][0];
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        close();
        assertEquals(900, city(0, 2));
        assertEquals(110, city(0, 4));
        assertEquals(100, city(0, 6));
        assertEquals(2, gen(g, 10));
        map();
    }

    @Test
    public void c_buyFoodAtTheMarketPriceUpToTheGold() {
        fresh();
        // price 10, cut by (2 + 1) tenths to 7 when paying gold
        b.buffer2[0] = 0x4A;
        int people = city(0, 7);
        open(0, 2);
        tap(Emu.FIRE);
        // DOWN then fire takes the second option, recorded as counts[1] = 1, with the price 7 in
        // counts[2].
        answer(Emu.DOWN, Emu.FIRE);
        assertEquals(1, counts()[1]);
        assertEquals(7, counts()[2]);
        int g = table("grid")[0][0];
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertEquals(g, counts()[3]);
        // Typing 1000 then 0 asks for 10000, more than the gold pays, so the box reports the
        // shortage and the amount stays at 1000, all the gold; confirming then spends it and adds
        // 700 food.
        type("1000");
        type("0");
        assertEquals("金钱不足", close());
        assertEquals(1000, counts()[0]);
        tap(Emu.FIRE);
        close();
        assertEquals(0, phase());
        assertEquals(0, city(0, 2));
        // 700 bought; no month passes, so the people eat nothing
        assertEquals(5000 + 700, city(0, 5));
        assertEquals(people, city(0, 7));
        assertEquals(3, gen(g, 10));
        map();
    }

    @Test
    public void d_aGovernorGivesTheComputersOrdersUntilTakenBack() throws Exception {
        int[] gs = fresh();
        open(0, 3);
        // Fire on this row sets city field 8 to 1, putting the city under a governor.
        tap(Emu.FIRE);
        assertEquals(1, city(0, 8));
        map();
        int troops = 0;
        for (int i = 0; i < gs.length; i++)
            troops += gen(gs[i], 7);
        // every roll 90: the computer picks every idle general (roll > 80)
        random(new Random() {
            public int nextInt() {
                return 90;
            }
        });
        try {
            endTurn();
        } finally {
            random(new Random());
        }
        // planTurn ran city 0 after the month's upkeep: plan 2 first gives soldiers (kind 12)
        int after = 0;
        for (int i = 0; i < gs.length; i++) {
            assertEquals(13, gen(gs[i], 10));
            after += gen(gs[i], 7);
        }
        assertEquals(0, city(0, 9));
        // All 2000 reserve soldiers go to the generals and the reserve falls to 0.
        assertEquals(troops + 2000, after);

        open(0, 3);
        tap(Emu.FIRE);
        assertEquals(0, city(0, 8));
        map();
    }

    @Test
    public void e_reliefFoodUpToTheStore() {
        fresh();
        open(0, 4);
        int g = table("grid")[0][0];
        // counts[0] starts at 0; typing 10000 is cut to 1000, which takes 1000 food from the store
        // and raises loyalty from 50 to 60.
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertEquals(0, counts()[0]);
        type("1000");
        type("0");
        close();
        assertEquals(1000, counts()[0]);
        tap(Emu.FIRE);
        close();
        assertEquals(4000, city(0, 5));
        // 1 loyalty for each 100 food
        assertEquals(60, city(0, 3));
        assertEquals(5, gen(g, 10));
        map();
    }

    /**
     * A general is free when field 1 is 0; field 3 holds the city one-based, so city + 1; the loop
     * runs over 148 generals.
     */
    static int freeIn(int city) {
        int n = 0;
        for (int i = 0; i < 148; i++)
            if (gen(i, 1) == 0 && gen(i, 3) == city + 1)
                n++;
        return n;
    }

    @Test
    public void f_searchBringsAFreeGeneralIntoTheCity() {
        int[] gs = fresh();
        int before = freeIn(0);
        // Field 6 is set to 0 so the search finds nothing; stamina is set after it again since
        // field 6's setter also writes field 8.
        for (int i = 0; i < gs.length; i++) {
            gen(gs[i], 6, 0);
            gen(gs[i], 8, 80);
        }
        open(1, 0);
        int g = table("grid")[0][0];
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertEquals(b.getString(g) + "一无所获", close());
        assertEquals(before, freeIn(0));
        assertEquals(6, gen(g, 10));

        for (int i = 0; i < gs.length; i++) {
            gen(gs[i], 6, 100);
            gen(gs[i], 8, 80);
        }
        tap(Emu.FIRE);
        g = table("grid")[0][0];
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        String text = close();
        assertTrue(text, text.startsWith(b.getString(g) + "找到了"));
        assertEquals(before + 1, freeIn(0));
        map();
    }

    @Test
    public void g_recruitAFreeGeneralOfTheCity() {
        int[] gs = fresh();
        // general 30 is free, in unowned city 30
        gen(30, 3, 1);
        for (int i = 0; i < gs.length; i++) {
            gen(gs[i], 6, 0);
            gen(gs[i], 8, 80);
        }
        open(1, 1);
        int target = table("altTable")[0][0];
        assertEquals(0, gen(target, 1));
        // Two fires pick the first listed target into counts[0]; two more confirm, and with field
        // 6 at 0 the order fails and the target stays free.
        tap(Emu.FIRE, 2);
        assertEquals(target, counts()[0]);
        tap(Emu.FIRE, 2);
        assertEquals("执行失败", close());
        assertEquals(0, gen(target, 1));

        for (int i = 0; i < gs.length; i++) {
            gen(gs[i], 6, 100);
            gen(gs[i], 8, 80);
        }
        // Fire re-enters the row, which lists the same target first.
        tap(Emu.FIRE);
        assertEquals(target, table("altTable")[0][0]);
        tap(Emu.FIRE, 4);
        assertEquals("执行成功", close());
        assertEquals(1, gen(target, 1));
        assertEquals(1, gen(target, 3));
        map();
    }

    @Test
    public void h_rewardAsManyGeneralsAsTheGoldPays() {
        fresh();
        // 150 gold pays one reward: the first general gains 10 loyalty (80 to 90) and kind 8,
        // leaving 50, too little for the second, who stays at 80 and idle.
        b.accessField(0, 2, new int[] {150}, true);
        open(1, 2);
        int[][] grid = table("grid");
        // The faction 1 leader, tableValue(1, 0), never appears among the generals that can be
        // rewarded.
        for (int i = 0; i < grid.length; i++)
            assertTrue(grid[i][0] != b.tableValue(1, 0, false));
        int g = grid[0][0], h = grid[1][0];
        tap(Emu.FIRE);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        assertEquals("金钱不足以赏赐", close());
        close();
        assertEquals(50, city(0, 2));
        assertEquals(90, gen(g, 2));
        assertEquals(7 + 1, gen(g, 10));
        assertEquals(80, gen(h, 2));
        assertEquals(0, gen(h, 10));
        map();
    }

    @Test
    public void i_troopTypeFromThePrompt() {
        fresh();
        open(1, 3);
        int g = table("grid")[0][0];
        int type = gen(g, 4);
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        // SOFT2 cancels the type prompt, leaving the type and the kind as they were.
        answer(Emu.SOFT2);
        assertEquals(0, phase());
        assertEquals(type, gen(g, 4));
        assertEquals(0, gen(g, 10));

        tap(Emu.FIRE);
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        // type % 3 downs then fire picks the option at that index and sets the type to it plus
        // one: type 2 takes two downs to option 2 and becomes 3, type 3 takes none and becomes 1.
        int[] keys = new int[type % 3 + 1];
        for (int i = 0; i < keys.length; i++)
            keys[i] = i < keys.length - 1 ? Emu.DOWN : Emu.FIRE;
        answer(keys);
        close();
        assertEquals(type % 3 + 1, gen(g, 4));
        assertEquals(9, gen(g, 10));
        map();
    }

    @Test
    public void j_lureAGeneralWhoseLoyaltyIsUnderTheRoll() {
        fresh();
        // the lords of factions 2 and 3, made the least loyal, would come first by loyalty
        gen(b.tableValue(2, 0, false), 2, 1);
        gen(b.tableValue(3, 0, false), 2, 2);
        open(1, 4);
        gen(b.tableValue(2, 0, false), 2, 100);
        gen(b.tableValue(3, 0, false), 2, 100);
        // every other lord's general is listed, but none of the lords themselves
        int[][] listed = table("altTable");
        for (int g = 0; g < 148; g++) {
            boolean leader = false, shown = false;
            for (int l = 2; l <= 7; l++)
                leader |= b.tableValue(l, 0, false) == g;
            for (int i = 0; i < listed.length; i++)
                shown |= listed[i][0] == g;
            // Checks every general serving factions 2 to 7: listed exactly when not his faction's
            // leader.
            if (gen(g, 1) >= 2 && gen(g, 1) <= 7)
                assertEquals("general " + g, !leader, shown);
        }
        int target = table("altTable")[0][0];
        int lord = gen(target, 1), home = gen(target, 3);
        assertTrue(lord > 1 && lord < 8);
        // At loyalty 100 the lure fails and the target keeps his lord and city; at 0 it succeeds
        // and he joins lord 1 in city 0.
        gen(target, 2, 100);
        tap(Emu.SOFT1, 4);
        assertEquals("执行失败", close());
        assertEquals(lord, gen(target, 1));
        assertEquals(home, gen(target, 3));

        gen(target, 2, 0);
        // a row change lists the targets again, by loyalty
        tap(Emu.UP);
        tap(Emu.DOWN);
        tap(Emu.SOFT1);
        assertEquals(target, table("altTable")[0][0]);
        tap(Emu.SOFT1, 4);
        assertEquals("执行成功", close());
        assertEquals(1, gen(target, 1));
        assertEquals(1, gen(target, 3));
        map();
    }

    @Test
    public void k_marchIntoAnEmptyCityWithGoldAndFood() {
        fresh();
        // Owner 0 makes city 7 empty, so the march list offers it first.
        b.accessField(7, 1, new int[] {0}, true);
        int gold = city(7, 2), food = city(7, 5);
        open(2, 0);
        assertEquals(7, table("altTable")[0][0]);
        tap(Emu.FIRE, 2);
        assertEquals(7, counts()[0]);
        int[][] grid = table("grid");
        int g = grid[0][0], h = grid[1][0];
        tap(Emu.FIRE);
        tap(Emu.DOWN);
        // g and h are both picked before the amounts are set; counts[1] and counts[2] hold the
        // gold and food carried.
        tap(Emu.FIRE, 2);
        assertEquals(0, counts()[1]);
        // 1000 gold at most: all the city has
        tap(Emu.RIGHT, 2);
        assertEquals(1000, counts()[1]);
        tap(Emu.FIRE);
        tap(Emu.RIGHT);
        assertEquals(1000, counts()[2]);
        tap(Emu.FIRE);
        // The march itself returns to the map, so no map() call follows; both generals now sit in
        // city 7 (field 3 = 8), which lord 1 owns.
        assertTrue(Play.at(c, 9));
        assertEquals(1, city(7, 1));
        assertEquals(8, gen(g, 3));
        assertEquals(8, gen(h, 3));
        assertEquals(11, gen(h, 10));
        assertEquals(0, city(0, 2));
        assertEquals(gold + 1000, city(7, 2));
        assertEquals(4000, city(0, 5));
        assertEquals(food + 1000, city(7, 5));
    }

    @Test
    public void l_conscriptAsManyAsTheGoldPays() {
        fresh();
        b.accessField(0, 2, new int[] {50}, true);
        open(2, 1);
        int g = table("grid")[0][0];
        tap(Emu.FIRE, 2);
        close();
        // a hundredth of the people would be 1000; 50 gold pay for 500
        assertEquals(100000 - 500, city(0, 7));
        assertEquals(2000 + 500, city(0, 9));
        assertEquals(0, city(0, 2));
        assertEquals(12, gen(g, 10));
        map();
    }

    @Test
    public void m_giveSoldiersUpToTheReserve() {
        // A reserve of 200 bounds the soldiers given, so three rights stop at 200 and the general
        // goes from 1000 to 1200.
        fresh();
        b.accessField(0, 9, new int[] {200}, true);
        open(2, 2);
        int g = table("grid")[0][0];
        tap(Emu.FIRE, 2);
        assertEquals(g, counts()[0]);
        tap(Emu.RIGHT, 3);
        assertEquals(200, counts()[1]);
        tap(Emu.FIRE);
        close();
        assertEquals(1200, gen(g, 7));
        assertEquals(0, city(0, 9));
        assertEquals(13, gen(g, 10));
        // the row stays open for the next general
        assertEquals(1, phase());
        // counts[0] at -1 means no general is picked, so the row waits for the next; SOFT2 leaves
        // it before map().
        assertEquals(-1, counts()[0]);
        tap(Emu.SOFT2);
        map();
    }

    @Test
    public void n_troopsOnPatrolRaiseThePeoplesLoyalty() {
        int[] gs = fresh();
        // Each general holds 5000 soldiers; the patrol raises loyalty from 50 to 55 and sets kind
        // 14.
        for (int i = 0; i < gs.length; i++)
            gen(gs[i], 7, 5000);
        open(2, 3);
        int g = table("grid")[0][0];
        tap(Emu.FIRE, 2);
        close();
        assertEquals(55, city(0, 3));
        assertEquals(14, gen(g, 10));
        map();
    }

    @Test
    public void o_aSpyShowsAForeignCityForThreeMonths() {
        fresh();
        open(2, 4);
        int target = table("altTable")[0][0];
        // The first target is a city lord 1 does not own.
        assertTrue(city(target, 1) != 1);
        tap(Emu.FIRE, 2);
        assertEquals(target, counts()[1]);
        int g = table("grid")[0][0];
        tap(Emu.FIRE, 2);
        assertEquals("还需3回合", close());
        // Both the city's cellFlags entry and the spy's field 11 start at 3 months; after one turn
        // each falls to 2 while the kind stays 4.
        assertEquals(3, b.cellFlags[target]);
        assertEquals(3, gen(g, 11));
        assertEquals(4, gen(g, 10));
        map();
        endTurn();
        assertEquals(2, b.cellFlags[target]);
        assertEquals(2, gen(g, 11));
        assertEquals(4, gen(g, 10));
    }

    @Test
    public void q_rewardWithNoGeneralToListLeavesTheRow() {
        int[] gs = fresh();
        for (int i = 0; i < gs.length; i++)
            gen(gs[i], 10, 5);
        open(1, 2);
        assertEquals(0, table("grid").length);
        // With no general listed, a '*' tap then fire still leaves the row.
        tap('*');
        tap(Emu.FIRE);
        assertEquals(0, phase());
        map();
    }

    @Test
    public void p_marchGoldAndFoodStepDownToZeroAndKeepTheRow() {
        fresh();
        b.accessField(0, 2, new int[] {400}, true);
        b.accessField(0, 5, new int[] {400}, true);
        open(2, 0);
        tap(Emu.FIRE, 2);
        tap(Emu.FIRE, 2);
        // One right already reaches the 400 the city holds, and lefts stop at 0; the food counter
        // likewise goes 400 to 0 in one left.
        tap(Emu.RIGHT);
        assertEquals(400, counts()[1]);
        tap(Emu.LEFT, 2);
        assertEquals(0, counts()[1]);
        tap(Emu.FIRE);
        tap(Emu.RIGHT);
        assertEquals(400, counts()[2]);
        tap(Emu.LEFT);
        assertEquals(0, counts()[2]);
        // Phase stays 1, so the row is kept until SOFT2 leaves it.
        assertEquals(1, phase());
        tap(Emu.SOFT2);
        map();
    }
}
