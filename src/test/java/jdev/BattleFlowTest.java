package jdev;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The flow of a battle as lord 1 plays it, from the march to its end. The march from city 0 on
 * city 7 (lord 2) is fought from its start to the return to the map; then lord 2 attacks city 0
 * from city 1 twice, once held and once with no general to defend it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleFlowTest {
    static GameCanvas c;
    static Board b;
    static int g, h;
    static int[] defenders;
    static Image list;

    @BeforeClass
    public static void start() {
        c = Play.newGame();
        b = c.board;
        CommandTest.c = c;
        CommandTest.b = b;
        CommandTest.tap(Emu.FIRE);
        assertTrue(Play.at(c, 9));
    }

    static int state() {
        return b.packedByte(7, 0, false);
    }

    static int slot(int i) {
        return b.bitTable[0][i];
    }

    static Unit unit(boolean attacker, int i) {
        return (Unit) (attacker ? b.battle.playerUnits : b.battle.enemyUnits).elementAt(i);
    }

    static void roll(final int value) throws Exception {
        CommandTest.random(new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** Plays on with the fire key, closing each text box, until cond holds; the boxes' texts. */
    static String until(final Emu.Cond cond) {
        final StringBuffer seen = new StringBuffer();
        boolean ok = Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                if (cond.holds())
                    return true;
                if (Play.dialog(c) != null)
                    seen.append(CommandTest.answer(Emu.FIRE)).append('|');
                else if (Play.screen(c) == 12 && state() == 2)
                    CommandTest.tap(Emu.FIRE);
                return false;
            }
        }, 90000);
        assertTrue(seen + " screen " + Play.screen(c) + " state " + state(), ok);
        return seen.toString();
    }

    /** Paints the screen between two frames of the game loop, which also changes what it paints. */
    static Image paint() {
        final int t = b.counter[0];
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return b.counter[0] != t && b.redrawFlags == 0;
            }
        }, 2000));
        return Play.paint(c);
    }

    static Emu.Cond atState(final int s) {
        return new Emu.Cond() {
            public boolean holds() {
                return Play.screen(c) == 12 && Play.dialog(c) == null && state() == s;
            }
        };
    }

    static Emu.Cond onMap() {
        return new Emu.Cond() {
            public boolean holds() {
                return c.state == 101 && Play.screen(c) == 9 && Play.dialog(c) == null && b.direction == 1;
            }
        };
    }

    /** Places the next unit: moves the cursor by (dx, dy), then the fire key. */
    static void place(int dx, int dy) {
        CommandTest.tap(dx < 0 ? Emu.LEFT : Emu.RIGHT, Math.abs(dx));
        CommandTest.tap(dy < 0 ? Emu.UP : Emu.DOWN, Math.abs(dy));
        CommandTest.tap(Emu.FIRE);
    }

    /** Ends the player's turn; lord 2 plays with every roll 90, the others with 0. */
    static void endTurn() throws Exception {
        CommandTest.random(new Random() {
            public int nextInt() {
                return b.direction == 2 ? 90 : 0;
            }
        });
        CommandTest.tap(Emu.SOFT2);
        Play.box(c, 3);
        CommandTest.tap(Emu.FIRE);
        assertTrue(Play.at(c, 10));
        CommandTest.tap(Emu.FIRE, 2);
    }

    @Test
    public void a_aMarchOnACityOfAnotherLordStartsABattle() {
        CommandTest.fresh();
        defenders = b.filterIndices(false, 3, 8, 0, false, false, 0, null, false);
        // the first defender comes over when won over by a roll of 40
        CommandTest.gen(defenders[0], 2, 10);
        CommandTest.open(2, 0);
        assertEquals(7, CommandTest.table("altTable")[0][0]);
        CommandTest.tap(Emu.FIRE, 2);
        int[][] grid = CommandTest.table("grid");
        g = grid[0][0];
        h = grid[1][0];
        CommandTest.tap(Emu.FIRE);
        CommandTest.tap(Emu.DOWN);
        CommandTest.tap(Emu.FIRE, 2);
        CommandTest.tap(Emu.RIGHT, 2);
        CommandTest.tap(Emu.FIRE);
        CommandTest.tap(Emu.RIGHT);
        CommandTest.tap(Emu.FIRE);
        assertEquals(14, Play.screen(c));
        assertEquals("战斗开始", CommandTest.close());
        assertEquals(12, Play.screen(c));
        assertEquals(0, state());
        // the gold and food go with the army
        assertEquals(0, CommandTest.city(0, 2));
        assertEquals(4000, CommandTest.city(0, 5));
        assertEquals(1000, b.battle.armies[0]);
        assertEquals(1000, b.battle.armies[1]);
        assertEquals(2, b.battle.playerUnits.size());
        assertEquals(g, unit(true, 0).team[0]);
        assertEquals(h, unit(true, 1).team[0]);
        assertEquals(defenders.length, b.battle.enemyUnits.size());
        // the cursor on the entry from city 0; the attackers' start cells marked
        assertEquals(13, slot(5));
        assertEquals(5, slot(6));
        assertEquals(1, b.cellField(13, 5, 11));
        assertEquals(1, b.cellField(11, 3, 12));
        assertEquals(0, b.cellField(10, 3, 12));
        paint();
    }

    @Test
    public void b_deployOnTheMarkedCellsThenTheDefendersTakeTheirs() {
        // the fire key on an unmarked cell places nobody
        place(-3, 0);
        assertEquals(0, slot(4));
        assertEquals(0, b.cellField(10, 5, 13));
        place(3, 0);
        assertEquals(1, slot(4));
        assertEquals(1, b.cellField(13, 5, 13));
        assertEquals(13, unit(true, 0).state[0]);
        assertEquals(5, unit(true, 0).state[1]);
        paint();
        // a taken cell is no longer marked
        place(0, 0);
        assertEquals(1, slot(4));
        place(0, -1);
        assertEquals(13, unit(true, 1).state[0]);
        assertEquals(4, unit(true, 1).state[1]);
        // the computer chooses and places the defenders on their side
        until(atState(2));
        for (int i = 0; i < defenders.length; i++) {
            assertEquals(1, b.battle.bitFlag(i, 0, false));
            assertTrue(unit(false, i).state[0] <= 3);
        }
    }

    @Test
    public void c_theRoundEndsWithFireSpreadWithTheWindAndFoodEaten() throws Exception {
        // no new wind: it blows to the left
        roll(0);
        b.battle.buffer[1] = 3;
        Unit u = unit(true, 0);
        int x = u.state[0], y = u.state[1], troops = u.attributes[2];
        b.setBits(x + 1, y, 17, 2);
        b.setBits(5, 8, 17, 1);
        int round = b.packedByte(6, 0, false), food = b.battle.armies[1], store = b.battle.levelCounts[1];
        until(new Emu.Cond() {
            public boolean holds() {
                return state() == 8 && slot(14) == 46;
            }
        });
        assertEquals(round + 1, b.packedByte(6, 0, false));
        assertEquals(1, b.cellField(x + 1, y, 17));
        assertEquals(2, b.cellField(x, y, 17));
        assertEquals(0, b.cellField(5, 8, 17));
        // the unit stood on the spreading fire: half its troops lost
        assertEquals(troops / 2, u.attributes[2]);
        int eaten = (u.attributes[2] + unit(true, 1).attributes[2]) / 1000;
        assertEquals(food - eaten, b.battle.armies[1]);
        int held = 0;
        for (int i = 0; i < defenders.length; i++)
            held += unit(false, i).attributes[2];
        assertEquals(store - held / 1000, b.battle.levelCounts[1]);
    }

    @Test
    public void d_theWinnerWinsCaptivesOverAndTakesTheCity() throws Exception {
        // the defenders run out of food at the end of the round; every roll 40: all are caught
        b.battle.levelCounts[1] = 0;
        roll(40);
        int gold = CommandTest.city(7, 2) + 1000;
        int troops = unit(true, 1).attributes[2];
        String seen = until(new Emu.Cond() {
            public boolean holds() {
                return Play.dialog(c) != null && Play.dialog(c)[0].startsWith(b.getString(defenders[0]) + "被俘");
            }
        });
        assertTrue(seen, seen.endsWith("防守方没有粮草失败|"));
        assertEquals(4, state());
        // the first is won over, the others released
        assertEquals(b.getString(defenders[0]) + "被俘,如何处置?", CommandTest.answer(Emu.FIRE));
        assertEquals("招降成功", CommandTest.close());
        for (int i = 1; i < defenders.length; i++) {
            CommandTest.answer(Emu.DOWN, Emu.FIRE);
            assertEquals(b.getString(defenders[i]) + "被释放", CommandTest.close());
        }
        until(onMap());
        roll(0);
        assertEquals(1, CommandTest.city(7, 1));
        assertEquals(gold, CommandTest.city(7, 2));
        assertEquals(8, CommandTest.gen(g, 3));
        assertEquals(8, CommandTest.gen(h, 3));
        assertEquals(troops, CommandTest.gen(h, 7));
        assertEquals(1, CommandTest.gen(defenders[0], 1));
        assertEquals(30, CommandTest.gen(defenders[0], 2));
        assertEquals(8, CommandTest.gen(defenders[1], 1));
    }

    @Test
    public void e_theTakenCityKeepsSevenTenthsOfItsPeopleReserveAgricultureAndCommerce() {
        // city 7 held 100000 people, as every city at the start
        assertEquals(70000, CommandTest.city(7, 7));
        assertEquals(1400, CommandTest.city(7, 9));
        assertEquals(70, CommandTest.city(7, 4));
        assertEquals(70, CommandTest.city(7, 6));
    }

    @Test
    public void h_attackedTheLordChoosesUpTo15DefendersAndDeploysThem() throws Exception {
        // city 1 of lord 2, rich in food and poor in troops, scores under city 0 and attacks it;
        // its first general is busy, so the attack's picks are not the first of its list
        CommandTest.fresh();
        int[] more = {26, 61, 96, 131, 27, 62, 97, 132, 28, 63, 98, 133};
        for (int i = 0; i < more.length; i++) {
            CommandTest.gen(more[i], 1, 1);
            CommandTest.gen(more[i], 3, 1);
        }
        defenders = b.filterIndices(false, 3, 1, 0, false, false, 0, null, false);
        assertEquals(16, defenders.length);
        for (int i = 0; i < defenders.length; i++)
            CommandTest.gen(defenders[i], 7, 1);
        b.accessField(0, 5, new int[] {1000000}, true);
        b.accessField(0, 9, new int[] {0}, true);
        int[] as = b.filterIndices(false, 3, 2, 0, false, false, 0, null, false);
        for (int i = 0; i < as.length; i++) {
            CommandTest.gen(as[i], 7, 1);
            CommandTest.gen(as[i], 10, i == 0 ? 5 : 0);
        }
        b.accessField(1, 5, new int[] {300000}, true);
        endTurn();
        assertTrue(CommandTest.close().startsWith("武将14君主进攻城市1"));
        roll(50);
        assertEquals("战斗开始", CommandTest.close());
        assertEquals("请选择守城武将", CommandTest.close());
        // the computer has placed the idle generals of city 1 at its entry
        assertEquals(as.length - 1, b.battle.playerUnits.size());
        for (int i = 1; i < as.length; i++) {
            assertEquals(as[i], unit(true, i - 1).team[0]);
            assertTrue(unit(true, i - 1).state[0] >= 11);
        }
        assertEquals(2, slot(0));
        for (int i = 0; i < 15; i++) {
            CommandTest.tap(Emu.FIRE);
            CommandTest.tap(Emu.DOWN);
        }
        CommandTest.tap(Emu.FIRE);
        assertEquals("最多15人出战", CommandTest.close());
        assertEquals(15, b.battle.bitFlag(-1, 0, false));
        assertEquals(0, b.battle.bitFlag(15, 0, false));
        list = paint();
        CommandTest.tap(Emu.SOFT1);
        assertEquals(3, slot(0));
        // from the defenders' start cell (2, 5) up column 2, down column 1, up column 0
        place(0, 0);
        for (int i = 0; i < 4; i++)
            place(0, -1);
        place(-1, 0);
        for (int i = 0; i < 4; i++)
            place(0, 1);
        place(-1, 0);
        for (int i = 0; i < 4; i++)
            place(0, -1);
        until(atState(2));
        for (int i = 0; i < 15; i++)
            assertTrue(unit(false, i).state[0] <= 2);
        assertTrue(unit(false, 15).state[7] < 0);
    }

    @Test
    public void i_theDefendersListShowsTheCitysGenerals() {
        // painted while choosing: the list's frame and, in it, the sixteenth general dimmed (not
        // ticked)
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, dim = 0;
        int[] rgb = new int[w * h];
        list.getRGB(rgb, 0, w, 0, 0, w, h);
        assertEquals(0xBD933B, rgb[(h / 8 + 40) * w + w / 4 - 3] & 0xFFFFFF);
        for (int y = h / 8; y < h / 8 * 7; y++)
            for (int x = w / 4; x < w / 4 * 3; x++)
                dim += (rgb[y * w + x] & 0xFFFFFF) == 0x949494 ? 1 : 0;
        assertTrue(dim > 0);
    }

    @Test
    public void j_heldForThirtyRoundsTheAttackFails() throws Exception {
        b.packedByte(6, 29, true);
        // every roll 50: no attacker is caught
        String seen = until(onMap());
        assertTrue(seen, seen.indexOf("武将14逃走了") >= 0);
        assertEquals(1, CommandTest.city(0, 1));
        assertEquals(2, CommandTest.gen(14, 1));
        assertEquals(2, CommandTest.gen(14, 3));
    }

    @Test
    public void k_withNoGeneralToDefendItTheCityIsLost() throws Exception {
        for (int i = 0; i < defenders.length; i++)
            CommandTest.gen(defenders[i], 3, 8);
        b.accessField(1, 5, new int[] {0}, true);
        endTurn();
        assertTrue(CommandTest.close().startsWith("武将14君主进攻城市1"));
        roll(50);
        String seen = until(onMap());
        assertTrue(seen, seen.indexOf("请选择守城武将|没有守城武将|") >= 0);
        assertEquals(2, CommandTest.city(0, 1));
        assertEquals(1, CommandTest.gen(14, 3));
    }
}
