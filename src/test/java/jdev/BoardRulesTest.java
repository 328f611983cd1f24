package jdev;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Board's rules that need no data file: a captured leader's heir, the seventh faction, the map
 * cursor cones; and the scroll of a text box with options.
 */
public class BoardRulesTest {
    static GameCanvas v;

    /**
     * A second canvas, built as CatMID builds it and kept paused after its splash, so the keys the
     * tests give to its message boxes reach nothing else.
     */
    @BeforeClass
    public static void start() {
        Emu.start();
        v = new GameCanvas((CatMID) MIDletBridge.getCurrentMIDlet());
        v.pause();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                if (v.state == 0)
                    v.keyPressed(Emu.FIRE);
                return v.state == 100;
            }
        }, 5000));
    }

    static int word(int column) {
        return 0x20000001 | column << 8;
    }

    /** A table vector as loadFrameGroup builds it: keys, descriptors, then texts and ints per row. */
    static Vector table(int[] descriptors, String[][] texts, int[][] ints) {
        Vector t = new Vector();
        t.addElement(new String[descriptors.length]);
        t.addElement(descriptors);
        for (int r = 0; r < ints.length; r++) {
            t.addElement(texts[r]);
            t.addElement(ints[r]);
        }
        return t;
    }

    /** General g is named "Gg" and serves factions[g]; city c is owned by owners[c]; general f-1 leads faction f. */
    static Board factions(int[] factions, int[] owners) {
        Board b = new Board(v, 0);
        String[][] names = new String[factions.length][];
        int[][] words = new int[factions.length][];
        for (int g = 0; g < factions.length; g++) {
            names[g] = new String[] {"G" + g};
            words[g] = new int[] {factions[g], 0, 0};
        }
        b.entries = table(new int[] {0, word(0), word(1), word(2)}, names, words);
        String[][] none = new String[owners.length][0];
        int[][] cities = new int[owners.length][];
        for (int c = 0; c < owners.length; c++)
            cities[c] = new int[] {owners[c] << 27, 0, 0, 0};
        b.effects = table(new int[] {word(0), word(1), word(2), word(3)}, none, cities);
        for (int f = 0; f < 7; f++)
            b.scores[f] = (short) f;
        return b;
    }

    /** Runs countAlive, answers each message box with fire and returns the result and the messages. */
    static String countAlive(final Board b, final int[] alive) throws Exception {
        alive[0] = -99;
        Thread t = new Thread() {
            public void run() {
                alive[0] = b.countAlive();
            }
        };
        t.start();
        StringBuffer seen = new StringBuffer();
        while (t.isAlive()) {
            Object box = Emu.get(v, "menuLines");
            if (box != null) {
                String[] lines = (String[]) box;
                for (int i = 0; i < lines.length; i++)
                    seen.append(lines[i]);
                seen.append('|');
                while (Emu.get(v, "menuLines") == box) {
                    v.keyPressed(Emu.FIRE);
                    v.keyReleased(Emu.FIRE);
                    Emu.sleep(100);
                }
            }
            Emu.sleep(20);
        }
        return seen.toString();
    }

    @Test
    public void aCapturedLeaderIsSucceededByTheFirstGeneralOfHisFaction() throws Exception {
        // leader 1 of faction 2 is held (8); generals 6 and 7 also serve faction 2
        Board b = factions(new int[] {1, 8, 3, 4, 5, 6, 2, 2}, new int[] {2});
        int[] alive = new int[1];
        assertEquals("G1被俘,由G6继任|", countAlive(b, alive));
        assertEquals(6, alive[0]);
        assertEquals(6, b.tableValue(2, 0, false));
        assertEquals(100, b.fieldValue(6, 2, null, false));
    }

    @Test
    public void theSeventhFactionCountsOnlyForTheNewLord() throws Exception {
        Board b = factions(new int[] {1, 2, 3, 4, 5, 6, 7}, new int[] {1});
        int[] alive = new int[1];
        countAlive(b, alive);
        assertEquals(6, alive[0]);
        b.packedByte(1, 6, true);
        countAlive(b, alive);
        assertEquals(7, alive[0]);
    }

    /** City i stands at xy[i]; the cursor code reads positions from entries2 and the count from effects. */
    static Board map(int[][] xy) {
        Board b = new Board(v, 0);
        String[][] names = new String[xy.length][];
        int[][] pos = new int[xy.length][];
        int[][] state = new int[xy.length][];
        for (int i = 0; i < xy.length; i++) {
            names[i] = new String[] {"C" + i};
            pos[i] = new int[] {xy[i][0] << 8 | xy[i][1], 0};
            state[i] = new int[4];
        }
        b.entries2 = table(new int[] {0, word(0), word(1)}, names, pos);
        b.effects = table(new int[] {word(0), word(1), word(2), word(3)}, new String[xy.length][0], state);
        return b;
    }

    static int heir(Board b, int index, int side) throws Exception {
        java.lang.reflect.Method m = Board.class.getDeclaredMethod("findNearestHeir", int.class, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(b, index, side)).intValue();
    }

    @Test
    public void eachArrowTakesTheCityInItsCone() throws Exception {
        Board b = map(new int[][] {{100, 100}, {110, 130}, {130, 90}, {95, 70}, {70, 120}});
        assertEquals(1, heir(b, 0, 0));
        assertEquals(2, heir(b, 0, 1));
        assertEquals(3, heir(b, 0, 2));
        assertEquals(4, heir(b, 0, 3));
    }

    @Test
    public void theNearestInTheConeWinsAndAnEmptyConeKeepsTheCity() throws Exception {
        Board b = map(new int[][] {{100, 100}, {100, 150}, {102, 105}, {103, 104}, {150, 100}});
        assertEquals(3, heir(b, 0, 0));
        assertEquals(0, heir(b, 0, 2));
    }

    @Test
    public void aBoxWithMoreOptionsThanRoomScrollsNoFurtherThanItsLastStep() throws Exception {
        final String[] options = new String[12];
        for (int i = 0; i < options.length; i++)
            options[i] = "G" + i;
        Thread t = new Thread() {
            public void run() {
                v.runDialog("G", 1, 0, options, null, 0);
            }
        };
        t.start();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.get(v, "menuLines") != null;
            }
        }, 3000));
        // the box slides in and clears the keys pressed before it stops
        Emu.sleep(600);
        int steps = Emu.getInt(v, "visibleCount");
        assertTrue(steps > 1);
        for (int i = 0; i < 20; i++) {
            v.keyPressed(Emu.DOWN);
            v.keyReleased(Emu.DOWN);
            Emu.sleep(100);
        }
        int scrolled = Emu.getInt(v, "cursor");
        while (t.isAlive()) {
            v.keyPressed(Emu.FIRE);
            v.keyReleased(Emu.FIRE);
            Emu.sleep(100);
        }
        assertEquals(steps - 1, scrolled);
    }
}
