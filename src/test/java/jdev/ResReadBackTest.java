package jdev;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/** Every record of res.png reads back whole through the program's own readers. */
public class ResReadBackTest {
    @Test
    public void everyRecordReadsBackWhole() {
        GameCanvas c = Emu.title();
        // header: read by the constructor, which stops silently at the first error
        int[][] offsets = (int[][]) Emu.get(c, "offsets");
        assertEquals(6, offsets.length);
        assertEquals(23, c.strings.length);
        for (int i = 0; i < 23; i++)
            assertTrue(i == 3 ? c.pageLines.length > 0 : c.strings[i] != null);
        assertEquals(c.images.length - 1, offsets[3].length);
        assertTrue(c.frames.length > 0 && c.spriteGroups.length > 0 && c.levelData.length > 0);
        for (int i = 0; i < c.levelData.length; i++)
            for (int k = 0; k < c.levelData[i].length; k++)
                assertNotNull(c.levelData[i][k]);
        // layers 0..9: image ids and entries
        for (int slot = 0; slot < 10; slot++) {
            Vector layer = new Vector();
            c.loadLayer(slot, layer, false);
            assertEquals("layer " + slot, 2, layer.size());
            assertNotNull(layer.elementAt(0));
            assertNotNull(layer.elementAt(1));
            c.releaseLayer(layer);
        }
        // tables 0..2: 148 generals, 35 cities twice, every row whole
        int[] rows = {148, 35, 35};
        for (int t = 0; t < 3; t++) {
            Vector table = new Vector();
            c.loadFrameGroup(t, table);
            assertEquals("table " + t, 2 + 2 * rows[t], table.size());
        }
        // map records
        Board b = new Board(c, 0);
        for (int slot = 0; slot < offsets[5].length; slot++) {
            assertTrue(c.loadActor(slot, b, false, (byte) -1));
            assertEquals(12, b.layout.length);
            assertTrue(b.texts[0].length >= 19);
            assertNotNull(b.points);
            assertNotNull(b.rowData[0]);
            assertNotNull(b.rowData[1]);
            assertTrue(b.bounds[10] >= 15 && b.bounds[11] == b.bitTable.length);
            for (int r = 0; r < b.bitTable.length; r++)
                assertEquals("map " + slot + " row " + r, b.bounds[10], b.bitTable[r].length);
        }
        c.unloadActor(b);
    }
}
