package jdev;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board {
    static final short DEFAULT_SIZE;
    //state variables
    protected byte subState = 0;
    protected boolean dirty2;
    protected byte redrawFlags;
    protected Vector entries2;
    protected GameCanvas view;
    protected short[] font;
    protected short[] bounds;
    short[] state;
    private short[] auxShortsA;
    private short[] auxShortsB;
    private int[][] grid;
    private int[][] altTable;
    int count;
    int[] counts2;
    byte[] bytes;
    byte[] buffer2;
    private byte[] cursorData, altTypes;
//lookup tables
    String[] labels;
    int[] slots;
    String[] names;
    short[] codes;
    int[] recordIds;
    protected String[][] texts;

//data structures
    protected Vector sprites = new Vector();

    /**
     * Draws the summary panel for the item whose id is in state[4]; state[0] and state[1] are the
     * panel origin, state[2] its height, and state[3] the selected tab (0 to 3).
     */
    private void paintSummary(Graphics graphics) {
        // The header row is drawn only when all three low bits of redrawFlags are set; bit 0 alone
        // redraws just the buttons and the tab body.
        if ((redrawFlags & 7) == 7) {
            drawIconRow(graphics, new byte[]{9, 25, 21, 27}, (short) 1, (short) 0);
            /* badge */
            drawBadge(graphics, state[4], state[0] - 36, state[1] - 46, -2, (state[4] == 148));
            /* name text */
            GameCanvas.drawShadowText(view.lineAt(texts[0][1], 0) + this.getString(state[4]), (state[0] + 2), (state[1] - 46), graphics, 14605532, 0);
            /* status text */
            GameCanvas.drawShadowText(view.lineAt(texts[0][1], 1) + this.getText(fieldValue(state[4], 3, null, false) - 1, null, null, true), (state[0] + 2), (state[1] - 46) + (view.font.getHeight() + 4), graphics, 14605532, 0);
        }
        if ((redrawFlags & 1) != 0) {
            paintButtonList(graphics, state[1], state[2], view.splitLines(texts[0][0]), state[3], false, false);
            switch (state[3]) {
                case 0:
                    int status = fieldValue(state[4], 1, null, false);
                    // Values 1 to 7 of field 1 are mapped through tableValue to a name; 0 and
                    // anything above 7 index strings[16] directly.
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 0) + ":" + ((status > 0 && status <= 7) ? this.getString(tableValue(fieldValue(state[4], 1, null, false), 0, false)) : view.lineAt(view.strings[16], fieldValue(state[4], 1, null, false))), state[0] + 4, state[1] + 4, graphics, 14605532, 0);
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 1) + ":" + fieldValue(state[4], 2, null, false), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 4), graphics, 14605532, 0);
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 8) + ":" + fieldValue(state[4], 9, null, false), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 4) * 2, graphics, 14605532, 0);
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 9) + ":" + view.lineAt(view.strings[1], fieldValue(state[4], 10, null, false)), (state[0] + 4), state[1] + 4 + (view.font.getHeight() + 4) * 3, graphics, 14605532, 0);
                    break;
                case 1:
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 7) + ":" + fieldValue(state[4], 8, null, false), (state[0] + 4), state[1] + 4, graphics, 14605532, 0);
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 4) + ":" + fieldValue(state[4], 5, null, false), (state[0] + 4), state[1] + 4 + (view.font.getHeight() + 4), graphics, 14605532, 0);
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 5) + ":" + fieldValue(state[4], 6, null, false), (state[0] + 4), state[1] + 4 + (view.font.getHeight() + 4) * 2, graphics, 14605532, 0);
                    // Field 4 is 1-based here, so a value of 0 asks strings[13] for line -1.
                    GameCanvas.drawShadowText(view.lineAt(view.strings[12], 6) + ":" + fieldValue(state[4], 7, null, false) + view.lineAt(view.strings[13], (fieldValue(state[4], 4, null, false) - 1)), (state[0] + 4), (state[1] + 4 + (view.font.getHeight() + 4) * 3), graphics, 14605532, 0);
                    break;
                case 2:
                case 3:
                    // Tab 2 reads its flags from fields 28 to 43 with labels from strings[10]; tab
                    // 3 reads fields 12 to 27 with labels from strings[11].
                    int base = 28, offset = 10;
                    if (state[3] == 3) {
                        base = 12;
                        offset = 11;
                    }
                    // start is the first of the 16 entries shown; each column shows four entries,
                    // so eight are visible at once.
                    int start = packedByte(3, 0, false);
                    for (int cnt = 0; cnt < 4; cnt++) {
                        // Entry i reads its flag from field base + 15 - i, so entry 0 maps to the
                        // highest field. For example, with base 28, start 2 and cnt 1, entry 3
                        // reads field 40. Style 5 is used when the flag is exactly 1, otherwise
                        // style 6.
                        view.drawTextBox(state[0] + 15, state[1] + 2 + (view.lineHeight + 2) * cnt, 0, graphics, view.lineAt(view.strings[offset], start + cnt), false, ((fieldValue(state[4], base + 15 - (start + cnt), null, false)) == 1) ? 5 : 6, null, view.uiLayer);
                        // The right column shows entry i + 4 and is skipped once that would pass
                        // entry 15.
                        if (start + cnt + 4 < 16) { //second column
                            view.drawTextBox(GameCanvas.screenWidth - 19, state[1] + 2 + (view.lineHeight + 2) * cnt, 0, graphics, view.lineAt(view.strings[offset], start + cnt + 4), true, ((fieldValue(state[4], base + 15 - (start + cnt + 4), null, false)) == 1) ? 5 : 6, null, view.uiLayer);
                        }
                    }
                    // The left marker is shown only when entries before start are hidden.
                    if (start > 0) {
                        view.drawLayerSprite(graphics, view.uiLayer, state[0] + 4, state[1] + state[2] / 2, 2, 7, null);
                    }
                    // The right marker is shown only when entries remain after the eight visible
                    // ones. For example, start 8 shows entries 8 to 15 and no marker.
                    if (start + 8 < 16) {
                        view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth - 8, state[1] + state[2] / 2, 2, 6, null);
                    }
                    break;
            }
        }
    }

    /**
     * Draws the detail page chosen by packedByte(3, 0, false), which must be 0 to 3 because it
     * indexes the four rows of args. Every branch that returns early also skips the trailing grid.
     */
    private void paintDetails(Graphics graphics) {
        byte[][] args = new byte[][]{{26, 29}, {6, 35}, {32, 35}, {8, 1}};
        // This is a running y offset below state[1]. Each text row advances it, and the final grid
        // takes whatever height remains: state[2] - graphicsAckY - 4.
        int graphicsAckY = 4;
        int intVar = packedByte(3, 0, false);
        if ((redrawFlags & 1) != 0) {
            drawIconRow(graphics, args[intVar], (short) 1, (short) 2);
            paintButtonList(graphics, state[1], state[2], view.splitLines(texts[0][4 + intVar]), state[3], state[6] == 0, true);

        }
        switch (intVar) {
            case 0:
                switch (state[3]) {
                    case 0:
                        // Throughout this method, text uses colour 14605532 when state[6] is
                        // non-zero and 9737364 otherwise.
                        GameCanvas.drawShadowText(view.lineAt(view.strings[15], 5) + ":" + accessField(bounds[2], 6, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        break;
                    case 1:
                        GameCanvas.drawShadowText(view.lineAt(view.strings[15], 3) + ":" + accessField(bounds[2], 4, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        break;
                    case 2: {
                        int[] copies = new int[]{1, 4};
                        // A negative counts2[1] selects the plain listing; otherwise the dialog
                        // below may be shown.
                        if ((counts2[1] < 0)) {
                            // low five bits hold the value, bits 5-7 a reduction in tenths
                            int maxLength = (buffer2[bounds[2]] & 31), minVal = maxLength - maxLength * ((((int) buffer2[bounds[2]]) >> 5 & 7) + 1) / 10;
                            for (int cnt = 0; cnt < copies.length; cnt++) {
                                GameCanvas.drawShadowText(view.lineAt(view.strings[15], copies[cnt]) + ":" + accessField(bounds[2], copies[cnt] + 1, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                                graphicsAckY += view.font.getHeight() + 2;
                            }
                            String[][] s = new String[][]{{view.lineAt(texts[0][10], 0), maxLength + ""}, {view.lineAt(texts[0][10], 1), minVal + ""}};
                            for (int cnt = 0; cnt < s.length; cnt++) {
                                GameCanvas.drawShadowText(view.formatText(view.lineAt(texts[0][10], 2), s[cnt]), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                                graphicsAckY += view.font.getHeight() + 2;
                            }
                            return;
                        }
                        // Here counts2[1] is non-negative and must be 0, 1 or 2. The value 1
                        // selects copies[0], while 0 and 2 select copies[1]; 3 or more would index
                        // past the array.
                        if (counts2[3] >= 0) { // display dialog
                            view.drawDialog(graphics,
                                    view.lineAt(view.strings[15], copies[Math.abs(1 - counts2[1])]) + ":" + accessField(bounds[2], copies[Math.abs(1 - counts2[1])] + 1, null, false), counts2[0], font);
                            return;
                        }
                        break;
                    }
                    case 3: {
                        String s = (accessField(bounds[2], 8, null, false) == 1) ? view.lineAt(texts[0][3], 4) : view.lineAt(texts[0][3], 3);
                        /* centered */
                        GameCanvas.drawShadowText(s, state[0] + ((GameCanvas.screenWidth - state[0]) - view.font.stringWidth(s)) / 2, (GameCanvas.screenHeight - view.font.getHeight()) / 2, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        return;
                    }
                    case 4:
                        // A negative counts2[0] shows the field 3 row and continues to the grid;
                        // otherwise a dialog for field 5 replaces the page.
                        if (counts2[0] < 0) {
                            GameCanvas.drawShadowText(view.lineAt(view.strings[15], 2) + ":" + accessField(bounds[2], 3, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                        } else {
                            view.drawDialog(graphics,
                                    view.lineAt(view.strings[15], 4) + ":" + accessField(bounds[2], 5, null, false), counts2[0], font);
                            return;
                        }
                        break;
                }
                break;
            case 1:
                switch (state[3]) {
                    case 1:
                        if (counts2[0] < 0) {
                            GameCanvas.drawShadowText(view.lineAt(texts[0][13], 0), state[0] + 4, state[1] + 4, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                            // While nothing is chosen, the page lists altTable with altTypes,
                            // starting at row 0 and highlighting row auxShortsB[0], instead of the
                            // main grid.
                            drawGrid(graphics, state[0] + 4, state[1] + graphicsAckY, GameCanvas.screenWidth - (state[0]) - 12, state[2] - graphicsAckY - 4, altTable, 0, auxShortsB[0], altTypes, state[6] != 0 ? true : false);
                            return;
                        }
                        GameCanvas.drawShadowText(view.lineAt(texts[0][13], 0) + getString(counts2[0]), state[0] + 4, state[1] + 4, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        GameCanvas.drawShadowText(view.lineAt(texts[0][13], 1) + getString(counts2[1]), state[0] + 4, state[1] + graphicsAckY, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        break;
                    case 2:
                    case 3:
                        GameCanvas.drawShadowText(view.lineAt(view.strings[15], 1) + ":" + accessField(bounds[2], 2, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        break;
                    case 4:
                        GameCanvas.drawShadowText(view.lineAt(texts[0][16], 0) + getString(counts2[0]), state[0] + 4, state[1] + 4, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        if (counts2[0] < 0) {
                            drawGrid(graphics, state[0] + 4, state[1] + graphicsAckY, GameCanvas.screenWidth - (state[0]) - 12, state[2] - graphicsAckY - 4, altTable, 0, auxShortsB[0], altTypes, state[6] != 0 ? true : false);
                            return;
                        }
                        GameCanvas.drawShadowText(view.lineAt(texts[0][16], 1) + getString(counts2[1]), state[0] + 4, state[1] + graphicsAckY, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        break;
                }
                break;
            case 2:
                switch (state[3]) {
                    case 0:
                        if (counts2[0] < 0) {
                            GameCanvas.drawShadowText(view.lineAt(texts[0][10], 4), state[0] + 4, state[1] + 4, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                            drawGrid(graphics, state[0] + 4, state[1] + graphicsAckY, GameCanvas.screenWidth - (state[0]) - 12, state[2] - graphicsAckY - 4, altTable, 0, auxShortsB[0], altTypes, state[6] != 0 ? true : false);
                            return;
                        } else {
                            // When counts2[1] and counts2[2] are both negative, only the chosen
                            // entry and a prompt are shown. Otherwise counts2[2] takes precedence
                            // when it is non-negative.
                            if ((counts2[1] < 0 && counts2[2] < 0)) {
                                GameCanvas.drawShadowText(view.lineAt(texts[0][18], 0) + getText(counts2[0], null, null, true), (state[0] + 4), state[1] + 4, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                                graphicsAckY += (view.font.getHeight() + 4);
                                GameCanvas.drawShadowText(view.lineAt(texts[0][18], 1), (state[0] + 4), state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                                graphicsAckY += (view.font.getHeight() + 4);
                            } else {
                                String[] s = new String[4];
                                s[0] = view.lineAt(texts[0][18], 2);
                                s[2] = view.lineAt(texts[0][18], 3);
                                if (counts2[2] < 0) {
                                    // s[1] shows field 2 reduced by counts2[1] and s[3] shows
                                    // counts2[1] itself; the else branch does the same with field
                                    // 5 and counts2[2].
                                    s[1] = view.lineAt(view.strings[15], 1) + ":" + (accessField(bounds[2], 2, null, false) - counts2[1]);
                                    s[3] = view.lineAt(view.strings[15], 1) + ":" + counts2[1];
                                } else {
                                    s[1] = view.lineAt(view.strings[15], 4) + ":" + (accessField(bounds[2], 5, null, false) - counts2[2]);
                                    s[3] = view.lineAt(view.strings[15], 4) + ":" + counts2[2];
                                }
                                for (int cnt = 0; cnt < s.length; cnt++) {
                                    GameCanvas.drawShadowText(s[cnt], (state[0] + 4), state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                                    graphicsAckY += (view.font.getHeight() + 4);
                                }
                                // Sprite frames 3 and 4 of layer 7 are placed at the left and
                                // right edges of the next free row.
                                view.drawLayerSprite(graphics, sprites, state[0] + 14, state[1] + graphicsAckY, 7, 3, null);
                                view.drawLayerSprite(graphics, sprites, GameCanvas.screenWidth - 18, state[1] + graphicsAckY, 7, 4, null);
                                return;
                            }
                        }

                        break;
                    case 4:
                        if (counts2[1] < 0) {
                            byte interfaceId = -1;
                            // Takes the first altTable row whose column 1 equals 1. Column 0 is
                            // narrowed to a byte, so only values from 0 to 127 are shown. If no
                            // row matches, interfaceId stays -1 and nothing is appended to the
                            // label.
                            for (int cnt = 0; cnt < altTable.length; cnt++) {
                                if (altTable[cnt][1] == 1) {
                                    interfaceId = (byte) altTable[cnt][0];
                                    break;
                                }
                            }
                            GameCanvas.drawShadowText(view.lineAt(texts[0][10], 3) + ((interfaceId < 0) ? "" : (getText(interfaceId, null, null, true))), state[0] + 4, state[1] + 4, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                            drawGrid(graphics, state[0] + 4, state[1] + graphicsAckY, GameCanvas.screenWidth - (state[0]) - 12, state[2] - graphicsAckY - 4, altTable, 0, auxShortsB[0], altTypes, (state[6] != 0) ? true : false);
                            return;
                        } else {
                            GameCanvas.drawShadowText(view.lineAt(texts[0][10], 3) + getText(counts2[1], null, null, true), state[0] + 4, state[1] + 4, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                            GameCanvas.drawShadowText(view.lineAt(texts[0][17], 0) + getString(counts2[0]), state[0] + 4, state[1] + graphicsAckY, graphics, (state[6] != 0) ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);

                        }
                        break;
                    case 3: {
                        int[] copies = new int[]{6, 2};
                        for (int cnt = 0; cnt < copies.length; cnt++) {
                            GameCanvas.drawShadowText(view.lineAt(view.strings[15], copies[cnt]) + ":" + accessField(bounds[2], copies[cnt] + 1, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += view.font.getHeight() + 4;
                        }
                        break;
                    }
                    case 1: {
                        int[] copies = new int[]{1, 6, 8};
                        for (int cnt = 0; cnt < copies.length; cnt++) {
                            GameCanvas.drawShadowText(view.lineAt(view.strings[15], copies[cnt]) + ":" + accessField(bounds[2], copies[cnt] + 1, null, false), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += view.font.getHeight() + 4;
                        }
                        break;
                    }
                    case 2:
                        // Shows field 9 minus counts2[1]; when counts2[0] also names an item, that
                        // item's field 7 is shown plus counts2[1].
                        GameCanvas.drawShadowText(view.lineAt(view.strings[15], 8) + ":" + (accessField(bounds[2], 9, null, false) - counts2[1]), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        graphicsAckY += (view.font.getHeight() + 4);
                        /* name */
                        if (counts2[0] >= 0) {
                            GameCanvas.drawShadowText(view.lineAt(texts[0][1], 0) + getString(counts2[0]), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += (view.font.getHeight() + 4);
                            GameCanvas.drawShadowText(view.lineAt(view.strings[12], 6) + (fieldValue(counts2[0], 7, null, false) + counts2[1]), state[0] + 4, state[1] + graphicsAckY, graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                            graphicsAckY += view.font.getHeight() + 4;

                            view.drawLayerSprite(graphics, sprites, state[0] + 14, state[1] + graphicsAckY, 7, 3, null);
                            view.drawLayerSprite(graphics, sprites, GameCanvas.screenWidth - 18, state[1] + graphicsAckY, 7, 4, null);
                            return;
                        }
                        break;
                }
                break;
            case 3: {
                String s = view.lineAt(texts[0][8], state[3]);
                switch (state[3]) {
                    case 1:
                    case 2:
                        view.drawFrame(graphics, state[0] + 4, state[1] + 8, GameCanvas.screenWidth - state[0] - 12, state[2] - 16, 0, 0, view.uiLayer);
                        GameCanvas.drawShadowText(s, (state[0] + ((GameCanvas.screenWidth - state[0]) - view.font.stringWidth(s)) / 2), (state[1] + 8 + view.font.getHeight()), graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        // The first and last entries of names are never listed. Row cnt is drawn
                        // font height + 8 pixels below the previous row.
                        for (int cnt = 1; cnt < names.length - 1; cnt++) {
                            String temp;
                            if (recordIds[cnt] >= 0) {
                                // For example, codes 7173 shows 5 from the low ten bits and 7 from
                                // the next four bits.
                                temp = view.formatText(view.lineAt(view.strings[4], 6), new String[]{(names[cnt]), (codes[cnt] & 1023) + "", (codes[cnt] >> 10 & 15) + ""});
                            } else {
                                temp = view.lineAt(view.strings[4], 7) + cnt;
                            }
                            // auxShortsA[1] counts from the first listed row, so the value 0
                            // highlights cnt 1, and only while state[6] is non-zero.
                            GameCanvas.drawShadowText(temp, (state[0] + ((GameCanvas.screenWidth - state[0]) - view.font.stringWidth(temp)) / 2), (state[1] + 8 + view.font.getHeight() + cnt * (view.font.getHeight() + 8)), graphics, (auxShortsA[1] + 1 == cnt && state[6] != 0) ? 14605532 : 9737364, 0);
                        }
                        return;
                    case 0:
                    case 4:
                        GameCanvas.drawShadowText(s, (state[0] + ((GameCanvas.screenWidth - state[0]) - view.font.stringWidth(s)) / 2), ((GameCanvas.screenHeight - view.font.getHeight()) / 2), graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        return;
                    case 3:
                        s += dirty2 ? view.lineAt(texts[0][8], 5) : view.lineAt(texts[0][8], 6);
                        GameCanvas.drawShadowText(s, (state[0] + ((GameCanvas.screenWidth - state[0]) - view.font.stringWidth(s)) / 2), ((GameCanvas.screenHeight - view.font.getHeight()) / 2), graphics, state[6] != 0 ? 14605532 : 9737364, 0);
                        return;
                }
                break;
            }
        }
        // The main grid is drawn only when bit 1 of redrawFlags is set and no case above returned.
        // It uses grid and cursorData, starting at row auxShortsA[0] and highlighting row
        // auxShortsA[1].
        if ((redrawFlags & 2) != 0) {
            drawGrid(graphics, state[0] + 4, state[1] + graphicsAckY, GameCanvas.screenWidth - (state[0]) - 12, state[2] - graphicsAckY - 4, grid, auxShortsA[0], auxShortsA[1], cursorData, state[6] != 0 ? true : false);
        }
    }
}
