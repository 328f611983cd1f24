package jdev;

import java.util.Vector;

public final class BattleMap {
    /**
     * With a screenHeight of 320 this is 320 / 3 - 8 = 98.
     */
    static final short MESSAGE_DELAY = (short) (GameCanvas.screenHeight / 3 - 8);
    protected GameCanvas view;
    protected GameWorld game;

    protected Vector otherUnits;

    protected Vector units;
    protected Vector playerUnits = new Vector();
    protected Vector enemyUnits = new Vector();
    protected byte armyType;

    /**
     * Flags are applied in the order 128, 64, 0x20, 1, 2, 4, 8, 0x10. Returns false only when 0x10
     * enlists at most one unit, otherwise true.
     */
    protected final boolean applyActionFlags(Unit unit, int flags, int cell, int army) {
        // Break up the formation led by this unit
        if ((flags & 128) != 0) {
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                final Unit other;
                // Only units with non-negative state[7] and team[1] equal to this unit's team[0]
                // are touched.
                if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                    if (other.team[1] == unit.team[0]) {
                        // Restores values[4] and values[5] from values[8] and values[9], undoing
                        // what the 0x10 branch raised.
                        other.team[1] = other.team[0];
                        other.state[4] = 0;
                        other.values[4] = other.values[8];
                        other.values[5] = other.values[9];
                        other.setAction(other.state[9], (byte) 5, (byte) 5, null);
                    }
                }
            }
        }
        if ((flags & 64) != 0) {
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                Unit other;
                if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                    if (other.team[1] == unit.team[0]) {
                        // Members whose state[10] is 3 or 4 keep their current action.
                        if (other.state[10] != 3 && other.state[10] != 4) {
                            other.setAction(other.state[9], (byte) 5, (byte) 5, null);
                        }
                    }
                }
            }
        }
        // Change the formation shape: every member must be able to reach its new slot
        if ((flags & 0x20) != 0 && cell != unit.state[15]) {
            final Vector group = this.getUnitList(army);
            // All-or-nothing: every slot is checked first, and one failure leaves every unit and
            // cell unchanged.
            boolean ignoreHero = true;
            for (int i = 0; i < group.size(); i++) {
                final Unit hero;
                if ((hero = (Unit) group.elementAt(i)).state[7] >= 0 && hero != unit && hero.team[1] == unit.team[0]) {
                    // The member's index in the current shape's table picks the same index in the
                    // new shape's table, so each member keeps its rank in the formation.
                    final byte[] targetOffsets = this.getOffsets(hero.state[4] - 1, cell, true);
                    final byte[] currentOffsets = this.getOffsets(hero.state[4] - 1, unit.state[15], true);
                    int directionIndex = 0;
                    byte offsetx = (byte) (hero.state[0] - unit.state[0]);
                    byte offsety = (byte) (hero.state[1] - unit.state[1]);
                    // Encode as sign bit (bit 2) plus magnitude
                    if (offsetx != 0) offsetx = (byte) ((1 - offsetx / Math.abs(offsetx)) / 2 << 2 | Math.abs(offsetx));
                    if (offsety != 0) offsety = (byte) ((1 - offsety / Math.abs(offsety)) / 2 << 2 | Math.abs(offsety));
                    for (int k = 0; k < currentOffsets.length; k++) {
                        // The key puts the x code above the y code: dx -2 codes to 6 and dy +1 to
                        // 1, giving 6 << 3 | 1 = 49. If no entry matches, slot 0 is used.
                        if (currentOffsets[k] == (byte) ((offsetx & 7) << 3 | offsety)) {
                            directionIndex = k;
                            break;
                        }
                    }

                    // Decodes the paired slot: bit 5 is the x sign, bits 3-4 the x step, bit 2 the
                    // y sign and bits 0-1 the y step. For 49 (110001) this gives dx -2 and dy +1,
                    // so a step above 3 cannot be expressed.
                    byte targetX = (byte) (((1 - (targetOffsets[directionIndex] >> 5) & 1) * 2 - 1) * (targetOffsets[directionIndex] >> 3 & 3) + unit.state[0]);
                    byte targetY = (byte) (((1 - (targetOffsets[directionIndex] >> 2) & 1) * 2 - 1) * (targetOffsets[directionIndex] & 3) + unit.state[1]);
                    // Row 0 is never a valid slot; valid rows run from 1 to cells.length - 1.
                    if (targetY < 1 || targetY > this.game.cells.length - 1) {
                        ignoreHero = false;
                        break;
                    }

                    if (targetX < 0 || targetX > this.game.cells[targetY].length - 1) {
                        ignoreHero = false;
                        break;
                    }

                    int cell2;
                    // Terrain comes from layer 0, falling back to layer 1 when layer 0 yields -1.
                    // A first effect byte above 6 for the member's values[3] rejects the whole
                    // change.
                    if ((cell2 = this.getTerrainType(0, this.game.getCell(targetX, targetY, 0))) == -1) {
                        cell2 = this.getTerrainType(1, this.game.getCell(targetX, targetY, 1));
                    }
                    if (((byte[]) this.getTerrainEffects(hero.values[3] - 1, cell2))[0] > 6) {
                        ignoreHero = false;
                        break;
                    }

                    final Unit occupant;
                    // A cell held by another member of this formation does not block, since that
                    // member moves as well.
                    if ((occupant = this.findUnitAt(-1, targetX, targetY, null)) != null && occupant.team[1] != unit.team[0]) {
                        ignoreHero = false;
                        break;
                    }
                }
            }
            if (ignoreHero) {
                // Move every member to its slot in the new shape
                for (int i = 0; i < group.size(); i++) {
                    final Unit unit2;
                    if ((unit2 = (Unit) group.elementAt(i)).state[7] >= 0 && unit2 != unit && unit2.team[1] == unit.team[0]) {
                        final byte[] targetOffsets = this.getOffsets(unit2.state[4] - 1, cell, true);
                        final byte[] currentOffsets = this.getOffsets(unit2.state[4] - 1, unit.state[15], true);
                        int directionIndex = 0;
                        byte offsetx2 = (byte) (unit2.state[0] - unit.state[0]);
                        byte offsety2 = (byte) (unit2.state[1] - unit.state[1]);
                        if (offsetx2 != 0) {
                            offsetx2 = (byte) ((1 - offsetx2 / Math.abs(offsetx2)) / 2 << 2 | Math.abs(offsetx2));
                        }
                        if (offsety2 != 0) {
                            offsety2 = (byte) ((1 - offsety2 / Math.abs(offsety2)) / 2 << 2 | Math.abs(offsety2));
                        }
                        for (int k = 0; k < currentOffsets.length; k++) {
                            if (currentOffsets[k] == ((offsetx2 & 7) << 3 | offsety2)) {
                                directionIndex = k;
                                break;
                            }
                        }
                        final byte targetX = (byte) (((1 - (targetOffsets[directionIndex] >> 5) & 1) * 2 - 1) * (targetOffsets[directionIndex] >> 3 & 3) + unit.state[0]);
                        final byte targetY = (byte) (((1 - (targetOffsets[directionIndex] >> 2) & 1) * 2 - 1) * (targetOffsets[directionIndex] & 3) + unit.state[1]);
                        this.game.setCell(targetX, targetY, 13, 1);
                        if (group == this.enemyUnits) this.game.setCell(targetX, targetY, 15, 0);
                        else this.game.setCell(targetX, targetY, 15, 1);

                        // Layer 14 is read from the old cell before the member's coordinates are
                        // overwritten below.
                        this.game.setCell(targetX, targetY, 14, this.game.getCell(unit2.state[0], unit2.state[1], 14));
                        this.game.setCell(unit2.state[0], unit2.state[1], 13, 0);
                        unit2.state[0] = targetX;
                        unit2.state[1] = targetY;
                        this.game.placeUnit(targetX, targetY, unit2.offset);
                        unit2.setAction(cell, unit2.state[10], (byte) 0, null);
                        unit2.state[15] = (byte) cell;
                    }
                }
                // The leader is updated last, and state[15] records the shape so the next change
                // compares against it.
                unit.setAction(cell, unit.state[10], (byte) 0, null);
                unit.state[15] = (byte) cell;
            }
        }

        if ((flags & 1) != 0) {
            this.updateHighlights(0);
            this.game.setCell(unit.state[0], unit.state[1], 11, 1);
            unit.setAction(unit.state[9], (byte) 0, (byte) 0, null);
            // Only with a positive state[4] is layer 8 also set under the other members with
            // non-negative state[7].
            if (unit.state[4] > 0) {
                final Vector group = this.getUnitList(army);
                for (int index = 0; index < group.size(); index++) {
                    final Unit other;
                    if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                        if (other != unit) {
                            if (other.team[1] == unit.team[0]) {
                                this.game.setCell(other.state[0], other.state[1], 8, 1);
                            }
                        }
                    }
                }
            }
        }
        if ((flags & 2) != 0) {
            // The unit's position is stored in temp slots 5 and 6 along with the range marks.
            this.game.markRange(unit.state[0], unit.state[1], true, false, this.game.rangeMarks);
            this.tempValue(5, unit.state[0], true);
            this.tempValue(6, unit.state[1], true);
        }
        if ((flags & 4) != 0) {
            this.updateHighlights(0);
            this.collectInRange(unit, army, 0, 0, false);
        }
        if ((flags & 8) != 0) {
            this.markArea(unit, army, 0, 0, true);
        }
        // 结阵
        if ((flags & 0x10) != 0) {
            boolean succeed = true;
            final byte[] bits = unit.toBits(1);
            int maxDepth = 0;
            // maxDepth becomes one past the index of the set bit numbered by tempValue(3). With
            // bits 0,1,1,0,1 and tempValue(3) = 2 it is 3; with too few set bits it stays at the
            // count of set bits.
            for (int index = 0; index < bits.length; index++) {
                if (bits[index] == 1) {
                    maxDepth++;
                    if (maxDepth == this.tempValue(3, 0, false)) {
                        maxDepth = index + 1;
                        break;
                    }
                }
            }
            int generals = 0;
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                final Unit hero;
                if ((hero = (Unit) group.elementAt(index)).state[7] >= 0) {
                    // Units are enlisted before the count is known; the branch below undoes this
                    // when at most one joined.
                    if (this.game.getCell(hero.state[0], hero.state[1], 10) == 1 && hero.state[4] <= 0) {
                        generals++;
                        hero.team[1] = unit.team[0];
                        hero.state[4] = (byte) maxDepth;
                    }
                }
            }
            if (generals <= 1) {
                this.view.showMessage("2名武将以上才可结阵", null, BattleMap.MESSAGE_DELAY);
                succeed = false;
                for (int index = 0; index < group.size(); index++) {
                    final Unit unit2;
                    if ((unit2 = (Unit) group.elementAt(index)).state[7] >= 0) {
                        if (this.game.getCell(unit2.state[0], unit2.state[1], 10) == 1) {
                            if (unit2.team[1] == unit.team[0]) {
                                unit2.team[1] = unit2.team[0];
                                unit2.state[4] = 0;
                            }
                        }
                    }
                }
            } else {
                final Vector collectGroup = this.collectGroup(unit, false);
                int highest = 0;
                int n2 = 0;
                for (int i = 0; i < collectGroup.size(); i++) {
                    final Unit unit2;
                    // Each member gets the integer mean of attributes[2] (100 and 51 give 75), and
                    // values[5] halfway between its own values[9] and the highest one (40 and 60
                    // give 50).
                    if ((unit2 = (Unit) collectGroup.elementAt(i)).values[9] > highest) highest = unit2.values[9];
                    n2 += unit2.attributes[2];
                }
                for (int index = 0; index < collectGroup.size(); index++) {
                    final Unit unit2;
                    (unit2 = (Unit) collectGroup.elementAt(index)).attributes[2] = (short) (n2 / collectGroup.size());
                    unit2.values[5] = (byte) ((unit2.values[9] + highest) / 2);
                    // Orthogonally adjacent members add 10% of their value, capped at 127
                    for (int i = 0; i < collectGroup.size(); i++) {
                        final Unit unit3;
                        if ((unit3 = (Unit) collectGroup.elementAt(i)).state[0] == unit2.state[0] && unit3.state[1] - 1 == unit2.state[1]
                            || unit3.state[0] == unit2.state[0] && unit3.state[1] + 1 == unit2.state[1]
                            || unit3.state[1] == unit2.state[1] && unit3.state[0] - 1 == unit2.state[0]
                            || unit3.state[1] == unit2.state[1] && unit3.state[0] + 1 == unit2.state[0]) {
                            if ((short) (unit2.values[4] + unit3.values[8] * 10 / 100) > 127) {
                                unit2.values[4] = 127;
                            } else unit2.values[4] = (byte) (unit2.values[4] + unit3.values[8] * 10 / 100);
                        }
                    }
                }
            }
            return succeed;
        }
        return true;
    }

    /**
     * depth is raised before the test, so only a call with depth 0 searches and any deeper call
     * returns -1 at once. From depth 0 the result is 1 if some collected cell has layer 1 set, -1
     * if cells were collected but none qualified, and 100 if none were collected.
     */
    private int shortestPathCost(Unit attacker, int army, int fromX, int fromY, int depth) {
        final int nextDepth = ++depth;
        if (nextDepth > 1) return -1;
        final Vector collectInRange = this.collectInRange(attacker, army, fromX - attacker.state[0], fromY - attacker.state[1], true);
        int minCost = 100;
        for (int i = 0; i < collectInRange.size(); i++) {
            final short[] array;
            if (this.game.getCell((array = (short[]) collectInRange.elementAt(i))[0], array[1], 1) == 1) return nextDepth;
            final int n6;
            if (minCost > (n6 = this.shortestPathCost(attacker, army, array[0] - attacker.state[0], array[1] - attacker.state[1], nextDepth))) {
                minCost = n6;
            }
        }
        return minCost;
    }

    protected final void updateUnitState(int unitId, Unit unit) {
        this.applyActionFlags(unit, 64, 0, 46);
        this.updateHighlights(0);
        if (this.autoPlace((byte) (unitId + 1)) < 0) {
            if (this.tempValue(14, 0, false) == 46) {
                switch (this.checkWinner()) {
                    case -1:
                        this.game.stateValue(7, 5, true);
                        break;
                    case 0:
                        this.game.stateValue(7, 8, true);
                        this.tempValue(14, 45, true);
                        this.tempValue(3, 0, true);
                        break;
                    case 1:
                        this.game.stateValue(7, 4, true);
                        break;
                    default:
                        break;
                }
                this.tempValue(0, 0, true);
                this.game.updateFlags = Byte.MAX_VALUE;
                return;
            }
            int round = this.game.stateValue(6, 0, false);
            // A stored round of 29 becomes 30 here, which sets state 7 to 5 and returns without
            // storing the round.
            if (++round > 29) {
                this.game.stateValue(7, 5, true);
                return;
            }
            this.game.stateValue(7, 7, true);
            this.tempValue(0, 0, true);
            this.tempValue(3, 0, true);
            this.game.stateValue(6, round, true);
            // Sets bits 0 and 2 of updateFlags.
            this.game.updateFlags |= 5;
        }
    }

    // Direction 0..3 from (fromX, fromY) towards (toX, toY)
    protected final byte directionTo(int fromX, int fromY, int toX, int toY) {
        byte direction = 0;
        final int tx = toX - fromX;
        final int ty = toY - fromY;
        // 0 is +y, 1 is +x, 2 is -y and 3 is -x. Equal diagonals give 0, 1, 2, 3 for (+,+), (+,-),
        // (-,-), (-,+), and a zero offset gives 3.
        if (Math.abs(tx) == Math.abs(ty)) {
            if (tx > 0) {
                if (ty > 0) direction = 0;
                else direction = 1;
            } else if (ty < 0) direction = 2;
            else direction = 3;
        } else if (Math.abs(tx) > Math.abs(ty)) {
            if (tx > 0) direction = 1;
            else direction = 3;
        } else if (Math.abs(tx) < Math.abs(ty)) {
            if (ty > 0) direction = 0;
            else direction = 2;
        }
        return direction;
    }
}
