/*
 * Checks GameCanvas's text, cursor and rectangle helpers on one canvas, which Emu.start brings up
 * once before any test and every test shares. The static advanceCursor and intersects need no
 * canvas state. Each test feeds small literal inputs and compares the returned string or array, or
 * the rectangle changed in place.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's text, cursor and rectangle rules that the menus and dialogs rest on. */
public class TextRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        c = Emu.start();
    }

    @Test
    public void formatTextPutsParamsByIndexAndDropsMissingOnes() {
        assertEquals("曹操 25年3月", c.formatText("%0 %1年%2月", new String[] {"曹操", "25", "3"}));
        // Index 1 holds null, and 2 and 7 lie past the two-element array, so all three
        // placeholders vanish; "x" at index 0 is never referenced.
        assertEquals("a-b", c.formatText("a%1-%2b%7", new String[] {"x", null}));
        // A doubled percent sign yields one literal percent sign, and an empty parameter array is
        // allowed.
        assertEquals("100%", c.formatText("100%%", new String[0]));
    }

    @Test
    public void lineAtCountsFromZeroAndGivesEmptyPastTheEnd() {
        assertEquals("b", c.lineAt("a\nb\nc", 1));
        assertEquals("", c.lineAt("a\n\nc", 1));
        assertEquals("c", c.lineAt("a\n\nc", 2));
        assertEquals("", c.lineAt("a\nb", 2));
        // A negative index is treated as the first line rather than as past the end.
        assertEquals("a", c.lineAt("a\nb", -1));
    }

    @Test
    public void splitLinesStopsAtAnEmptyLine() {
        assertArrayEquals(new String[] {"0继续游戏", "1新游戏", "2帮助"}, c.splitLines("0继续游戏\n1新游戏\n2帮助"));
        // Splitting ends at the first empty line, and the rest, with its leading newline, stays
        // one last element.
        assertArrayEquals(new String[] {"a", "\nb"}, c.splitLines("a\n\nb"));
        assertArrayEquals(new String[] {""}, c.splitLines(""));
    }

    @Test
    public void wrapTextBreaksPastTheWidthAndAtNewlines() {
        // The width is exactly that of four characters, so four fit on one line and the fifth
        // starts the next.
        int w = c.font.stringWidth("帮助方向");
        assertArrayEquals(new String[] {"帮助方向", "键移动"}, c.wrapText("帮助方向键移动", w));
        assertArrayEquals(new String[] {"帮助方向"}, c.wrapText("帮助方向", w));
        // A blank line in the middle is kept, but a trailing newline adds no empty last line.
        assertArrayEquals(new String[] {"a", "", "b"}, c.wrapText("a\n\nb\n", w));
    }

    @Test
    public void advanceCursorMovesByModeBitsAndWrapsOnlyWithBit4() {
        // bit 2: up/down, clamped at both ends
        assertEquals(2, GameCanvas.advanceCursor(1, 3, Emu.DOWN, 2));
        // Down at the last of three items stays at 2 because mode 2 has no wrap bit.
        assertEquals(2, GameCanvas.advanceCursor(2, 3, Emu.DOWN, 2));
        assertEquals(0, GameCanvas.advanceCursor(0, 3, Emu.UP, 2));
        assertEquals(1, GameCanvas.advanceCursor(1, 3, Emu.RIGHT, 2));
        // bit 1: left/right only
        assertEquals(2, GameCanvas.advanceCursor(1, 3, Emu.RIGHT, 1));
        assertEquals(0, GameCanvas.advanceCursor(1, 3, Emu.LEFT, 1));
        assertEquals(1, GameCanvas.advanceCursor(1, 3, Emu.DOWN, 1));
        // bit 4 wraps at both ends
        assertEquals(0, GameCanvas.advanceCursor(2, 3, Emu.DOWN, 6));
        assertEquals(2, GameCanvas.advanceCursor(0, 3, Emu.UP, 6));
        // Mode 7 sets bits 1, 2 and 4, so left from 0 wraps to the last index, 2.
        assertEquals(2, GameCanvas.advanceCursor(0, 3, Emu.LEFT, 7));
        // other keys leave it
        assertEquals(1, GameCanvas.advanceCursor(1, 3, Emu.FIRE, 7));
    }

    @Test
    public void intersectsClipsOverlapAndRefusesTouchingEdges() {
        // The second rectangle reads as left, top, right, bottom and is clipped in place to the
        // overlap, so {5,5,20,20} against {0,0,10,12} becomes {5,5,10,12}.
        short[] o = {5, 5, 20, 20};
        assertTrue(GameCanvas.intersects(new short[] {0, 0, 10, 12}, o));
        assertArrayEquals(new short[] {5, 5, 10, 12}, o);
        short[] inside = {2, 2, 4, 4};
        assertTrue(GameCanvas.intersects(new short[] {0, 0, 10, 10}, inside));
        assertArrayEquals(new short[] {2, 2, 4, 4}, inside);
        // Rectangles that only share the edge x = 10, or y = 10 below, count as not overlapping.
        assertFalse(GameCanvas.intersects(new short[] {0, 0, 10, 10}, new short[] {10, 0, 20, 10}));
        assertFalse(GameCanvas.intersects(new short[] {0, 0, 10, 10}, new short[] {0, 10, 10, 20}));
        assertFalse(GameCanvas.intersects(new short[] {0, 0, 10, 10}, new short[] {-9, 12, -1, 20}));
    }
}
