package jdev;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board
{
    String[] labels;
    // Packs five selector fields: bits 15-17, 12-14, 8-11, 4-7 and 0-3.
    int count;
    byte[] data;
    byte[] buffer;
    private int[][] grid;
    int[][] grid2;
    protected byte mode;
    byte[] bytes;
    byte[] buffer2;
    
    private byte[] auxBytes2;
    private int[] auxInts2;
    private int[] auxInts3;
    private short[] auxShorts2;

    protected Vector entries2;
    protected short[] coords;
    protected Vector sprites = new Vector<>();
    protected GameView view;
    byte[] cellFlags;
    short[] state;
    protected byte redrawFlags;

    protected Vector layerItems;
    protected BattleMap dialog;

    static final short DEFAULT_SIZE;
    protected boolean busy;
    protected boolean dirty2;
    protected short[] bounds;
    private byte[] cursorData;
    private short[] auxShorts1;
    protected int[] counter;
    
    int[] counts2;

    /**
     * Advances only when counter[0] % 4 is 0 or 1, so half as often as the counter steps. Ends
     * once the step count passes (screenWidth - 8) / 10, e.g. 176 px gives 16, so it finishes on
     * step 17.
     */
    private void tick() {
        if (this.counter[0] % 4 < 2) {
            this.auxShorts1[0]++;
            if (this.auxShorts1[0] > (GameView.screenWidth - 8) / 10) {
                this.view.redraw();
                final byte current = (byte)this.accessField(this.bounds[2], 1, null, false);
                final byte target;
                // Restarts the renderer only if the target's field is positive and differs from
                // the current one. Otherwise the pending effects are applied and the sequence
                // ends.
                if ((target = (byte)this.accessField(this.auxBytes2[0], 1, null, false)) > 0 && current != target) {
                    this.view.redraw();
                    this.initRenderer(this.auxBytes2[0], this.bounds[2], this.auxInts2, this.auxInts3);
                }
                else {
                    this.view.redraw();
                    for (int i = 0; i < this.auxInts2.length; ++i) {
                        // Only the first entry gets the two auxInts3 values; the rest pass 0.
                        this.applyEffect(10, new int[] { this.auxInts2[i], this.auxBytes2[0], (i == 0) ? this.auxInts3[0] : 0, (i == 0) ? this.auxInts3[1] : 0, this.bounds[2] });
                    }
                    // The aux arrays are null from here on, so tick would throw until they are
                    // assigned again.
                    this.auxInts2 = null;
                    this.auxBytes2 = null;
                    this.auxInts3 = null;
                    this.auxShorts1 = null;
                    this.runStep(9, -1);
                }
            }
        }
        this.redrawFlags = Byte.MAX_VALUE;
    }
    
    /**
     * auxShorts2[0] is a column cursor clamped to 0..cursorData.length - 2. auxShorts2[1] is a row
     * in grid, clamped to 0..grid.length - 1.
     */
    private void handleListKey(final int key) {
        switch (key) {
            case 53:
            case -5: {
                // Resets the flag and field of every row first, so exactly one row ends up marked.
                for (int i = 0; i < this.grid.length; ++i) {
                    this.grid[i][1] = 0;
                    this.accessField(this.grid[i][0], 1, new int[] { 0 }, true);
                }
                this.grid[this.auxShorts2[1]][1] = 1;
                final int[] values = { 7 };
                this.accessField(this.grid[this.auxShorts2[1]][0], 1, values, true);
                // Stores the selected row's id plus one.
                values[0] = this.grid[this.auxShorts2[1]][0] + 1;
                this.fieldValue(148, 3, values, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -7: {
                this.runStep(8, this.grid[this.auxShorts2[1]][0]);
                this.state[4] = (short)this.grid[this.auxShorts2[1]][0];
                this.state[5] = 6;
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -6: {
                this.runStep(1, -1);
                this.packedByte(3, 4, true);
                // Releases the list state. Any later key here would throw until it is rebuilt.
                this.grid = null;
                this.auxShorts2 = null;
                this.cursorData = null;
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -4: {
                ++this.auxShorts2[0];
                if (this.auxShorts2[0] > this.cursorData.length - 2) {
                    this.auxShorts2[0] = (short)(this.cursorData.length - 2);
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -3: {
                --this.auxShorts2[0];
                if (this.auxShorts2[0] < 0) {
                    this.auxShorts2[0] = 0;
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -2: {
                ++this.auxShorts2[1];
                if (this.auxShorts2[1] > this.grid.length - 1) {
                    this.auxShorts2[1] = (short)(this.grid.length - 1);
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -1: {
                --this.auxShorts2[1];
                if (this.auxShorts2[1] < 0) {
                    this.auxShorts2[1] = 0;
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
        }
        // Any nonzero key is consumed, even one this switch ignores.
        if (key != 0) {
            this.view.clearInput();
        }
    }
    
    /**
     * Edits the five fields packed in count. Selector packedByte(3) runs 0..5: 0..4 pick a field
     * and 5 is the name row, opened with the select key. Field ranges are 0..5, 0..5, 0..11, 0..9
     * and 0..8.
     */
    private void handleDigitKey(final int key) {
        int packedByte = this.packedByte(3, 0, false);
        switch (key) {
            case 52:
            case -3: {
                switch (packedByte) {
                    case 0: {
                        byte value;
                        if ((value = (byte)((this.count >> 15 & 0x7) - 1)) < 0) {
                            value = 5;
                        }
                        // Clears bits 15-17 and stores the decremented value, e.g. 3 in bits 15-17
                        // becomes 2 as 2 << 15 = 0x10000. Each field wraps downward to its own
                        // maximum.
                        this.count &= 0xFFFC7FFF;
                        this.count |= value << 15;
                        break;
                    }
                    case 1: {
                        byte value;
                        if ((value = (byte)((this.count >> 12 & 0x7) - 1)) < 0) {
                            value = 5;
                        }
                        this.count &= 0xFFFF8FFF;
                        this.count |= value << 12;
                        break;
                    }
                    case 2: {
                        byte value;
                        // Example: 0 in bits 8-11 decrements to -1, wraps to 11, and is stored as
                        // 11 << 8 = 0xB00.
                        if ((value = (byte)((this.count >> 8 & 0xF) - 1)) < 0) {
                            value = 11;
                        }
                        this.count &= 0xFFFFF0FF;
                        this.count |= value << 8;
                        break;
                    }
                    case 3: {
                        byte value;
                        if ((value = (byte)((this.count >> 4 & 0xF) - 1)) < 0) {
                            value = 9;
                        }
                        this.count &= 0xFFFFFF0F;
                        this.count |= value << 4;
                        break;
                    }
                    case 4: {
                        byte value;
                        if ((value = (byte)((this.count & 0xF) - 1)) < 0) {
                            value = 8;
                        }
                        this.count &= 0xFFFFFFF0;
                        this.count |= value;
                        break;
                    }
                }
                this.redrawFlags |= 1;
                break;
            }
            case 54:
            case -4: {
                switch (packedByte) {
                    case 0: {
                        byte value;
                        // A field holding more than its maximum, such as 7 in a three-bit field,
                        // also wraps to 0 here. Decrementing it only wraps once it drops below 0.
                        if ((value = (byte)((this.count >> 15 & 0x7) + 1)) > 5) {
                            value = 0;
                        }
                        this.count &= 0xFFFC7FFF;
                        this.count |= value << 15;
                        break;
                    }
                    case 1: {
                        byte value;
                        if ((value = (byte)((this.count >> 12 & 0x7) + 1)) > 5) {
                            value = 0;
                        }
                        this.count &= 0xFFFF8FFF;
                        this.count |= value << 12;
                        break;
                    }
                    case 2: {
                        byte value;
                        if ((value = (byte)((this.count >> 8 & 0xF) + 1)) > 11) {
                            value = 0;
                        }
                        this.count &= 0xFFFFF0FF;
                        this.count |= value << 8;
                        break;
                    }
                    case 3: {
                        byte value;
                        if ((value = (byte)((this.count >> 4 & 0xF) + 1)) > 9) {
                            value = 0;
                        }
                        this.count &= 0xFFFFFF0F;
                        this.count |= value << 4;
                        break;
                    }
                    case 4: {
                        byte value;
                        if ((value = (byte)((this.count & 0xF) + 1)) > 8) {
                            value = 0;
                        }
                        this.count &= 0xFFFFFFF0;
                        this.count |= value;
                        break;
                    }
                }
                this.redrawFlags |= 1;
                break;
            }
            case 50:
            case -1: {
                if (--packedByte < 0) {
                    packedByte = 5;
                }
                this.packedByte(3, packedByte, true);
                this.redrawFlags |= 1;
                break;
            }
            case 56:
            case -2: {
                if (++packedByte > 5) {
                    packedByte = 0;
                }
                this.packedByte(3, packedByte, true);
                this.redrawFlags |= 1;
                break;
            }
            case 53:
            case -5: {
                if (packedByte == 5) {
                    this.view.showNameForm();
                    break;
                }
                break;
            }
            case -6: {
                this.runStep(1, -1);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
        }
        if (key != 0) {
            this.view.clearInput();
        }
    }
    
    private void handleCommandKey(final int key) {
        switch (key) {
            case -7: {
                this.assignSlots(0, 3);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -6: {
                this.runStep(1, -1);
                this.packedByte(3, 3, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
        }
        // Only positive codes clear input, so the negative soft keys handled above leave it
        // pending.
        if (key > 0) {
            this.view.clearInput();
        }
    }
    
    /**
     * Row 0 (packedByte 0) cycles field 4 through 1..3. Rows 1 and 2 move points between
     * counter[2], the free pool, and fields 5 or 6. The pool plus both fields stays constant, and
     * each field is capped at 100.
     */
    private void handleValueKey(final int key) {
        int packedByte = this.packedByte(3, 0, false);
        switch (key) {
            case 53:
            case -5:
            case -6: {
                this.runStep(1, -1);
                this.packedByte(3, 2, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -3: {
                if (packedByte == 0) {
                    final int[] value = { this.fieldValue(148, 4, null, false) };
                    --value[0];
                    if (value[0] < 1) {
                        value[0] = 3;
                    }
                    this.fieldValue(148, 4, value, true);
                }
                else {
                    final int[] value = { this.fieldValue(148, 4 + packedByte, null, false) };
                    if (value[0] > 0) {
                        ++counter[2];
                        --value[0];
                        this.fieldValue(148, 4 + packedByte, value, true);
                    }
                    else {
                        this.view.showText(this.view.lineAt(this.view.strings[14], 0), null, Board.DEFAULT_SIZE);
                    }
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -4: {
                if (packedByte == 0) {
                    final int[] value = { this.fieldValue(148, 4, null, false) };
                    ++value[0];
                    if (value[0] > 3) {
                        value[0] = 1;
                    }
                    this.fieldValue(148, 4, value, true);
                }
                else {
                    final int[] value = { this.fieldValue(148, 4 + packedByte, null, false) };
                    if (counter[2] > 0 && value[0] < 100) {
                        --counter[2];
                        ++value[0];
                        this.fieldValue(148, 4 + packedByte, value, true);
                    }
                    else if (counter[2] <= 0) {
                        this.view.showText(this.view.lineAt(this.view.strings[14], 1), null, 0);
                    }
                    else {
                        this.view.showText(this.view.lineAt(this.view.strings[14], 2), null, 0);
                    }
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -1: {
                if (--packedByte < 0) {
                    packedByte = 2;
                }
                this.packedByte(3, packedByte, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -2: {
                if (++packedByte > 2) {
                    packedByte = 0;
                }
                this.packedByte(3, packedByte, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
        }
        if (key != 0) {
            this.view.clearInput();
        }
    }
    
    private void handleOptionKey2(final int key) {
        switch (key) {
            case -7: {
                this.assignSlots(1, 3);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -6: {
                this.runStep(1, -1);
                this.packedByte(3, 1, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
        }
        if (key > 0) {
            this.view.clearInput();
        }
    }

    
    final void paint(final Graphics graphics) {
        // An early return keeps redrawFlags set, so the frame is redrawn once loading ends.
        if (this.busy || this.view.loadProgress > 0) {
            return;
        }
        // Screen id from packedByte(0). Ids 13 and above 14 draw nothing. Screen 12 draws the
        // dialog only while packedByte(2) is positive.
        switch (this.packedByte(0, 0, false)) {
            case 0: {
                drawTabs(graphics);
                break;
            }
            case 1: {
                drawModeSelect(graphics);
                break;
            }
            case 2: {
                drawOptions(graphics);
                break;
            }
            case 3: {
                drawSummary2(graphics);
                break;
            }
            case 4: {
                drawLetters(graphics);
                break;
            }
            case 5: {
                drawKeypad(graphics);
                break;
            }
            case 6: {
                drawGrid(graphics);
                break;
            }
            case 7: {
                paintSummary(graphics);
                break;
            }
            case 8: {
                drawDetails(graphics);
                break;
            }
            case 9: {
                drawSummary(graphics);
                break;
            }
            case 10: {
                paintDetails(graphics);
                break;
            }
            case 11: {
                this.view.drawLayerSprite(graphics, this.layerItems, GameView.screenWidth / 2, GameView.screenHeight / 2, 0, -1, null);
                break;
            }
            case 12: {
                if (this.packedByte(2, 0, false) > 0) {
                    this.dialog.paint(graphics);
                    break;
                }
                break;
            }
            case 14: {
                drawBoard(graphics);
                break;
            }
        }
        // Reset only after a screen was drawn. Byte.MAX_VALUE elsewhere asks for a full redraw and
        // bit 1 for a partial one.
        this.redrawFlags = 0;
    }
    
    /**
     * items must not be empty, because rowHeight divides by its length. selected must index into
     * items. Example: height 120 with 4 items gives rowHeight 30, and tab i starts at top + 30 * i
     * + 4.
     */
    private void paintButtonList(final Graphics graphics, final int top, final int height, final String[] items, final int selected, final boolean focused, final boolean showFocus) {
        final int rowHeight = height / items.length;
        for (int i = 0; i < items.length; ++i) {
            if (i != selected) {
                graphics.setColor(7161344);
                // Tabs are 39 px wide from x = 6, so they end at x = 45 where the frame begins.
                // Labels are right-aligned 2 px inside that edge and centred in the 23 px tab
                // height.
                graphics.fillRect(6, top + i * rowHeight + 4, 39, 23);
                graphics.setColor(5050884);
                graphics.fillRect(7, top + i * rowHeight + 4 + 1, 38, 23 - 2);
                GameView.drawShadowText(items[i], 45 - this.view.font.stringWidth(items[i]) - 2, top + i * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 9737364, 0);
            }
        }
        // Frame style 7 marks focus. Without showFocus the frame is always style 2, but the
        // selected tab is still drawn as focused below.
        if (showFocus) {
            if (!focused) {
                this.view.drawFrame(graphics, 45, top, GameView.screenWidth - 50, height, 0, 2, this.sprites);
            }
            else {
                this.view.drawFrame(graphics, 45, top, GameView.screenWidth - 50, height, 0, 7, this.sprites);
            }
        }
        else {
            this.view.drawFrame(graphics, 45, top, GameView.screenWidth - 50, height, 0, 2, this.sprites);
        }
        // The selected tab is drawn after the frame so that it lies on top of the frame's left
        // edge.
        graphics.setColor(11891712);
        graphics.fillRect(6, top + selected * rowHeight + 4, 39, 23);
        graphics.setColor(5050884);
        graphics.fillRect(7, top + selected * rowHeight + 4 + 1, 38, 23 - 2);
        if (showFocus) {
            if (focused) {
                this.view.drawLayerSprite(graphics, this.sprites, 45, top + selected * rowHeight + 4, 5, 0, null);
                GameView.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 14605532, 0);
            }
            else {
                GameView.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 9737364, 0);
            }
        }
        else {
            this.view.drawLayerSprite(graphics, this.sprites, 45, top + selected * rowHeight + 4, 5, 0, null);
            GameView.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 14605532, 0);
        }
    }
}
