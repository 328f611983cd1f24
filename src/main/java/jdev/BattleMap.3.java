package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle-side state: both unit lists, the icon, event and history lists, and accessors for the
 * header row (row 0) of the map cells, which serves as slot storage.
 */
final public class BattleMap {

    /**
     * Integer division, e.g. screenHeight 320 gives 320 / 3 - 8 = 98.
     */
    static final short MESSAGE_DELAY = (short) (GameCanvas.screenHeight / 3 - 8);
    protected GameCanvas view;
    protected GameState game;
    protected int[] armies;
    //units
    protected Vector units;
    protected Vector playerUnits = new Vector();
    protected Vector enemyUnits = new Vector();
    protected int[] sideCounts;
    //lists
    protected Vector icons;
    protected Vector events;
    protected Vector history;

    /**
     * drawCount reads these two bytes: buffer[0] picks a line of strings[19] and buffer[1] picks
     * line 2 + buffer[1].
     */
    protected byte[] buffer = new byte[2];

    /**Classifies a tile index of the given layer.
     * Returns -1 for an empty tile.
     */
    private int getTerrainType(int layer, int index) {
        // Rows 0 and 1 classify layer 0 and row 2 classifies every other layer. Entries are stored
        // one below the tile index because index 0 means empty.
        byte[][] groups = {{27, 29},
            {4, 5, 10, 11, 12, 13, 14, 15, 18, 19, 20, 21, 26},
            {0, 1}
        };
        if (layer == 0) {
            if (index == 0) {
                return -1;
            }
            for (int s = 0; s < 2; s++) {
                for (int g = 0; g < groups[s].length; g++) {
                    // For example, index 28 matches entry 27 in row 0 and yields type 2.
                    if (index == groups[s][g] + 1) {
                        return s + 2;
                    }
                }
            }
            return 0;
        } else {
            if (index == 0) {
                return -1;
            }
            for (int g = 0; g < groups[2].length; g++) {
                if (index == groups[2][g] + 1) {
                    return 1;
                }
            }
            return 4;
        }
    }

    /**Returns packed neighbor offsets: the whole row for the given kind
     * when index is negative, else a single entry.
     * Each byte: bit 5 x sign, bits 3-4 x distance,
     * bit 2 y sign, bits 0-1 y distance.
     */
    protected final byte[] getTerrainEffects(int x, int index) {
        // A fresh table is built on every call, so a caller may modify the returned row without
        // affecting later calls.
        byte[][] terrains = {
            {3, 3, 6, 12, 3},
            {2, 2, 12, 6, 6},
            {1, 8, 5, 40},
            {2, 9, 16, 13, 6, 45, 48, 41}};
        byte[] result = null;
        if (index < 0) {
            // Even x selects row 2 and odd x selects row 3.
            result = terrains[x % 2 + 2];
        } else {
            result = new byte[1];
            // x 0-1 reads row 0 and x 2-3 reads row 1. index must be below the row length or the
            // access throws.
            result[0] = terrains[x / 2][index];
        }
        return result;
    }

    /**Returns the unit list for side code 45 or 46, depending on which side is current. */
    protected final Vector getUnitList(int side) {
        switch (side) {
            case 45:
                // 45 and 46 always resolve to opposite lists. Any other code returns null, which
                // callers such as collectTargets then dereference.
                return (sideCounts[0] - 1 == game.state(1, 0, false))
                         ? playerUnits :
                        enemyUnits;
            case 46:
                return (sideCounts[0] - 1 == game.state(1, 0, false))
                         ?
                        enemyUnits : playerUnits;
            default:
                return null;
        }
    }

    /**
     * A negative side searches living units (state[7] >= 0) by cell, player list first, and
     * passUnitIndex receives the index within whichever list matched. Otherwise side is a list
     * index chosen through header slot 14 and the cell arguments are ignored.
     */
    protected final Unit findUnitAt(int side, int cellX, int cellY, int[] passUnitIndex) {
        Unit unit = null;
        if (side < 0) {
            for (int u = 0; u < playerUnits.size(); u++) {
                unit = (Unit) playerUnits.elementAt(u);
                if (unit.state[7] >= 0
                        && unit.state[0] == cellX
                        && unit.state[1] == cellY) {
                    if (passUnitIndex != null) {
                        passUnitIndex[0] = u;
                    }
                    return unit;
                }
            }
            for (int u = 0; u < enemyUnits.size(); u++) {
                unit = (Unit) enemyUnits.elementAt(u);
                if (unit.state[7] >= 0
                        && unit.state[0] == cellX
                        && unit.state[1] == cellY) {
                    if (passUnitIndex != null) {
                        passUnitIndex[0] = u;
                    }
                    return unit;
                }
            }
        } else {
            switch (tempValue(14, 0, false)) {
                case 45:
                    return (sideCounts[0] - 1 == game.state(1, 0, false))
                             ? (Unit) playerUnits.elementAt(side) :
                            (Unit) enemyUnits.elementAt(side);
                case 46:
                    return (sideCounts[0] - 1 == game.state(1, 0, false))
                            ? (Unit) enemyUnits.elementAt(side) :
                            (Unit) playerUnits.elementAt(side);
            }

        }
        return null;
    }

    /**
     * Depth-limited search over at most three levels. On success the result holds the target cell
     * and the depth at which it lay adjacent, so depth 0 means one step and depth 1 means two.
     */
    protected final byte[] findPath(int capX, int capY, int begX, int begY, int remeasure, int dist, int deep, int ownerIdx) {
        if (deep > 2) {
            return null;
        }
        byte[] stat = null;
        byte[] result = new byte[3];
        if (deep == 0) {
            // Enemy reach is marked once, at the top level only.
            markEnemyReach(ownerIdx, true);
        }
        byte[] dirs = new byte[GameState.neighborOffsets.length];
        int x;
        int y;
        for (int n = 0; n < GameState.neighborOffsets.length; n++) {
            x = capX + GameState.neighborOffsets[n][0];
            y = capY + GameState.neighborOffsets[n][1];
            // The target is tested before the bounds check, so a target cell off the map still
            // matches.
            if (x == begX && y == begY) {//the neighbor is the target cell
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = (byte) deep;
                return result;
            }
            // Row 0 is the header row and is never a map cell.
            if (y < 1 || y > game.cells.length - 1 || x < 0 || x > game.cells[y].length - 1) {
                continue;
            }
            //stop recursion at this tile
            if (!(game.cellFlag(x, y, 16) != 1)) {
                continue;
            }

            stat = findPath(x, y, begX, begY, remeasure, dist, deep + 1, ownerIdx);
            if (stat == null) {
                continue;//blocked out
            }

            if (stat[0] == begX && stat[1] == begY) {
                dirs[n] = stat[2];
                return stat;//path found
            }
        }//for every neighbor
        // Fallback when no neighbor led to the target: a two-byte cell next to the start.
        if (deep == 0) {
            int select = 0;
            for (int n = 1; n < dirs.length; n++) {
                if (dirs[select] > dirs[n]) {
                    select = n;
                }
            }
            result = new byte[2];
            result[0] = (byte) (capX + GameState.neighborOffsets[select][0]);
            result[1] = (byte) (capY + GameState.neighborOffsets[select][1]);
            return result;
        }
        return null;
    }

    private Vector collectTargets(Unit unit, int oppForce, int offsetX, int offsetY, boolean lock) {
        Vector list = getUnitList(oppForce);
        int units = 0;
        for (int u = 0; u < list.size(); u++) {
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            units++;
        }
        // The counting pass sizes these arrays, and the n < units bound keeps the fill inside
        // them.
        short[] locX = new short[units];
        short[] locY = new short[units];
        int[] type = new int[units];
        int n = 0;
        for (int u = 0; u < list.size() && n < units; u++) {
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            type[n] = ((Unit) list.elementAt(u)).values[3];
            locX[n] = (short) (((Unit) list.elementAt(u)).state[0] + offsetX);
            locY[n] = (short) (((Unit) list.elementAt(u)).state[1] + offsetY);
            n++;
        }

        // Only side 46 with lock marks targets without collecting them, and it returns null in
        // that case.
        if (oppForce == 46 && lock) {
            markTargets(type, locX, locY, unit.team[0], null);
            return null;
        } else {
            Vector vTargets = new Vector();
            markTargets(type, locX, locY, unit.team[0], vTargets);
            return vTargets;
        }
    }

    private Vector gatherInfluence(Unit unit, int oppForce, int offsetX, int offsetY, boolean lock) {
        Vector list = getUnitList(oppForce);
        // Counting starts at 1 because slot 0 is reserved for the unit itself.
        int units = 1;
        for (int u = 0; u < list.size(); u++) {
            if (!(((Unit) list.elementAt(u)) != unit)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            units++;
        }
        short[] locX = new short[units];
        short[] locY = new short[units];
        int[] type = new int[units];
        int[] power = new int[units];
        int n = 1;
        for (int u = 0; u < list.size() && n < units; u++) {
            if (!(((Unit) list.elementAt(u)) != unit)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            type[n] = ((Unit) list.elementAt(u)).values[3];
            locX[n] = (short) (((Unit) list.elementAt(u)).state[0] + offsetX);
            locY[n] = (short) (((Unit) list.elementAt(u)).state[1] + offsetY);
            power[n] = 6;
            ((Unit) list.elementAt(u)).setAction(((Unit) list.elementAt(u)).state[9], ((Unit) list.elementAt(u)).state[10], 5, null);
            n++;
        }
        //the unit itself takes the first slot
        type[0] = unit.values[3];
        locX[0] = (short) (unit.state[0] + offsetX);
        locY[0] = (short) (unit.state[1] + offsetY);
        power[0] = 6;

        // Results are collected only for side 45.
        if (oppForce == 45) {
            Vector vResult = new Vector();
            spreadInfluence(type, locX, locY, power, 0, unit.team[0], vResult, lock);
            return vResult;
        }
        spreadInfluence(type, locX, locY, power, 0, unit.team[0], null, lock);
        return null;
    }

    /**Sets the opposing units' action and adds ten times their average
     * values[5] to attributes[2], capped at 10000.
     */
    private void applyMorale(Unit unit) {
        int value = 0;
        Vector vUnits = getSideUnits(unit, false);

        Unit y;
        for (int x = 0; x < vUnits.size(); x++) {
            y = (Unit) vUnits.elementAt(x);
            y.setAction(y.state[9], 7, 4, null);

            value += y.values[5];
        }
        // vUnits must not be empty, or the division throws ArithmeticException. Example: values[5]
        // of 30 and 50 give (80 * 10) / 2 = 400 added to each unit.
        value = (value * 10) / vUnits.size();

        for (int x = 0; x < vUnits.size(); x++) {
            y = (Unit) vUnits.elementAt(x);
            y.attributes[2] = y.attributes[2] + value;
            if (y.attributes[2] > 10000) {
                y.attributes[2] = 10000;
            }
        }
        // After the bonus, header slot 0 is cleared and game state 7 is set to 3.
        tempValue(0, 0, true);
        game.state(7, 3, true);
    }

    /**Returns the living units of the other list whose team matches the
     * given unit's own team (ownForces) or its opposing team. */
    protected final Vector getSideUnits(Unit unit, boolean ownForces) {
        Vector checked = new Vector();
        // The list is picked by flag 15 of the unit's own cell: 0 selects the enemy list.
        Vector unitList = (game.cellFlag(unit.state[0], unit.state[1], 15) == 0)
                ? enemyUnits : playerUnits;

        Unit y = null;
        for (int x = 0; x < unitList.size(); x++) {
            y = (Unit) unitList.elementAt(x);
            if (!(y.state[7] >= 0)) {
                continue;
            }
            //verify any constraints
            if (ownForces && y.team[1] != unit.team[1]) {
                continue;
            }
            if (!ownForces && y.team[1] != unit.team[0]) {
                continue;
            }
            checked.addElement(y);
        }
        return checked;
    }

    /**Finds a free cell next to the unit, preferring the one in the given
     * direction and otherwise the next free one after it; null when none is free. */
    protected final byte[] findAttackCell(Unit unit, int direction) {
        byte[] result = new byte[3];
        //neighbor offsets in packed form
        byte[] neighbors = getTerrainEffects(unit.values[3] - 1, -1);
        byte[] dirInx = new byte[neighbors.length];
        byte[] buffer = new byte[neighbors.length];
        int x, y;
        for (int z = 0; z < neighbors.length; z++) {
            // Example: packed byte 9 decodes to offset (+1, +1) and 45 decodes to (-1, -1). A sign
            // bit of 0 means positive.
            x = unit.state[0] + ((1 - ((neighbors[z] >> 5) & 1)) * 2 - 1) * ((neighbors[z] >> 3) & 3);
            y = unit.state[1] + ((1 - ((neighbors[z] >> 2) & 1)) * 2 - 1) * (neighbors[z] & 3);
            // Entries stay 0, as new arrays are zeroed, only for cells with flag 13 set whose flag
            // 14 fits the current side in header slot 14.
            if (!(game.cellFlag(x, y, 13) == 1)) {
                buffer[z] = -1;
            } else {
                if (!(game.cellFlag(x, y, 14) == 1) && tempValue(14, 0, false) == 46) {
                    buffer[z] = -1;
                } else if (!(game.cellFlag(x, y, 14) == 0) && tempValue(14, 0, false) == 45) {
                    buffer[z] = -1;
                }
            }
            dirInx[z] = directionTo(unit.state[0], unit.state[1], x, y);
        }
        // opposite is the entry facing the requested direction and is where the circular scan
        // starts.
        int opposite = -1;
        int success = 0;
        for (int z = 0; z < buffer.length; z++) {
            if (dirInx[z] == direction) {
                opposite = z;
            }
            if (buffer[z] == 0) {
                success++;
                if (dirInx[z] != direction) {
                    continue;
                }
                x = unit.state[0] + ((1 - ((neighbors[z] >> 5) & 1)) * 2 - 1) * ((neighbors[z] >> 3) & 3);
                y = unit.state[1] + ((1 - ((neighbors[z] >> 2) & 1)) * 2 - 1) * (neighbors[z] & 3);
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = (byte) direction;
                return result;
            }
        }
        // This check lets the scan below end: with at least one free entry it always returns, even
        // when opposite stays -1 and the scan begins at index 0.
        if (success == 0) {
            return null;
        }
        int next = opposite;
        do {
            next++;
            if (next > buffer.length - 1) {
                next = 0;
            }
            if (buffer[next] == 0) {
                x = unit.state[0] + ((1 - ((neighbors[next] >> 5) & 1)) * 2 - 1) * ((neighbors[next] >> 3) & 3);
                y = unit.state[1] + ((1 - ((neighbors[next] >> 2) & 1)) * 2 - 1) * (neighbors[next] & 3);
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = dirInx[next];
                return result;
            }
        } while (opposite != next);
        return null;
    }

    protected final int computeDamage(Unit offense, Unit defense, int effect) {
        int result = 0;
        // effect indexes this table and must be 0-4.
        int[] bonus = {95, 70, 70, 130, 80};
        byte dist = (byte) Math.abs(offense.values[3] - defense.values[3]);
        // Example: attributes[2] 5000, attacker values[4] 20, defender values[4] 40 give 100 -
        // 4000 / 200 = 80, then 5000 * 1600 / 10000 = 800. Effect 0 gives 760, a distance of 1
        // gives 1140, and halving gives 570.
        result = offense.attributes[2] * (offense.values[4] * (100 - (((defense.values[4] * 100) / 200))));
        result /= 10000;
        result = (result * bonus[effect]) / 100;
        switch (dist) {
            case -2:
            case 1:
                result = (result * 150) / 100;
                break;
        }
        result /= 2;
        if (game.cellFlag(14, offense.offset[0], offense.offset[1]) == 1) {
            result += (game.bonusRatio * result);
        }
        // Damage is never below 1.
        if (result <= 0) {
            result = 1;
        }
        return result;
    }

    private void retaliate(int effect, Unit unit) {
        // A roll above values[5] ends the action with a message instead of retaliating.
        if (game.random(100) > unit.values[5]) {
            view.showText(view.lineAt(view.strings[17], 12), null, MESSAGE_DELAY);
            unit.setAction(unit.state[9], 5, 5, null);
            tempValue(0, 0, true);
            game.state(7, 3, true);
            return;
        }
        Vector units = getSideUnits(unit, false);
        for (int u = 0; u < units.size(); u++) {
            Unit y = (Unit) units.elementAt(u);
            game.setCell(y.state[0], y.state[1], 17, 0);
            y.setAction(y.state[9], 5, 5, null);
        }
        updateUnitState(effect, unit);
    }
    
    /**Inserts a visible unit into the events list, kept sorted by its value
     * for the primary sort key; returns false when the unit is not visible. */
    private boolean insertSorted(Unit y) {
        if (!y.checkVisible(game.viewport)) {
            return false;
        }
        // events stays ascending by sortKeys[0]. The list must already be sorted for the binary
        // search below.
        if (events.size() == 0) {//first element
            events.addElement(y);
        } else {
            //determine position
            int val = y.getValue(game.sortKeys[0]);//primary sort order
            int cur = 0;//first
            int lst = (int) (events.size() - 1);//last(top)
            int mid = (cur + lst) / 2;//mid

            // Values not above the first element go to the front.
            if (val <= ((Unit) events.elementAt(cur)).getValue(game.sortKeys[0])) {
                events.insertElementAt(y, cur);
            } else if (val < ((Unit) events.elementAt(lst)).getValue(game.sortKeys[0])) {
                while (lst - cur > 1) {
                    // An equal value stops the search, and the unit is inserted right after that
                    // element.
                    if (val == ((Unit) events.elementAt(mid)).getValue(game.sortKeys[0])) {
                        cur = mid;
                        break;
                    }
                    if (val > ((Unit) events.elementAt(mid)).getValue(game.sortKeys[0])) {
                        cur = mid;
                    } else {
                        lst = mid;
                    }
                    mid = (cur + lst) / 2;
                }
                events.insertElementAt(y, cur + 1);
            } else {
                // Values not below the last element are appended.
                events.insertElementAt(y, lst + 1);
            }
        }
        return true;
    }

    private void drawSelection(Graphics f) {
        int 
         state = game.state(7, 0, false);
        int 
         r = tempValue(0, 0, false);
        short[] comPos = game.screenPos(tempValue(5, 0, false), tempValue(6, 0, false), null);
        comPos[0] += game.cursorOffsets[6];
        comPos[1] += game.cursorOffsets[7];

        switch (state) {
            case 1:
                for (int x = 0; x < game.viewport[2]; x += 24) {
                    view.drawLayerSprite(f, history, x, 0, 1, -1, null);
                    view.drawLayerSprite(f, history, x, game.viewport[3], 2, -1, null);
                }
                for (int x = 0; x < game.viewport[2]; x += 96) {
                    view.drawLayerSprite(f, history, x, game.viewport[3] - 96, 3, 1, null);
                }
                int cursorX = GameCanvas.screenWidth / 2;
                int cursorY = game.viewport[3] / 2;
                switch (r) {
                    case 0:
                    case 2:
                        cursorX = tempValue(7, 0, false);
                        break;
                    case 1:
                    case 3:
                        cursorX = tempValue(8, 0, false);
                        break;
                }

                view.drawSpriteGroup(f, view.levelData[game.frameTable[1][4]][r], cursorX, cursorY, game.animFrame[0], -1, game.viewport, -1);
                switch (r) {
                    case 0:
                    case 1:
                        String hn = view.lineAt(view.strings[20], tempValue(3, 0, false));
                        GameCanvas.drawShadowText(view.lineAt(view.strings[20], tempValue(3, 0, false)), GameCanvas.screenWidth / 2 - view.font.stringWidth(hn) / 2, game.viewport[3] / 2 - 40, f, 0xDEDCDC, 0);
                        break;
                }
                break;
            case 6:
                cursorX = game.viewport[2] / 2;
                cursorY = game.viewport[3] / 2;
                // loc cycles 0, 2, 4 with the animation frame, pulsing the four arrows outward.
                int loc = game.animFrame[0] % 3 * 2;

                // Made relative to the viewport center, so each sign chooses the frame of the
                // arrow on that side.
                comPos[0] -= game.viewport[2] / 2;
                comPos[1] -= game.viewport[3] / 2;

                view.drawLayerSprite(f, icons, (int) cursorX, (int) (cursorY - 5 - loc), 47, (comPos[1] < 0)
                         ? 2 : 6, game.viewport);
                view.drawLayerSprite(f, icons, (int) cursorX, (int) (cursorY + 5 + loc), 2, (comPos[1] > 0)
                         ? 0 : 4, game.viewport);
                view.drawLayerSprite(f, icons, (int) (cursorX - 5 - loc), (int) (cursorY - 5), 2, (comPos[0] < 0)
                         ? 3 : 7, game.viewport);
                view.drawLayerSprite(f, icons, (int) (cursorX + 5 + loc), (int) (cursorY - 5), 2, (comPos[0] > 0)
                         ? 1 : 5, game.viewport);
                break;
        }
    }

    private void drawCount(Graphics f) {
        GameCanvas.drawShadowText(new StringBuffer().append(view.lineAt(view.strings[19], (int) buffer[0])).append(view.lineAt(view.strings[19], 2 + (int) buffer[1])).toString(), 4, 4,
                 f, 0x949494, 0);
    }

    private byte[] findCellByType(int types, byte[] values, int oppo, boolean apply) {
        byte[] result = new byte[2];
        // Row 0 is skipped, so a returned y of 0 means no cell was found; the result is then {0,
        // 0}, not null.
        for (int y = 1; y < game.cells.length; y++) {
            for (int x = 0; x < game.cells[y].length; x++) {
                switch (types) {
                    case 0:
                        if (!(game.cellFlag(x, y, 2) == 1)) {
                            continue;
                        }
                        if (!(game.cellFlag(x, y, 4) == 1)) {
                            continue;
                        }
                        result[0] = (byte) x;
                        result[1] = (byte) y;
                        if (apply) {
                            updateHighlights(1);
                        }
                        return result;

                    case 1:
                        if (!(game.cellFlag(x, y, 2) == 1)) {
                            continue;
                        }
                        int t = game.cellFlag(x, y, 3);
                        for (int val = 0; val < values.length; val++) {
                            // values[0] pairs with the highest tested bit. With three values,
                            // values[0] tests bit 2 and values[2] tests bit 0.
                            if ((((t >> (values.length - val - 1)) & 1) == 1) && values[val] == (oppo + 1)) {
                                result[0] = (byte) x;
                                result[1] = (byte) y;
                                // The matched cell has slot 0 cleared and slot 1 set to 2 before
                                // highlighting.
                                game.setCell(result[0], result[1], 0, 0);
                                game.setCell(result[0], result[1], 1, 2);
                                if (apply) {
                                    int active = 0;
                                    for (int b = 5; b < 8; b++) {
                                        if (game.cellFlag(result[0], result[1], b) == 1) {
                                            // Flags 5-7 map to highlights 2-4; none set gives 0.
                                            active = b - 3;
                                            break;
                                        }
                                    }
                                    updateHighlights(active);
                                }
                                return result;
                            }
                        }
                        break;

                }
            }
        }
        return result;
    }

    /**Reads, and optionally writes, a slot of the header row of the map cells. */
    private int tempValue(int idx, int val, boolean set) {
        // Slots are plain ints in row 0. Slot 14 holds the current side code, 45 or 46, and slots
        // 9-13 hold the bit flags.
        if (set) {
            game.cells[0][idx] = val;
        }
        return game.cells[0][idx];
    }

    /**Reads, and optionally sets, one bit of the flag words kept from header
     * slot 9 on; a negative bit returns the number of set flags. */
    protected final int bitFlag(int bit, int val, boolean set) {
        // Counts flags 0-148, which span slots 9 through 13.
        if (bit < 0) {
            int value = 0;
            for (int x = 0; x < 149; x++) {
                value += bitFlag(x, 0, false);
            }
            return value;
        }
        // Example: bit 40 is in slot 10 at shift 8.
        int offs = (bit / 32);
        byte shft = (byte) (bit % 32);
        int result = tempValue(9 + offs, 0, false);
        if (set) {
            result &= ~(1 << shft);
            // val must be 0 or 1, or it sets neighboring bits too.
            result |= (val << shft);
            tempValue(9 + offs, result, true);
        }
        // The & 1 keeps bit 31 correct despite the sign-extending shift.
        return (result >> shft) & 1;
    }

}
