package jdev;

import java.util.Vector;

/**
 * Computer-side battle decisions. Holds the unit lists for each side, and planMove picks a unit's
 * move, attack or skill.
 */
public final class BattleAI {
    boolean thinking;
    /**
     * Computed once, when the class initializes. With a width of 240 it is 240 / 3 - 8 = 72, and a
     * later change to the width does not update it.
     */
    static final short SCREEN_OFFSET = (short) (GameScreen.width / 3 - 8);
    protected Vector otherUnits;
    /**
     * planMove and the area-skill check compare the vector they receive against this field and
     * enemyUnits by identity. A list passed in must be the same object as these fields.
     */
    protected Vector playerUnits = new Vector<>();
    protected byte phase;
    protected Vector effects;
    protected Game game;
    protected Vector enemyUnits = new Vector<>();
    /**
     * buffer[0] switches the terrain rule used by skills 4 and 11.
     */
    protected byte[] buffer = new byte[2];
    protected Vector queue;

    // Chooses and carries out the computer's action for one unit.
    private void planMove(final int type, final Unit unit, final Vector units, final int pathCost, final int mode) {
        // Set on every entry and never cleared on any path out of this method.
        this.thinking = true;
        this.game.cursor.hide();

        switch (type) {
            case 0: {
                final byte[] xy = new byte[2];
                final byte[] baseXY = new byte[2];
                int playerCount = 0;
                // Row 0 is never scanned, which matches the y >= 1 bound used for pattern cells
                // further down.
                for (int row = 1; row < this.game.map.length; ++row) {
                    for (int col = 0; col < this.game.map[row].length; ++col) {
                        // This sum sizes playerPositions, which is filled below only from cells
                        // equal to 1. Layer 12 must therefore hold only 0 or 1 for the two passes
                        // to agree.
                        playerCount += this.game.getCell(col, row, 12);
                        // Cells whose layer 1 is 2 set xy, and cells whose layer 1 is 1 set
                        // baseXY. The last match in row-major order wins, and either stays (0,0)
                        // when no cell matches.
                        if (this.game.getCell(col, row, 1) - 1 == 1) {
                            xy[0] = (byte) col;
                            xy[1] = (byte) row;
                        }
                        if (this.game.getCell(col, row, 1) - 1 == 0) {
                            baseXY[0] = (byte) col;
                            baseXY[1] = (byte) row;
                        }
                    }
                }

                // At least one layer-12 cell must be marked, since the chosen position is read
                // from index 0.
                final byte[][] playerPositions = new byte[playerCount][2];
                int index = 0;
                for (int row = 1; row < this.game.map.length; ++row) {
                    for (int col = 0; col < this.game.map[row].length; ++col) {
                        if (this.game.getCell(col, row, 12) == 1) {
                            playerPositions[index][0] = (byte) col;
                            playerPositions[index][1] = (byte) row;
                            ++index;
                        }
                    }
                }

                // Sides are told apart by reference, not by content, so the caller must pass this
                // very vector.
                if (units == this.playerUnits) {
                    switch (mode) {
                        case 0: {
                            // Manhattan distance: (3,5) against (1,2) gives 2 + 3 = 5.
                            final int[] distances = new int[playerPositions.length];
                            for (int m = 0; m < playerPositions.length; ++m) {
                                distances[m] = Math.abs(playerPositions[m][0] - xy[0]) + Math.abs(playerPositions[m][1] - xy[1]);
                            }
                            // sort positions by distance, nearest first
                            for (int n = 0; n < distances.length - 1; ++n) {
                                // Swaps happen only on a strictly greater distance, so among equal
                                // distances index 0 ends with the cell found first in row-major
                                // order. Only index 0 is read.
                                for (int n2 = n + 1; n2 < distances.length; ++n2) {
                                    if (distances[n] > distances[n2]) {
                                        final int n3 = distances[n];
                                        distances[n] = distances[n2];
                                        distances[n2] = n3;
                                        final byte b = playerPositions[n][0];
                                        playerPositions[n][0] = playerPositions[n2][0];
                                        playerPositions[n2][0] = (byte) b;
                                        final byte b2 = playerPositions[n][1];
                                        playerPositions[n][1] = playerPositions[n2][1];
                                        playerPositions[n2][1] = (byte) b2;
                                    }
                                }
                            }
                            this.placeUnit(unit, pathCost, playerPositions[0][0], playerPositions[0][1], units);
                            break;
                        }
                        default:
                            break;
                    }
                    // The player side handles mode 0 only; other modes return with nothing done.
                    return;
                }
                switch (mode) {
                    case 2: {
                        // At most 15 units are flagged, at indexes 0 to 14.
                        for (int n4 = 0; n4 < units.size() && n4 < 15; ++n4) {
                            this.bitFlag(n4, 1, true);
                        }
                        this.tempValue(0, 3, true);
                        this.tempValue(4, 0, true);
                        this.game.timer = 127;
                        return;
                    }
                    case 3: {
                        // Same nearest-cell choice as the player's mode 0, but measured from
                        // baseXY instead of xy.
                        final int[] distances2 = new int[playerPositions.length];
                        for (int n5 = 0; n5 < playerPositions.length; ++n5) {
                            distances2[n5] = Math.abs(playerPositions[n5][0] - baseXY[0]) + Math.abs(playerPositions[n5][1] - baseXY[1]);
                        }
                        for (int n6 = 0; n6 < distances2.length - 1; ++n6) {
                            for (int n7 = n6 + 1; n7 < distances2.length; ++n7) {
                                if (distances2[n6] > distances2[n7]) {
                                    final int n8 = distances2[n6];
                                    distances2[n6] = distances2[n7];
                                    distances2[n7] = n8;
                                    final byte b3 = playerPositions[n6][0];
                                    playerPositions[n6][0] = playerPositions[n7][0];
                                    playerPositions[n7][0] = (byte) b3;
                                    final byte b4 = playerPositions[n6][1];
                                    playerPositions[n6][1] = playerPositions[n7][1];
                                    playerPositions[n7][1] = (byte) b4;
                                }
                            }
                        }
                        this.placeUnit(unit, pathCost, playerPositions[0][0], playerPositions[0][1], units);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 2:
                if (mode != 12) {
                    // Each entry is a short[] holding x at index 0 and y at index 1.
                    final Vector reachable = this.findReachable(unit, 45, 0, 0, false);
                    final Vector ranges = new Vector<>();
                    for (int i3 = 0; i3 < reachable.size(); ++i3) {
                        final short[] cell = (short[]) reachable.elementAt(i3);
                        // ranges runs parallel to reachable, index for index, and bestDamage and
                        // candidates below rely on that. Offsets are relative to the unit: a unit
                        // at (4,4) and a cell at (6,3) give (2,-1).
                        ranges.addElement(this.getMoveRange(unit, 45, cell[0] - unit.state[0], cell[1] - unit.state[1], false));
                        // The first reachable cell whose layer 1 is 1 and whose layer 13 is 0 ends
                        // the turn at once with a move there. No damage scoring happens, and
                        // ranges stays partly built.
                        if (this.game.getCell(cell[0], cell[1], 1) - 1 == 0 && this.game.getCell(cell[0], cell[1], 13) == 0) {
                            this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                            this.tempValue(0, 12, true);
                            return;
                        }
                    }
                    // Sized after the loop has finished, when ranges holds one entry per reachable
                    // cell.
                    final int[] bestDamage = new int[ranges.size()];
                    for (int i3 = 0; i3 < reachable.size(); ++i3) {
                        final short[] cell = (short[]) reachable.elementAt(i3);
                        // A state[8] of 0 or 1 sends the unit to its stored cell (state[11],
                        // state[12]) once that cell is reachable and layer 13 there is 0. A value
                        // of 2 runs the pattern branch. Any other value falls through to the
                        // checks below.
                        switch (unit.state[8]) {
                            case 0:
                            case 1:
                                if (unit.state[11] == cell[0] && unit.state[12] == cell[1]
                                        && this.game.getCell(cell[0], cell[1], 13) == 0) {
                                    this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                                    this.tempValue(0, 12, true);
                                    return;
                                }
                                break;
                            case 2: {
                                // each pattern byte packs a signed x offset (bits 3-5) and y offset (bits 0-2)
                                final byte[] pattern = this.areaPattern(unit.state[13], unit.state[14], true);
                                for (int p = 0; p < pattern.length; ++p) {
                                    // Bit 5 gives the sign of x and bits 3-4 its size; bit 2 and
                                    // bits 0-1 do the same for y, and a set sign bit means
                                    // negative. Example: 42 (binary 101010) decodes to x -1, y +2.
                                    // Because & binds looser than -, (1 - (b >> 5) & 1) depends
                                    // only on bit 5, even for negative bytes.
                                    final short x = (short) (unit.state[0]
                                            + ((1 - (pattern[p] >> 5) & 1) * 2 - 1) * (pattern[p] >> 3 & 3));
                                    short y;
                                    Unit ally;
                                    if ((y = (short) (unit.state[1] + ((1 - (pattern[p] >> 2) & 1) * 2 - 1) * (pattern[p] & 3)))
                                            >= 1 && y <= this.game.map.length - 1 && x >= 0 && x <= this.game.map[y].length - 1
                                            && (ally = this.findUnitAt(-1, x, y, null)) != null && ally.state[0] == unit.state[0]
                                            && ally.state[4] <= 0) {
                                        // Raising state[4] above 0 stops a unit covered by two
                                        // pattern entries from being linked twice.
                                        ally.links[1] = unit.links[0];
                                        ally.state[4] = (byte) (unit.state[13] + 1);
                                    }
                                }
                                // Every listed ally gets state[8] set to -1 here, so none of them
                                // takes this branch again.
                                final Vector allies = this.listUnits(unit, false);
                                int count = 0;
                                int total = 0;
                                for (int n = 0; n < allies.size(); ++n) {
                                    final Unit ally = (Unit) allies.elementAt(n);
                                    ally.state[8] = -1;
                                    ally.counters[2] = (short) (0 / allies.size());
                                    // Halving truncates, so a stats[9] of 25 gives 12.
                                    ally.stats[5] = (byte) ((ally.stats[9] + 0) / 2);
                                    for (int m = 0; m < allies.size(); ++m) {
                                        final Unit other = (Unit) allies.elementAt(m);
                                        // orthogonal neighbours raise this unit's stat
                                        if (other.state[0] == ally.state[0] && other.state[1] - 1 == ally.state[1]
                                                || other.state[0] == ally.state[0] && other.state[1] + 1 == ally.state[1]
                                                || other.state[1] == ally.state[1] && other.state[0] - 1 == ally.state[0]
                                                || other.state[1] == ally.state[1] && other.state[0] + 1 == ally.state[0]) {
                                            // Each orthogonal neighbour adds a tenth of its
                                            // stats[8], truncated, so 35 adds 3. stats[4] is not
                                            // reset first, so each call adds again. The cap stops
                                            // the byte from wrapping: 130 would be stored as -126.
                                            int boosted = ally.stats[4] + other.stats[8] * 10 / 100;
                                            if (boosted > 127) {
                                                boosted = 127;
                                            }
                                            ally.stats[4] = (byte) boosted;
                                        }
                                    }
                                }
                                // This branch returns while looking at the first reachable cell.
                                // It runs at most once per call and needs only a non-empty
                                // reachable list.
                                this.retreat(pathCost, unit);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    final Vector friends = this.listUnits(unit, false);
                    for (int i6 = 0; i6 < friends.size(); ++i6) {
                        final Unit friend = (Unit) friends.elementAt(i6);
                        // Assisting wins over the end-turn and attack checks below, and one
                        // qualifying friend is enough.
                        if (this.game.getCell(friend.state[0], friend.state[1], 17) == 2
                                && unit.getSkills(0)[6] == 1 && unit.stats[6] >= 25) {
                            this.assistAlly(pathCost, unit);
                            return;
                        }
                    }
                    // This is reached only when no assist happened.
                    if (unit.counters[2] < 5000 && unit.getSkills(0)[13] == 1 && unit.stats[6] >= 45) {
                        this.endTurn(unit);
                        return;
                    }

                    // best damage reachable from each cell, and how many cells reach it
                    int best = 0;
                    int bestCount = 0;
                    for (int r = 0; r < ranges.size(); ++r) {
                        final Vector range = (Vector) ranges.elementAt(r);
                        bestDamage[r] = 0;
                        for (int c = 0; c < range.size(); ++c) {
                            final short[] cell = (short[]) range.elementAt(c);
                            Unit target;
                            // A target cell has layer 13 equal to 1, layer 14 equal to 0 and a
                            // unit standing on it. Terrain comes from table 0 on layer 0, falling
                            // back to table 1 on layer 1 when the first result is negative.
                            if (this.game.getCell(cell[0], cell[1], 13) == 1 && this.game.getCell(cell[0], cell[1], 14) == 0
                                    && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                                int terrain = this.getTerrainType(0, this.game.getCell(cell[0], cell[1], 0));
                                if (terrain < 0) {
                                    terrain = this.getTerrainType(1, this.game.getCell(cell[0], cell[1], 1));
                                }
                                final int damage = this.estimateDamage(unit, target, terrain);
                                if (bestDamage[r] < damage) {
                                    bestDamage[r] = damage;
                                }
                            }
                        }
                        // A new maximum resets the count to 0, and the next test then counts it as
                        // 1. Example: bestDamage 4, 7, 7, 2 gives best 7 and bestCount 2.
                        if (best < bestDamage[r]) {
                            best = bestDamage[r];
                            bestCount = 0;
                        }
                        if (best == bestDamage[r]) {
                            ++bestCount;
                        }
                    }

                    // best stays 0 when no target in any range would take damage. The unit then
                    // moves toward the nearest cell instead of attacking.
                    if (best > 0) {
                        final int[] candidates = new int[bestCount];
                        int current = -1;
                        int found = 0;
                        for (int r = 0; r < ranges.size(); ++r) {
                            final short[] cell = (short[]) reachable.elementAt(r);
                            if (bestDamage[r] == best) {
                                candidates[found] = r;
                                ++found;
                                // current is set only when the unit's own cell is among the best,
                                // and then the attack happens without moving. Otherwise the unit
                                // moves to a random best cell and acts later.
                                if (cell[0] == unit.state[0] && cell[1] == unit.state[1]) {
                                    current = r;
                                }
                            }
                        }
                        if (current < 0) {
                            // The random value indexes candidates, which holds bestCount entries.
                            final short[] cell = (short[]) reachable.elementAt(candidates[this.game.random(bestCount)]);
                            this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                            this.tempValue(0, 12, true);
                            return;
                        }
                        final Vector range = (Vector) ranges.elementAt(current);
                        short[] spot = new short[2];
                        int maxDamage = 0;
                        // The strict comparison keeps the first target found when two tie.
                        for (int c = 0; c < range.size(); ++c) {
                            final short[] cell = (short[]) range.elementAt(c);
                            Unit target;
                            if (this.game.getCell(cell[0], cell[1], 13) == 1 && this.game.getCell(cell[0], cell[1], 14) == 0
                                    && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                                int terrain = this.getTerrainType(0, this.game.getCell(cell[0], cell[1], 0));
                                if (terrain < 0) {
                                    terrain = this.getTerrainType(1, this.game.getCell(cell[0], cell[1], 1));
                                }
                                final int damage = this.estimateDamage(unit, target, terrain);
                                if (maxDamage < damage) {
                                    maxDamage = damage;
                                    spot = cell;
                                }
                            }
                        }
                        final byte[] skills = unit.getSkills(0);
                        final int[] skillScore = new int[skills.length];
                        final Unit target = this.findUnitAt(-1, spot[0], spot[1], null);
                        for (int s = 0; s < skills.length; ++s) {
                            if (skills[s] != 0) {
                                switch (s) {
                                    case 0: {
                                        // Skill 0 is used at once rather than scored. It is
                                        // skipped when game.random(100) is at or under
                                        // target.stats[4] * 100 / unit.stats[4]. For 30 against 60
                                        // that bound is 50, so only rolls above 50 trigger it.
                                        if (unit.state[6] < 20 || this.game.random(100) <= target.stats[4] * 100 / unit.stats[4]) {
                                            break;
                                        }
                                        this.useSkill(spot[0], spot[1], unit, 1, true);
                                        if (this.game.flagValue(7, 0, false) != 1) {
                                            this.tempValue(0, 0, true);
                                            this.game.flagValue(7, 3, true);
                                        }
                                        return;
                                    }
                                    case 3: {
                                        // Skill 3 needs state[6] of at least 25 and an orthogonal
                                        // neighbour of spot that maps to 0 under table 0 or to 4
                                        // under table 1. Both lookups read layer 0.
                                        if (unit.state[6] < 25 || this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 0
                                                && this.getTerrainType(1, this.game.getCell(spot[0] - 1, spot[1], 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0] + 1, spot[1], 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] - 1, 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] + 1, 0)) != 4) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            // setAction runs while scoring, before any skill is
                                            // chosen, so every member holding this skill gets it
                                            // even when another skill or a plain attack wins
                                            // below. The other slots that call setAction behave
                                            // the same way.
                                            if (member.getSkills(0)[3] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // The division runs before the multiplier, so the score
                                        // moves in steps. A team sum of 20 against a target of 15
                                        // gives 500 / 25 * 5 = 100, and a sum of 30 gives 500 / 45
                                        // * 5 = 55. A higher team total lowers the score.
                                        skillScore[s] = 500 / (skillScore[s] * 2 - target.stats[5]) * 5;
                                        break;
                                    }
                                    case 4: {
                                        if (unit.state[6] < 30) {
                                            break;
                                        }
                                        byte terrain;
                                        if ((terrain = (byte) this.getTerrainType(0, this.game.getCell(spot[0], spot[1], 0))) == -1) {
                                            terrain = (byte) this.getTerrainType(1, this.game.getCell(spot[0], spot[1], 1));
                                        }
                                        // When buffer[0] is 1, the skill is skipped on a spot
                                        // whose terrain is 1. Otherwise it needs a neighbour of
                                        // type 3 under table 0.
                                        if (this.buffer[0] == 1 ? terrain == 1
                                                : this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 3) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.getSkills(0)[4] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // Example: a sum of 20 against a target of 10 gives 600 /
                                        // 30 * 7 = 140.
                                        skillScore[s] = 600 / (skillScore[s] * 2 - target.stats[5]) * 7;
                                        break;
                                    }
                                    case 5: {
                                        // Skill 5 needs stats[6] of at least 40 and a neighbour
                                        // that maps to 1 under table 1 or to 2 under table 0,
                                        // again read from layer 0.
                                        if (unit.stats[6] < 40 || this.getTerrainType(1, this.game.getCell(spot[0] - 1, spot[1], 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0] + 1, spot[1], 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] - 1, 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] + 1, 0)) != 1
                                                && this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 2) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.getSkills(0)[5] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // Example: a sum of 25 against a target of 20 gives 750 /
                                        // 30 * 10 = 250.
                                        skillScore[s] = 750 / (skillScore[s] * 2 - target.stats[5]) * 10;
                                        break;
                                    }
                                    case 7: {
                                        if (unit.stats[6] < 30) {
                                            break;
                                        }
                                        // Adds the damage each member with stats[3] of 2 and
                                        // state[7] of 0 or more would deal to the unit one step
                                        // from it, in the direction from this unit to spot.
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.stats[3] == 2
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null && victim != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.estimateDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (unit.stats[6] < 55) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.stats[3] == 2
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] = this.estimateDamage(member, victim, terrain);
                                            }
                                        }
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.stats[3] == 2
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.estimateDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (unit.stats[6] < 45) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.state[7] >= 0 && member.stats[3] == 2) {
                                                // stats[3] is 2 here, so rangePattern receives 1.
                                                final byte[] offsets = this.rangePattern(member.stats[3] - 1, -1);
                                                for (int o = 0; o < offsets.length; ++o) {
                                                    Unit victim;
                                                    // Same decoding as the area pattern above: bit 5 and
                                                    // bits 3-4 give the signed x step, bit 2 and bits
                                                    // 0-1 the signed y step, both added to the member's
                                                    // position.
                                                    if ((victim = this.findUnitAt(-1,
                                                            (byte) (member.state[0] + ((1 - (offsets[o] >> 5) & 1) * 2 - 1)
                                                            * (offsets[o] >> 3 & 3)),
                                                            (byte) (member.state[1]
                                                            + ((1 - (offsets[o] >> 2) & 1) * 2 - 1) * (offsets[o] & 3)),
                                                            null)) != null) {
                                                        int terrain;
                                                        if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                            terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                        }
                                                        skillScore[s] = this.estimateDamage(member, victim, terrain);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case 10: {
                                        Unit victim;
                                        // Same neighbour test as skill 3, plus a unit must stand
                                        // on spot. victim is assigned by the last test, which runs
                                        // only when the others pass, so it is non-null past the
                                        // break.
                                        if (unit.stats[6] < 35 || this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 0
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 0
                                                && this.getTerrainType(1, this.game.getCell(spot[0] - 1, spot[1], 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0] + 1, spot[1], 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] - 1, 0)) != 4
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] + 1, 0)) != 4
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.getSkills(0)[10] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // Example: a sum of 30 against 20 gives 1000 / 40 * 12 =
                                        // 300.
                                        skillScore[s] = 1000 / (skillScore[s] * 2 - victim.stats[5]) * 12;
                                        break;
                                    }
                                    case 11: {
                                        if (unit.stats[6] < 45) {
                                            break;
                                        }
                                        byte terrain;
                                        if ((terrain = (byte) this.getTerrainType(0, this.game.getCell(spot[0], spot[1], 0))) == -1) {
                                            terrain = (byte) this.getTerrainType(1, this.game.getCell(spot[0], spot[1], 1));
                                        }
                                        Unit victim;
                                        // Same terrain rule as skill 4, with a unit also required
                                        // on spot.
                                        if ((this.buffer[0] == 1 ? terrain == 1
                                                : this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 3
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 3)
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.getSkills(0)[11] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // Example: a sum of 30 against 20 gives 1200 / 40 * 15 =
                                        // 450.
                                        skillScore[s] = 1200 / (skillScore[s] * 2 - victim.stats[5]) * 15;
                                        break;
                                    }
                                    case 12: {
                                        Unit victim;
                                        // Same neighbour rule as skill 5, with stats[6] of at
                                        // least 55 and a unit required on spot.
                                        if (unit.stats[6] < 55 || this.getTerrainType(1, this.game.getCell(spot[0] - 1, spot[1], 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0] + 1, spot[1], 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] - 1, 0)) != 1
                                                && this.getTerrainType(1, this.game.getCell(spot[0], spot[1] + 1, 0)) != 1
                                                && this.getTerrainType(0, this.game.getCell(spot[0] - 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0] + 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] - 1, 0)) != 2
                                                && this.getTerrainType(0, this.game.getCell(spot[0], spot[1] + 1, 0)) != 2
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.getSkills(0)[12] == 1) {
                                                skillScore[s] += member.stats[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // Example: a sum of 30 against 20 gives 1500 / 40 * 20 =
                                        // 740.
                                        skillScore[s] = 1500 / (skillScore[s] * 2 - victim.stats[5]) * 20;
                                        break;
                                    }
                                    case 14: {
                                        if (unit.stats[6] < 50) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            // Only members with stats[3] of 1 count for this slot.
                                            if (member.state[7] >= 0 && member.stats[3] == 1
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.estimateDamage(member, victim, terrain);
                                            }
                                        }
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.stats[3] == 1
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.estimateDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 15: {
                                        if (unit.stats[6] < 40) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.listUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            // Only members with stats[3] of 3 count for this slot.
                                            if (member.state[7] >= 0 && member.stats[3] == 3
                                                    && (step = this.stepFrom(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.getCell(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.getCell(victim.state[0], victim.state[1], 1));
                                                }
                                                // Damage is scaled by 1.5 and truncated, so 13
                                                // becomes 19.
                                                skillScore[s] += this.estimateDamage(member, victim, terrain) * 150 / 100;
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // The strict comparison keeps the lowest slot on ties. If every score is 0
                        // or below, topSkill stays -1.
                        int topScore = 0;
                        int topSkill = -1;
                        for (int n54 = 0; n54 < skillScore.length; ++n54) {
                            if (topScore < skillScore[n54]) {
                                topScore = skillScore[n54];
                                topSkill = n54;
                            }
                        }
                        // a plain attack wins unless some skill scores at least as high
                        if (topScore < bestDamage[current]) {
                            // best is above 0 here, so bestDamage[current] is too. A topSkill of
                            // -1 therefore always lands in this branch.
                            this.useSkill(spot[0], spot[1], unit, 0, false);
                        } else {
                            // Skill slots map to useSkill ids that drift after slot 5: 0→1, 3→3,
                            // 4→4, 5→5, 7→6, 8→7, 9→8, 10→9, 11→10, 12→11, 14→12, 15→13. A new
                            // slot needs an entry both here and in the scoring switch.
                            switch (topSkill) {
                                case 0: {
                                    this.useSkill(spot[0], spot[1], unit, 1, false);
                                    break;
                                }
                                case 3: {
                                    this.useSkill(spot[0], spot[1], unit, 3, false);
                                    break;
                                }
                                case 4: {
                                    this.useSkill(spot[0], spot[1], unit, 4, false);
                                    break;
                                }
                                case 5: {
                                    this.useSkill(spot[0], spot[1], unit, 5, false);
                                    break;
                                }
                                case 7: {
                                    this.useSkill(spot[0], spot[1], unit, 6, false);
                                    break;
                                }
                                case 8: {
                                    this.useSkill(spot[0], spot[1], unit, 7, false);
                                    break;
                                }
                                case 9: {
                                    this.useSkill(spot[0], spot[1], unit, 8, false);
                                    break;
                                }
                                case 10: {
                                    this.useSkill(spot[0], spot[1], unit, 9, false);
                                    break;
                                }
                                case 11: {
                                    this.useSkill(spot[0], spot[1], unit, 10, false);
                                    break;
                                }
                                case 12: {
                                    this.useSkill(spot[0], spot[1], unit, 11, false);
                                    break;
                                }
                                case 14: {
                                    this.useSkill(spot[0], spot[1], unit, 12, false);
                                    break;
                                }
                                case 15: {
                                    this.useSkill(spot[0], spot[1], unit, 13, false);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // Both the skill path and the plain-attack path end with the same two flag
                        // writes as the skill-0 path above.
                        this.tempValue(0, 0, true);
                        this.game.flagValue(7, 3, true);
                        return;
                    }

                    // 100 is the starting bound, so a cost of 100 or more never qualifies.
                    // Negative costs are skipped, and ties keep the first cell.
                    int shortest = 100;
                    int nearest = -1;
                    for (int i13 = 0; i13 < reachable.size(); ++i13) {
                        final short[] cell = (short[]) reachable.elementAt(i13);
                        final int cost = this.shortestPathCost(unit, 45, cell[0] - unit.state[0], cell[1] - unit.state[1], 0);
                        if (shortest > cost && cost >= 0) {
                            shortest = cost;
                            nearest = i13;
                        }
                    }
                    if (nearest >= 0) {
                        final short[] cell = (short[]) reachable.elementAt(nearest);
                        this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                        this.tempValue(0, 12, true);
                        return;
                    }
                    // Area skills are tried only for enemy units whose state[4] is 0 or below, and
                    // only after no move target was found.
                    if (units == this.enemyUnits && unit.state[4] <= 0) {
                        final byte[] areaSkills = unit.getSkills(1);
                        int bestSkill = -1;
                        int bestHits = 0;
                        int bestDir = 0;
                        int active = 0;
                        for (int i14 = 0; i14 < units.size(); ++i14) {
                            final Unit member = (Unit) units.elementAt(i14);
                            if (member.state[7] >= 0) {
                                ++active;
                            }
                        }
                        for (int skill = 0; skill < areaSkills.length; ++skill) {
                            if (areaSkills[skill] != 0) {
                                for (int dir = 0; dir < 4; ++dir) {
                                    final short[][] area = this.findTargets(unit, (byte) skill, true, dir);
                                    int hits = 0;
                                    for (int h = 0; h < area.length; ++h) {
                                        // A cell counts when layers 13 and 14 are both 1 and the
                                        // unit on it has state[4] of 0 or below. findUnitAt must
                                        // find a unit on every such cell.
                                        if (this.game.getCell(area[h][0], area[h][1], 13) == 1
                                                && this.game.getCell(area[h][0], area[h][1], 14) == 1
                                                && this.findUnitAt(-1, area[h][0], area[h][1], null).state[4] <= 0) {
                                            ++hits;
                                        }
                                    }
                                    // A hit count is accepted only if more than one active unit
                                    // stays outside it, so with 4 active units at most 2 hits
                                    // qualify. The strict > keeps the first skill and direction on
                                    // ties.
                                    if (hits > bestHits && hits + 1 < active) {
                                        bestSkill = skill;
                                        bestHits = hits;
                                        bestDir = dir;
                                    }
                                }
                            }
                        }
                        if (bestSkill > -1) {
                            // The scan above passed true and only counted hits. This call passes
                            // false and runs only after the facing is set.
                            unit.setAction(bestDir, unit.state[10], 0, null);
                            this.findTargets(unit, (byte) bestSkill, false, bestDir);
                            this.tempValue(3, bestSkill, true);
                            this.applyActionFlags(unit, 16, 0, 45);
                            this.updateHighlights(0);
                        }
                    }
                    // Runs whether or not an area skill was queued.
                    this.retreat(pathCost, unit);
                    return;
                }
                // Mode 12 acts only when state[10] is 5. The unit then attacks the best target in
                // range from where it stands, without moving.
                if (unit.state[10] == 5) {
                    final Vector range = this.getMoveRange(unit, 45, 0, 0, false);
                    short[] spot = new short[2];
                    int maxDamage = 0;
                    for (int i15 = 0; i15 < range.size(); ++i15) {
                        final short[] cell = (short[]) range.elementAt(i15);
                        Unit target;
                        if (this.game.getCell(cell[0], cell[1], 13) == 1 && this.game.getCell(cell[0], cell[1], 14) == 0
                                && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                            int terrain = this.getTerrainType(0, this.game.getCell(cell[0], cell[1], 0));
                            if (terrain < 0) {
                                terrain = this.getTerrainType(1, this.game.getCell(cell[0], cell[1], 1));
                            }
                            final int damage = this.estimateDamage(unit, target, terrain);
                            if (maxDamage < damage) {
                                maxDamage = damage;
                                spot = cell;
                            }
                        }
                    }
                    this.useSkill(spot[0], spot[1], unit, 0, false);
                    this.tempValue(0, 0, true);
                    this.game.flagValue(7, 3, true);
                    return;
                }
                // Any other state[10] in mode 12 leaves the unit idle.
                return;
            // Types other than 0 and 2 only set thinking and hide the cursor.
            default:
                break;
        }
    }
}
