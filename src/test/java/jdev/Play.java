package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

/** Test helper for the in-game jobs: starts a new game and reads the board as the screens do. */
final class Play {
    private Play() {
    }

    /** Title, "new game", the first difficulty: the lord choice (screen 0) is up. */
    static GameCanvas newGame() {
        final GameCanvas c = Emu.title();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertTrue(at(c, 0));
        return c;
    }

    /** Waits for the title menu over the title picture. */
    static boolean title(final GameCanvas c) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                String[] menu = (String[]) Emu.get(c, "menuItems");
                return c.state == 100 && menu != null && menu.length == 5 && c.mainLayer.size() > 0;
            }
        }, 3000);
    }

    static int screen(GameCanvas c) {
        return c.board.packedByte(0, 0, false);
    }

    /** Waits until the game loop shows screen n with no dialog up. */
    static boolean at(final GameCanvas c, final int n) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return c.state == 101 && c.board != null && screen(c) == n && dialog(c) == null;
            }
        }, 5000);
    }

    /** The lines of the text box that is up, or null. */
    static String[] dialog(GameCanvas c) {
        return (String[]) Emu.get(c, "menuLines");
    }

    static short[] state(GameCanvas c) {
        return (short[]) Emu.get(c.board, "state");
    }

    /** On the map in box mode: moves the 2x2 command box to category p. */
    static void box(GameCanvas c, int p) {
        int v;
        for (int i = 0; i < 8 && (v = c.board.packedByte(3, 0, false)) != p; i++)
            Emu.press(v / 2 != p / 2 ? Emu.RIGHT : Emu.DOWN);
        assertEquals(p, c.board.packedByte(3, 0, false));
    }

    /**
     * Paints the current screen into an image, as GameCanvas does in game, and returns it; throws
     * what it throws.
     */
    static Image paint(GameCanvas c) {
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        img.getGraphics().setFont(c.font);
        c.board.redrawFlags = 127;
        c.board.paint(img.getGraphics());
        return img;
    }
}
