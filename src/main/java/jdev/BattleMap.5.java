package jdev;

import java.util.Vector;

/**
 * Battle state and key handling. State value 7 picks the branch below and temp slot 0 the step
 * within it.
 */
public final class BattleMap
{
    protected Board game;
    protected int[] armies;
    protected int[] levelCounts;
    protected int[] sideCounts;
    protected short costs[];
    protected Vector units;
    protected Vector playerUnits = new Vector();    //我方武将
    protected Vector enemyUnits = new Vector();     //敌方武将
    protected Vector events;
    protected Vector history;
    protected byte phase;
    protected GameCanvas view;
    /**
     * buffer[1] indexes Board.directionOffsets when layer 17 spreads.
     */
    protected byte[] buffer = new byte[2];
    boolean thinking;

    /**
     * For example, a 320-pixel-high screen gives 320/3 - 8 = 98.
     */
    static final short MESSAGE_DELAY = (short)(GameCanvas.screenHeight/3 - 8);

    /**键处理*/
    protected final void processKeyAction( final int keyCode )
    {
        boolean processed = false;
        // Focus, cursor and selection are read once here. Branches compare their changed cursor
        // against slots 5 and 6 to decide whether to write it back.
        final int state = game.stateValue(7, 0, false);
        final int focus = tempValue(0, 0, false);
        byte cx = (byte) tempValue(5, 0, false);//焦点光标
        byte cy = (byte) tempValue(6, 0, false);
        int sel = tempValue(4, 0, false);//选框指示
        resetUnits();

        // The star key shows these values in every state except 6.
        if (state != 6) {
            switch (keyCode) {
            case 42: {  //查看战况
                String info = "粮食\n" + "攻:" + armies[1] + "\n" + "守:" +
                              levelCounts[1];
                view.showText(info, null, MESSAGE_DELAY);
                break;
            }
            default:
                break;
            }
        }

        switch (state) {
        case 0:
            // Which list planMove runs on depends on whether sideCounts[0] equals state value 1
            // plus 1. If equal, the player list plans at focus 0; if not, the enemy list plans at
            // focus 2 or higher. Either way thinking is cleared and the key is not handled.
            if (sideCounts[0] == game.stateValue(1, 0, false) + 1 &&
                focus == 0) {
                Unit unit = (Unit) playerUnits.elementAt(sel);
                planMove(state, unit, playerUnits, sel, focus);
                thinking = false;
            }
            else if (sideCounts[0] != game.stateValue(1, 0, false) + 1 &&
                     focus >= 2) {
                Unit unit = (Unit) enemyUnits.elementAt(sel);
                planMove(state, unit, enemyUnits, sel, focus);
                thinking = false;
            }
            else {
                switch (keyCode) {
                case -6:
                    // Needs at least one flagged entry. The scan below has no upper bound and
                    // stops only at an entry that reads 1. The selection box moves to that entry
                    // and focus becomes 3.
                    if (focus == 2 && bitFlag( -1, 0, false) > 0) {
                        tempValue(0, 3, true);
                        // 找到第一个已选中的守城武将
                        int first;
                        for (first = 0; bitFlag(first, 0, false) != 1; first++) {}
                        tempValue(4, first, true);
                        game.repaintFlags = 127;
                    }
                    break;
                case -5:
                case 53:
                    switch (focus) {
                    case 0:
                        // Placing needs sel inside the list and layer 12 of the cursor cell to be
                        // 1.
                        if (sel < playerUnits.size() && game.cellLayer(cx, cy, 12) == 1) {
                            Unit unit = (Unit) playerUnits.elementAt(sel);
                            placeUnit(unit, sel, cx, cy,
                                      playerUnits);
                        }
                        break;
                    case 2: {
                        int count;
                        // Entries toggle only while fewer than 15 are flagged. From 15 on, an
                        // unflagged entry gets entry 4 of strings[17].
                        if ((count = bitFlag( -1, 0, false)) < 15) {
                            bitFlag(sel, (bitFlag(sel, 0, false) + 1) % 2, true);
                            game.repaintFlags |= 0x04;
                            break;
                        }
                        if (count == 15 && bitFlag(sel, 0, false) == 1) {
                            bitFlag(sel, 1, true);
                            game.repaintFlags |= 0x04;
                            break;
                        }
                        view.showText(view.lineAt(view.strings[17], 4), null,
                                      MESSAGE_DELAY);
                        break;
                    }
                    case 3:
                        if (sel < enemyUnits.size() && game.cellLayer(cx, cy, 12) == 1) {
                            Unit unit = (Unit) enemyUnits.elementAt(sel);
                            placeUnit(unit, sel, cx, cy,
                                      enemyUnits);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case -4:
                case 54:
                    if (focus != 2) {
                        game.setCellLayer(cx, cy, 11, 0);//清焦点状
                        // In state 0 the cursor clamps at the edges instead of wrapping. The right
                        // edge comes from the current row's length, and up stops at row 1, so row
                        // 0 is never reached.
                        if (++cx > game.cells[cy].length - 1) {
                            cx = (byte) (game.cells[cy].length - 1);
                        }
                        game.setCellLayer(cx, cy, 11, 1);//焦点状
                    }
                    break;
                case -3:
                case 52:
                    if (focus != 2) {
                        game.setCellLayer(cx, cy, 11, 0);//清焦点状
                        if (--cx < 0) {
                            cx = 0;
                        }
                        game.setCellLayer(cx, cy, 11, 1);//焦点状
                    }
                    break;
                case -2:
                case 56:
                    if (focus != 2) {
                        game.setCellLayer(cx, cy, 11, 0);//清焦点状
                        if (++cy > game.cells.length - 1) {
                            cy = (byte) (game.cells.length - 1);
                        }
                        game.setCellLayer(cx, cy, 11, 1);//焦点状
                    }
                    else {
                        // In focus 2, up and down move the selection box through enemyUnits,
                        // clamped to 0..size-1.
                        sel++;
                        if (sel > enemyUnits.size() - 1) {
                            sel = enemyUnits.size() - 1;
                        }
                        tempValue(4, sel, true);//选框指示
                        game.repaintFlags |= 0x04;
                    }
                    break;
                case -1:
                case 50:
                    if (focus != 2) {
                        game.setCellLayer(cx, cy, 11, 0);//清焦点状
                        if (--cy < 1) {
                            cy = 1;
                        }
                        game.setCellLayer(cx, cy, 11, 1);//焦点状
                    }
                    else {
                        if (--sel < 0) {
                            sel = 0;
                        }
                        tempValue(4, sel, true);//选框指示
                        game.repaintFlags |= 0x04;
                    }
                    break;
                default:
                    break;
                }

                // Runs after any key while focus is 1. With enemies present it moves to focus 2,
                // with the cursor on the cell findCellByType returns and the box on entry 0. With
                // none it shows a message and sets state value 7 to 4.
                if (focus == 1) {
                    view.showText(view.lineAt(view.strings[17],
                                              1), null, MESSAGE_DELAY);
                    if (enemyUnits.size() > 0) {
                        tempValue(0, 2, true);
                        byte[] track = findCellByType(0, null, 0, true);
                        cx = track[0];
                        cy = track[1];
                        game.setCellLayer(track[0], track[1], 11, 1);//焦点状
                        tempValue(4, 0, true);
                    }
                    else {
                        view.showText("没有守城武将", null, MESSAGE_DELAY);
                        game.stateValue(7, 4, true);
                    }
                    game.repaintFlags = 127;
                }
                // The cursor is written back and the view recentred only when it moved.
                if (cx != tempValue(5, 0, false) || cy != tempValue(6, 0, false)) {
                    tempValue(5, cx, true);//焦点光标
                    tempValue(6, cy, true);
                    game.centerOn(cx, cy, true, false, game.viewFlags);
                }
                // Only bit 0x01 triggers the events rebuild at the end, so focus 2 skips it.
                if (focus != 2) {
                    game.repaintFlags |= 0x01;
                }
                else {
                    game.repaintFlags |= 0x04;
                }
            }
            break;

        case 1: {
            // Needs units to hold at least two entries.
            Unit lord = (Unit) units.elementAt(0);
            Unit oppo = (Unit) units.elementAt(1);
            switch (focus) {
            case 0:
                // Focuses 0 and 1 advance only after timers[0] passes 10, and they reset it.
                if (game.timers[0] > 10) {
                    tempValue(0, 1, true);
                    tempValue(3, 1, true);
                    game.timers[0] = 0;
                }
                break;
            case 1:
                if (game.timers[0] > 10) {
                    tempValue(0, 2, true);
                    game.timers[0] = 0;
                }
                break;
            case 2:
                // Slot 7 grows by 4 per call, and the comparison uses the value the write returns.
                // Focus 3 starts once slot 7 plus a quarter of the screen width passes the full
                // width; on a 240-pixel screen that is after slot 7 exceeds 180.
                if (tempValue(7, tempValue(7, 0, false) + 4, true) +
                    GameCanvas.screenWidth / 4 > GameCanvas.screenWidth) {
                    tempValue(0, 3, true);
                }
                game.repaintFlags |= 0x01;
                break;
            case 3:
                // Slot 8 shrinks by 4 per call, and focus 4 starts as soon as the returned value
                // goes below zero.
                if (tempValue(8, tempValue(8, 0, false) - 4, true) < 0) {
                    tempValue(0, 4, true);
                }
                game.repaintFlags |= 0x01;
                break;
            case 4: {
                int oppoWinRate = game.random(oppo.values[4]);
                int pWinRate = game.random(lord.values[4]);
                // Each side rolls against its own values[4] and hits only when the roll beats the
                // other side's values[4]. Both checks run in the same call, so both units can lose
                // values[6] on one key.
                if (pWinRate > oppo.values[4]) {
                    oppo.values[6] -= lord.values[4] *
                            (100 - oppo.values[4] * 100 / 200) / 1000;
                    if (oppo.values[6] < 0) {
                        oppo.setAction(oppo.state[9], 4, 5, null);
                        updateUnitState(sel, lord);
                    }
                }
                if (oppoWinRate > lord.values[4]) {
                    lord.values[6] -= oppo.values[4] *
                            (100 - lord.values[4] * 100 / 200) / 1000;
                    if (lord.values[6] < 0) {
                        lord.setAction(lord.state[9], 4, 5, null);
                        updateUnitState(sel, lord);
                    }
                }
                game.repaintFlags |= 0x03;
                break;
            }
            default:
                break;
            }
            // Maps values[6] onto a 0..37 scale kept in slots 1 and 2. For example, values[6] = 40
            // gives (100-40)*37/100 = 22. A values[6] outside 0..100 gives a result outside 0..37.
            tempValue(1, (100 - lord.values[6]) * 37 / 100, true);
            tempValue(2, (100 - oppo.values[6]) * 37 / 100, true);
            break;
        }

        case 2: {
            Unit uMovable = findUnitAt(sel, -1, -1, null);
            // When slot 14 is 45 the unit is moved by planMove and the key is not handled.
            if (tempValue(14, 0, false) == 45) {
                planMove(state, uMovable, getUnitList(45), sel, focus);
                thinking = false;
            }
            else {
                switch (focus) {
                case 0: {
                    int page;
                    // page cycles 0..5; after 5 it resets to 0 and focus moves to 1.
                    if ((page = tempValue(3, 0, false) + 1) > 5) {
                        page = 0;
                        tempValue(0, 1, true);
                    }
                    tempValue(3, page, true);
                    break;
                }
                case 1:
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm acts on the option in slot 3. The arrow keys select an option
                        // directly: left 0, up 1, right 2, down 3.
                        switch (tempValue(3, 0, false)) {
                        case 0:
                            applyActionFlags(uMovable, 4, 0, 46);
                            tempValue(0, 2, true);
                            break;
                        case 1:
                            updateUnitState(sel, uMovable);
                            break;
                        case 2:
                            applyActionFlags(uMovable, 8, 0, 46);
                            tempValue(0, 4, true);
                            break;
                        case 3:
                            tempValue(3, 0, true);
                            tempValue(0, 5, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        tempValue(3, 2, true);
                        break;
                    case -3:
                    case 52:
                        tempValue(3, 0, true);
                        break;
                    case -2:
                    case 56:
                        tempValue(3, 3, true);
                        break;
                    case -1:
                    case 50:
                        tempValue(3, 1, true);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    boolean dispose = true;
                    switch (keyCode) {
                    case -7:
                        autoPlace(sel);
                        // -7 and the confirm keys leave the cursor alone; only the other keys run
                        // the cursor update below.
                        dispose = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        dispose = false;
                        // Confirming on the unit's own cell stores state[9] in slot 3 and goes to
                        // focus 9. Any other target needs layer 8 set to 1.
                        if (cx1 == uMovable.state[0] &&
                            cy1 == uMovable.state[1]) {
                            tempValue(3, uMovable.state[9], true);
                            updateHighlights(0);
                            game.setCellLayer(uMovable.state[0], uMovable.state[1],
                                              11, 1);
                            tempValue(0, 9, true);
                            break;
                        }
                        if (game.cellLayer(cx1, cy1, 8) == 1) {
                            adjustAdjacent(uMovable, 46, cx1, cy1);
                            updateHighlights(0);
                            tempValue(0, 12, true);
                        }
                        break;
                    case -4:
                    case 54:
                        // In focuses 2, 4, 13 and 10 the cursor wraps. x runs over 0..row length-1
                        // and y over 1..rows-1, so row 0 is skipped.
                        if (++cx1 > game.cells[cy1].length - 1) {
                            cx1 = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.cells[cy1].length - 1);
                        }
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.cells.length - 1) {
                            cy1 = 1;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.cells.length - 1);
                        }
                        break;
                    default:
                        break;
                    }
                    if (dispose) {
                        game.setCellLayer(tempValue(5, 0, false),
                                          tempValue(6, 0, false), 11, 0);
                        game.setCellLayer(cx1, cy1, 11, 1);
                        tempValue(5, cx1, true);
                        tempValue(6, cy1, true);
                        game.centerOn(cx1, cy1, true, false, game.viewFlags);
                    }
                    break;
                }
                case 3:
                    // values[6] is capped at 100, so 95 becomes 100.
                    uMovable.values[6] += 10;
                    if (uMovable.values[6] > 100) {
                        uMovable.values[6] = 100;
                    }
                    updateUnitState(sel, uMovable);
                    break;
                case 4:
                case 13: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    boolean dispose1 = true;
                    switch (keyCode) {
                    case -7:
                        // -7 calls autoPlace in focus 4 but passes the next index to
                        // updateUnitState in focus 13.
                        if (focus == 4) {
                            autoPlace(sel);
                            game.repaintFlags |= 0x05;
                        }
                        else {
                            updateUnitState(sel + 1, uMovable);
                        }
                        dispose1 = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A successful useSkill at the cursor sets state value 7 to 3 and focus 0.
                        // A failed one keeps the focus, and the cursor update below still runs.
                        if (useSkill(cx1, cy1, uMovable, 0, true)) {
                            game.stateValue(7, 3, true);
                            tempValue(0, 0, true);
                        }
                        break;
                    case -4:
                    case 54:
                        if (++cx1 > game.cells[cy1].length - 1) {
                            cx1 = 0;
                        }
                        game.repaintFlags |= 0x01;
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.cells[cy1].length - 1);
                        }
                        game.repaintFlags |= 0x01;
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.cells.length - 1) {
                            cy1 = 1;
                        }
                        game.repaintFlags |= 0x01;
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.cells.length - 1);
                        }
                        game.repaintFlags |= 0x01;
                        break;
                    default:
                        break;
                    }
                    if (dispose1) {
                        game.setCellLayer(tempValue(5, 0, false),
                                          tempValue(6, 0, false), 11, 0); //清焦点状
                        game.setCellLayer(cx1, cy1, 11, 1); //焦点状
                        tempValue(5, cx1, true);
                        tempValue(6, cy1, true);
                        game.centerOn(cx1, cy1, true, false, game.viewFlags);
                    }
                    break;
                }
                case 5: {
                    int option = tempValue(3, 0, false);
                    switch (keyCode) {
                    case -7:
                        autoPlace(sel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateHighlights(0);
                        switch (option) {
                        case 0:
                            // Option 0 needs state[4] > 0, otherwise it goes to focus 6. Option 2
                            // sets state[7] to -3 before applyActionFlags and updateUnitState.
                            if (uMovable.state[4] > 0) {
                                applyActionFlags(uMovable, 128, 0, 46);
                                updateUnitState(sel, uMovable);
                                break;
                            }
                            tempValue(0, 6, true);
                            break;
                        case 1:
                            tempValue(0, 7, true);
                            break;
                        case 2:
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        switch (option) {
                        case 0:
                            if (uMovable.state[4] <= 0) {
                                tempValue(0, 6, true);
                            }
                            break;
                        case 1:
                            tempValue(0, 7, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (++option > 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 6: {
                    int option = tempValue(3, 0, false);
                    byte[] uBit = uMovable.toBits(1);
                    int moveOr = 0;
                    // The number of set bits in toBits(1) sizes this menu: option 0 goes to focus
                    // 5, 1..moveOr are path entries, then moveOr+1 and moveOr+2 follow. With
                    // moveOr = 3, options run 0..5.
                    for (int i = 0; i < uBit.length; i++) {
                        if (uBit[i] == 1) {
                            moveOr++;
                        }
                    }
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        if (option == 0) {
                            tempValue(0, 5, true);
                            tempValue(3, 0, true);
                        }
                        else if (option == moveOr + 1) {
                            updateHighlights(0);
                            tempValue(0, 7, true);
                            tempValue(3, 1, true);
                        }
                        else if (option == moveOr + 2) {
                            updateHighlights(0);
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            int pos = uMovable.findBit(1, option);
                            placeOnPath(uMovable, pos, false, uMovable.state[9]);
                            tempValue(0, 8, true);
                        }
                        break;
                    case -4:
                    case 54:
                        if (option == 0) {
                            tempValue(0, 5, true);
                            tempValue(3, 0, true);
                        }
                        else if (option == moveOr + 2) {
                            updateHighlights(0);
                            tempValue(0, 7, true);
                            tempValue(3, 1, true);
                        }
                        break;
                    case -2:
                    case 56:
                        option++;
                        if (option > moveOr + 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = moveOr + 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 7: {
                    int option = tempValue(3, 0, false);
                    byte[] sBit = uMovable.toBits(0);
                    int spellMoveOr = 0;
                    // The number of set bits in toBits(0) sizes this menu. Options 0 and 1 are
                    // fixed, the next spellMoveOr entries are bits, and spellMoveOr+2 is last; up
                    // and down wrap over that range.
                    for (int i = 0; i < sBit.length; i++) {
                        if (sBit[i] == 1) {
                            spellMoveOr++;
                        }
                    }
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        if (option == 0) {
                            if (uMovable.state[4] > 0) {
                                applyActionFlags(uMovable, 128, 0, 46);
                                updateUnitState(sel, uMovable);
                            }
                            else {
                                updateHighlights(0);
                                tempValue(0, 6, true);
                                tempValue(3, 0, true);
                            }
                        }
                        else if (option == 1) {
                            tempValue(0, 5, true);
                            tempValue(3, 1, true);
                        }
                        else if (option == spellMoveOr + 2) {
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            // Entries 2 through spellMoveOr+1 use findBit(0, option - 1), and the
                            // switch tests the value the write to slot 3 returns. With spellMoveOr
                            // = 2 the options are 0..4: option 2 reads findBit(0, 1), and option 4
                            // is the fixed last entry.
                            switch (tempValue(3, uMovable.findBit(0, option - 1), true)) {
                            case 2:
                                // Each cost checks values[6] before subtracting, so these
                                // deductions never take it below zero. When it is short, entry 8
                                // of strings[17] is shown and updateUnitState runs with nothing
                                // spent. The costs are 50, 25 and 45.
                                if (uMovable.values[6] < 50) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 50;
                                // The second argument is true when a roll lands below values[5].
                                // Entry 12 of strings[17] is shown only when shuffleFlags returns
                                // false.
                                if (!shuffleFlags(false,
                                        game.random(100) < uMovable.values[5])) {
                                    view.showText(view.lineAt(view.strings[17], 12),
                                                  null, MESSAGE_DELAY);
                                }
                                updateUnitState(sel, uMovable);
                                break;
                            case 6:
                                if (uMovable.values[6] < 25) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 25;
                                refreshUnit(sel, uMovable);
                                break;
                            case 13:
                                if (uMovable.values[6] < 45) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 45;
                                retreat(uMovable);
                                break;
                            default:
                                applyActionFlags(uMovable, 8, 0, 46);
                                tempValue(0, 10, true);
                                break;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (option == 0) {
                            if (uMovable.state[4] <= 0) {
                                updateHighlights(0);
                                tempValue(0, 6, true);
                                tempValue(3, 0, true);
                            }
                        }
                        else if (option == 1) {
                            tempValue(0, 5, true);
                            tempValue(3, 1, true);
                        }
                        break;
                    case -2:
                    case 56:
                        option++;
                        if (option > spellMoveOr + 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = spellMoveOr + 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 8:
                    switch (keyCode) {
                    case -7:
                        tempValue(0, 6, true);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm applies flag 16 with state[15]. When applyActionFlags returns
                        // false, autoPlace(sel) runs instead.
                        if (applyActionFlags(uMovable, 16, uMovable.state[15], 46)) {
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            autoPlace(sel);
                        }
                        break;
                    case -4:
                    case 54:
                        // The direction keys map down 0, right 1, up 2, left 3, the same codes
                        // focus 9 uses. state[15] keeps the choice, and the path entry from slot 3
                        // is placed again with it.
                        uMovable.setAction(1, uMovable.state[10], 0, null);
                        uMovable.state[15] = 1;
                        placeOnPath(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -3:
                    case 52:
                        uMovable.setAction(3, uMovable.state[10], 0, null);
                        uMovable.state[15] = 3;
                        placeOnPath(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -2:
                    case 56:
                        uMovable.setAction(0, uMovable.state[10], 0, null);
                        uMovable.state[15] = 0;
                        placeOnPath(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -1:
                    case 50:
                        uMovable.setAction(2, uMovable.state[10], 0, null);
                        uMovable.state[15] = 2;
                        placeOnPath(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    switch (keyCode) {
                    case -7:
                        // -7 applies the direction already in slot 3 before autoPlace.
                        applyActionFlags(uMovable, 32, tempValue(3, 0, false), 46);
                        autoPlace(sel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateUnitState(sel, uMovable);
                        break;
                    case -4:
                    case 54:
                        applyActionFlags(uMovable, 32, 1, 46);
                        break;
                    case -3:
                    case 52:
                        applyActionFlags(uMovable, 32, 3, 46);
                        break;
                    case -2:
                    case 56:
                        applyActionFlags(uMovable, 32, 0, 46);
                        break;
                    case -1:
                    case 50:
                        applyActionFlags(uMovable, 32, 2, 46);
                        break;
                    default:
                        break;
                    }
                    break;
                case 10: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Menu index and useSkill number are not the same. Indices 0,1,3,4,5 pass
                        // 1,2,3,4,5; 7..12 pass 6..11; 14 and 15 pass 12 and 13. Indices 2, 6 and
                        // 13 do nothing. Any failed useSkill clears highlights and calls
                        // autoPlace(sel).
                        switch (tempValue(3, 0, false)) {
                        case 0:
                            if (!useSkill(cx1, cy1, uMovable, 1, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            // useSkill may itself change state value 7. Focus 0 of state 3 is set
                            // only when that value is not 1 afterwards, so a switch to state 1 is
                            // kept.
                            if (game.stateValue(7, 0, false) != 1) {
                                tempValue(0, 0, true);
                                game.stateValue(7, 3, true);
                            }
                            break;
                        case 1:
                            if (!useSkill(cx1, cy1, uMovable, 2, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            // Unlike the other skills, success here sets an action and ends the
                            // unit through updateUnitState instead of going to state 3.
                            uMovable.setAction(uMovable.state[9], 5, 5, null);
                            updateUnitState(sel, uMovable);
                            break;
                        case 3:
                            if (!useSkill(cx1, cy1, uMovable, 3, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 4:
                            if (!useSkill(cx1, cy1, uMovable, 4, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 5:
                            if (!useSkill(cx1, cy1, uMovable, 5, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 7:
                            if (!useSkill(cx1, cy1, uMovable, 6, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 8:
                            if (!useSkill(cx1, cy1, uMovable, 7, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 9:
                            if (!useSkill(cx1, cy1, uMovable, 8, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 10:
                            if (!useSkill(cx1, cy1, uMovable, 9, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 11:
                            if (!useSkill(cx1, cy1, uMovable, 10, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 12:
                            if (!useSkill(cx1, cy1, uMovable, 11, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 14:
                            if (!useSkill(cx1, cy1, uMovable, 12, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        case 15:
                            if (!useSkill(cx1, cy1, uMovable, 13, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.stateValue(7, 3, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        if (++cx1 > game.cells[cy1].length - 1) {
                            cx1 = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.cells[cy1].length - 1);
                        }
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.cells.length - 1) {
                            cy1 = 1;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.cells.length - 1);
                        }
                        break;
                    default:
                        break;
                    }
                    game.setCellLayer(tempValue(5, 0, false),
                                      tempValue(6, 0, false), 11, 0); //清焦点状
                    game.setCellLayer(cx1, cy1, 11, 1); //焦点状
                    tempValue(5, cx1, true);
                    tempValue(6, cy1, true);
                    game.centerOn(cx1, cy1, true, false, game.viewFlags);
                    break;
                }
                case 12:
                    // Acts only once state[10] is 5. It counts target cells holding a unit with
                    // state[7] >= 0 where layers 13 and 14 are both 1. The second collectTargets
                    // call, passing true, runs only when that count is positive; otherwise control
                    // passes to the next index.
                    if (uMovable.state[10] == 5) {
                        Vector v = collectTargets(uMovable, 46, 0, 0,
                                                  false);
                        int count = 0;
                        for (int i = 0; i < v.size(); i++) {
                            short[] xy = (short[]) v.elementAt(i);
                            Unit u;
                            if ((u = findUnitAt( -1, xy[0], xy[1], null)) != null &&
                                u.state[7] >= 0 &&
                                game.cellLayer(xy[0], xy[1], 13) == 1 &&
                                game.cellLayer(xy[0], xy[1], 14) == 1) {
                                count++;
                            }
                        }
                        if (count > 0) {
                            collectTargets(uMovable, 46, 0, 0, true);
                            uMovable.setAction(uMovable.state[9], 0, 0, null);
                            tempValue(0, 13, true);
                        }
                        else {
                            updateUnitState(sel + 1, uMovable);
                        }
                    }
                    break;
                case 20: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        int[] index = {0};
                        // findUnitAt fills index[0] with the unit's position, which autoPlace then
                        // takes.
                        if (findUnitAt( -1, cx1, cy1, index) != null) {
                            autoPlace(index[0]);
                            tempValue(0, 0, true);
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        game.setCellLayer(cx1, cy1, 11, 0);
                        short nx;
                        // In focus 20 the cursor clamps at the edges as in state 0 instead of
                        // wrapping.
                        if ((nx = (short) (cx1 + 1)) > game.cells[cy1].length - 1) {
                            nx = (short) (game.cells[cy1].length - 1);
                        }
                        tempValue(5, nx, true);
                        tempValue(6, cy1, true);
                        game.centerOn(nx, cy1, true, false, game.viewFlags);
                        game.setCellLayer(nx, cy1, 11, 1);
                        break;
                    }
                    case -3:
                    case 52: {
                        game.setCellLayer(cx1, cy1, 11, 0);
                        short nx;
                        if ((nx = (short) (cx1 - 1)) < 0) {
                            nx = 0;
                        }
                        tempValue(5, nx, true);
                        tempValue(6, cy1, true);
                        game.centerOn(nx, cy1, true, false, game.viewFlags);
                        game.setCellLayer(nx, cy1, 11, 1);
                        break;
                    }
                    case -2:
                    case 56: {
                        game.setCellLayer(cx1, cy1, 11, 0);
                        short ny;
                        if ((ny = (short) (cy1 + 1)) > game.cells.length - 1) {
                            ny = (short) (game.cells.length - 1);
                        }
                        tempValue(5, cx1, true);
                        tempValue(6, ny, true);
                        game.centerOn(cx1, ny, true, false, game.viewFlags);
                        game.setCellLayer(cx1, ny, 11, 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        game.setCellLayer(cx1, cy1, 11, 0);
                        short ny;
                        if ((ny = (short) (cy1 - 1)) < 1) {
                            ny = 1;
                        }
                        tempValue(5, cx1, true);
                        tempValue(6, ny, true);
                        game.centerOn(cx1, ny, true, false, game.viewFlags);
                        game.setCellLayer(cx1, ny, 11, 1);
                        break;
                    }
                    case 35:
                        // # passes on to the next index.
                        autoPlace(sel + 1);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            game.repaintFlags |= 0x05;
            break;
        }
        case 3: {
            Unit unit = findUnitAt(sel, -1, -1, null);
            switch (focus) {
            case 0:
                // State 3 waits until state[10] is 5 before updateUnitState.
                if (unit.state[10] == 5) {
                    updateUnitState(sel, unit);
                }
                break;
            default:
                break;
            }
            break;
        }
        case 4: {
            Vector v = getUnitList(46);
            // An identity test: any list other than playerUnits takes the second branch.
            if (v == playerUnits) {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                // The player-list branch cuts these by 70%, for example costs 200 becomes 140.
                // sideCounts[0] is copied from the first unit, so the list must not be empty.
                costs[0] = ( short) (costs[0] * 70 / 100);
                costs[1] = ( short) (costs[1] * 70 / 100);
                sideCounts[0] = ((Unit) v.elementAt(0)).values[0];
                // The byte cast keeps the stored result in -128..127. For example, a product of
                // 140 would be stored as -116.
                sideCounts[1] = ( byte) (sideCounts[1] * 70 / 100);
                sideCounts[2] = ( byte) (sideCounts[2] * 70 / 100);
                levelCounts[2] = ( byte) (levelCounts[1] * 70 / 100);
                for (int i = 0; i < enemyUnits.size(); i++) {
                    Unit v1 = ((Unit) enemyUnits.elementAt(i));
                    // A roll under 50 sends the unit through the choice. Any other roll only shows
                    // entry 0 of strings[21].
                    if (game.random(100) < 50) {
                        // The branch depends on what the nested wrapText call returns. -1 and 1
                        // share one outcome, 0 has another, and any other value leaves the unit
                        // unchanged.
                        int idx = view.wrapText(v1.name + view.lineAt(view.strings[21], 1),
                                view.wrapText(view.lineAt(view.strings[21], 2),
                                        view.font.stringWidth(view.lineAt(view.strings[21], 2)) / 2));
                        switch (idx) {
                        case -1:
                        case 1:
                            if (v1.values[0] != sideCounts[0]) {
                                v1.values[0] = 8;
                                view.showMessage(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            break;
                        case 0:
                            // Succeeds only when the roll beats values[1], so a higher values[1]
                            // lowers the chance. On success values[1] resets to 30 and values[0]
                            // takes sideCounts[0]; otherwise values[0] becomes 8.
                            if (game.random(100) > v1.values[1]) {
                                v1.values[1] = 30;
                                v1.values[0] = sideCounts[0];
                                view.showMessage(view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            else {
                                view.showMessage(v1.name + view.lineAt(view.strings[21], 4) + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                                v1.values[0] = 8;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
                // v is playerUnits in this branch, so the bound and the list read agree. Every
                // player unit gets phase + 1 in values[2].
                for (int i = 0; i < v.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    v1.values[2] = ( byte) (phase + 1);
                }
            }
            else {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                // The other side uses 90% instead, so 200 becomes 180, and sideCounts[0] is left
                // as it was.
                costs[0] = ( short) (costs[0] * 90 / 100);
                costs[1] = ( short) (costs[1] * 90 / 100);
                sideCounts[1] = ( byte) (sideCounts[1] * 90 / 100);
                sideCounts[2] = ( byte) (sideCounts[2] * 90 / 100);
                levelCounts[2] = ( byte) (levelCounts[1] * 90 / 100);
                for (int i = 0; i < playerUnits.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    if (game.random(100) < 50) {
                        int idx = view.wrapText(v1.name + view.lineAt(view.strings[21], 1),
                                view.wrapText(view.lineAt(view.strings[21], 2),
                                        view.font.stringWidth(view.lineAt(view.strings[21], 2)) / 2));
                        switch (idx) {
                        case -1:
                        case 1:
                            if (v1.values[0] != sideCounts[0]) {
                                v1.values[0] = 8;
                                // On this side values[2] is set only for units whose roll reached
                                // the switch and changed values[0].
                                v1.values[2] = phase + 1;
                                view.showMessage(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            break;
                        case 0:
                            if (game.random(100) > v1.values[1]) {
                                v1.values[1] = 30;
                                v1.values[0] = sideCounts[0];
                                v1.values[2] = phase + 1;
                                view.showMessage(view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            else {
                                view.showMessage(v1.name + view.lineAt(view.strings[21], 4) + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                                v1.values[0] = 8;
                                v1.values[2] = phase + 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
            }
            // rebuild(phase) follows every outcome of states 4 and 5.
            rebuild(phase);
            break;
        }
        case 5: {
            Vector v = getUnitList(46);
            if (v == playerUnits) {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 90 / 100);
                costs[1] = ( short) (costs[1] * 90 / 100);
                sideCounts[1] = ( byte) (sideCounts[1] * 90 / 100);
                sideCounts[2] = ( byte) (sideCounts[2] * 90 / 100);
                levelCounts[2] = ( byte) (levelCounts[1] * 90 / 100);
                // Unlike state 4, there is no wrapText choice. The first success leaves the loop,
                // so later units are neither rolled nor shown a message.
                for (int i = 0; i < playerUnits.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    if (game.random(100) < 50) {
                        if (game.random(100) > v1.values[1]) {
                            v1.values[1] = 30;
                            v1.values[0] = sideCounts[0];
                            v1.values[2] = ( byte) (phase + 1);
                            view.showMessage(v1.name + view.lineAt(view.strings[21], 6), 8, 10, null, null, MESSAGE_DELAY);
                            // 第一个成功者结束本轮
                            break;
                        }
                        v1.values[0] = 8;
                        v1.values[2] = ( byte) (phase + 1);
                        view.showMessage(v1.name + view.lineAt(view.strings[21], 7), 8, 10, null, null, MESSAGE_DELAY);
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
            }
            else {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 70 / 100);
                costs[1] = ( short) (costs[1] * 70 / 100);
                sideCounts[0] = ((Unit) v.elementAt(0)).values[0];
                sideCounts[1] = ( byte) (sideCounts[1] * 70 / 100);
                sideCounts[2] = ( byte) (sideCounts[2] * 70 / 100);
                levelCounts[2] = ( byte) (levelCounts[1] * 70 / 100);
                for (int i = 0; i < enemyUnits.size(); i++) {
                    Unit v1 = ((Unit) enemyUnits.elementAt(i));
                    if (game.random(100) < 50) {
                        if (game.random(100) > v1.values[1]) {
                            v1.values[1] = 30;
                            v1.values[0] = sideCounts[0];
                            view.showMessage(v1.name + view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            // 第一个成功者结束本轮
                            break;
                        }
                        v1.values[0] = 8;
                        view.showMessage(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
                for (int i = 0; i < v.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    v1.values[2] = ( byte) (phase + 1);
                }
            }
            rebuild(phase);
            break;
        }
        case 6:
            switch (keyCode) {
            case -4:
            case 54:
                if (++cx > game.cells[cy].length - 1) {
                    cx = (byte) (game.cells[cy].length - 1);
                }
                break;
            case -3:
            case 52:
                if (--cx < 0) {
                    cx = 0;
                }
                break;
            case -2:
            case 56:
                if (++cy > game.cells.length - 1) {
                    cy = (byte) (game.cells.length - 1);
                }
                break;
            case -1:
            case 50:
                if (--cy < 1) {
                    cy = 1;
                }
                break;
            case 35:
                // # restores state value 7, focus and the cursor from slots 1, 2, 7 and 8.
                game.stateValue(7, tempValue(1, 0, false), true); //返回之前的状态
                tempValue(0, tempValue(2, 0, false), true);
                cx = (byte) tempValue(5, tempValue(7, 0, false), true);
                cy = (byte) tempValue(6, tempValue(8, 0, false), true);
                game.centerOn(cx, cy, true, false, game.viewFlags);
                break;
            default:
                break;
            }
            // Only a cursor move here sets processed, so these moves are the only handled keys not
            // cleared at the end.
            if (cx != tempValue(5, 0, false) ||
                cy != tempValue(6, 0, false)) {
                tempValue(5, cx, true); //自由光标
                tempValue(6, cy, true);
                game.centerOn(cx, cy, true, false, game.viewFlags);
                processed = true;
            }
            game.repaintFlags |= 0x01;
            break;
        case 7:
            switch (focus) {
            case 0: {
                int page;
                // page climbs by one per call, and the turn-end block runs once it would pass 3.
                // Focus 1 then counts it back down.
                if ((page = tempValue(3, 0, false) + 1) > 3) {
                    page = 3;
                    tempValue(0, 1, true);
                    game.timers[0] = 0;
                    shuffleFlags(game.random(100) > 70, game.random(100) > 65);

                    for (int y = 1; y < game.cells.length; y++) {
                        for (int x = 0; x < game.cells[y].length; x++) {
                            // Layer 17 ages by one step per pass: 1 becomes 0 and 2 becomes 1.
                            switch (game.cellLayer(x, y, 17)) {
                            case 1:
                                game.setCellLayer(x, y, 17, 0);
                                break;
                            case 2:
                                game.setCellLayer(x, y, 17, 1);
                                // Only cells holding 2 spread, and only when buffer[1] is a valid
                                // index into directionOffsets. The scan goes row by row, left to
                                // right. A neighbour to the right or below is therefore visited
                                // later in this same pass, where it turns to 1 and spreads again.
                                // A neighbour to the left or above waits for the next pass.
                                if (buffer[1] < Board.directionOffsets.length) {
                                    game.setCellLayer(x + Board.directionOffsets[buffer[1]][0],
                                                      y + Board.directionOffsets[buffer[1]][1],
                                                      17, 2);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    // A result of -1 moves to state 5 and 1 moves to state 4; only 0 runs the
                    // upkeep below. In all three cases page stays at 3.
                    switch (checkWinner()) {
                    case -1:
                        page = 3;
                        game.stateValue(7, 5, true);
                        break;
                    case 0: {
                        int total = 0;
                        for (int i = 0; i < playerUnits.size(); i++) {
                            Unit unit1 = (Unit) playerUnits.elementAt(i);
                            if (unit1.state[7] >= 0) {
                                switch (game.cellLayer(unit1.state[0],
                                        unit1.state[1], 17)) {
                                case 1:
                                    // Standing on layer-17 value 1 costs 20% of attributes[2] and
                                    // value 2 costs 50%, taken before the unit is added to the
                                    // total. For example, 1000 on value 2 drops to 500.
                                    unit1.attributes[2] -= unit1.attributes[2] * 20 / 100;
                                    break;
                                case 2:
                                    unit1.attributes[2] -= unit1.attributes[2] * 50 / 100;
                                    break;
                                default:
                                    break;
                                }
                                total += unit1.attributes[2];
                                // state[5] counts down once per pass and is held at 0. The call
                                // that reaches 0 resets the action with state[9].
                                unit1.state[5]--;
                                if (unit1.state[5] <= 0) {
                                    unit1.state[5] = 0;
                                    unit1.setAction(unit1.state[9], 0, 0, null);
                                }
                            }
                        }
                        // Every full 1000 of the summed attributes[2] takes 1 from armies[1]. A
                        // total of 2500 removes 2, and the remainder is dropped.
                        int ix = total / 1000;
                        armies[1] -= ix;
                        total = 0;
                        for (int i = 0; i < enemyUnits.size(); i++) {
                            Unit unit1;
                            // Only enemies flagged by bitFlag and with state[7] >= 0 are charged,
                            // and their total comes off levelCounts[1] rather than armies[1].
                            if (bitFlag(i, 0, false) == 1 &&
                                (unit1 = (Unit) enemyUnits.elementAt(i)).state[7] >= 0) {
                                switch (game.cellLayer(unit1.state[0],
                                        unit1.state[1], 17)) {
                                case 1:
                                    unit1.attributes[2] -= unit1.attributes[2] * 20 / 100;
                                    break;
                                case 2:
                                    unit1.attributes[2] -= unit1.attributes[2] * 50 / 100;
                                    break;
                                default:
                                    break;
                                }
                                total += unit1.attributes[2];
                                unit1.state[5]--;
                                if (unit1.state[5] <= 0) {
                                    unit1.state[5] = 0;
                                    unit1.setAction(unit1.state[9], 0, 0, null);
                                }
                            }
                        }
                        ix = total / 1000;
                        levelCounts[1] -= ix;
                        break;
                    }
                    case 1:
                        page = 3;
                        game.stateValue(7, 4, true);
                        break;
                    default:
                        break;
                    }
                }
                tempValue(3, page, true);
                break;
            }
            case 1:
                // The countdown only moves after timers[0] passes 20. Going below 0 enters state 8
                // with focus 0 and slot 14 set to 46.
                if (game.timers[0] > 20) {
                    int page;
                    if ((page = tempValue(3, 0, false) - 1) < 0) {
                        page = 0;
                        game.stateValue(7, 8, true);
                        tempValue(0, 0, true);
                        tempValue(14, 46, true);
                    }
                    tempValue(3, page, true);
                    game.repaintFlags |= 0x01;
                }
                break;
            default:
                break;
            }
            game.repaintFlags |= 0x04;
            break;
        case 8:
            switch (focus) {
            case 0: {
                int page;
                if ((page = tempValue(3, 0, false) + 1) > 3) {
                    page = 3;
                    tempValue(0, 1, true);
                    game.timers[0] = 0;
                }
                tempValue(3, page, true);
                break;
            }
            case 1:
                if (game.timers[0] > 20) {
                    int page;
                    if ((page = tempValue(3, 0, false) - 1) < 0) {
                        page = 0;
                        // A negative autoPlace(0) result passes the first unit of the list picked
                        // by slot 14 to updateUnitState.
                        if (autoPlace(0) < 0) {
                            updateUnitState(0,
                                            (Unit) getUnitList(tempValue(14,
                                    0, false)).elementAt(0));
                        }
                    }
                    tempValue(3, page, true);
                    game.repaintFlags |= 0x01;
                }
                break;
            default:
                break;
            }
            game.repaintFlags |= 0x04;
            break;
        default:
            break;
        }

        // Every nonzero key clears input, except a cursor move in state 6.
        if (keyCode != 0 && !processed) {
            view.clearInput();
        }

        // Bit 0x01 rebuilds events from scratch: cleared first, then canAct for every enemy before
        // every player. The rebuild is skipped when state value 2 is 37.
        if (game.repaintFlags != 0 && (game.repaintFlags & 0x01) != 0) {
            events.removeAllElements();
            if (game.stateValue(2, 0, false) != 37) {
                for (int i = 0; i < enemyUnits.size(); i++) {
                    canAct((Unit) enemyUnits.elementAt(i));
                }
                for (int i = 0; i < playerUnits.size(); i++) {
                    canAct((Unit) playerUnits.elementAt(i));
                }
            }
        }
    }
}
