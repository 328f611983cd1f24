package jdev;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The orders in a battle, given as a player in one battle: lord 1 marches from city 0 with
 * generals 0, 35, 44 and 70 against the four generals of city 7, and the steps below follow one
 * another in that battle. The random numbers are seeded; the generals' values are set before the
 * march so that the rolls the steps rest on cannot fail.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleOrdersTest {
    static GameCanvas c;
    static Board b;
    static BattleMap m;
    static Unit p0, p1, p2, p3;

    @BeforeClass
    public static void marchIntoCity7() throws Exception {
        c = Play.newGame();
        b = c.board;
        CommandTest.c = c;
        CommandTest.b = b;
        tap(Emu.FIRE);
        assertTrue(Play.at(c, 9));
        CommandTest.random(new Random(1));
        CommandTest.fresh();
        // general 0 (infantry) knows formation 0 (field 43) and the tactics t below (field 27 - t);
        // its wits (field 6) of 100 pass every roll against them
        CommandTest.gen(0, 43, 1);
        int[] tactics = {0, 2, 4, 6, 7, 13, 14, 15};
        for (int i = 0; i < tactics.length; i++)
            CommandTest.gen(0, 27 - tactics[i], 1);
        CommandTest.gen(0, 6, 100);
        CommandTest.gen(0, 8, 100);
        // the archer, as strong as a defender beside two others, knows the duel
        CommandTest.gen(70, 27, 1);
        // troops become the units' HP; strength 80 on both sides
        int[] attackers = {0, 35, 44, 70};
        int[] defenders = {7, 42, 77, 147};
        for (int i = 0; i < 4; i++) {
            CommandTest.gen(attackers[i], 7, i == 1 ? 3000 : 6000);
            CommandTest.gen(attackers[i], 5, i == 3 ? 88 : 80);
            CommandTest.gen(defenders[i], 5, 80);
            CommandTest.gen(defenders[i], 6, 2);
            CommandTest.gen(defenders[i], 8, 80);
            CommandTest.gen(defenders[i], 7, 3000);
        }
        // command page 2, row 0: march (the box is moved with single presses, which never repeat)
        tap(Emu.SOFT2);
        for (int i = 0; i < 8 && b.packedByte(3, 0, false) != 2; i++)
            tap(b.packedByte(3, 0, false) / 2 != 1 ? Emu.RIGHT : Emu.DOWN);
        tap(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        tap(Emu.FIRE);
        tap(Emu.FIRE, 2);
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                tap(Emu.DOWN);
            tap(Emu.FIRE);
        }
        // a second press on a ticked row goes on: 1000 gold, 1000 food
        tap(Emu.FIRE);
        tap(Emu.RIGHT, 2);
        tap(Emu.FIRE);
        tap(Emu.RIGHT);
        tap(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Play.screen(c) == 12 && Play.dialog(c) != null;
            }
        }, 30000));
        m = b.battle;
        CommandTest.close();
        // deployment on the start cells around the entry (13, 5)
        int[][] cells = {{13, 5}, {13, 4}, {13, 6}, {12, 5}};
        for (int i = 0; i < cells.length; i++) {
            cursor(cells[i][0], cells[i][1]);
            tap(Emu.FIRE);
        }
        p0 = unit(0);
        p1 = unit(1);
        p2 = unit(2);
        p3 = unit(3);
        myTurn();
    }

    static void tap(int key) {
        CommandTest.tap(key);
    }

    static void tap(int key, int n) {
        CommandTest.tap(key, n);
    }

    /** Header slot i of the battle (0 the step, 3 the option, 4 the unit, 5/6 the cursor, 14 the side). */
    static int slot(int i) {
        return b.bitTable[0][i];
    }

    static int state() {
        return b.packedByte(7, 0, false);
    }

    static Unit unit(int i) {
        return (Unit) m.playerUnits.elementAt(i);
    }

    static Unit enemy(int i) {
        return (Unit) m.enemyUnits.elementAt(i);
    }

    static int cell(int x, int y, int layer) {
        return b.cellField(x, y, layer);
    }

    static boolean at(Unit u, int x, int y) {
        return u.state[0] == x && u.state[1] == y;
    }

    /** Moves the cursor with the arrows to (x, y). */
    static void cursor(int x, int y) {
        while (slot(5) != x)
            tap(slot(5) < x ? Emu.RIGHT : Emu.LEFT);
        while (slot(6) != y)
            tap(slot(6) < y ? Emu.DOWN : Emu.UP);
    }

    static boolean waitStep(final int step) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return state() == 2 && slot(0) == step;
            }
        }, 5000);
    }

    /** Closes the text boxes until the player is to pick a unit (state 2, step 20). */
    static void myTurn() {
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                if (Play.dialog(c) != null)
                    tap(Emu.FIRE);
                return state() == 2 && slot(0) == 20 && slot(14) == 46;
            }
        }, 30000));
    }

    /** Picks the unit with the cursor: its order menu (step 1) comes up. */
    static void pick(Unit u) {
        cursor(u.state[0], u.state[1]);
        tap(Emu.FIRE);
        assertTrue(waitStep(1));
        assertSame(u, unit(slot(4)));
    }

    /** From the order menu: move order, the cursor to (x, y), confirm, and the walk to its end. */
    static void move(Unit u, int x, int y) {
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        assertEquals(2, slot(0));
        cursor(x, y);
        tap(Emu.FIRE);
        walked(u, x, y);
    }

    static void walked(final Unit u, final int x, final int y) {
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return at(u, x, y) && u.state[10] == 5 && (state() != 2 || slot(0) != 12);
            }
        }, 8000));
    }

    @Test
    public void t01_pickTheUnitThatActs() {
        // the first unit is offered, the cursor on it
        assertEquals(0, slot(4));
        assertTrue(at(p0, slot(5), slot(6)));
        assertEquals(1, cell(13, 5, 11));
        // '#' goes to the next unit
        tap('#');
        assertEquals(20, slot(0));
        assertEquals(1, slot(4));
        assertEquals(13, slot(5));
        assertEquals(4, slot(6));
        // the free cursor stops at the map's edges
        tap(Emu.RIGHT, 2);
        assertEquals(14, slot(5));
        assertEquals(1, cell(14, 4, 11));
        assertEquals(0, cell(13, 4, 11));
        // an empty cell picks nothing; the archer's cell picks it
        tap(Emu.FIRE);
        assertEquals(20, slot(0));
        Play.paint(c);
        pick(p3);
        assertEquals(3, slot(4));
        Play.paint(c);
    }

    @Test
    public void t02_theOrderMenuAndStandBy() {
        // the arrows pick the order: left move, up stand by, right attack, down more orders
        int[] keys = {Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.UP};
        int[] options = {2, 3, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals(options[i], slot(3));
            Play.paint(c);
        }
        tap(Emu.FIRE);
        // the archer stood by where it was; the next unit that has not acted is offered
        assertEquals(5, p3.state[10]);
        assertTrue(at(p3, 12, 5));
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
        tap('#');
        tap('#');
        tap('#');
        // the archer is skipped from now on: 0, 1, 2, 0
        assertEquals(0, slot(4));
    }

    @Test
    public void t03_checkTheSupplies() {
        tap('*');
        assertEquals("粮食攻:" + m.armies[1] + "守:" + m.levelCounts[1], message());
        assertEquals(20, slot(0));
    }

    @Test
    public void t04_lookAroundTheBattlefield() {
        short scroll = b.bounds[6];
        tap('0');
        assertEquals(6, state());
        // a free cursor that stops at the edges; the view follows it
        tap(Emu.LEFT, 14);
        assertEquals(0, slot(5));
        assertTrue(b.bounds[6] != scroll);
        tap(Emu.DOWN, 2);
        assertEquals(7, slot(6));
        Play.paint(c);
        // the unit's cursor mark stays where it was; no supplies here
        assertEquals(1, cell(13, 5, 11));
        tap('*');
        assertNull(Play.dialog(c));
        // '#' comes back to picking a unit, cursor and view as they were
        tap('#');
        assertEquals(2, state());
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
        assertEquals(13, slot(5));
        assertEquals(5, slot(6));
        assertEquals(scroll, b.bounds[6]);
    }

    @Test
    public void t05_formAFormationOfThree() {
        pick(p0);
        // more orders, row 0: form a formation; the list holds formation 0 between back and tactics
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        assertEquals(5, slot(0));
        Play.paint(c);
        tap(Emu.FIRE);
        assertEquals(6, slot(0));
        Play.paint(c);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        assertEquals(8, slot(0));
        // facing right, formation 0 takes the cells above and below
        tap(Emu.RIGHT);
        assertEquals(1, cell(13, 4, 10));
        assertEquals(1, cell(13, 6, 10));
        assertEquals(0, cell(12, 5, 10));
        Play.paint(c);
        tap(Emu.FIRE);
        // generals 35 and 44 follow general 0 now
        assertEquals(0, p1.team[1]);
        assertEquals(0, p2.team[1]);
        assertEquals(70, p3.team[1]);
        assertEquals(1, p0.state[4]);
        assertEquals(1, p1.state[4]);
        // the troops are shared: (6000 + 3000 + 6000) / 3
        assertEquals(5000, p0.attributes[2]);
        assertEquals(5000, p1.attributes[2]);
        // wits halfway to the best (100): (50 + 100) / 2
        assertEquals(100, p0.values[5]);
        assertEquals(75, p1.values[5]);
        // strength 80 plus a tenth of each orthogonal neighbour's
        assertEquals(96, p0.values[4]);
        assertEquals(88, p1.values[4]);
        assertEquals(88, p2.values[4]);
        // every unit has acted: the computer's turn, then round 1
        myTurn();
        assertEquals(1, b.packedByte(6, 0, false));
        assertEquals(0, slot(4));
    }

    /** Move order, confirmed on the unit's own cell: the formation's facing (step 9). */
    static void facing() {
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        assertEquals(2, slot(0));
        tap(Emu.FIRE);
        assertEquals(9, slot(0));
    }

    @Test
    public void t06_turnTheFormation() {
        pick(p0);
        facing();
        // facing down the members would stand left and right; the archer holds the left cell, so
        // nobody moves
        tap(Emu.DOWN);
        assertTrue(at(p1, 13, 4));
        assertTrue(at(p2, 13, 6));
        assertEquals(1, p0.state[15]);
        // back to picking, general 0 still to act; the archer makes room
        tap(Emu.SOFT2);
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
        tap('#');
        assertEquals(3, slot(4));
        pick(p3);
        move(p3, 12, 7);
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
        pick(p0);
        facing();
        tap(Emu.DOWN);
        assertTrue(at(p2, 12, 5));
        assertTrue(at(p1, 14, 5));
        assertEquals(0, p0.state[15]);
        assertEquals(1, cell(12, 5, 13));
        assertEquals(1, cell(14, 5, 13));
        assertEquals(0, cell(13, 4, 13));
        assertEquals(0, cell(13, 6, 13));
        Play.paint(c);
        // confirming ends general 0's action, and with it the round
        tap(Emu.FIRE);
        assertEquals(5, p0.state[10]);
        myTurn();
        assertEquals(2, b.packedByte(6, 0, false));
    }

    @Test
    public void t06a_turningAboutSwapsTheMembersAndKeepsBothCellsHeld() {
        // facing up the member on the right takes the left cell, which the other is leaving
        pick(p0);
        facing();
        tap(Emu.UP);
        assertTrue(at(p1, 12, 5));
        assertTrue(at(p2, 14, 5));
        assertEquals(1, cell(12, 5, 13));
        assertEquals(1, cell(14, 5, 13));
        // back turns it about again, to the facing it had; general 0 is still to act
        tap(Emu.SOFT2);
        assertTrue(at(p2, 12, 5));
        assertTrue(at(p1, 14, 5));
        assertEquals(1, cell(12, 5, 13));
        assertEquals(1, cell(14, 5, 13));
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
    }

    @Test
    public void t07_moveAUnitAndItsFormationFollows() {
        pick(p0);
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        assertEquals(2, slot(0));
        // an infantry formation walks two plain cells
        assertEquals(1, cell(11, 5, 8));
        assertEquals(0, cell(10, 5, 8));
        // the cursor wraps round the map: up from row 1 comes to the last row
        tap(Emu.UP, 5);
        assertEquals(10, slot(6));
        tap(Emu.DOWN);
        assertEquals(1, slot(6));
        // an unmarked cell is refused
        cursor(10, 5);
        tap(Emu.FIRE);
        assertEquals(2, slot(0));
        Play.paint(c);
        // cancelled: general 0 is to act again, the marks are gone
        tap(Emu.SOFT2);
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
        assertEquals(0, cell(11, 5, 8));
        pick(p0);
        move(p0, 11, 5);
        // the members keep their places beside it
        walked(p2, 10, 5);
        walked(p1, 12, 5);
        assertEquals(0, cell(13, 5, 13));
        assertEquals(1, cell(10, 5, 13));
        assertEquals(1, cell(11, 5, 13));
        assertEquals(1, cell(12, 5, 13));
        Play.paint(c);
        // the archer is next
        assertEquals(20, slot(0));
        assertEquals(3, slot(4));
    }

    /** Any enemy on a cell marked as in attack range (layer 9)? */
    static Unit enemyInRange() {
        for (int i = 0; i < m.enemyUnits.size(); i++) {
            Unit e = enemy(i);
            if (e.state[7] >= 0 && cell(e.state[0], e.state[1], 9) == 1)
                return e;
        }
        return null;
    }

    /**
     * The unit offered attacks when an enemy is in its range (left in step 4, the target returned);
     * otherwise it walks to the marked cell furthest left, nearest row 5.
     */
    static Unit advance() {
        Unit u = unit(slot(4));
        pick(u);
        tap(Emu.RIGHT);
        tap(Emu.FIRE);
        assertEquals(4, slot(0));
        Unit e = enemyInRange();
        if (e != null)
            return e;
        tap(Emu.SOFT2);
        pick(u);
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        int bx = u.state[0], by = u.state[1];
        for (int y = 1; y < b.bitTable.length; y++)
            for (int x = 0; x < 15; x++)
                if (cell(x, y, 8) == 1 && (x < bx || x == bx && Math.abs(y - 5) < Math.abs(by - 5))) {
                    bx = x;
                    by = y;
                }
        cursor(bx, by);
        tap(Emu.FIRE);
        walked(u, bx, by);
        return null;
    }

    @Test
    public void t08_attack() {
        // the defenders hold their ground until the attackers come near: march on
        Unit e = null;
        for (int round = 0; round < 6 && e == null; round++) {
            while (e == null && state() == 2 && slot(0) == 20 && slot(14) == 46)
                e = advance();
            if (e == null)
                myTurn();
        }
        // general 0's formation reaches general 147 through general 44 beside it
        assertSame(p0, unit(slot(4)));
        assertSame(enemy(3), e);
        assertTrue(at(p2, e.state[0] + 1, e.state[1]));
        Play.paint(c);
        int hp = p2.attributes[2];
        int[] before = new int[4];
        for (int i = 0; i < 4; i++)
            before[i] = enemy(i).attributes[2];
        cursor(e.state[0], e.state[1]);
        tap(Emu.FIRE);
        // 44 strikes leftwards; its hit, on plain ground (95 %), halved, is shared by the three of
        // 147's formation: HP x strength 88 x (100 - 88 / 2) / 10000
        assertEquals(3, p2.state[9]);
        int hit = hp * 88 * 56 / 10000 * 95 / 100 / 2;
        for (int i = 0; i < 4; i++)
            assertEquals(before[i] - (i == 1 ? 0 : hit / 3), enemy(i).attributes[2]);
        // the animation plays out, then the archer is offered
        assertTrue(waitStep(20));
        assertEquals(3, slot(4));
        // after a move with an enemy in range the attack is offered at once (step 13): the archer
        // shoots two cells away
        pick(p3);
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        cursor(4, 6);
        tap(Emu.FIRE);
        assertTrue(waitStep(13));
        before[3] = e.attributes[2];
        cursor(e.state[0], e.state[1]);
        tap(Emu.FIRE);
        assertTrue(e.attributes[2] < before[3]);
        myTurn();
    }

    /** From the order menu: more orders, tactics, the tactic on row t of the list. */
    static void tactic(int t) {
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        assertEquals(7, slot(0));
        // the list opens on its heading, row 1
        assertEquals(1, slot(3));
        tap(Emu.DOWN, t - 1);
        Play.paint(c);
        tap(Emu.FIRE);
    }

    /** Waits for the text box and closes it; returns its text. */
    static String message() {
        return CommandTest.close();
    }

    static String line(int k, int n) {
        return c.lineAt(c.strings[k], n);
    }

    @Test
    public void t09_useTactics() {
        final Unit e = enemy(3);
        // general 0's tactics: duel, wind, 4, 6, 7 (archers), 13, 14, 15 (cavalry) on rows 2..9
        pick(p0);
        // tactic 4 wants a neighbour of type 3 in this weather: refused, nothing spent
        assertEquals(0, m.buffer[0]);
        tactic(4);
        assertEquals(10, slot(0));
        cursor(e.state[0], e.state[1]);
        tap(Emu.FIRE);
        assertEquals(line(17, 9) + line(17, 10) + line(17, 13), message());
        assertEquals(20, slot(0));
        assertEquals(100, p0.values[6]);
        // tactic 7 is for archers only, and none is in general 0's formation
        pick(p0);
        tactic(6);
        cursor(e.state[0], e.state[1]);
        tap(Emu.FIRE);
        assertEquals("非弓兵不能使用", message());
        assertEquals(100, p0.values[6]);
        // tactic 15 strikes with the formation's cavalry at one and a half times the hit; its 40
        // stamina are shared by the three
        pick(p0);
        tactic(9);
        cursor(e.state[0], e.state[1]);
        int hp = p2.attributes[2];
        int before = e.attributes[2];
        tap(Emu.FIRE);
        assertEquals(87, p0.values[6]);
        assertEquals(67, p1.values[6]);
        assertEquals(67, p2.values[6]);
        assertEquals(before - hp * 88 * 56 / 10000 * 95 / 100 / 2 * 150 / 100 / 3, e.attributes[2]);
        assertTrue(waitStep(20));
        // the archer challenges general 147, as strong as itself, to a duel: 20 stamina, then the
        // two fight on their stamina until one falls
        assertEquals(3, slot(4));
        pick(p3);
        tactic(2);
        cursor(e.state[0], e.state[1]);
        tap(Emu.FIRE);
        assertEquals(1, state());
        assertEquals(60, p3.values[6]);
        Play.paint(c);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return state() != 1;
            }
        }, 60000));
        assertTrue(p3.values[6] < 0 != e.values[6] < 0);
        final Unit loser = p3.values[6] < 0 ? p3 : e;
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return loser.state[7] < 0;
            }
        }, 5000));
        assertTrue((loser == p3 ? e : p3).state[7] >= 0);
        assertEquals(0, cell(loser.state[0], loser.state[1], 13));
        myTurn();
        // round 8: the morale tactic (45) adds ten times the formation's mean wits to its troops
        pick(p0);
        hp = p1.attributes[2];
        tactic(7);
        assertEquals(42, p0.values[6]);
        assertEquals(hp + 10 * (100 + 75 + 75) / 3, p1.attributes[2]);
        myTurn();
        // round 9: the wind (50) needs more stamina than is left: a message, and the turn is over
        pick(p0);
        tactic(3);
        assertEquals(line(17, 8), message());
        assertEquals(42, p0.values[6]);
        assertTrue(p0.state[10] == 5);
    }

    @Test
    public void t10_breakTheFormationAndTheTwoGeneralsRule() {
        myTurn();
        // row 0 of more orders breaks general 0's formation: strength and wits are its own again,
        // and all three have acted
        pick(p0);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        assertEquals(0, slot(3));
        Play.paint(c);
        tap(Emu.FIRE);
        assertEquals(35, p1.team[1]);
        assertEquals(44, p2.team[1]);
        assertEquals(0, p1.state[4]);
        assertEquals(80, p0.values[4]);
        assertEquals(50, p1.values[5]);
        assertEquals(5, p1.state[10]);
        myTurn();
        // alone above and below: no formation
        pick(p0);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        tap(Emu.FIRE);
        assertEquals(6, slot(0));
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        tap(Emu.RIGHT);
        tap(Emu.FIRE);
        assertEquals("2名武将以上才可结阵", message());
        assertEquals(0, p0.state[4]);
        assertEquals(0, p0.team[1]);
        // general 0 is still to act
        assertEquals(20, slot(0));
        assertEquals(0, slot(4));
    }

    @Test
    public void t11_retreatAUnit() {
        int x = p2.state[0], y = p2.state[1];
        pick(p2);
        tap(Emu.DOWN);
        tap(Emu.FIRE);
        tap(Emu.DOWN, 2);
        assertEquals(2, slot(3));
        tap(Emu.FIRE);
        // general 44 has left the battlefield; the next unit is offered
        assertEquals(-3, p2.state[7]);
        assertNull(m.findUnitAt(-1, x, y, null));
        assertEquals(20, slot(0));
        assertTrue(slot(4) != 2);
        Play.paint(c);
    }

    @Test
    public void t12_theComputersTurn() {
        final int round = b.packedByte(6, 0, false);
        // generals 0 and 35 stand by
        for (int i = 0; i < 2; i++) {
            pick(unit(slot(4)));
            tap(Emu.UP);
            tap(Emu.FIRE);
        }
        int[] cells = new int[4];
        for (int i = 0; i < 4; i++)
            cells[i] = enemy(i).state[0] * 100 + enemy(i).state[1];
        int hp = p0.attributes[2] + p1.attributes[2];
        // the computer's side thinks ("思考中" shows meanwhile), moves and strikes, then round 12
        // begins
        java.lang.reflect.Field thinking;
        try {
            thinking = BattleMap.class.getDeclaredField("thinking");
        } catch (NoSuchFieldException x) {
            throw new AssertionError(x);
        }
        boolean thought = false;
        long end = System.currentTimeMillis() + 30000;
        for (int n = 0; System.currentTimeMillis() < end; n++) {
            try {
                thought |= thinking.getBoolean(m);
            } catch (IllegalAccessException x) {
                throw new AssertionError(x);
            }
            if (n % 10000 == 0) {
                if (Play.dialog(c) != null)
                    tap(Emu.FIRE);
                if (b.packedByte(6, 0, false) == round + 1 && state() == 2 && slot(0) == 20)
                    break;
            }
        }
        assertEquals(round + 1, b.packedByte(6, 0, false));
        assertTrue(thought);
        boolean moved = false;
        for (int i = 0; i < 4; i++)
            moved |= cells[i] != enemy(i).state[0] * 100 + enemy(i).state[1];
        assertTrue(moved);
        assertTrue(p0.attributes[2] + p1.attributes[2] < hp);
        assertFalse(m.thinking);
        Play.paint(c);
    }

    @Test
    public void t13_theTroopTypeBonusGoesRoundTheCycle() {
        // half as much again for type 2 on 1, 3 on 2 and 1 on 3; none the other way round
        int[][] types = {{1, 1}, {2, 1}, {1, 2}, {1, 3}, {3, 1}};
        int[] hits = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            p0.values[3] = types[i][0];
            enemy(0).values[3] = types[i][1];
            hits[i] = m.computeDamage(p0, enemy(0), 0);
        }
        assertTrue(hits[1] > hits[0] * 5 / 4);
        assertEquals(hits[0], hits[2]);
        assertTrue(hits[3] > hits[0] * 5 / 4);
        assertEquals(hits[0], hits[4]);
    }

    /** The four cells beside a cell: below, right, above, left. */
    static final int[][] BESIDE = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    /** Calls a private method of the battle, as the battle itself does. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method method = BattleMap.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(m, args);
    }

    static boolean has(Vector cells, int x, int y) {
        for (int i = 0; i < cells.size(); i++) {
            short[] xy = (short[]) cells.elementAt(i);
            if (xy[0] == x && xy[1] == y)
                return true;
        }
        return false;
    }

    @Test
    public void t14_aFormationsReachComesFromItsLivingMembersOnly() throws Exception {
        // general 0 leads 35, fallen, then 44, standing, listed after it: the cells beside 44
        // are in reach, those beside 35 are not
        short[] teams = {p1.team[1], p2.team[1]};
        byte[] alive = {p1.state[7], p2.state[7]};
        p1.team[1] = p0.team[0];
        p2.team[1] = p0.team[0];
        p1.state[7] = -2;
        p2.state[7] = 0;
        c.pause();
        Emu.sleep(200);
        call("updateHighlights", new Class<?>[] {int.class}, 0);
        Vector reach = (Vector) call("collectTargets",
                new Class<?>[] {Unit.class, int.class, int.class, int.class, boolean.class}, p0, 46, 0, 0, false);
        p1.team[1] = teams[0];
        p2.team[1] = teams[1];
        p1.state[7] = alive[0];
        p2.state[7] = alive[1];
        c.showNotify();
        boolean beside44 = false, beside35 = false;
        for (int i = 0; i < BESIDE.length; i++) {
            beside44 |= has(reach, p2.state[0] + BESIDE[i][0], p2.state[1] + BESIDE[i][1]);
            int x = p1.state[0] + BESIDE[i][0], y = p1.state[1] + BESIDE[i][1];
            if (Math.abs(x - p0.state[0]) + Math.abs(y - p0.state[1]) > 1
                    && Math.abs(x - p2.state[0]) + Math.abs(y - p2.state[1]) > 1)
                beside35 |= has(reach, x, y);
        }
        assertTrue(beside44);
        assertFalse(beside35);
    }

    /** True when the three cells from (x, y) on in direction d are on the map and empty. */
    static boolean free(int x, int y, int[] d) {
        for (int i = 1; i <= 3; i++) {
            int cx = x + d[0] * i, cy = y + d[1] * i;
            if (cy < 1 || cy >= b.bitTable.length || cx < 0 || cx >= b.bitTable[cy].length || cell(cx, cy, 13) != 0)
                return false;
        }
        return true;
    }

    @Test
    public void t15_aStepOntoGroundOfTheSecondLayerCostsThatGround() throws Exception {
        // three cells in a row beside general 0, infantry again, have no first-layer ground, only
        // second-layer ground that costs infantry 3 of its 6 points: two are in reach, the third not
        p0.values[3] = 1;
        int x = p0.state[0], y = p0.state[1];
        int w = 0;
        while (!free(x, y, BESIDE[w]))
            w++;
        int dx = BESIDE[w][0], dy = BESIDE[w][1];
        int[][] saved = new int[3][2];
        c.pause();
        Emu.sleep(200);
        for (int i = 1; i <= 3; i++) {
            saved[i - 1][0] = cell(x + dx * i, y + dy * i, 0);
            saved[i - 1][1] = cell(x + dx * i, y + dy * i, 1);
            b.setBits(x + dx * i, y + dy * i, 0, 0);
            b.setBits(x + dx * i, y + dy * i, 1, 5);
        }
        m.applyActionFlags(p0, 4, 0, 46);
        int[] reach = {cell(x + dx, y + dy, 8), cell(x + 2 * dx, y + 2 * dy, 8), cell(x + 3 * dx, y + 3 * dy, 8)};
        call("updateHighlights", new Class<?>[] {int.class}, 0);
        for (int i = 1; i <= 3; i++) {
            b.setBits(x + dx * i, y + dy * i, 0, saved[i - 1][0]);
            b.setBits(x + dx * i, y + dy * i, 1, saved[i - 1][1]);
        }
        c.showNotify();
        assertArrayEquals(new int[] {1, 1, 0}, reach);
    }

    /**
     * Uses tactic op of u on e's cell as the tactics order does, with the game loop held; closes
     * the text boxes it shows and returns their texts.
     */
    static String useSkill(final Unit u, final Unit e, final int op) throws Throwable {
        final Throwable[] thrown = new Throwable[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    m.useSkill(e.state[0], e.state[1], u, op, false);
                } catch (Throwable x) {
                    thrown[0] = x;
                }
            }
        };
        c.pause();
        Emu.sleep(200);
        t.start();
        StringBuffer seen = new StringBuffer();
        while (t.isAlive() || Play.dialog(c) != null) {
            if (Play.dialog(c) != null)
                seen.append(message());
            else
                Emu.sleep(20);
        }
        c.showNotify();
        if (thrown[0] != null)
            throw thrown[0];
        return seen.toString();
    }

    static Unit standing(Vector units) {
        for (int i = 0; i < units.size(); i++)
            if (((Unit) units.elementAt(i)).state[7] >= 0)
                return (Unit) units.elementAt(i);
        throw new AssertionError("no unit standing");
    }

    @Test
    public void t16_tacticsReadTheSecondLayerOfTheNeighboursForItsGround() throws Throwable {
        Unit u = standing(m.playerUnits), e = standing(m.enemyUnits);
        u.values[6] = 100;
        int[][] saved = new int[4][2];
        for (int i = 0; i < 4; i++) {
            saved[i][0] = cell(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 0);
            saved[i][1] = cell(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 1);
        }
        // tactic 5 wants second-layer ground 1 or first-layer ground 2 beside the target; first-
        // layer ground 1 with no second layer is neither
        for (int i = 0; i < 4; i++) {
            b.setBits(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 0, 1);
            b.setBits(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 1, 0);
        }
        String five = useSkill(u, e, 5);
        // tactic 3 wants first-layer ground 0 or second-layer ground 4; first-layer ground 2
        // with no second layer is neither
        for (int i = 0; i < 4; i++)
            b.setBits(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 0, 28);
        String three = useSkill(u, e, 3);
        for (int i = 0; i < 4; i++) {
            b.setBits(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 0, saved[i][0]);
            b.setBits(e.state[0] + BESIDE[i][0], e.state[1] + BESIDE[i][1], 1, saved[i][1]);
        }
        assertEquals(line(17, 9) + line(17, 13), five);
        assertEquals(line(17, 9) + line(17, 10) + line(17, 13), three);
        assertEquals(100, u.values[6]);
    }

    @Test
    public void t17_aTacticWhoseWitsTieTheTargetsFails() throws Throwable {
        // none of the user's side knows tactic 3, so its wits sum is 0, as the target's are
        Unit u = standing(m.playerUnits), e = standing(m.enemyUnits);
        u.values[6] = 100;
        int wits = e.values[5], hp = e.attributes[2];
        e.values[5] = 0;
        String shown = useSkill(u, e, 3);
        e.values[5] = wits;
        assertEquals(line(17, 12), shown);
        assertEquals(hp, e.attributes[2]);
    }

    @Test
    public void t18_theInfoRowsNameTheTacticsAndTheFormationTheUnitKnows() {
        final StringBuffer seen = new StringBuffer();
        Graphics g = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                seen.append(text);
            }
        };
        // general 0 knows tactics 0, 2, 4, 6, 7, 13, 14 and 15 (fields 27 - t, rows 26 - t) and
        // formation 0 (field 43, row 43); its own data gives it field 28 (row 28)
        int[] rows = {11, 12, 13, 19, 20, 22, 24, 26, 28, 43};
        for (int i = 11; i <= 43; i++) {
            if (i == 27)
                continue;
            seen.setLength(0);
            p0.drawInfo(g, 0, 0, i);
            String name = i < 27 ? line(11, i - 11) : line(10, i - 28);
            boolean known = Arrays.binarySearch(rows, i) >= 0;
            assertEquals("row " + i, known ? name + name : "", seen.toString());
        }
    }
}
