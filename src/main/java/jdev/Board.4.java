package jdev;
import java.util.Vector;
import javax.microedition.media.Player;

/**
 * Board holds the menu state that handleKey edits: two selectable tables (grid and altTable) with
 * their cursors, the staged values in counts2, the text tables the menu lines come from, and the
 * music player that the last menu page switches off.
 */
public final class Board {

    protected GameCanvas view;
    /**
     * bounds[2] is passed to accessField for every limit check in handleKey. bounds[3] and
     * bounds[4] receive the current menu row and page just before runStep 7 or 8 is called from a
     * '*' key.
     */
    protected short[] bounds;
    byte direction;
    /**
     * state[3] is the highlighted row of the current menu page and wraps at both ends. state[6]
     * alternates between 0 and 1: at 0 the keys move between rows, and nonzero hands them to the
     * per-row handlers. state[4] and state[5] are written after runStep 7 or 8.
     */
    short[] state;

    int[] counters;
    /**
     * counts2 holds the staged values of the multi-step dialogs. A negative slot means that step
     * is not done yet, and each confirm fills the first negative slot in the order the handler
     * tests them. Typed amounts are built one decimal digit at a time.
     */
    int[] counts2;

    short[] codes;
    /**
     * Each grid row is a pair: [0] is the id passed to applyEffect and getString, and [1] is a 0/1
     * selected flag flipped with (x + 1) % 2.
     */
    private int[][] grid;

    /**
     * altTable has the same row layout as grid. It is used for the first pick in the two-table
     * dialogs, and its cursor is auxShortsB[0].
     */
    private int[][] altTable;
    protected boolean dirty2;
    /**
     * 127 sets the seven low bits and is used after any cursor or selection change. The digit
     * handlers only OR in bit 2 (value 4) and leave the other bits as they are.
     */
    protected byte redrawFlags;

    protected Vector effects;
    protected Vector entries;
    protected Vector entries2;

    /**
     * auxShortsA[1] is the grid cursor, and on page 3 the record slot cursor. It is clamped to the
     * list and never wraps.
     */
    private short[] auxShortsA;
    /**
     * auxShortsB[0] is the altTable cursor, clamped in the same way as the grid cursor.
     */
    private short[] auxShortsB;
    byte[] bytes;
    String[] names;
    byte[] buffer;
    protected String[][] texts;
    byte[] buffer2;
    /**
     * Closed and set to null when dirty2 is turned off on page 3.
     */
    Player musicPlayer;
    int[][] grid2;

    /**
     * Passed as the third argument of showText for the summary messages. The error and prompt
     * texts pass 0 instead.
     */
    static final short DEFAULT_SIZE;

    /**
     * 处理菜单界面的按键
     *
     * @param key 按键码
     */
    private void handleKey(int key) {
        // The page comes from packedByte(3, ...) and selects the line list texts[0][4 + page]. The
        // same value drives the nested switch below, so each of pages 0 to 3 has its own set of
        // rows and keys.
        int page = packedByte(3, 0, false);
        // 数值被调整过时，最后不再调用 clearInput
        int adjusted = 0;
        // First pass. With state[6] == 0 the keys move between rows or enter a row. With state[6]
        // nonzero most cases here do nothing, and the key is handled again by the nested switch
        // after this one.
        switch (key) {
            // When state[6] is nonzero this case has no break, so -7 drops into the next group.
            // That group's test also fails and reaches its break, and the key then goes to the
            // nested handler.
            case -7:
                if (state[6] == 0) {
                    runStep(9, -1);
                    return;
                }
            // 53 is the MIDP code for digit '5', and here it acts the same as -6 and -5. Entering
            // the row returns at once, so the nested switch does not see the same key in this
            // call.
            case -6:
            case -5:
            case 53:
                if (state[6] == 0) {
                    resetPhase((state[6] + 1) % 2, page);
                    redrawFlags = 127;
                    view.clearInput();
                    return;
                }
                break;
            // Runs in both phases and calls resetPhase(1, 0) with page argument 0. Because 54 is
            // the digit '6', every '6' typed into an amount passes through here before the nested
            // switch. The state[6] test below reads whatever resetPhase left.
            case -4:
            case 54:
                resetPhase(1, 0);
                break;
            // 56 is digit '8' and is paired with -2 throughout the method; -1 is paired with 50,
            // digit '2'.
            case -2:
            case 56:
                if (state[6] == 0) {
                    state[3]++;
                    // The row count is the number of lines in this page's text, so adding lines to
                    // texts[0][4 + page] adds menu rows. With 5 lines, index 4 plus one wraps to
                    // 0, and 0 minus one wraps to 4.
                    if ( state[3] > ((String[]) view.splitLines(texts[0][4 + page])).length - 1 )
                    {
                        state[3] = 0;
                    }
                    // setupMode runs on every row change, after state[3] has its new value.
                    setupMode(page);
                    redrawFlags = 127;
                }
                break;
            case -1:
            case 50:
                if (state[6] == 0) {
                    state[3]--;
                    if ( state[3] < 0 )
                    {
                        state[3] = (short) (((String[]) view.splitLines(texts[0][4 + page])).length - 1);
                    }
                    setupMode(page);
                    redrawFlags = 127;
                }
                break;
            default:
                break;
        }
        // Second pass, only in phase 1. active is counted once here, before the key changes any
        // flag, so a toggle made later in this call does not change the count this call uses.
        if (state[6] != 0) {
            int active = countActiveRows(grid);
            // Page 0. Rows 0, 1 and 4 act on up to 3 selected grid rows, row 2 is a staged amount
            // dialog, and row 3 flips field 8.
            switch (page) {
                case 0:
                    switch (state[3]) {
                        case 0:
                            switch (key) {
                                // -7 inside a row unselects the highlighted grid row if it is
                                // selected and keeps the phase; otherwise it flips the phase back.
                                // grid.length is tested first, so an empty table never indexes
                                // grid[0] here.
                                case -7:
                                    if (grid.length > 0 && grid[auxShortsA[1]][1] == 1 ) {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                    } else {
                                        resetPhase((state[6] + 1) % 2, page);
                                    }
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                // Confirm. An empty table just leaves the row. While fewer than 3
                                // rows are selected, an unselected highlighted row is selected and
                                // nothing is applied yet. A confirm on an already selected row, or
                                // with 3 selected, applies the selection.
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid.length < 1 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    String text = "";
                                    // j recounts the selected rows. No flag has changed since
                                    // active was taken, so it matches active on this path.
                                    int j = 0;
                                    for (int k = 0; k < grid.length; k++ )
                                    {
                                        if ( grid[k][1] != 0 )
                                        {
                                            j++;
                                        }
                                    }
                                    // Each selected row costs 100 of field 2 of bounds[2], so 3
                                    // selected rows need at least 300. If field 2 is short,
                                    // nothing is applied and the fixed message is shown. The phase
                                    // is left in both cases.
                                    if ( j * 100 <= accessField(bounds[2], 2, null, false))
                                    {
                                        for (int k = 0; k < grid.length; k++)
                                        {
                                            if ( grid[k][1] != 0 )
                                            {
                                                // Effect 0 gets the row id and bounds[2]. The
                                                // message lists the names of the applied rows
                                                // followed by the text of the current menu row.
                                                applyEffect( 0, new int[]{grid[k][0], bounds[2]} );
                                                text += getString(grid[k][0]) + " ";
                                            }
                                        }
                                        if ( text != "" )
                                        {
                                            text += view.lineAt( texts[0][4 + page], state[3] );
                                            view.showText(text, null, DEFAULT_SIZE);
                                        }
                                    } else
                                    {
                                        view.showText("\u91d1\u94b1\u4e0d\u591f", null, DEFAULT_SIZE );
                                    }
                                    resetPhase( (state[6]+1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    break;
                                }
                                // 52 is digit '4'. Here it and -3 return to phase 0 for this page.
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                // Moving down clamps instead of wrapping: it stops at the last
                                // row, and for an empty table the -1 result is pulled back to 0.
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                // Moving up stops at 0.
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                // 42 is the MIDP code for '*'. With a non-empty table it stores
                                // the menu row and page in bounds[3] and bounds[4], then runs step
                                // 7. The highlighted row id goes into state[4] only after runStep
                                // returns, and state[5] becomes 10.
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 1 works exactly like row 0: the same cap of 3, the same 100-per-row
                        // cost check and the same messages. The only difference is that effect 1
                        // is applied.
                        case 1:
                            switch (key) {
                                case -7:
                                    // Same unselect-or-leave rule as row 0.
                                    if ( grid.length > 0 && grid[auxShortsA[1]][1] == 1)
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                    } else
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                    }
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid.length < 1 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    // Selection cap of 3, as in row 0.
                                    if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    String text = "";
                                    int j = 0;
                                    for (int k = 0; k < grid.length; k++) {
                                        if ( grid[k][1] != 0 )
                                        {
                                            j++;
                                        }
                                    }
                                    // Same cost rule: 100 of field 2 for each selected row.
                                    if ( j * 100 <= accessField(bounds[2], 2, null, false) )
                                    {
                                        for (int k = 0; k < grid.length; k++) {
                                            if ( grid[k][1] != 0 )
                                            {
                                                // Effect 1 gets the row id and bounds[2].
                                                applyEffect( 1, new int[]{grid[k][0], bounds[2]} );
                                                text += getString(grid[k][0]) + " ";
                                            }
                                        }
                                        if ( text != "" )
                                        {
                                            text += view.lineAt( texts[0][4 + page], state[3] );
                                            view.showText( text, null, DEFAULT_SIZE );
                                        }
                                    } else
                                    {
                                        view.showText( "\u91d1\u94b1\u4e0d\u591f", null, DEFAULT_SIZE );
                                    }
                                    resetPhase( (state[6]+1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    break;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1 )
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 2 is a staged dialog. First comes counts2[1] (the mode, chosen from
                        // two prompt lines), then counts2[3] (one grid row), then an amount typed
                        // into counts2[0]. -7 leaves at any stage.
                        case 2:
                            switch ( key )
                            {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    if (counts2[1] < 0)
                                    {
                                        if (grid.length <= 0)
                                        {
                                            view.showText(view.lineAt(texts[0][10], 6), null, 0);
                                            return;
                                        }
                                        String[] choices = new String[]{
                                            view.lineAt(texts[0][10], 0), view.lineAt(texts[0][10], 1)
                                        };
                                        // Any result other than 0 or 1 leaves counts2[1] negative,
                                        // so the next confirm asks again.
                                        switch (view.promptChoice(view.lineAt(
                                            texts[0][10], 5),
                                            choices))
                                        {
                                        case 0:
                                            counts2[1] = 0;
                                            // Mode 0 takes the low 5 bits of buffer2[bounds[2]], 0
                                            // to 31.
                                            counts2[2] = buffer2[bounds[2]] & 0x1f;
                                            break;
                                        case 1:
                                            counts2[1] = 1;
                                            // Mode 1 takes the low 5 bits v and cuts them by (h +
                                            // 1) tenths, where h is bits 5 to 7. The shift binds
                                            // before the mask, and the mask drops the sign bits of
                                            // a negative byte, so h is 0 to 7. Example: the byte
                                            // 0x4A gives v = 10 and h = 2, so 10 - 10 * 3 / 10 =
                                            // 7. Integer division rounds the cut down: v = 3 with
                                            // h = 0 gives 3 - 0 = 3.
                                            counts2[2] = (buffer2[bounds[2]] & 0x1f) -
                                                (buffer2[bounds[2]] & 0x1f) * ((buffer2[bounds[2]] >> 5 & 7) + 1) / 10;
                                            break;
                                        default:
                                            break;
                                        }
                                        redrawFlags = 127;
                                        break;
                                    }
                                    // Stage 2 picks exactly one grid row. All other flags are
                                    // cleared first. The first confirm selects the highlighted
                                    // row; the next confirm on it stores its id in counts2[3] and
                                    // starts the amount at 0.
                                    if (counts2[3] < 0)
                                    {
                                        if (grid.length <= 0)
                                        {
                                            return;
                                        }
                                        for (int j = 0; j < grid.length; j++)
                                        {
                                            if (j != auxShortsA[1])
                                            {
                                                grid[j][1] = 0;
                                            }
                                        }
                                        if (grid[auxShortsA[1]][1] == 1)
                                        {
                                            counts2[3] = grid[auxShortsA[1]][0];
                                            counts2[0] = 0;
                                            redrawFlags |= 4;
                                            return;
                                        }
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if (counts2[1] >= 0 && key == 53) {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 5 > accessField(bounds[2], 5, null, false))
                                        {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 5 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 5;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    // Only a positive amount is applied. With 0 typed, -6 and -5
                                    // do nothing and the dialog stays open. updateStats runs after
                                    // the effect and before the phase is left.
                                    if (counts2[0] > 0)
                                    {
                                        // Effect 2 receives the whole counts2 array: amount, mode,
                                        // counts2[2] and the row id.
                                        applyEffect( 2, counts2 );
                                        String text = getString(counts2[3]) + " " + view.lineAt(texts[0][4 + page], state[3]);
                                        view.showText(text, null, DEFAULT_SIZE);
                                        updateStats();
                                        resetPhase( (state[6] + 1) % 2, page );
                                        redrawFlags = 127;
                                        view.clearInput();
                                    }
                                    break;
                                // Once a row is staged, both -3 and 52 type a 4; unlike -2 and -1
                                // below, -3 is not excluded. Before that they return to phase 0.
                                case -3:
                                case 52:
                                    if (counts2[3] >= 0)
                                    {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 4 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 4 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 4;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    resetPhase(0, page);
                                    break;
                                // Before a row is staged these keys move the cursor. After that
                                // only 56 types an 8, and -2 is ignored.
                                case -2:
                                case 56:
                                    if (counts2[3] < 0)
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                        redrawFlags = 127;
                                        break;
                                    }
                                    if ( key != -2 )
                                    {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 8 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 8 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 8;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                // Same pattern for 2: only 50 types, and -1 is ignored once a row
                                // is staged.
                                case -1:
                                case 50:
                                    if (counts2[3] < 0 )
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                        redrawFlags = 127;
                                        break;
                                    }
                                    if ( key != -1 )
                                    {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 2 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 2 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 2;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                // '*' depends on the stage. With no mode chosen it runs step 8 for
                                // bounds[2]. With no row chosen it runs step 7 for the highlighted
                                // row. While an amount is being typed it deletes the last digit
                                // (125 becomes 12). With the amount at 0 it calls setupMode(page).
                                case 42:
                                    if (counts2[1] < 0)
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep( 8, bounds[2] );
                                        state[5] = 10;
                                        break;
                                    }
                                    if (counts2[3] < 0)
                                    {
                                        if (grid.length > 0)
                                        {
                                            bounds[3] = state[3];
                                            bounds[4] = (short) page;
                                            runStep(7, -1);
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                            state[5] = 10;
                                        }
                                        break;
                                    }
                                    if (counts2[0] > 0 )
                                    {
                                        counts2[0] /= 10;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    setupMode(page);
                                    break;
                                // Digits 0, 1, 3, 6, 7 and 9 (codes 48, 49, 51, 54, 55, 57) follow
                                // the same check-then-append rule as 5 above. Before a row is
                                // staged they are ignored.
                                case 48:
                                    if (counts2[3] >= 0)
                                    {
                                        if (counts2[1] == 0 && counts2[0] * 10 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 49:
                                    if (counts2[3] >= 0) {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 1 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 1 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0]++;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 51:
                                    if (counts2[3] >= 0) {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 3 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 3 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 3;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                // 54 has already passed through the first switch, which called
                                // resetPhase(1, 0) before this point.
                                case 54:
                                    if (counts2[3] >= 0)
                                    {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 6 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 6 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 6;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 55:
                                    if (counts2[3] >= 0) {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 7 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 7 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 7;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 57:
                                    if (counts2[3] >= 0) {
                                        if (counts2[1] == 0 && counts2[0] * 10 + 9 > accessField(bounds[2], 5, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 7), null, 0);
                                            return;
                                        }
                                        if (counts2[1] == 1 && counts2[0] * 10 + 9 > accessField(bounds[2], 2, null, false)) {
                                            view.showText(view.lineAt(texts[0][10], 8), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 9;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 3: a confirm flips field 8 of bounds[2] and leaves the phase.
                        case 3:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    // abs(1 - x) maps 0 to 1 and 1 to 0. Any other x maps to |1 -
                                    // x|, so 3 becomes 2, and the value only toggles while the
                                    // field holds 0 or 1.
                                    int[] args = new int[]{
                                        Math.abs(1 - accessField(bounds[2], 8, null, false))
                                    };
                                    // The new value is written back with the final argument true;
                                    // the read above used false.
                                    accessField(bounds[2], 8, args, true);
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                // '*' here runs step 8 for bounds[2] without looking at any table.
                                case 42:
                                    bounds[3] = state[3];
                                    bounds[4] = (short) page;
                                    runStep( 8, bounds[2] );
                                    state[5] = 10;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 4 first picks up to 3 grid rows, then takes an amount in counts2[0],
                        // which is split evenly among the picked rows.
                        case 4:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    // A negative counts2[0] means the picking step. A confirm on
                                    // an unselected highlighted row selects it while fewer than 3
                                    // are picked; otherwise the amount starts at 0.
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( grid.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                        {
                                            grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        counts2[0] = 0;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    if ( key == 53 )
                                    {
                                        if ( counts2[0] * 10 + 5 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 5;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    // -6 or -5 applies effect 4 to every selected row, each with
                                    // counts2[0] / active. Integer division drops the remainder:
                                    // 100 split among 3 rows gives 33 each, and 1 is not applied.
                                    String text = "";
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( grid[j][1] != 0 )
                                        {
                                            applyEffect( 4, new int[]{grid[j][0], bounds[2], counts2[0] / active} );
                                            text += getString(grid[j][0]) + " ";
                                        }
                                    }
                                    if ( text != "" )
                                    {
                                        text += view.lineAt( texts[0][4 + page], state[3] );
                                        view.showText( text, null, DEFAULT_SIZE );
                                    }
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                // With an amount started, -3 and 52 both type a 4. Before that
                                // they return to phase 0.
                                case -3:
                                case 52:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 4 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 4;
                                        redrawFlags |= 4;
                                        break;
                                    }
                                    resetPhase(0, page);
                                    break;
                                // While picking, these keys move the cursor. Afterwards only 56
                                // types an 8.
                                case -2:
                                case 56:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                        redrawFlags = 127;
                                        break;
                                    }
                                    if ( key != -2 )
                                    {
                                        if ( counts2[0] * 10 + 8 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 8;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                // While picking, these keys move the cursor. Afterwards only 50
                                // types a 2.
                                case -1:
                                case 50:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                        redrawFlags = 127;
                                        break;
                                    }
                                    if ( key != -1 )
                                    {
                                        if ( counts2[0] * 10 + 2 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 2;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                // '*' while picking opens step 7 for the highlighted row. Once an
                                // amount is started it calls setupMode(page) instead of deleting a
                                // digit.
                                case 42:
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( grid.length > 0 )
                                        {
                                            bounds[3] = state[3];
                                            bounds[4] = (short) page;
                                            runStep(7, -1);
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                            state[5] = 10;
                                        }
                                        break;
                                    }
                                    setupMode(page);
                                    break;
                                // The remaining digits follow the same rule, limited by field 5.
                                case 48:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 49:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 1 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0]++;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 51:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 3 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 3;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 54:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 6 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 6;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 55:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 7 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 7;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                case 57:
                                    if ( counts2[0] >= 0 )
                                    {
                                        if ( counts2[0] * 10 + 9 > accessField(bounds[2], 5, null, false) )
                                        {
                                            view.showText(view.lineAt(texts[0][11], 0), null, 0);
                                            return;
                                        }
                                        counts2[0] *= 10;
                                        counts2[0] += 9;
                                        redrawFlags |= 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Page 1. Rows 0, 2 and 3 act on grid rows. Rows 1 and 4 first pick from altTable
                // and then from grid.
                case 1:
                    switch (state[3]) {
                        case 0:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                // Up to 3 rows can be selected as on page 0, but here there is no
                                // cost check and each row gets its own message.
                                case 53:
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( grid[j][1] != 0 )
                                        {
                                            // flags[2] starts at -1. It is read back through
                                            // getString only when applyEffect returns true.
                                            int[] flags = new int[]{grid[j][0], bounds[2], -1};
                                            if ( applyEffect(5, flags))
                                            {
                                                view.showText(getString(flags[0]) + view.lineAt(texts[0][12], 0) + getString(flags[2]), null, 0);
                                            } else
                                            {
                                                view.showText(getString(flags[0]) + view.lineAt(texts[0][12], 1), null, 0);
                                            }
                                        }
                                    }
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 1. While counts2[0] is negative the altTable is active, and its
                        // picked id goes into counts2[0]. Then one grid row is picked, its id goes
                        // into counts2[1], and effect 6 runs with both ids, field 1 and bounds[2].
                        // Each table allows one selection, because the other flags are cleared
                        // before each confirm.
                        case 1:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( counts2[0] < 0)
                                    {
                                        if ( altTable.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        for (int j = 0; j < altTable.length; j++)
                                        {
                                            if ( j != auxShortsB[0] )
                                            {
                                                altTable[j][1] = 0;
                                            }
                                        }
                                        if ( altTable[auxShortsB[0]][1] == 0 )
                                        {
                                            altTable[auxShortsB[0]][1] = (altTable[auxShortsB[0]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        counts2[0] = altTable[auxShortsB[0]][0];
                                        redrawFlags = 127;
                                        break;
                                    }
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( j != auxShortsA[1] )
                                        {
                                            grid[j][1] = 0;
                                        }
                                    }
                                    if ( grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        return;
                                    }
                                    counts2[1] = grid[auxShortsA[1]][0];
                                    // A negative grid id leaves the dialog without applying.
                                    if ( counts2[1] < 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    // The slot order differs from row 4 of this page: here
                                    // flags[2] is field 1 and flags[3] is bounds[2], while row 4
                                    // passes them the other way round.
                                    int[] flags = new int[4];
                                    flags[0] = counts2[1];
                                    flags[1] = counts2[0];
                                    flags[2] = accessField(bounds[2], 1, null, false);
                                    flags[3] = bounds[2];
                                    if ( applyEffect(6, flags) )
                                    {
                                        view.showText(view.lineAt(texts[0][13], 2), null, 0);
                                    } else
                                    {
                                        view.showText(view.lineAt(texts[0][13], 3), null, 0);
                                    }
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                // Cursor keys move whichever table is active: altTable while
                                // counts2[0] is negative, and grid after that.
                                case -2:
                                case 56:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]++;
                                        if ( auxShortsB[0] > altTable.length - 1)
                                        {
                                            auxShortsB[0] = (short) (altTable.length - 1);
                                            if ( auxShortsB[0] < 0 )
                                            {
                                                auxShortsB[0] = 0;
                                            }
                                        }
                                    } else
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]--;
                                        if ( auxShortsB[0] < 0 )
                                        {
                                            auxShortsB[0] = 0;
                                        }
                                    } else
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                // '*' opens step 7 only if the active table has rows, and state[4]
                                // gets the id from that same table.
                                case 42:
                                    if ( (counts2[0] < 0 && altTable.length > 0) || (counts2[0] >= 0 && grid.length > 0) )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        if ( counts2[0] < 0 )
                                        {
                                            state[4] = (short) altTable[auxShortsB[0]][0];
                                        } else
                                        {
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                        }
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 2. Selecting one more row needs (active + 1) * 100 of field 2. With
                        // 2 rows selected and field 2 at 250, a third is refused (300 > 250): the
                        // message is shown, and the code goes on to apply the rows already
                        // selected.
                        case 2:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid[auxShortsA[1]][1] == 0 )
                                    {
                                        if ( (active + 1) * 100 <= accessField(bounds[2], 2, null, false) )
                                        {
                                            grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        view.showText(view.lineAt(texts[0][14], 0), null, 0);
                                    }
                                    String text = "";
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        // Only flags equal to 1 count here. Each selected row is
                                        // applied separately with effect 7.
                                        if ( grid[j][1] == 1 )
                                        {
                                            int[] flags = new int[2];
                                            flags[0] = grid[j][0];
                                            flags[1] = bounds[2];
                                            applyEffect(7, flags);
                                            text += getString(flags[0]) + " ";
                                        }
                                    }
                                    if ( text != "" )
                                    {
                                        text += view.lineAt( texts[0][4 + page], state[3] );
                                        view.showText(text, null, DEFAULT_SIZE);
                                    }
                                    resetPhase( (state[6]+1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    bounds[3] = state[3];
                                    bounds[4] = (short) page;
                                    runStep(7, -1);
                                    state[4] = (short) grid[auxShortsA[1]][0];
                                    state[5] = 10;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 3 uses exactly one grid row. Other flags are cleared first; the
                        // first confirm selects, and the second asks for a choice from
                        // view.strings[13] and applies effect 8.
                        case 3:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( j != auxShortsA[1] )
                                        {
                                            grid[j][1] = 0;
                                        }
                                    }
                                    if ( grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    String text = "";
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( grid[j][1] == 1 )
                                        {
                                            int[] flags = new int[3];
                                            flags[0] = grid[j][0];
                                            flags[1] = bounds[2];
                                            // A negative choice leaves the dialog. Only one flag
                                            // can be set here, so no row has been applied when
                                            // this returns.
                                            flags[2] = view.promptChoice(view.lineAt(texts[0][15], 0), view.splitLines(view.strings[13]));
                                            if ( flags[2] < 0 )
                                            {
                                                resetPhase( (state[6] + 1) % 2, page);
                                                redrawFlags = 127;
                                                view.clearInput();
                                                return;
                                            }
                                            applyEffect(8, flags);
                                            text += getString(flags[0]) + " ";
                                        }
                                    }
                                    if ( text != "" )
                                    {
                                        text += view.lineAt( texts[0][4 + page], state[3] );
                                        view.showText(text, null, DEFAULT_SIZE);
                                    }
                                    resetPhase( (state[6]+1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 4 splits the confirm keys: -6 finishes each step, while -5 and 53
                        // only toggle the highlighted flag.
                        case 4:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                {
                                    // The same two-step flow as row 1, ending in effect 9.
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( altTable.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        for (int j = 0; j < altTable.length; j++)
                                        {
                                            if ( j != auxShortsB[0] )
                                            {
                                                altTable[j][1] = 0;
                                            }
                                        }
                                        if ( altTable[auxShortsB[0]][1] == 0 )
                                        {
                                            altTable[auxShortsB[0]][1] = (altTable[auxShortsB[0]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        counts2[0] = altTable[auxShortsB[0]][0];
                                        redrawFlags = 127;
                                        view.clearInput();
                                        break;
                                    }
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( j != auxShortsA[1] )
                                        {
                                            grid[j][1] = 0;
                                        }
                                    }
                                    if ( grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    counts2[1] = grid[auxShortsA[1]][0];
                                    if ( counts2[1] < 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    // Effect 9 gets bounds[2] in flags[2] and field 1 in flags[3].
                                    int[] flags = new int[4];
                                    flags[0] = counts2[1];
                                    flags[1] = counts2[0];
                                    flags[2] = bounds[2];
                                    flags[3] = accessField(bounds[2], 1, null, false);
                                    if ( applyEffect(9, flags) )
                                    {
                                        view.showText(view.lineAt(texts[0][16], 2), null, 0);
                                    } else
                                    {
                                        view.showText(view.lineAt(texts[0][16], 3), null, 0);
                                    }
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                // Toggle only. In the grid, selecting sets counts2[1] to the row
                                // id and unselecting sets it back to -1. Nothing is applied until
                                // -6.
                                case -5:
                                case 53:
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( altTable.length > 0 )
                                        {
                                            for (int j = 0; j < altTable.length; j++)
                                            {
                                                if ( j != auxShortsB[0] )
                                                {
                                                    altTable[j][1] = 0;
                                                }
                                            }
                                            altTable[auxShortsB[0]][1] = (altTable[auxShortsB[0]][1] + 1) % 2;
                                        }
                                    } else if (grid.length > 0)
                                    {
                                        for (int j = 0; j < grid.length; j++)
                                        {
                                            if ( j != auxShortsA[1] )
                                            {
                                                grid[j][1] = 0;
                                            }
                                        }
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        if ( grid[auxShortsA[1]][1] == 1 )
                                        {
                                            counts2[1] = grid[auxShortsA[1]][0];
                                        } else
                                        {
                                            counts2[1] = -1;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]++;
                                        if ( auxShortsB[0] > altTable.length - 1)
                                        {
                                            auxShortsB[0] = (short) (altTable.length - 1);
                                            if ( auxShortsB[0] < 0 )
                                            {
                                                auxShortsB[0] = 0;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]--;
                                        if ( auxShortsB[0] < 0 )
                                        {
                                            auxShortsB[0] = 0;
                                        }
                                    }
                                    else
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( (counts2[0] < 0 && altTable.length > 0) || (counts2[0] >= 0 && grid.length > 0) )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        if ( counts2[0] < 0 )
                                        {
                                            state[4] = (short) altTable[auxShortsB[0]][0];
                                        }
                                        else
                                        {
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                        }
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Page 2. Row 0 stages four things in order: an altTable id in counts2[0], up to
                // 15 grid rows (counts2[1] becomes 0 once any are picked), an amount counts2[2]
                // started at 0, and finally step 14.
                case 2:
                    switch (state[3]) {
                        case 0:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( altTable.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        for (int j = 0; j < altTable.length; j++)
                                        {
                                            if ( j != auxShortsB[0] )
                                            {
                                                altTable[j][1] = 0;
                                            }
                                        }
                                        if ( altTable[auxShortsB[0]][1] == 0 )
                                        {
                                            altTable[auxShortsB[0]][1] = (altTable[auxShortsB[0]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        counts2[0] = altTable[auxShortsB[0]][0];
                                        redrawFlags = 127;
                                        view.clearInput();
                                    }
                                    else if ( counts2[1] < 0 && counts2[2] < 0 )
                                    {
                                        if ( grid.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        // The cap here is 15 rows instead of 3.
                                        if ( active < 15 && grid[auxShortsA[1]][1] == 0 )
                                        {
                                            grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        // With no rows picked the confirm is ignored, and the grid
                                        // step stays open.
                                        if ( active > 0 )
                                        {
                                            counts2[1] = 0;
                                        }
                                    }
                                    else if ( counts2[2] < 0 )
                                    {
                                        counts2[2] = 0;
                                    }
                                    else
                                    {
                                        runStep(14, -1);
                                    }
                                    redrawFlags = 127;
                                    break;
                                // While counts2[2] is negative, these keys add 1000 to counts2[1],
                                // capped at field 2. Afterwards they add 1000 to counts2[2],
                                // capped at field 5. Example: with field 2 at 2500 and counts2[1]
                                // at 2000, the step gives 3000, which is cut to 2500. adjusted is
                                // set, so the input is not cleared at the end.
                                case -4:
                                case 54:
                                    if ( counts2[0] >= 0 && counts2[1] >= 0 )
                                    {
                                        if ( counts2[2] < 0 )
                                        {
                                            counts2[1] += 1000;
                                            if ( accessField(bounds[2], 2, null, false) - counts2[1] <= 0 )
                                            {
                                                counts2[1] = accessField(bounds[2], 2, null, false);
                                            }
                                        } else
                                        {
                                            counts2[2] += 1000;
                                            if ( accessField(bounds[2], 5, null, false) - counts2[2] <= 0 )
                                            {
                                                counts2[2] = accessField(bounds[2], 5, null, false);
                                            }
                                        }
                                        adjusted = 1;
                                    }
                                    redrawFlags = 127;
                                    break;
                                // Steps down by 1000 only while the value is above 0. While the
                                // first two stages are open, -3 and 52 return to phase 0 instead.
                                case -3:
                                case 52:
                                    if ( counts2[0] >= 0 && counts2[1] >= 0 )
                                    {
                                        if ( counts2[2] < 0 )
                                        {
                                            if ( counts2[1] > 0 )
                                            {
                                                counts2[1] -= 1000;
                                            }
                                        } else if ( counts2[2] > 0 )
                                        {
                                            counts2[2] -= 1000;
                                        }
                                        adjusted = 1;
                                    } else
                                    {
                                        resetPhase(0, page);
                                    }
                                    redrawFlags = 127;
                                    break;
                                // Cursor keys move the altTable cursor until counts2[0] is set,
                                // then the grid cursor while the grid step is open, and do nothing
                                // afterwards.
                                case -2:
                                case 56:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]++;
                                        if ( auxShortsB[0] > altTable.length - 1)
                                        {
                                            auxShortsB[0] = (short) (altTable.length - 1);
                                            if ( auxShortsB[0] < 0 )
                                            {
                                                auxShortsB[0] = 0;
                                            }
                                        }
                                    } else if ( counts2[1] < 0 && counts2[2] < 0 )
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsB[0]--;
                                        if ( auxShortsB[0] < 0 )
                                        {
                                            auxShortsB[0] = 0;
                                        }
                                    } else if ( counts2[1] < 0 && counts2[2] < 0 )
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                // '*' runs step 8 with the altTable id while that table is active
                                // and step 7 while the grid is active. After both are done it only
                                // sets bounds[3], bounds[4] and state[5].
                                case 42:
                                    if ( (counts2[0] < 0 && altTable.length > 0) || (counts2[0] >= 0 && grid.length > 0) )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        if ( counts2[0] < 0 )
                                        {
                                            runStep(8, altTable[auxShortsB[0]][0]);
                                        } else if ( counts2[1] < 0 && counts2[2] < 0 )
                                        {
                                            runStep(7, -1);
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                        }
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 1: up to 3 grid rows, each applied with effect 11, with no cost
                        // check.
                        case 1:
                            switch (key) {
                                case -7:
                                    resetPhase((state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    String text = "";
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( grid[j][1] != 0 )
                                        {
                                            int[] flags = new int[]{grid[j][0], bounds[2]};
                                            applyEffect(11, flags);
                                            text += getString(flags[0]) + " ";
                                        }
                                    }
                                    if ( text != "" )
                                    {
                                        text += view.lineAt( texts[0][4 + page], state[3] );
                                        view.showText( text, null, DEFAULT_SIZE );
                                    }
                                    resetPhase( (state[6] + 1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 2 picks one grid row into counts2[0], then adjusts counts2[1] in
                        // steps of 100 and confirms to apply effect 12. The dialog stays in phase
                        // 1 after applying: counts2[1] goes back to 0 and setupMode is called
                        // instead of resetPhase.
                        case 2:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( counts2[0] < 0 )
                                    {
                                        if ( grid.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        for (int j = 0; j < grid.length; j++)
                                        {
                                            if ( j != auxShortsA[1] )
                                            {
                                                grid[j][1] = 0;
                                            }
                                        }
                                        if ( grid[auxShortsA[1]][1] == 0 )
                                        {
                                            grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        counts2[0] = grid[auxShortsA[1]][0];
                                        redrawFlags = 127;
                                        view.clearInput();
                                        break;
                                    }
                                    int[] flags = new int[3];
                                    flags[0] = counts2[0];
                                    flags[1] = counts2[1];
                                    flags[2] = bounds[2];
                                    applyEffect( 12, flags );
                                    counts2[1] = 0;
                                    String text = getString(counts2[0]) + " " + view.lineAt(texts[0][4 + page], state[3]);
                                    view.showText(text, null, DEFAULT_SIZE);
                                    setupMode(page);
                                    break;
                                }
                                case -4:
                                case 54:
                                    if ( counts2[0] >= 0 )
                                    {
                                        // Adds 100 with two caps: counts2[1] may not exceed field
                                        // 9 of bounds[2], and base + counts2[1] may not exceed
                                        // 10000. Example: with base 9950 and counts2[1] at 0, the
                                        // step gives 100 and 10050 in total, so counts2[1] becomes
                                        // 50 and the total is exactly 10000.
                                        int base = fieldValue(counts2[0], 7, null, false);
                                        int limit = accessField(bounds[2], 9, null, false);
                                        counts2[1] += 100;
                                        if ( limit - counts2[1] <= 0 )
                                        {
                                            counts2[1] = limit;
                                        }
                                        if ( base + counts2[1] >= 10000 )
                                        {
                                            counts2[1] = 10000 - base;
                                        }
                                        adjusted = 1;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -3:
                                case 52:
                                    if ( counts2[0] >= 0 )
                                    {
                                        // Subtracts 100 and stops where base + counts2[1] reaches
                                        // 0. With base 80 and counts2[1] at 0 the step gives -100,
                                        // which is raised to -80.
                                        int base = fieldValue(counts2[0], 7, null, false);
                                        counts2[1] -= 100;
                                        if ( base + counts2[1] <= 0 )
                                        {
                                            counts2[1] = 0 - base;
                                        }
                                        adjusted = 1;
                                    }
                                    else
                                    {
                                        resetPhase(0, page);
                                    }
                                    redrawFlags = 127;
                                    break;
                                // The cursor moves only while picking; once a row is picked, these
                                // keys do nothing.
                                case -2:
                                case 56:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                        redrawFlags = 127;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if ( counts2[0] < 0 )
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                        redrawFlags = 127;
                                    }
                                    break;
                                case 42:
                                    if ( counts2[0] < 0 && grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 3 works like row 1 of this page, with effect 13.
                        case 3:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( active < 3 && grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    String text = "";
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( grid[j][1] != 0 )
                                        {
                                            int[] flags = new int[]{grid[j][0], bounds[2]};
                                            applyEffect(13, flags);
                                            text += getString(flags[0]) + " ";
                                        }
                                    }
                                    if ( text != "" )
                                    {
                                        text += view.lineAt( texts[0][4 + page], state[3] );
                                        view.showText( text, null, DEFAULT_SIZE );
                                    }
                                    resetPhase( (state[6] + 1) % 2, page );
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > grid.length - 1)
                                    {
                                        auxShortsA[1] = (short) (grid.length - 1);
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( grid.length > 0 )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        runStep(7, -1);
                                        state[4] = (short) grid[auxShortsA[1]][0];
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Row 4. While counts2[1] is negative an altTable row is picked, and its
                        // id goes into counts2[1]. Then one grid row is picked and its id goes
                        // into counts2[0]. Effect 3 receives the whole counts2 array, and field 11
                        // of that grid id is shown through formatText.
                        case 4:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    if ( counts2[1] < 0 )
                                    {
                                        if ( altTable.length <= 0 )
                                        {
                                            resetPhase( (state[6] + 1) % 2, page);
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        for (int j = 0; j < altTable.length; j++)
                                        {
                                            if ( j != auxShortsB[0] )
                                            {
                                                altTable[j][1] = 0;
                                            }
                                        }
                                        if ( altTable[auxShortsB[0]][1] == 0 )
                                        {
                                            altTable[auxShortsB[0]][1] = (altTable[auxShortsB[0]][1] + 1) % 2;
                                            redrawFlags = 127;
                                            view.clearInput();
                                            return;
                                        }
                                        // This step returns at once, so the confirm that picks the
                                        // altTable row never reaches the grid step in the same
                                        // call.
                                        counts2[1] = altTable[auxShortsB[0]][0];
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    for (int j = 0; j < grid.length; j++)
                                    {
                                        if ( j != auxShortsA[1] )
                                        {
                                            grid[j][1] = 0;
                                        }
                                    }
                                    if ( grid[auxShortsA[1]][1] == 0 )
                                    {
                                        grid[auxShortsA[1]][1] = (grid[auxShortsA[1]][1] + 1) % 2;
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
                                    counts2[0] = grid[auxShortsA[1]][0];
                                    redrawFlags = 127;
                                    view.clearInput();
                                    // counts2[0] is written before applyEffect, which receives the
                                    // same array, and fieldValue is read after the effect has run.
                                    applyEffect( 3, counts2 );
                                    String[] choices = new String[]{
                                        "" + fieldValue(counts2[0], 11, null, false)
                                    };
                                    view.showText(view.formatText(view.lineAt(texts[0][17], 1), choices), null, 0);
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    if ( counts2[1] < 0 )
                                    {
                                        auxShortsB[0]++;
                                        if ( auxShortsB[0] > altTable.length - 1)
                                        {
                                            auxShortsB[0] = (short) (altTable.length - 1);
                                            if ( auxShortsB[0] < 0 )
                                            {
                                                auxShortsB[0] = 0;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        auxShortsA[1]++;
                                        if ( auxShortsA[1] > grid.length - 1)
                                        {
                                            auxShortsA[1] = (short) (grid.length - 1);
                                            if ( auxShortsA[1] < 0 )
                                            {
                                                auxShortsA[1] = 0;
                                            }
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    if ( counts2[1] < 0 )
                                    {
                                        auxShortsB[0]--;
                                        if ( auxShortsB[0] < 0 )
                                        {
                                            auxShortsB[0] = 0;
                                        }
                                    }
                                    else
                                    {
                                        auxShortsA[1]--;
                                        if ( auxShortsA[1] < 0 )
                                        {
                                            auxShortsA[1] = 0;
                                        }
                                    }
                                    redrawFlags = 127;
                                    break;
                                case 42:
                                    if ( (counts2[1] < 0 && altTable.length > 0) || (counts2[1] >= 0 && grid.length > 0) )
                                    {
                                        bounds[3] = state[3];
                                        bounds[4] = (short) page;
                                        if ( counts2[1] < 0 )
                                        {
                                            runStep(8, altTable[auxShortsB[0]][0]);
                                        }
                                        else
                                        {
                                            runStep(7, -1);
                                            state[4] = (short) grid[auxShortsA[1]][0];
                                        }
                                        state[5] = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Page 3. Row 0 flips direction, row 1 calls saveRecord, row 2 calls loadRecord,
                // row 3 toggles dirty2, and row 4 asks for confirmation before switching
                // view.state to 100.
                case 3:
                    switch (state[3]) {
                        case 0:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    // Negating flips the sign, so 1 becomes -1 and back. runStep 9
                                    // follows at once, and the key is consumed.
                                    direction = (byte) -direction;
                                    runStep(9, -1);
                                    return;
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    // The slot index is cursor + 1, so slot 0 is never written
                                    // from here. The cursor limit of names.length - 3 keeps the
                                    // slot at most names.length - 2.
                                    names[auxShortsA[1] + 1] = getString(tableValue(packedByte(1, 0, false) + 1, 0, false));
                                    // << binds tighter than |, so packedByte(5) is moved up 10
                                    // bits and ORed with packedByte(4). Example: 3 and 2 give 3 |
                                    // 2048 = 2051. The cast keeps the low 16 bits.
                                    codes[auxShortsA[1] + 1] = (short) (packedByte(4, 0, false) | packedByte(5, 0, false) << 10);
                                    // names and codes for the slot are set first, then saveRecord
                                    // runs, then saveMeta.
                                    saveRecord(auxShortsA[1] + 1);
                                    saveMeta();
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > names.length - 3 )
                                    {
                                        auxShortsA[1] = (short) (names.length - 3);
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                {
                                    // Uses the same +1 offset as save, so the highlighted slot
                                    // loads what was saved into it. The phase stays at 1.
                                    loadRecord(auxShortsA[1] + 1);
                                    redrawFlags = 127;
                                    break;
                                }
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                case -2:
                                case 56:
                                    auxShortsA[1]++;
                                    if ( auxShortsA[1] > names.length - 3 )
                                    {
                                        auxShortsA[1] = (short) (names.length - 3);
                                    }
                                    redrawFlags = 127;
                                    break;
                                case -1:
                                case 50:
                                    auxShortsA[1]--;
                                    if ( auxShortsA[1] < 0 )
                                    {
                                        auxShortsA[1] = 0;
                                    }
                                    redrawFlags = 127;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    // dirty2 flips. Turning it off closes the player and drops the
                                    // reference; turning it on creates no player here.
                                    dirty2 = (!dirty2);
                                    if ( !dirty2 )
                                    {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (key) {
                                case -7:
                                    resetPhase( (state[6] + 1) % 2, page);
                                    redrawFlags = 127;
                                    view.clearInput();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    // On confirmation: setScreen(this) runs, the three lists are
                                    // emptied, layer 1 is reloaded from mainLayer, and view.state
                                    // becomes 100. A refusal leaves the menu as it is.
                                    if (view.confirm(view.lineAt(view.strings[7], 0)))
                                    {
                                        view.setScreen(this);
                                        effects.removeAllElements();
                                        entries.removeAllElements();
                                        entries2.removeAllElements();
                                        view.loadLayer(1, view.mainLayer, true);
                                        view.state = 100;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    resetPhase(0, page);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Key 0 also skips clearInput. Most early returns above call clearInput themselves before
        // returning.
        if ( key != 0 && adjusted == 0 )
        {
            view.clearInput();
        }
    }
}
