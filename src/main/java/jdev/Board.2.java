package jdev;
import java.util.Vector;

public final class Board {
    byte[] data;
    static final short LIMIT;
    byte[] buffer;
    int count;
    /** Attacks by computer lords on the player's cities, as {@link Attack} records. */
    protected Vector pendingAttacks;
    byte[] table;
    protected Vector queue;

    /** An attack queued against one of the player's cities. */
    static final class Attack {
        int sourceCity;
        int[] generals;
        int targetCity;
        int[] forces;
    }

    /**
     * Plays one turn for a computer lord: stores a strategy for each of its cities, then carries
     * out that strategy's steps. Returns the text of what happened, or null if nothing did.
     */
    private String planTurn(int lord) {
        String report = null;
        // Strategies are stored for every city in a first pass before any city acts, so captures
        // made later in this turn cannot change the strategy another city already got.
        int[] cities = filterIndices(true, 1, lord, 0, true, false, 0, null, false);
        for (int n = 0; n < cities.length; n++) {
            int city = cities[n];
            int[] info = new int[9];
            // info[0] is the city's owner, the value neighbours' field 1 is compared with.
            accessField(city, 0, info, false);
            byte[] neighbors = new byte[6];
            // Neighbour entries are 1-based city numbers and 0 marks an empty slot, hence the > 0
            // test and the "- 1" on every lookup.
            getText(city, null, neighbors, false);
            int neighborCount = 0;
            int friendlyCount = 0;
            for (int k = 0; k < neighbors.length; k++) {
                if (neighbors[k] > 0) {
                    neighborCount++;
                    if (accessField(neighbors[k] - 1, 1, null, false) == info[0]) {
                        friendlyCount++;
                    }
                }
            }
            // strategy 0, 1 or 2 from how many neighbours share the city's owner
            if (friendlyCount == neighborCount) {
                getSlotFlags(city, 0, 0, true);
            } else if (neighborCount - friendlyCount != 1 && friendlyCount != 0 && neighborCount >= friendlyCount * 3) {
                getSlotFlags(city, 0, 1, true);
            } else {
                getSlotFlags(city, 0, 2, true);
            }
        }
        for (int n = 0; n < cities.length; n++) {
            // the sequence of steps taken for each strategy
            byte[][] plans = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 7, 8, 1, 2, 3, 4, 5, 6, 9},
                    {0, 7, 8, 1, 5, 6, 2, 3, 4, 9}};
            int city = cities[n];
            int[] info = new int[9];
            accessField(city, 0, info, false);
            int moved = 0;
            // A city whose lord equals packedByte(1, 0, false) + 1 acts only when info[7] is
            // non-zero. Cities of every other lord always act.
            if (lord != packedByte(1, 0, false) + 1 || info[7] != 0) {
                int strategy = getSlotFlags(city, 0, 0, false);
                int step = 0;
                // A general's field 3 holds its city as index + 1, the same 1-based numbering as
                // the neighbour list.
                int[] generals = filterIndices(false, 3, city + 1, 0, false, false, 0, null, false);
                int strengthSum = 0;
                int weightedSum = 0;
                int troopSum = 0;
                // A city without generals takes no step at all. This guard also keeps every later
                // division by generals.length from dividing by zero.
                if (generals.length >= 1) {
                    for (int g = 0; g < generals.length; g++) {
                        strengthSum += generalField(generals[g], 6, null, false);
                        weightedSum += generalField(generals[g], 5, null, false) * generalField(generals[g], 7, null, false);
                        troopSum += generalField(generals[g], 7, null, false);
                    }
                    int power = strengthSum + weightedSum;
                    int scoreWithGarrison = 0;
                    int allTroops;
                    if ((allTroops = troopSum + accessField(city, 9, null, false)) > 0) {
                        // The division runs before the multiply and truncates at each stage. For
                        // example, field 5 = 9,000,000 over 100 troops gives 90000, then 90, then
                        // 3, which is then multiplied by power. Any quotient under 30000 per troop
                        // scores 0.
                        scoreWithGarrison = power * (accessField(city, 5, null, false) / allTroops / 1000 / 30);
                    }
                    int score = 0;
                    if (troopSum > 0) {
                        score = power * (accessField(city, 5, null, false) / troopSum / 1000 / 30);
                    }
                    byte[] neighbors = new byte[6];
                    getText(city, null, neighbors, false);
                    int slot = 0;
                    int[][] neighborGenerals = new int[6][];
                    int[] strengthSums = new int[6];
                    int[] weightedSums = new int[6];
                    int[] troopSums = new int[6];
                    int[] powers = new int[6];
                    int[] scoresWithGarrison = new int[6];
                    int[] scores = new int[6];
                    int[] scoreGaps = new int[6];
                    int[] garrisonGaps = new int[6];
                    for (int k = 0; k < neighbors.length; k++) {
                        if (neighbors[k] > 0) {
                            neighborGenerals[k] = filterIndices(false, 3, neighbors[k], 0, false, false, 0, null, false);
                            // Full figures are only worked out for neighbours that have generals
                            // and an owner from 1 to 7.
                            if (0 < neighborGenerals[k].length && accessField(neighbors[k] - 1, 1, null, false) >= 1
                                    && accessField(neighbors[k] - 1, 1, null, false) <= 7) {
                                for (int g = 0; g < neighborGenerals[k].length; g++) {
                                    int strength = generalField(neighborGenerals[k][g], 6, null, false);
                                    strengthSums[k] += strength;
                                    weightedSums[k] += generalField(neighborGenerals[k][g], 5, null, false) * generalField(neighborGenerals[k][g], 7, null, false);
                                    troopSums[k] += generalField(neighborGenerals[k][g], 7, null, false);
                                }
                                powers[k] = strengthSums[k] + weightedSums[k];
                                scoresWithGarrison[k] = 0;
                                int neighborTroops;
                                if ((neighborTroops = troopSums[k] + accessField(neighbors[k] - 1, 9, null, false)) > 0) {
                                    scoresWithGarrison[k] = powers[k] * (accessField(neighbors[k] - 1, 5, null, false) / neighborTroops / 1000 / 30);
                                }
                                scores[k] = 0;
                                if (troopSums[k] > 0) {
                                    scores[k] = powers[k] * (accessField(neighbors[k] - 1, 5, null, false) / troopSums[k] / 1000 / 30);
                                }
                                if (scoreWithGarrison == 0) {
                                    scoreGaps[k] = 0;
                                } else {
                                    // This is a percentage difference. For example, a neighbour
                                    // score of 150 against 100 gives 50.
                                    scoreGaps[k] = (scores[k] - scoreWithGarrison) * 100 / scoreWithGarrison;
                                }
                                // A zero own score leaves the gap at 0 instead of dividing by
                                // zero.
                                if (score == 0) {
                                    garrisonGaps[k] = 0;
                                    continue;
                                }
                                // A positive value means the neighbour's garrison-inclusive score
                                // beats this city's score. Strategy 1 attacks on any positive gap
                                // and strategy 2 only above 25.
                                garrisonGaps[k] = (scoresWithGarrison[k] - score) * 100 / score;
                                continue;
                            }
                            // Neighbours left out above, such as those with no generals or an
                            // owner outside 1 to 7, get fixed gaps. A garrison gap of 100 passes
                            // both attack thresholds.
                            scoreGaps[k] = -100;
                            garrisonGaps[k] = 100;
                        }
                    }
                    // Step 0 ends with continue and every other step ends with break, so each step
                    // runs once in plan order and none falls into the next.
                    for (; step < plans[strategy].length; step++) {
                        int mark = 0;
                        switch (plans[strategy][step]) {
                            case 0:
                                // Step 0 attacks only under strategies 1 and 2. Strategy 0 goes
                                // straight on to the next step.
                                switch (strategy) {
                                    case 1:
                                        for (int k = 0; k < neighbors.length; k++) {
                                            int owner;
                                            // Cities of the player's lord are never attacked from
                                            // here.
                                            if ((owner = accessField(neighbors[k] - 1, 1, null, false)) != packedByte(1, 0, false) + 1) {
                                                // An unowned neighbour is taken without a battle if
                                                // the roll is over 50. The break then ends the
                                                // search, so at most one neighbour is tried per
                                                // step.
                                                if (owner == 0 && randomInt(100) > 50) {
                                                    int[] chosen;
                                                    // pickGenerals gives back positions in generals, not
                                                    // general ids, hence generals[chosen[g]] below.
                                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                                        String prefix;
                                                        // Lines of the report are joined with "\n". The
                                                        // report stays null until something happens.
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(generalName(forceField(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u8fdb\u653b")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).append("\n")
                                                                .append(generalName(forceField(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u5360\u9886")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).toString();
                                                        // The captured city gets a share of the source
                                                        // city's info[1] and info[4] in proportion to the
                                                        // generals sent. For example, info[1] = 600 with 2
                                                        // of 3 generals sent gives 400. The shares are cut
                                                        // to short.
                                                        short[] gains = {(short) (info[1] * chosen.length / generals.length),
                                                                (short) (info[4] * chosen.length / generals.length)};
                                                        int[] value = {info[0]};
                                                        // The new owner is written first, then fields 2 and
                                                        // 5 grow by the shares, then field 3 is set to
                                                        // info[2].
                                                        accessField(neighbors[k] - 1, 1, value, true);
                                                        value[0] = accessField(neighbors[k] - 1, 2, null, false) + gains[0];
                                                        accessField(neighbors[k] - 1, 2, value, true);
                                                        value[0] = accessField(neighbors[k] - 1, 5, null, false) + gains[1];
                                                        accessField(neighbors[k] - 1, 5, value, true);
                                                        value[0] = info[2];
                                                        accessField(neighbors[k] - 1, 3, value, true);
                                                        for (int g = 0; g < chosen.length; g++) {
                                                            // Setting field 3 to the 1-based neighbour number
                                                            // moves each chosen general into the captured city.
                                                            value[0] = neighbors[k];
                                                            generalField(generals[chosen[g]], 3, value, true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Owner 8 passes this range but gets no figures
                                                // above, so its garrison gap is always 100.
                                                if (owner > 0 && owner <= 8 && owner != info[0] && garrisonGaps[k] > 0 && randomInt(100) > 50) {
                                                    int[] chosen;
                                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                                        String prefix;
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(generalName(forceField(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u8fdb\u653b")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).toString();
                                                        // The forces use the same proportional shares as a
                                                        // capture, kept as int.
                                                        int[] forces = {info[1] * chosen.length / generals.length,
                                                                info[4] * chosen.length / generals.length};
                                                        // An attack on a player city is only recorded here,
                                                        // with no battle resolved. The break still ends this
                                                        // step's search.
                                                        if (accessField(neighbors[k] - 1, 1, null, false) == packedByte(1, 0, false) + 1) {
                                                            // attacks on the player's cities are queued
                                                            Attack attack = new Attack();
                                                            attack.targetCity = neighbors[k] - 1;
                                                            attack.sourceCity = city;
                                                            attack.generals = chosen;
                                                            // targetCity and sourceCity are 0-based indexes.
                                                            // generals holds positions in the source city's
                                                            // generals list.
                                                            attack.forces = forces;
                                                            pendingAttacks.addElement(attack);
                                                            break;
                                                        }
                                                        int pending = 0;
                                                        int penalty = 0;
                                                        int reserve = 0;
                                                        // A neighbour with no troops counts as 0 instead of
                                                        // dividing by zero. The same holds for ownSupply.
                                                        int enemySupply = troopSums[k] == 0 ? 0
                                                                : accessField(neighbors[k] - 1, 5, null, false) * 1000 / troopSums[k];
                                                        int ownSupply = troopSum == 0 ? 0 : info[4] / troopSum;
                                                        int[] defenders = filterIndices(false, 3, neighbors[k], 0, false, false, 0, null,
                                                                false);
                                                        // The attackers lose with 80% odds when both values
                                                        // are under 30 and the enemy's is lower. The odds
                                                        // are 70% when both are equal and under 30 and the
                                                        // enemy has at least as many troops. They are 95%
                                                        // when only the enemy's is 30 or more, and 30% when
                                                        // both are 30 or more and the enemy has at least as
                                                        // many troops. Each clause rolls again, so a last
                                                        // 10% chance of defeat stays when none of the
                                                        // earlier clauses holds.
                                                        if (enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply < ownSupply && randomInt(100) < 80
                                                                || enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply == ownSupply
                                                                && troopSums[k] >= troopSum && randomInt(100) < 70
                                                                || enemySupply / 30 >= 1 && ownSupply / 30 < 1 && randomInt(100) < 95 || enemySupply
                                                                / 30 >= 1 && ownSupply / 30 >= 1 && troopSums[k] >= troopSum
                                                                && randomInt(100) < 30 || randomInt(100) < 10) {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u6218\u8d25\u64a4\u56de")
                                                                    .toString();
                                                            // On defeat, attackers and defenders alike lose 60
                                                            // more percentage points of field 7 below. A roll of
                                                            // 10 then keeps 30%, so 1000 becomes 300, instead of
                                                            // 90%, which would be 900.
                                                            penalty = 60;
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                int[] value = new int[1];
                                                                // Each attacker has a half chance of being caught. A
                                                                // roll above its field 2 sets field 2 to 30, moves
                                                                // it into the neighbour and gives it the neighbour's
                                                                // owner. Otherwise it is moved there with field 1
                                                                // set to 8.
                                                                if (randomInt(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(generalName(generals[chosen[g]]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (randomInt(100) > generalField(generals[chosen[g]], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        generalField(generals[chosen[g]], 2, value, true);
                                                                        value[0] = neighbors[k];
                                                                        generalField(generals[chosen[g]], 3, value, true);
                                                                        // Reading the owner here is sound because a lost
                                                                        // attack never changes the neighbour's owner.
                                                                        value[0] = accessField(neighbors[k] - 1, 1, null, false);
                                                                        generalField(generals[chosen[g]], 1, value, true);
                                                                    } else {
                                                                        value[0] = neighbors[k];
                                                                        generalField(generals[chosen[g]], 3, value, true);
                                                                        value[0] = 8;
                                                                        generalField(generals[chosen[g]], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u5360\u9886")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .toString();
                                                            int[] value = {info[0]};
                                                            // On victory the neighbour's owner changes first,
                                                            // and its defenders then face the same half chance
                                                            // of capture, taken over by info[0] or set to 8.
                                                            accessField(neighbors[k] - 1, 1, value, true);
                                                            for (int g = 0; g < defenders.length; g++) {
                                                                // Field 8 is scaled by a random percentage, so 80
                                                                // with a roll of 25 becomes 20.
                                                                value[0] = generalField(defenders[g], 8, null, false) * randomInt(100) / 100;
                                                                generalField(defenders[g], 8, value, true);
                                                                if (randomInt(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(generalName(defenders[g]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (randomInt(100) > generalField(defenders[g], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        generalField(defenders[g], 2, value, true);
                                                                        value[0] = info[0];
                                                                        generalField(defenders[g], 1, value, true);
                                                                    } else {
                                                                        value[0] = 8;
                                                                        generalField(defenders[g], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Field 7 losses hit both sides whether the attack
                                                        // won or lost. Only the extra penalty depends on the
                                                        // outcome.
                                                        for (int g = 0; g < chosen.length; g++) {
                                                            int[] value = {generalField(generals[chosen[g]], 8, null, false) * randomInt(100)
                                                                    / 100};
                                                            generalField(generals[chosen[g]], 8, value, true);
                                                            value[0] = generalField(generals[chosen[g]], 7, null, false)
                                                                    * (100 - randomInt(40) - penalty) / 100;
                                                            generalField(generals[chosen[g]], 7, value, true);
                                                        }
                                                        for (int g = 0; g < defenders.length; g++) {
                                                            int[] value = {generalField(defenders[g], 8, null, false) * randomInt(100) / 100};
                                                            generalField(defenders[g], 8, value, true);
                                                            value[0] = generalField(defenders[g], 7, null, false) * (100 - randomInt(40) - penalty)
                                                                    / 100;
                                                            generalField(defenders[g], 7, value, true);
                                                        }
                                                    }
                                                    // After one attempt on a held city, won or lost, no
                                                    // other neighbour is tried in this step.
                                                    break;
                                                }
                                            }
                                        }
                                        continue;
                                    case 2:
                                        for (int k = 0; k < neighbors.length; k++) {
                                            int owner;
                                            if ((owner = accessField(neighbors[k] - 1, 1, null, false)) != packedByte(1, 0, false) + 1) {
                                                if (owner == 0) {
                                                    // Strategy 2 takes unowned neighbours more readily,
                                                    // on any roll over 30, but only attacks held ones
                                                    // when the garrison gap exceeds 25.
                                                    if (randomInt(100) > 30) {
                                                        int[] chosen;
                                                        if ((chosen = pickGenerals(generals)).length > 0) {
                                                            String prefix;
                                                            if (report != null) {
                                                                prefix = new StringBuffer().append(report).append("\n")
                                                                        .toString();
                                                            } else {
                                                                prefix = "";
                                                            }
                                                            report = new StringBuffer().append(prefix).append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u8fdb\u653b")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .append("\n").append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u5360\u9886")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .toString();
                                                            short[] gains = {(short) (info[1] * chosen.length / generals.length),
                                                                    (short) (info[4] * chosen.length / generals.length)};
                                                            int[] value = {info[0]};
                                                            accessField(neighbors[k] - 1, 1, value, true);
                                                            value[0] = accessField(neighbors[k] - 1, 2, null, false) + gains[0];
                                                            accessField(neighbors[k] - 1, 2, value, true);
                                                            value[0] = accessField(neighbors[k] - 1, 5, null, false) + gains[1];
                                                            accessField(neighbors[k] - 1, 5, value, true);
                                                            value[0] = info[2];
                                                            accessField(neighbors[k] - 1, 3, value, true);
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                value[0] = neighbors[k];
                                                                generalField(generals[chosen[g]], 3, value, true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                } else if (owner > 0 && owner <= 7 && owner != info[0] && garrisonGaps[k] > 25
                                                        && randomInt(100) > 50) {
                                                    int[] chosen;
                                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                                        String prefix;
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(generalName(forceField(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u8fdb\u653b")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).toString();
                                                        int[] forces = {info[1] * chosen.length / generals.length,
                                                                info[4] * chosen.length / generals.length};
                                                        if (accessField(neighbors[k] - 1, 1, null, false) == packedByte(1, 0, false) + 1) {
                                                            // attacks on the player's cities are queued
                                                            Attack attack = new Attack();
                                                            attack.targetCity = neighbors[k] - 1;
                                                            attack.sourceCity = city;
                                                            attack.generals = chosen;
                                                            attack.forces = forces;
                                                            pendingAttacks.addElement(attack);
                                                            break;
                                                        }
                                                        int pending = 0;
                                                        int penalty = 0;
                                                        int enemySupply = troopSums[k] == 0 ? 0
                                                                : accessField(neighbors[k] - 1, 5, null, false) * 1000 / troopSums[k];
                                                        int ownSupply = troopSum == 0 ? 0 : info[4] / troopSum;
                                                        int[] defenders = filterIndices(false, 3, neighbors[k], 0, false, false, 0, null,
                                                                false);
                                                        if (enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply < ownSupply && randomInt(100) < 80
                                                                || enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply == ownSupply
                                                                && troopSums[k] >= troopSum && randomInt(100) < 70
                                                                || enemySupply / 30 >= 1 && ownSupply / 30 < 1 && randomInt(100) < 95 || enemySupply
                                                                / 30 >= 1 && ownSupply / 30 >= 1 && troopSums[k] >= troopSum
                                                                && randomInt(100) < 30 || randomInt(100) < 10) {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u6218\u8d25\u64a4\u56de")
                                                                    .toString();
                                                            penalty = 60;
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                int[] value = new int[1];
                                                                if (randomInt(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(generalName(generals[chosen[g]]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (randomInt(100) > generalField(generals[chosen[g]], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        generalField(generals[chosen[g]], 2, value, true);
                                                                        value[0] = neighbors[k];
                                                                        generalField(generals[chosen[g]], 3, value, true);
                                                                        value[0] = accessField(neighbors[k] - 1, 1, null, false);
                                                                        generalField(generals[chosen[g]], 1, value, true);
                                                                    } else {
                                                                        value[0] = neighbors[k];
                                                                        generalField(generals[chosen[g]], 3, value, true);
                                                                        value[0] = 8;
                                                                        generalField(generals[chosen[g]], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(generalName(forceField(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u5360\u9886")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .toString();
                                                            int[] value = {info[0]};
                                                            accessField(neighbors[k] - 1, 1, value, true);
                                                            for (int g = 0; g < defenders.length; g++) {
                                                                value[0] = generalField(defenders[g], 8, null, false) * randomInt(100) / 100;
                                                                generalField(defenders[g], 8, value, true);
                                                                if (randomInt(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(generalName(defenders[g]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (randomInt(100) > generalField(defenders[g], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        generalField(defenders[g], 2, value, true);
                                                                        value[0] = info[0];
                                                                        generalField(defenders[g], 1, value, true);
                                                                    } else {
                                                                        value[0] = 8;
                                                                        generalField(defenders[g], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        for (int g = 0; g < chosen.length; g++) {
                                                            int[] value = {generalField(generals[chosen[g]], 8, null, false) * randomInt(100)
                                                                    / 100};
                                                            generalField(generals[chosen[g]], 8, value, true);
                                                            value[0] = generalField(generals[chosen[g]], 7, null, false)
                                                                    * (100 - randomInt(40) - penalty) / 100;
                                                            generalField(generals[chosen[g]], 7, value, true);
                                                        }
                                                        for (int g = 0; g < defenders.length; g++) {
                                                            int[] value = {generalField(defenders[g], 8, null, false) * randomInt(100) / 100};
                                                            generalField(defenders[g], 8, value, true);
                                                            value[0] = generalField(defenders[g], 7, null, false) * (100 - randomInt(40) - penalty)
                                                                    / 100;
                                                            generalField(defenders[g], 7, value, true);
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            addCommand(1, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            addCommand(0, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            addCommand(5, new int[]{generals[chosen[g]], city, -1});
                                        }
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        int[] targets;
                                        // The target list is fetched again for every general, and
                                        // handing out stops as soon as it is empty. Each command
                                        // gets a random entry from it.
                                        for (int g = 0; g < chosen.length && (targets = filterIndices(false, 3, city + 1, 6, true,
                                                true, 0, null, true)).length >= 1; g++) {
                                            addCommand(6, new int[]{generals[chosen[g]], targets[randomInt(targets.length)], info[0], city});
                                        }
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    pickGenerals(generals);
                                    int idle = 0;
                                    break;
                                }
                            case 6:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            int rate;
                                            int turns;
                                            // The rate > 0 test keeps the turn count from dividing
                                            // by zero. For example, field 7 = 200 and field 6 = 50
                                            // give rate 10, and field 3 = 1000 then gives 1000 /
                                            // 10 / 10 = 10 turns. The command is only issued when
                                            // that count is below the city's field 5.
                                            if ((rate = accessField(city, 7, null, false) * generalField(chosen[g], 6, null, false) / 1000) > 0
                                                    && (turns = accessField(city, 3, null, false) / 10 / rate) < accessField(city, 5, null, false)) {
                                                addCommand(4, new int[]{generals[chosen[g]], city, turns});
                                            }
                                        }
                                    }
                                    break;
                                }
                            case 7:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            int shortfall;
                                            // The command only goes out for a field 7 below 10000.
                                            // For example, 7500 asks for 2500.
                                            if ((shortfall = 10000 - generalField(chosen[g], 7, null, false)) > 0) {
                                                addCommand(12, new int[]{generals[chosen[g]], shortfall, city});
                                            }
                                        }
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int[] chosen;
                                    if ((chosen = pickGenerals(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            addCommand(11, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    pickGenerals(generals);
                                    int idle = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // The result is null when no lord action produced text, including when every attack was
        // only queued for the player.
        return report;
    }
}
