package jdev;

import java.util.Vector;

/**
 * 战棋战场地图
 */
public final class BattleMap {
    /**
     * Evaluated once when the class initializes, so GameCanvas.screenHeight must already be set by
     * then. A height of 320 gives 320 / 3 - 8 = 98.
     */
    final static short MESSAGE_DELAY = (short)(GameCanvas.screenHeight / 3 - 8);
    // 当前交战的两个单位
    protected Vector units;
    // 进攻方的单位
    protected Vector playerUnits = new Vector();
    /**
     * sideCounts[0] is the starting cursor, and sideCounts[0] - 1 compared with gameVar(1) selects
     * which list is the acting side.
     */
    protected int[] sideCounts;
    protected byte[] cacheBytes;
    protected byte phase;
    protected byte armyType;
    protected GameCanvas view;
    protected Vector events;
    protected Board game;
    // 防守方数值, 下标 1 为粮草
    protected int[] levelCounts;
    // 防守方的单位
    protected Vector enemyUnits = new Vector();
    private int cursor;
    // 进攻方数值, 下标 1 为粮草
    protected int[] armies;
    protected short[] costs;
    /**
     * buffer[0] toggles between 0 and 1, and buffer[1] holds the last random roll; see
     * shuffleFlags.
     */
    protected byte[] buffer = new byte[2];
    protected Vector icons;
    protected Vector history;

    /**
     * 刷新双方所有单位
     */
    private void resetUnits() {
        for (int j = 0; j < playerUnits.size(); j++) {
            ((Unit)playerUnits.elementAt(j)).update();
        }
        for (int l = 0; l < enemyUnits.size(); l++) {
            ((Unit)enemyUnits.elementAt(l)).update();
        }
    }
    
    protected final void markTargets(int ai[], short aword0[], short aword1[],
        int j, Vector vector)
    {
        // This fills layer 16 with the living units of team j. The loop then skips those tiles (21
        // - 5 is 16) and marks the rest in layer 9 (21 - 12). With a vector it instead collects
        // only tiles not already set in layer 9.
        markEnemyReach(j, false);
        for(int k = 0; k < ai.length; k++)
        {
            byte abyte0[] = getTerrainEffects(ai[k] - 1, -1);
            for(int i3 = 0; i3 < abyte0.length; i3++)
            {
                // Offset bytes decode as in getOffsets: bit 5 set steps x negatively and clear
                // steps it positively, with bits 3-4 giving the x distance 0..3; bit 2 and bits
                // 0-1 do the same for y. For example, byte 41 (binary 101001) gives dx = -1 and dy
                // = +1.
                short word4 = (short)(aword0[k] + ((1 - (abyte0[i3] >> 5) & 1) * 2 - 1) * (abyte0[i3] >> 3 & 3));
                short word3;
                // Row 0 is never a map row, so a target needs y of at least 1 and an x within that
                // row's own length; anything else is dropped.
                if((word3 = (short)(aword1[k] + ((1 - (abyte0[i3] >> 2) & 1) * 2 - 1) * (abyte0[i3] & 3))) >= 1 && word3 <= game.tiles.length - 1 && word4 >= 0 && word4 <= game.tiles[word3].length - 1)
                    if(game.getTile(word4, word3, 21 - 5) != 1)
                        if(vector == null)
                            game.setTile(word4, word3, 21 - 12, 1);
                        else
                        if(game.getTile(word4, word3, 21 - 12) == 0)
                            vector.addElement(new short[] {
                                word4, word3
                            });
            }

        }

    }

    /**
     * Picks the next unit able to act for the current side and stores its index in tempValue(4).
     * Returns -1 when no such unit exists and 0 otherwise, including when tempValue(14) is neither
     * 45 nor 46.
     */
    private int autoPlace(int startIndex) {
        switch(tempValue(14, 0, false)) {
            case 45: {
                // This comparison decides which list belongs to the acting side; placeUnit and the
                // case below use the same test.
                if(sideCounts[0] - 1 == game.gameVar(1, 0, false)) {
                    // A linear scan from startIndex that skips units in state 3, 4 or 5, or whose
                    // team[0] differs from team[1].
                    while(startIndex < playerUnits.size()
                        && (((Unit)playerUnits.elementAt(startIndex)).state[10] == 5 || ((Unit)playerUnits.elementAt(startIndex)).state[10] == 3 || ((Unit)playerUnits.elementAt(startIndex)).state[10] == 4 || ((Unit)playerUnits.elementAt(startIndex)).team[0] != ((Unit)playerUnits.elementAt(startIndex)).team[1]))
                    {
                        startIndex++;
                    }
                    if(startIndex > playerUnits.size() - 1)
                    {
                        return -1;
                    }
                    tempValue(4, startIndex, true);
                    Unit unit2;
                    game.setTile((unit2 = (Unit)playerUnits.elementAt(startIndex)).state[0], unit2.state[1], 21 - 6, 1);
                    applyActionFlags(unit2,  3, 0, 46);
                } else {
                    // Enemy units must also have their bitFlag set to 1 and state[7] >= 0.
                    while(startIndex < enemyUnits.size()
                        && (bitFlag(startIndex, 0, false) != 1 || ((Unit)enemyUnits.elementAt(startIndex)).state[7] < 0 || ((Unit)enemyUnits.elementAt(startIndex)).team[0] != ((Unit)enemyUnits.elementAt(startIndex)).team[1] || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 3 || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 4 || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 5))
                    {
                        startIndex++;
                    }
                    if(startIndex > enemyUnits.size() - 1)
                    {
                        return -1;
                    }
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)enemyUnits.elementAt(startIndex), 3, 0, 45 + 1);
                }
                tempValue(0, 11, true);
                break;
            }
            case 46:
            {
                if(sideCounts[0] - 1 == game.gameVar(1, 0, false)) {
                    // Searches with wraparound: a negative index restarts at the end, and one past
                    // the end restarts at 0.
                    int attempts = 0;
                    do {
                        if(startIndex < 0)
                            startIndex = enemyUnits.size() - 1;
                        if(startIndex > enemyUnits.size() - 1)
                            startIndex = 0;
                        Unit unit = (Unit)enemyUnits.elementAt(startIndex);
                        if(bitFlag(startIndex, 0, false) == 1 && unit.state[7] >= 0 && unit.team[0] == unit.team[1]
                            && unit.state[10] != 3 && unit.state[10] != 4 && unit.state[10] != 5)
                            break;
                        startIndex++;
                        // Only flagged indices count as attempts, and the limit is bitFlag(-1).
                        // The body still runs once even when that limit is 0.
                        if(bitFlag(startIndex, 0, false) == 1)
                            attempts++;
                    } while(attempts < bitFlag(-1, 0, false));

                    if(attempts >= bitFlag(-1, 0, false))
                        return -1;
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)enemyUnits.elementAt(startIndex), 3, 0, 45 + 1);
                } else {
                    int attempts = 0;
                    do {
                        if(startIndex < 0)
                            startIndex = playerUnits.size() - 1;
                        if(startIndex > playerUnits.size() - 1)
                            startIndex = 0;
                        Unit unit = (Unit)playerUnits.elementAt(startIndex);
                        if(unit.state[7] >= 0 && unit.state[10] != 5 && unit.state[10] != 3 && unit.state[10] != 4
                            && unit.team[0] == unit.team[1])
                            break;
                        startIndex++;
                        attempts++;
                    } while(attempts < playerUnits.size());

                    // This equals attempts reaching playerUnits.size(), meaning every unit was
                    // tried once.
                    if(attempts > playerUnits.size() - 1)
                        return -1;
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)playerUnits.elementAt(startIndex), 3, 0, 46);
                }
                tempValue(0, 20, true);
                break;
            }
            default:
                break;
        }
        tempValue(3, 0, true);
        game.gameVar(7, 2, true);
        // 127 sets all seven low dirty bits.
        game.dirtyFlags = 127;
        return 0;
    }
    /**
     * Mode 0 clears layers 8-12 on every map row. Modes 1-4 copy layer 3 + n (layers 4..7) into
     * layer 12 and only ever set it, so callers clear with 0 first for a fresh highlight. Any
     * other value does nothing.
     */
    private void updateHighlights(int shouldClear) {
        for (int y = 1; y < game.tiles.length; y++) {
            for (int x = 0; x < game.tiles[y].length; x++) {
                switch (shouldClear) {
                    case 0:
                        {
                            for (int j = 8; j < 13; j++) {
                                game.setTile(x, y, j, 0);
                            }
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        {
                            if(game.getTile(x, y, 3 + shouldClear) == 1) {
                                game.setTile(x, y, 12, 1);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }
    /**
     * 放置布阵地图上的单位
     */
    private void placeUnit(Unit unit, int index, int x, int y, Vector group) {
        // values[3] must be at least 1, because it indexes rankTable row 1 starting from 0.
        byte level = game.rankTable[1][unit.values[3] - 1];
        unit.init(x, y, view.levelData[level], view.levelIds[level]);
        unit.setAction(0, 3, 5, null);
        // 21 - 9 is layer 12, which is cleared; layer 13 (21 - 8) is set.
        game.setTile(x, y, 21 - 9, 0);
        game.setTile(x, y, 21 - 8, 1);
        // Lists are compared by reference, so group must be the playerUnits or enemyUnits field
        // itself.
        if (group == playerUnits) {
            // Layer 14 (21 - 7) is set for player units when the sideCounts test holds and for
            // enemy units when it does not. Layer 15 (21 - 6) is set for player units and cleared
            // for enemy units.
            if (sideCounts[0] - 1 == game.gameVar(1, 0, false)) {
                game.setTile(x, y, 21 - 7, 1);
            } else {
                game.setTile(x, y, 21 - 7, 0);
            }
            game.setTile(unit.state[0], unit.state[1], 21 - 6, 1);
        } else {
            if (sideCounts[0] - 1 == game.gameVar(1, 0, false)) {
                game.setTile(x, y, 21 - 7, 0);
            } else {
                game.setTile(x, y, 21 - 7, 1);
            }
            game.setTile(unit.state[0], unit.state[1], 21 - 6, 0);
        }
        index++;
        if (group == enemyUnits) {
            // For enemies, the next index skips entries whose bitFlag is not 1.
            while (bitFlag(index, 0, false) != 1 && index < enemyUnits.size()) {
                index++;
            }
        }
        // Past the last unit, placement ends. For players, tempValue(0) becomes 1 and the
        // highlights are cleared; for enemies, gameVar(7) becomes 7 and tempValue 0 and 3 are
        // reset.
        if (index > group.size() - 1) {
            if (group == playerUnits) {
                tempValue(0, 1, true);
                updateHighlights(0);
            } else {
                game.gameVar(7, 7, true);
                tempValue(0, 0, true);
                tempValue(3, 0, true);
                game.gameVar(6, 0, true);
                game.dirtyFlags |= 1 << 2;
            }
        } else {
            // Otherwise the next index is stored for the following call.
            tempValue(4, index, true);
            game.dirtyFlags |= 1 << 1;
        }
    }

    /* Spread influence to nearby tiles */
    protected final void spreadInfluence(int ai[], short aword0[], short aword1[],
        int ai1[], int j, int k, Vector vector, boolean flag)
    {
        // Depth limit: the calls at j = 0, 1 and 2 each take one step, so a group moves at most
        // three tiles whatever points remain.
        if(j > 2) {
            return;
        }
        if(j == 0) {
            // Layer 16 is refreshed once per top-level call, marking living units not on team k.
            markEnemyReach(k, true);
        }
        for(int l = 0; l < Board.directions.length; l++)
        {
            // j1 stays -1 only if every member can make the step. Any failure sets it to 0, and
            // the whole direction is dropped.
            int j1 = -1;
            for(int k1 = 0; k1 < ai1.length; k1++)
            {
                short word2 = (short)(aword0[k1] + Board.directions[l][0]);
                short word1;
                if((word1 = (short)(aword1[k1] + Board.directions[l][1])) < 1 || word1 > game.tiles.length - 1)
                {
                    j1++;
                    break;
                }
                if(word2 < 0 || word2 > game.tiles[word1].length - 1)
                {
                    j1++;
                    break;
                }
                Unit unit;
                // A member may not step onto a unit of another team; units of team k do not block.
                if((unit = findUnitAt(-1, word2, word1, null)) != null && unit.team[1] != k)
                {
                    j1++;
                    break;
                }
                int i2;
                // The terrain type comes from layer 0 and falls back to layer 1 when layer 0 gives
                // -1. If both give -1, the step is blocked.
                if((i2 = getTerrainType(0, game.getTile(word2, word1, 0))) == -1)
                    i2 = getTerrainType(1, game.getTile(word2, word1, 1));
                if(i2 == -1)
                {
                    j1++;
                    break;
                }
                byte abyte0[] = getTerrainEffects(ai[k1] - 1, i2);
                // ai1 holds each member's remaining points, and a step costing more than what is
                // left blocks the direction. With 5 points and cost 2, the points go 5, 3, 1, and
                // a third cost-2 step fails.
                if(ai1[k1] < abyte0[0])
                {
                    j1++;
                    break;
                }
            }

            if(j1 >= 0)
                continue;
            short aword2[] = new short[aword0.length];
            short aword3[] = new short[aword1.length];
            int ai2[] = new int[ai1.length];
            for(int l1 = 0; l1 < ai1.length; l1++) {
                aword2[l1] = (short)(aword0[l1] + Board.directions[l][0]);
                aword3[l1] = (short)(aword1[l1] + Board.directions[l][1]);
                int j2;
                byte abyte1[] = getTerrainEffects(ai[l1] - 1, j2 = getTerrainType(0, game.getTile(aword2[l1], aword3[l1], 0)));
                // Remaining points are cast to byte, so they must stay within -128..127.
                ai2[l1] = (byte)(ai1[l1] - abyte1[0]);
            }

            // The recursion runs before this tile is recorded, so deeper tiles enter the vector
            // first.
            spreadInfluence(ai, aword2, aword3, ai2, j + 1, k, vector, flag);
            // Only the first member's position is recorded.
            short aword4[] = {aword2[0], aword3[0]};
            // With a vector, tiles already set in layer 8 are skipped, but layer 8 is not set
            // here, so a tile reached along several paths can be added more than once. Without a
            // vector, layer 8 is marked instead.
            if(vector!=null && game.getTile(aword2[0], aword3[0], 8)==0) {
                vector.addElement(aword4);
            }
            if (vector == null) {
                game.setTile(aword2[0], aword3[0], 8, 1);
            }
        }
    }

    /**
     * Clears layer 16 on all map rows, then sets it on each living unit (state[7] >= 0). With flag
     * true it marks units not on team i; with flag false it marks units on team i.
     */
    protected final void markEnemyReach(int i, boolean flag)
    {
        for(int j = 1; j < game.tiles.length; j++) {
            for(int l = 0; l < game.tiles[j].length; l++)
                game.setTile(l, j, 16, 0);
        }
        for(int k = 0; k < playerUnits.size(); k++)
        {
            Unit unit1;
            if((unit1 = (Unit)playerUnits.elementAt(k)).state[7] >= 0)
                if(flag) {
                    if(unit1.team[1] != i)
                        game.setTile(unit1.state[0], unit1.state[1], 16, 1);
                } else
                if(unit1.team[1] == i)
                    game.setTile(unit1.state[0], unit1.state[1], 16, 1);
        }
        for(int i1 = 0; i1 < enemyUnits.size(); i1++)
        {
            Unit unit2;
            if((unit2 = (Unit)enemyUnits.elementAt(i1)).state[7] >= 0)
                if(flag) {
                    if(unit2.team[1] != i)
                        game.setTile(unit2.state[0], unit2.state[1], 16, 1);
                } else
                if(unit2.team[1] == i)
                    game.setTile(unit2.state[0], unit2.state[1], 16, 1);
        }
    }

    /**
     * Returns true when either flag caused a change.
     */
    protected final boolean shuffleFlags(boolean flag, boolean flag1)
    {
        boolean flag2 = false;
        if(flag) {
            // buffer[0] alternates between 0 and 1.
            buffer[0] = (byte)((buffer[0] + 1) % 2);
            flag2 = true;
        }
        if(flag1) {
            // buffer[1] is rerolled until it differs from its previous value, so two consecutive
            // values never match.
            byte byte0 = buffer[1];
            do
                buffer[1] = (byte)game.randomInt(5);
            while(byte0 == buffer[1]);
            flag2 = true;
        }
        return flag2;
    }
    protected final void startBattle(Unit unit, Unit unit1) {
        // After this call, units holds exactly the two combatants.
        units.removeAllElements();
        units.addElement(unit);
        units.addElement(unit1);

        tempValue(1, 0, true);
        tempValue(2, 0, true);
        // These are a quarter and three quarters of the screen width; at width 240 they are 60 and
        // 180.
        tempValue(7, GameCanvas.screenWidth / 4, true);
        tempValue(8, GameCanvas.screenWidth - GameCanvas.screenWidth / 4, true);
        tempValue(3, 0, true);
        tempValue(0, 0, true);
        game.counters[0] = 0;
        game.gameVar(7, 1, true);
        game.dirtyFlags = 127;
    }

    protected final void loadScenario(int sideId,
        String[] unitNames, int[][] statValues, short[][] itemList, int[] levelPoints,
        String nativeName, byte[] nativeType, byte[] nativeFlags, int[] nativeCount, short[] costs,
        String[] enemyNames, int[][] enemyStats, short[][] enemyItems, int enemyExtra,
        int[] unitLevelPoints, int[] enemyLevelPoints)
    {
        view.loadResource(game.primaryResource);
        view.loadResource(game.secondaryResource);
        view.bindList(8, history, true);
        this.phase = (byte)sideId;
        // Arrays are copied element by element, so later changes to the caller's arrays do not
        // reach this map.
        cacheBytes = new byte[nativeType.length];
        for(int i = 0; i < cacheBytes.length; i++)
            cacheBytes[i] = nativeType[i];
        sideCounts = new int[nativeFlags.length];
        for(int i = 0; i < sideCounts.length; i++)
            sideCounts[i] = nativeFlags[i];
        levelCounts = new int[nativeCount.length];
        for(int i = 0; i < levelCounts.length; i++)
            levelCounts[i] = nativeCount[i];
        // The parameter costs shadows the field; this.costs holds the copy.
        this.costs = new short[costs.length];
        for(int i = 0; i < this.costs.length; i++)
            this.costs[i] = costs[i];
        cursor = sideCounts[0];
        armyType = (byte)enemyExtra;
        view.bindList(9, icons, true);
        playerUnits.removeAllElements();
        // unitNames, statValues and itemList are indexed in step with unitLevelPoints and must be
        // at least as long. The enemy arrays likewise follow enemyLevelPoints.
        for(int i = 0; i < unitLevelPoints.length; i++)
        {
            Unit unit = new Unit(this, (short)unitLevelPoints[i], unitNames[i], statValues[i], itemList[i]);
            // Units whose values[0] is gameVar(1) + 1 face 46; all others face 45.
            if(unit.values[0] == game.gameVar(1, 0, false) + 1)
                unit.facing = 46;
            else
                unit.facing = 45;
            playerUnits.addElement(unit);
        }

        armies = new int[levelPoints.length];
        for(int i = 0; i < armies.length; i++)
            armies[i] = levelPoints[i];
        game.resetFlags(true, true);
        enemyUnits.removeAllElements();
        for(int i = 0; i < enemyLevelPoints.length; i++)
        {
            Unit unit = new Unit(this, (short)enemyLevelPoints[i], enemyNames[i],enemyStats[i], enemyItems[i]);
            if(unit.values[0] == game.gameVar(1, 0, false) + 1)
                unit.facing = 46;
            else
                unit.facing = 45;
            enemyUnits.addElement(unit);
        }

        // Minus binds tighter than shift, so this is (statValues[0][0] - 1) << 3 | (nativeFlags[0]
        // - 1). With 3 and 2 the key is 2 << 3 | 1 = 17. nativeFlags[0] - 1 must stay within 0..7
        // to keep clear of the upper bits.
        byte byte1 = (byte)(statValues[0][0] - 1 << 3 | nativeFlags[0] - 1);
        game.gameVar(0, 11 + 1, true);
        game.gameVar(7, 0, true);
        game.setSideKey(this.phase + 1, byte1);
        tempValue(0, 0, true);
        tempValue(4, 0, true);
        
        // The found cell is kept in tempValue 5 and 6, gets the view focus and is marked in layer
        // 11 (21 - 10).
        byte cache[] = findCellByType(1, cacheBytes, armyType, true);
        tempValue(5, cache[0], true);
        tempValue(6, cache[1], true);
        game.focusOn(cache[0], cache[1], true, false, game.focusArea);
        game.setTile(cache[0], cache[1], 21 - 10, 1);
        game.dirtyFlags = 127;
        view.redraw();
        view.showText(view.lineAt(view.strings[17], 0), null, MESSAGE_DELAY);
    }
    protected final short[][] findTargets(Unit unit, byte i, boolean flag, int j)
    {
        updateHighlights(0);
        byte abyte0[] = getOffsets(i, j, true);
        // 21 - 11 is layer 10. When flag is false it also receives every in-bounds target;
        // updateHighlights(0) above clears it first.
        game.setTile(unit.state[0], unit.state[1], 21 - 11, 1);
        short aword0[][] = new short[abyte0.length][2];
        for(int i1 = 0; i1 < abyte0.length; i1++)
        {
            // Same offset decoding as markTargets: bit 5 and bit 2 choose the x and y sign, and
            // bits 3-4 and 0-1 the distance.
            short word1 = (short)(unit.state[0] + ((1 - (abyte0[i1] >> 5) & 1) * 2 - 1) * (abyte0[i1] >> 3 & 3));
            short word0;
            // Offsets that land on row 0 or outside the row stay {0, 0} in the result. Since row 0
            // is never a map row, callers can tell these apart from real targets.
            if((word0 = (short)(unit.state[1] + ((1 - (abyte0[i1] >> 2) & 1) * 2 - 1) * (abyte0[i1] & 3))) >= 1 && word0 <= game.tiles.length - 1 && word1 >= 0 && word1 <= game.tiles[word0].length - 1)
                if(!flag) {
                    game.setTile(word1, word0, 21 - 11, 1);
                } else {
                    aword0[i1][0] = word1;
                    aword0[i1][1] = word0;
                }
        }

        // Only flag true returns coordinates; flag false works purely through layer 10 and returns
        // null.
        if(!flag)
            return null;
        else
            return (aword0);
    }

    protected final byte checkWinner() {
        int i2 = 0;
        // Colours are checked 46 first, then 45, so when both sides qualify the result for 46 is
        // the one returned.
        for(int unitColour = 46; unitColour > 44; unitColour--) {
            Vector army = getUnitList(unitColour);
            // Index 1 of armies and of levelCounts is the grain supply; running out of it loses
            // for that side.
            if(armies[1]<= 0 && army == playerUnits) {
                i2 = unitColour;
                view.showText("进攻方没有粮草失败", null, MESSAGE_DELAY);
                break;
            }
            if(levelCounts[1] <= 0 && army == enemyUnits) {
                i2 = unitColour;
                view.showText("防守方没有粮草失败", null, MESSAGE_DELAY);
                break;
            }
            int unitCount = 0;
            for(int l = 0; l < army.size(); l++)
            {
                Unit unit;
                if(!(unit = (Unit)army.elementAt(l)).isDead())
                {
                    unitCount++;
                    // 21 - 20 is layer 1. A living player unit on a tile with value 1 ends the
                    // check at once with 1, and a living enemy unit on value 2 ends it with -1,
                    // even before the remaining units are counted.
                    switch(game.getTile(unit.state[0], unit.state[1], 21 - 20) - 1)
                    {
                        case 0:
                            if(army == playerUnits)
                                return 1;
                            break;
                        case 1:
                            if(army == enemyUnits)
                                return -1;
                            break;
                    }
                }
            }
            // A colour with no living units left is the loser.
            if(unitCount == 0) {
                i2 = unitColour;
                break;
            }
        }
        if(i2 == 0) {
            return 0;
        }
        // Maps the losing colour to the result: 46 gives -1 and 45 gives 1. A return of 0 means no
        // outcome yet.
        return (byte)((i2 % 2) * 2 - 1);
    }

    // forward 为 true 时返回该方向的偏移编码 (第5位/第2位为 x/y 方向符号, 第3-4位/第0-1位为 x/y 距离)
    protected final byte[] getOffsets(int terrainType, int direction, boolean forward)
    {
        // Each call builds new arrays, so callers may modify the result. When forward is true,
        // direction must be 0..3. Terrain types outside 0..15 return null.
        switch(terrainType)
        {
        case 0:
        {
            byte oneStep[][] = {
                {
                    101 - 61, 69 - 61
                }, {
                    62 - 61, 66 - 61
                }, {
                    69 - 61, 101 - 61
                }, {
                    66 - 61, 62 - 61
                }

            };
            byte noAdj[] = {
                62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return oneStep[direction];
            } else {
                return noAdj;
            }
        }

        case 1:
        {
            byte twoStep[][] = {
                {
                    66 - 61, 101 - 61, 62 - 61, 69 - 61
                }, {
                    101 - 61, 62 - 61, 69 - 61, 66 - 61
                }, {
                    62 - 61, 69 - 61, 66 - 61, 101 - 61
                }, {
                    69 - 61, 66 - 61, 101 - 61, 62 - 61
                }
            };
            byte initialCost[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return twoStep[direction];
            } else {
                return initialCost;
            }
        }

        case 2:
        {
            byte multiAdj[][] = {
                {
                    106 - 61, 66 - 61, 74 - 61, 101 - 61, 69 - 61, 102 - 61,
                    62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 62 - 61, 66 - 61, 70 - 61,
                    69 - 61, 74 - 61
                }, {
                    70 - 61, 62 - 61, 102 - 61, 69 - 61, 101 - 61, 74 - 61,
                    66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 66 - 61, 62 - 61, 106 - 61,
                    101 - 61, 102 - 61
                }
            };
            byte multiInit[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61,
                62 - 61, 62 - 61
            };
            if(forward) {
                return multiAdj[direction];
            } else {
                return multiInit;
            }
        }

        case 3:
        {
            byte surroundingTerrain[][] = {
                {
                    115 - 61, 67 - 61, 83 - 61, 66 - 61, 109 - 61, 101 - 61, 69 - 61, 77 - 61,
                    62 - 61, 111 - 61, 63 - 61, 79 - 61
                }, {
                    111 - 61, 109 - 61, 115 - 61, 101 - 61, 63 - 61, 62 - 61, 66 - 61, 67 - 61,
                    69 - 61, 79 - 61, 77 - 61, 83 - 61
                }, {
                    79 - 61, 63 - 61, 111 - 61, 62 - 61, 77 - 61, 69 - 61, 101 - 61, 109 - 61,
                    66 - 61, 83 - 61, 67 - 61, 115 - 61
                }, {
                    83 - 61, 77 - 61, 79 - 61, 69 - 61, 67 - 61, 66 - 61, 62 - 61, 63 - 61,
                    101 - 61, 115 - 61, 109 - 61, 111 - 61
                }
            };
            byte step1Cost[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 62 - 61, 61 - 61, 61 - 61,
                62 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return surroundingTerrain[direction];
            } else {
                return step1Cost;
            }
        }

        case 4:
        {
            byte neighborTerrain[][] = {
                {
                    71 - 61, 103 - 61, 78 - 61, 70 - 61, 102 - 61, 110 - 61
                }, {
                    82 - 61, 78 - 61, 75 - 61, 74 - 61, 70 - 61, 71 - 61
                }, {
                    107 - 61, 75 - 61, 114 - 61, 106 - 61, 74 - 61, 82 - 61
                }, {
                    110 - 61, 114 - 61, 103 - 61, 102 - 61, 106 - 61, 107 - 61
                }
            };

            byte initialCost[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61, 62 - 61
            };

            if(forward) {
                return neighborTerrain[direction];
            } else {
                return initialCost;
            }
        }

        case 5:
        {
            byte behavior[][] = {
                {
                    66 - 61, 75 - 61, 67 - 61, 107 - 61
                }, {
                    101 - 61, 114 - 61, 109 - 61, 110 - 61
                }, {
                    62 - 61, 103 - 61, 63 - 61, 71 - 61
                }, {
                    69 - 61, 78 - 61, 77 - 61, 82 - 61
                }
            };
            byte movement2[] = {
                62 - 61, 61 - 61, 62 - 61, 61 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return movement2;
            }
        }

        case 6:
        {
            byte behavior[][] = {
                {
                    72 - 61, 104 - 61, 71 - 61, 63 - 61, 103 - 61, 70 - 61, 102 - 61
                }, {
                    90 - 61, 86 - 61, 82 - 61, 77 - 61, 78 - 61, 74 - 61, 70 - 61
                }, {
                    108 - 61, 76 - 61, 107 - 61, 67 - 61, 75 - 61, 106 - 61, 74 - 61
                }, {
                    118 - 61, 122 - 61, 110 - 61, 109 - 61, 114 - 61, 102 - 61, 106 - 61
                }
            };
            byte step2Behavior[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return step2Behavior;
            }
        }

        case 7:
        {
            byte neighborCost[][] = {
                {
                    79 - 61, 111 - 61, 78 - 61, 70 - 61, 62 - 61, 102 - 61, 110 - 61, 69 - 61,
                    101 - 61
                }, {
                    83 - 61, 79 - 61, 75 - 61, 74 - 61, 69 - 61, 70 - 61, 71 - 61, 66 - 61, 62 - 61
                }, {
                    115 - 61, 83 - 61, 114 - 61, 106 - 61, 66 - 61, 74 - 61, 82 - 61, 101 - 61,
                    69 - 61
                }, {
                    111 - 61, 115 - 61, 103 - 61, 102 - 61, 101 - 61, 106 - 61, 107 - 61, 62 - 61, 66 - 61
                }
            };
            byte step2Fwd[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61, 61 - 61, 62 - 61, 61 - 61,
                61 - 61
            };
            if(forward) {
                return neighborCost[direction];
            } else {
                return step2Fwd;
            }
        }

        case 8:
        {
            byte movementVectors[][] = {
                {
                    63 - 61, 78 - 61, 70 - 61, 62 - 61, 102 - 61, 110 - 61, 69 - 61, 101 - 61
                }, {
                    77 - 61, 75 - 61, 74 - 61, 69 - 61, 70 - 61, 71 - 61, 66 - 61, 62 - 61
                }, {
                    67 - 61, 114 - 61, 106 - 61, 66 - 61, 74 - 61, 82 - 61, 101 - 61, 69 - 61
                }, {
                    109 - 61, 103 - 61, 102 - 61, 101 - 61, 106 - 61, 107 - 61, 62 - 61, 66 - 61
                }
            };

            byte adjacentCost[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 63 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61
            };

            if(forward) {
                return movementVectors[direction];
            } else {
                return adjacentCost;
            }
        }

        case 9:
        {
            byte dirs[][] = {
                {
                    70 - 61, 62 - 61, 102 - 61, 74 - 61, 66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 106 - 61, 101 - 61, 102 - 61
                }, {
                    106 - 61, 66 - 61, 74 - 61, 102 - 61, 62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 70 - 61, 69 - 61, 74 - 61
                }
            };

            byte valid[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return dirs[direction];
            } else {
                return valid;
            }
        }

        case 10:
        {
            byte behavior[][] = {
                {
                    74 - 61, 66 - 61, 106 - 61, 83 - 61, 75 - 61, 67 - 61, 107 - 61, 115 - 61
                }, {
                    106 - 61, 101 - 61, 102 - 61, 115 - 61, 114 - 61, 109 - 61, 110 - 61, 111 - 61
                }, {
                    102 - 61, 62 - 61, 70 - 61, 111 - 61, 103 - 61, 63 - 61, 71 - 61, 79 - 61
                }, {
                    70 - 61, 69 - 61, 74 - 61, 79 - 61, 78 - 61, 77 - 61, 82 - 61, 83 - 61
                }
            };
            byte oneStep[] = {
                62 - 61, 61 - 61, 63 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return oneStep;
            }
        }

        case 11:
        {
            byte directions[][] = {
                {
                    78 - 61, 110 - 61, 69 - 61, 101 - 61, 82 - 61, 114 - 61
                }, {
                    75 - 61, 71 - 61, 66 - 61, 62 - 61, 107 - 61, 103 - 61
                }, {
                    114 - 61, 82 - 61, 101 - 61, 69 - 61, 110 - 61, 78 - 61
                }, {
                    103 - 61, 107 - 61, 62 - 61, 66 - 61, 71 - 61, 75 - 61
                }
            };
            byte allowed[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return directions[direction];
            } else {
                return allowed;
            }
        }

        case 12:
        {
            byte behavior[][] = {
                {
                    70 - 61, 62 - 61, 102 - 61, 77 - 61, 109 - 61, 74 - 61, 66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 67 - 61, 63 - 61, 106 - 61, 101 - 61, 102 - 61
                }, {
                    106 - 61, 66 - 61, 74 - 61, 109 - 61, 77 - 61, 102 - 61, 62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 63 - 61, 67 - 61, 70 - 61, 69 - 61, 74 - 61
                }
            };
            byte movements[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return behavior[direction];
            } else {
                return movements;
            }
        }

        case 13:
        {
            byte deviceClasses[][] = {
                {
                    79 - 61, 111 - 61, 70 - 61, 62 - 61, 102 - 61
                }, {
                    83 - 61, 79 - 61, 74 - 61, 69 - 61, 70 - 61
                }, {
                    115 - 61, 83 - 61, 106 - 61, 66 - 61, 74 - 61
                }, {
                    111 - 61, 115 - 61, 102 - 61, 101 - 61, 106 - 61
                }
            };

            byte movementCost[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return deviceClasses[direction];
            } else {
                return movementCost;
            }
        }

        case 14:
        {
            byte flags[][] = {
                {
                    63 - 61, 70 - 61, 102 - 61, 77 - 61, 109 - 61
                }, {
                    77 - 61, 74 - 61, 70 - 61, 67 - 61, 63 - 61
                }, {
                    67 - 61, 106 - 61, 74 - 61, 109 - 61, 77 - 61
                }, {
                    109 - 61, 102 - 61, 106 - 61, 63 - 61, 67 - 61
                }
            };

            byte costs[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return flags[direction];
            } else {
                return costs;
            }
        }

        case 15:
        {
            byte directions[][] = {
                {
                    78 - 61, 102 - 61, 77 - 61, 109 - 61, 74 - 61, 114 - 61
                }, {
                    75 - 61, 70 - 61, 67 - 61, 63 - 61, 106 - 61, 103 - 61
                }, {
                    114 - 61, 74 - 61, 109 - 61, 77 - 61, 102 - 61, 78 - 61
                }, {
                    103 - 61, 106 - 61, 63 - 61, 67 - 61, 70 - 61, 75 - 61
                }
            };

            byte fwd[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return directions[direction];
            } else {
                return fwd;
            }
        }
        
        default:
            return null;
        }
    }
}
