package jdev;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Board {

    byte[] bytes;
    /**
     * This is computed once, when the class initialises, so GameCanvas.screenHeight must already be
     * set by then.
     */
    /**
     * Passed as the third argument of showText for the summary messages. The error and prompt
     * texts pass 0 instead.
     */
    static final short DEFAULT_SIZE = (short) (GameCanvas.screenHeight - 160);
    byte[] buffer;
    // Packs five selector fields: bits 15-17, 12-14, 8-11, 4-7 and 0-3.
    // Packed level digits drawn by drawBadge.
    int count;
    /** Attacks by computer lords on the player's cities, as {@link Attack} records. */
    protected Vector pending;
    int[] slots;
    byte[] buffer2;
    private int[][] tables;
    /**
     * Each grid row is a pair: [0] is the id passed to applyEffect and getString, and [1] is a 0/1
     * selected flag flipped with (x + 1) % 2.
     */
    private int[][] grid;
    /**
     * altTable has the same row layout as grid. It is used for the first pick in the two-table
     * dialogs, and its cursor is auxShortsB[0].
     */
    int[][] altTable;
    /**
     * 127 sets the seven low bits and is used after any cursor or selection change. The digit
     * handlers only OR in bit 2 (value 4) and leave the other bits as they are.
     */
    protected byte redrawFlags = 0;
    protected boolean busy;
    byte[] cellFlags;
    private boolean exitRequested;
    private boolean dirty;
    private byte[] auxBytes;
    private byte[] altTypes;
    byte[] markers;
    protected boolean dirty2;
    // When set, the menu draws icon 9 in place of icon 8.
    boolean altIcon;
    protected byte redrawFlag;
    protected Vector entries2;
    protected short[] cursor;
    protected GameCanvas view;
    //lookup tables
    String[] labels;
    int[] counters;
    short[] scores;
    protected byte[] layout;
    protected short[] shortValues;
    byte direction;
    private byte[] cursorData;
    private int[] indexBuffer;
    private int[] valueBuffer;
    private short[] auxShorts;
    // Step offsets for the four directions
    static byte[][] directions = new byte[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    protected int[] counter;
    protected int[][] bitTable;
    protected int[][] grid2;
    protected int[] counts;
    protected byte[][] rowData;
    // Image ids of the loaded map record; loadMap fills them and unloadMap releases them.
    short[] imageIds;
    // Ground frame ids of the loaded map record, a pair of shorts per ground index.
    short[] points;
    // The loaded map record's int table for each text group; [0] holds its frames.
    int[][] groupData;
    int selectedIndex;
    protected short[] infoBarRect;
    /**
     * bounds[2] is passed to accessField for every limit check in handleKey. bounds[3] and
     * bounds[4] receive the current menu row and page just before runStep 7 or 8 is called from a
     * '*' key.
     */
    protected short[] bounds;
    private Random random;
    /**
     * state[3] is the highlighted row of the current menu page and wraps at both ends. state[6]
     * alternates between 0 and 1: at 0 the keys move between rows, and nonzero hands them to the
     * per-row handlers. state[4] and state[5] are written after runStep 7 or 8.
     */
    short[] state;
    /**
     * auxShortsA[1] is the grid cursor, and on page 3 the record slot cursor. It is clamped to the
     * list and never wraps.
     */
    private short[] auxShortsA;
    /**
     * auxShortsB[0] is the altTable cursor, clamped in the same way as the grid cursor.
     */
    private short[] auxShortsB;
    short[] extraShorts;
    String[] names;
    // Column and row scroll offsets of the grid panel.
    short[] items;
    int[] recordIds;
    boolean moved;
    protected String[][] texts;
    public static String message = "";
    private String storeName;
    Vector iconsA;
    Vector dataItems;
    protected Vector pieces;
    //data structures
    protected Vector sprites = new Vector();
    protected Vector effects;
    protected Vector entries;
    protected BattleMap battle;
    // Dropped by the battle before it returns to the strategy map.
    Object tempData;
    // Factor of the extra damage a battle unit deals from a marked cell.
    int bonusRatio;

    public Board(GameCanvas view, int storeId) {
        this.pieces = new Vector();
        this.entries = new Vector();
        this.entries2 = new Vector();
        this.effects = new Vector();
        this.pending = new Vector();
        this.direction = 0;
        this.bytes = new byte[7];
        this.labels = new String[]{""};
        this.counters = new int[3];
        this.buffer = new byte[149];
        this.buffer2 = new byte[35];
        this.scores = new short[7];
        this.cellFlags = new byte[35];
        this.recordIds = new int[]{-1, -1, -1, -1};
        this.items = new short[]{0, 0, 0, 0};
        this.names = new String[]{"", "", "", ""};
        // Year | month << 10 of each save slot, beside names.
        this.codes = new short[4];
        this.iconsA = new Vector();
        this.dataItems = new Vector();
        this.count = 0;
        this.dirty2 = true;
        this.storeName = "game";
        byte[] translationAdjustment = {24, 24};
        this.redrawFlag = 127;
        this.dirty = true;
        this.exitRequested = false;
        this.counter = new int[3];
        this.random = new Random();
        this.busy = false;
        this.selectedIndex = 0;
        this.view = view;

        this.bounds = new short[12];
        this.rowData = new byte[2][];
        this.infoBarRect = new short[4];
        this.infoBarRect[0] = 0;
        this.infoBarRect[1] = 0;
        this.infoBarRect[2] = GameCanvas.screenWidth;
        this.infoBarRect[3] = GameCanvas.screenHeight;

        this.random.setSeed(System.currentTimeMillis());

        // The battle is created last, so every field above is set when BattleMap receives this
        // board.
        this.battle = new BattleMap(this.view, this);
    }

    // Counts the remaining factions; a faction whose leader is held by another gets a successor or drops out
    protected final int countAlive() {
        int length = this.scores.length;
        // While packedByte(1, 0, false) is below 6, the last score slot is left out of both the
        // loop and the count.
        if (packedByte(1, 0, false) < 6) {
            length--;
        }
        int alive = length;
        for (int i = 0; i < length; i++) {
            int leader;
            if ((leader = tableValue(i + 1, 0, false)) < 0) {
                alive--;
            } else if (fieldValue(leader, 1, null, false) != i + 1) {
                String prefix = new StringBuffer().append(getString(tableValue(i + 1, 0, false))).append("被俘,").toString();
                int[] arrayOfInt;
                String str;
                if ((arrayOfInt = filterIndices(false, 1, i + 1, 0, false, false, 0, null, false)).length > 0) {
                    str = new StringBuffer().append(prefix).append("由").append(getString(arrayOfInt[0])).append("继任")
                            .toString();
                    // The first index returned by filterIndices becomes the new leader.
                    tableValue(i + 1, arrayOfInt[0], true);
                } else {
                    str = new StringBuffer().append(prefix).append("无人继任！")
                            .append(getString(tableValue(i + 1, 0, false))).append("退出争霸").toString();
                    // The leader is cleared only after the message has read the old leader's name.
                    tableValue(i + 1, -1, true);
                    int[] members;
                    if ((members = filterIndices(true, 1, i + 1, 0, false, false, 0, null, false)) != null) {
                        for (int j = 0; j < members.length; j++) {
                            int[] reset = {0};
                            // Each member of a dropped faction has slot 1 reset to 0.
                            accessField(members[j], 1, reset, true);
                        }
                    }
                    // Returns 0 at once, with no message shown, when the dropped faction's
                    // zero-based index equals packedByte(1, 0, false).
                    if (i == packedByte(1, 0, false)) {
                        return 0;
                    }
                    alive--;
                }
                this.view.showText(str, null, DEFAULT_SIZE);
            }
        }
        return alive;
    }

    // Finds the closest entry lying in the given direction from the entry at index
    private int findNearestHeir(int index, int side) {
        // Returns index itself when no entry lies in the cone. Only the first effects.size()/2 - 1
        // entries are scanned.
        int nearest = index;
        short[] nearestPos = new short[4];
        getText(nearest, nearestPos, null, false);
        for (int i = 0; i < this.effects.size() / 2 - 1; i++) {
            if (i != index) {
                short[] pos = new short[2];
                getText(i, pos, null, false);
                short dx = (short) (pos[0] - nearestPos[0]);
                short dy = (short) (pos[1] - nearestPos[1]);
                // Each side keeps a 90-degree cone: side 0 needs |dx| <= dy, side 1 needs -dx < dy
                // <= dx, side 2 needs dy < dx <= -dy, and side 3 needs dx <= dy < -dx.
                switch (side) {
                    case 0:
                        if (dy < 0 || Math.abs(dx) > dy) {
                            continue;
                        }
                        break;
                    case 1:
                        if (dx < 0 || dy > dx || dy <= -dx) {
                            continue;
                        }
                        break;
                    case 2:
                        if (dy > 0 || dx > Math.abs(dy) || dx <= dy) {
                            continue;
                        }
                        break;
                    case 3:
                        if (dx > 0 || dy < dx || dy >= Math.abs(dx)) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // Zero in slots 2 and 3 means no candidate is held yet, so the first match is
                // taken. After that, squared distances decide: a held offset of 3,4 scores 25, so
                // a candidate at 2,5 (29) is passed over.
                if (nearestPos[3] + nearestPos[2] <= 0
                        || Math.abs(dy) * Math.abs(dy) + Math.abs(dx) * Math.abs(dx) < nearestPos[3] * nearestPos[3] + nearestPos[2] * nearestPos[2]) {
                    nearestPos[2] = (short) Math.abs(dx);
                    nearestPos[3] = (short) Math.abs(dy);
                    nearest = i;
                }
            }
        }
        return nearest;
    }

    private int countActiveRows(int[][] rows) {
        // Returns -1 for a null array. Otherwise it counts the rows whose second element is
        // nonzero, so every row needs at least two elements.
        if (rows == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][1] != 0) {
                count++;
            }
        }
        return count;
    }

    byte[] data;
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
                        strengthSum += fieldValue(generals[g], 6, null, false);
                        weightedSum += fieldValue(generals[g], 5, null, false) * fieldValue(generals[g], 7, null, false);
                        troopSum += fieldValue(generals[g], 7, null, false);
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
                                    int strength = fieldValue(neighborGenerals[k][g], 6, null, false);
                                    strengthSums[k] += strength;
                                    weightedSums[k] += fieldValue(neighborGenerals[k][g], 5, null, false) * fieldValue(neighborGenerals[k][g], 7, null, false);
                                    troopSums[k] += fieldValue(neighborGenerals[k][g], 7, null, false);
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
                                            // Any neighbour of another owner may be attacked; an
                                            // attack on the player's city is queued below.
                                            if ((owner = accessField(neighbors[k] - 1, 1, null, false)) != info[0]) {
                                                // An unowned neighbour is taken without a battle if
                                                // the roll is over 50. The break then ends the
                                                // search, so at most one neighbour is tried per
                                                // step.
                                                if (owner == 0 && nextRandom(100) > 50) {
                                                    int[] chosen;
                                                    // pickIndices gives back positions in generals, not
                                                    // general ids, hence generals[chosen[g]] below.
                                                    if ((chosen = pickIndices(generals)).length > 0) {
                                                        String prefix;
                                                        // Lines of the report are joined with "\n". The
                                                        // report stays null until something happens.
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(getString(tableValue(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u8fdb\u653b")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).append("\n")
                                                                .append(getString(tableValue(lord, 0, false)))
                                                                .append("\u541b\u4e3b\u5360\u9886")
                                                                .append(getText(neighbors[k] - 1, null, null, true)).toString();
                                                        // The captured city gets a share of the source
                                                        // city's info[1] and info[4] in proportion to the
                                                        // generals sent. For example, info[1] = 600 with 2
                                                        // of 3 generals sent gives 400. The shares are cut
                                                        // to whole numbers.
                                                        int[] gains = {info[1] * chosen.length / generals.length,
                                                                info[4] * chosen.length / generals.length};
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
                                                            fieldValue(generals[chosen[g]], 3, value, true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Owner 8 passes this range but gets no figures
                                                // above, so its garrison gap is always 100.
                                                if (owner > 0 && owner <= 8 && owner != info[0] && garrisonGaps[k] > 0 && nextRandom(100) > 50) {
                                                    int[] chosen;
                                                    if ((chosen = pickIndices(generals)).length > 0) {
                                                        String prefix;
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(getString(tableValue(lord, 0, false)))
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
                                                            // generals holds general ids.
                                                            attack.forces = forces;
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                chosen[g] = generals[chosen[g]];
                                                            }
                                                            pending.addElement(attack);
                                                            break;
                                                        }
                                                        int pending = 0;
                                                        int penalty = 0;
                                                        int reserve = 0;
                                                        // A neighbour with no troops counts as 0 instead of
                                                        // dividing by zero. The same holds for ownSupply.
                                                        int enemySupply = troopSums[k] == 0 ? 0
                                                                : accessField(neighbors[k] - 1, 5, null, false) / troopSums[k];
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
                                                        if (enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply < ownSupply && nextRandom(100) < 80
                                                                || enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply == ownSupply
                                                                && troopSums[k] >= troopSum && nextRandom(100) < 70
                                                                || enemySupply / 30 >= 1 && ownSupply / 30 < 1 && nextRandom(100) < 95 || enemySupply
                                                                / 30 >= 1 && ownSupply / 30 >= 1 && troopSums[k] >= troopSum
                                                                && nextRandom(100) < 30 || nextRandom(100) < 10) {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(getString(tableValue(lord, 0, false)))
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
                                                                if (nextRandom(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(getString(generals[chosen[g]]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (nextRandom(100) > fieldValue(generals[chosen[g]], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        fieldValue(generals[chosen[g]], 2, value, true);
                                                                        value[0] = neighbors[k];
                                                                        fieldValue(generals[chosen[g]], 3, value, true);
                                                                        // Reading the owner here is sound because a lost
                                                                        // attack never changes the neighbour's owner.
                                                                        value[0] = accessField(neighbors[k] - 1, 1, null, false);
                                                                        fieldValue(generals[chosen[g]], 1, value, true);
                                                                    } else {
                                                                        value[0] = neighbors[k];
                                                                        fieldValue(generals[chosen[g]], 3, value, true);
                                                                        value[0] = 8;
                                                                        fieldValue(generals[chosen[g]], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(getString(tableValue(lord, 0, false)))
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
                                                                value[0] = fieldValue(defenders[g], 8, null, false) * nextRandom(100) / 100;
                                                                fieldValue(defenders[g], 8, value, true);
                                                                if (nextRandom(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(getString(defenders[g]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (nextRandom(100) > fieldValue(defenders[g], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        fieldValue(defenders[g], 2, value, true);
                                                                        value[0] = info[0];
                                                                        fieldValue(defenders[g], 1, value, true);
                                                                    } else {
                                                                        value[0] = 8;
                                                                        fieldValue(defenders[g], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Field 7 losses hit both sides whether the attack
                                                        // won or lost. Only the extra penalty depends on the
                                                        // outcome.
                                                        for (int g = 0; g < chosen.length; g++) {
                                                            int[] value = {fieldValue(generals[chosen[g]], 8, null, false) * nextRandom(100)
                                                                    / 100};
                                                            fieldValue(generals[chosen[g]], 8, value, true);
                                                            value[0] = fieldValue(generals[chosen[g]], 7, null, false)
                                                                    * (100 - nextRandom(40) - penalty) / 100;
                                                            fieldValue(generals[chosen[g]], 7, value, true);
                                                        }
                                                        for (int g = 0; g < defenders.length; g++) {
                                                            int[] value = {fieldValue(defenders[g], 8, null, false) * nextRandom(100) / 100};
                                                            fieldValue(defenders[g], 8, value, true);
                                                            value[0] = fieldValue(defenders[g], 7, null, false) * (100 - nextRandom(40) - penalty)
                                                                    / 100;
                                                            fieldValue(defenders[g], 7, value, true);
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
                                            if ((owner = accessField(neighbors[k] - 1, 1, null, false)) != info[0]) {
                                                if (owner == 0) {
                                                    // Strategy 2 takes unowned neighbours more readily,
                                                    // on any roll over 30, but only attacks held ones
                                                    // when the garrison gap exceeds 25.
                                                    if (nextRandom(100) > 30) {
                                                        int[] chosen;
                                                        if ((chosen = pickIndices(generals)).length > 0) {
                                                            String prefix;
                                                            if (report != null) {
                                                                prefix = new StringBuffer().append(report).append("\n")
                                                                        .toString();
                                                            } else {
                                                                prefix = "";
                                                            }
                                                            report = new StringBuffer().append(prefix).append(getString(tableValue(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u8fdb\u653b")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .append("\n").append(getString(tableValue(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u5360\u9886")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .toString();
                                                            int[] gains = {info[1] * chosen.length / generals.length,
                                                                    info[4] * chosen.length / generals.length};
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
                                                                fieldValue(generals[chosen[g]], 3, value, true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                } else if (owner > 0 && owner <= 7 && owner != info[0] && garrisonGaps[k] > 25
                                                        && nextRandom(100) > 50) {
                                                    int[] chosen;
                                                    if ((chosen = pickIndices(generals)).length > 0) {
                                                        String prefix;
                                                        if (report != null) {
                                                            prefix = new StringBuffer().append(report).append("\n").toString();
                                                        } else {
                                                            prefix = "";
                                                        }
                                                        report = new StringBuffer().append(prefix).append(getString(tableValue(lord, 0, false)))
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
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                chosen[g] = generals[chosen[g]];
                                                            }
                                                            pending.addElement(attack);
                                                            break;
                                                        }
                                                        int pending = 0;
                                                        int penalty = 0;
                                                        int enemySupply = troopSums[k] == 0 ? 0
                                                                : accessField(neighbors[k] - 1, 5, null, false) / troopSums[k];
                                                        int ownSupply = troopSum == 0 ? 0 : info[4] / troopSum;
                                                        int[] defenders = filterIndices(false, 3, neighbors[k], 0, false, false, 0, null,
                                                                false);
                                                        if (enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply < ownSupply && nextRandom(100) < 80
                                                                || enemySupply / 30 < 1 && ownSupply / 30 < 1 && enemySupply == ownSupply
                                                                && troopSums[k] >= troopSum && nextRandom(100) < 70
                                                                || enemySupply / 30 >= 1 && ownSupply / 30 < 1 && nextRandom(100) < 95 || enemySupply
                                                                / 30 >= 1 && ownSupply / 30 >= 1 && troopSums[k] >= troopSum
                                                                && nextRandom(100) < 30 || nextRandom(100) < 10) {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(getString(tableValue(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u6218\u8d25\u64a4\u56de")
                                                                    .toString();
                                                            penalty = 60;
                                                            for (int g = 0; g < chosen.length; g++) {
                                                                int[] value = new int[1];
                                                                if (nextRandom(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(getString(generals[chosen[g]]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (nextRandom(100) > fieldValue(generals[chosen[g]], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        fieldValue(generals[chosen[g]], 2, value, true);
                                                                        value[0] = neighbors[k];
                                                                        fieldValue(generals[chosen[g]], 3, value, true);
                                                                        value[0] = accessField(neighbors[k] - 1, 1, null, false);
                                                                        fieldValue(generals[chosen[g]], 1, value, true);
                                                                    } else {
                                                                        value[0] = neighbors[k];
                                                                        fieldValue(generals[chosen[g]], 3, value, true);
                                                                        value[0] = 8;
                                                                        fieldValue(generals[chosen[g]], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            report = new StringBuffer().append(report).append("\n")
                                                                    .append(getString(tableValue(lord, 0, false)))
                                                                    .append("\u541b\u4e3b\u5360\u9886")
                                                                    .append(getText(neighbors[k] - 1, null, null, true))
                                                                    .toString();
                                                            int[] value = {info[0]};
                                                            accessField(neighbors[k] - 1, 1, value, true);
                                                            for (int g = 0; g < defenders.length; g++) {
                                                                value[0] = fieldValue(defenders[g], 8, null, false) * nextRandom(100) / 100;
                                                                fieldValue(defenders[g], 8, value, true);
                                                                if (nextRandom(100) < 50) {
                                                                    report = new StringBuffer().append(report).append("\n")
                                                                            .append(getString(defenders[g]))
                                                                            .append("\u5c06\u519b\u88ab\u4fd8")
                                                                            .toString();
                                                                    if (nextRandom(100) > fieldValue(defenders[g], 2, null, false)) {
                                                                        value[0] = 30;
                                                                        fieldValue(defenders[g], 2, value, true);
                                                                        value[0] = info[0];
                                                                        fieldValue(defenders[g], 1, value, true);
                                                                    } else {
                                                                        value[0] = 8;
                                                                        fieldValue(defenders[g], 1, value, true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        for (int g = 0; g < chosen.length; g++) {
                                                            int[] value = {fieldValue(generals[chosen[g]], 8, null, false) * nextRandom(100)
                                                                    / 100};
                                                            fieldValue(generals[chosen[g]], 8, value, true);
                                                            value[0] = fieldValue(generals[chosen[g]], 7, null, false)
                                                                    * (100 - nextRandom(40) - penalty) / 100;
                                                            fieldValue(generals[chosen[g]], 7, value, true);
                                                        }
                                                        for (int g = 0; g < defenders.length; g++) {
                                                            int[] value = {fieldValue(defenders[g], 8, null, false) * nextRandom(100) / 100};
                                                            fieldValue(defenders[g], 8, value, true);
                                                            value[0] = fieldValue(defenders[g], 7, null, false) * (100 - nextRandom(40) - penalty)
                                                                    / 100;
                                                            fieldValue(defenders[g], 7, value, true);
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
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            applyEffect(1, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            applyEffect(0, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            applyEffect(5, new int[]{generals[chosen[g]], city, -1});
                                        }
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        int[] targets;
                                        // The target list is fetched again for every general, and
                                        // handing out stops as soon as it is empty. Each command
                                        // gets a random entry from it.
                                        for (int g = 0; g < chosen.length && (targets = filterIndices(false, 3, city + 1, 6, true,
                                                true, 0, null, true)).length >= 1; g++) {
                                            applyEffect(6, new int[]{generals[chosen[g]], targets[nextRandom(targets.length)], info[0], city});
                                        }
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    pickIndices(generals);
                                    int idle = 0;
                                    break;
                                }
                            case 6:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            int rate;
                                            int turns;
                                            // The rate > 0 test keeps the turn count from dividing
                                            // by zero. For example, field 7 = 200 and field 6 = 50
                                            // give rate 10, and field 3 = 1000 then gives 1000 /
                                            // 10 / 10 = 10 turns. The command is only issued when
                                            // that count is below the city's field 5.
                                            if ((rate = accessField(city, 7, null, false) * fieldValue(generals[chosen[g]], 6, null, false) / 1000) > 0
                                                    && (turns = accessField(city, 3, null, false) / 10 / rate) < accessField(city, 5, null, false)) {
                                                applyEffect(4, new int[]{generals[chosen[g]], city, turns});
                                            }
                                        }
                                    }
                                    break;
                                }
                            case 7:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            int shortfall;
                                            // The command only goes out for a field 7 below 10000.
                                            // For example, 7500 asks for 2500.
                                            if ((shortfall = 10000 - fieldValue(generals[chosen[g]], 7, null, false)) > 0) {
                                                applyEffect(12, new int[]{generals[chosen[g]], shortfall, city});
                                            }
                                        }
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int[] chosen;
                                    if ((chosen = pickIndices(generals)).length > 0) {
                                        for (int g = 0; g < chosen.length; g++) {
                                            applyEffect(11, new int[]{generals[chosen[g]], city});
                                        }
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    pickIndices(generals);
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

	protected byte mode = 0;
	// Column types for the grid panel; entry 0 selects the table kind.
	byte[] extraData;
	private boolean bExit;

	// Switches the sub-state flag in state[6] and forces a full redraw.
	private void resetPhase(int phase, int step) {
		// setupMode runs only when leaving a nonzero sub-state, not on every call with phase 0.
		if(phase == 0 && this.state[6] != 0) {
			this.state[6] = 0;
			this.setupMode(step);
		}

		if(phase == 1 && this.state[6] == 0) {
			this.state[6] = 1;
		}

		// 127 sets all seven low flags, even when the phase did not change.
		this.redrawFlags = 127;
	}

	// Switches to screen step and prepares what its painter and key handler read.
	final void runStep(int step, int arg) {
		// The HUD layer (sprites), the strategy-map layer and the portraits are loaded
		// by no other line; a battle releases all three.
		if(this.sprites.size() == 0) {
			this.view.loadLayer(6, this.sprites, true);
			this.view.loadLayer(7, this.pieces, true);
			this.persistVectors(true, true);
		}
		this.packedByte(0, step, true);
		this.redrawFlags = 127;
		// The key that switched screens is used up; the new screen must not see it again (-6
		// from screens 4 and 5 would start the campaign on screen 1).
		this.view.clearInput();
		// The map screens clip to {left, top, right, bottom} between the two bars. Screens 7, 8 and
		// 10 draw their tabs from x 45 and y 70, below the portrait header.
		if(step == 9 || step == 14) {
			this.state = new short[]{0, 14, GameCanvas.screenWidth, 137, 0, 0, 0};
		} else {
			this.state = new short[]{45, 70, (short)(GameCanvas.screenHeight - 100), 0, 0, 0, 0};
		}
		if(step < 6 || step == 7) {
			this.packedByte(3, 0, true);
		}
		switch(step) {
		case 0:
			// A new game: the cursor on the first lord, each lord's city count next to it, and the
			// new lord with troop type 1, 80 in fields 5 and 6 and a pool of 30 points. counter[2]
			// holds only the pool until the campaign starts.
			this.packedByte(1, 0, true);
			for(int i = 0; i < 6; i++) {
				this.bytes[i] = (byte)this.filterIndices(true, 1, i + 1, 0, false, false, 0, null, false).length;
			}
			this.counter[2] = 30;
			this.fieldValue(148, 4, new int[]{1}, true);
			this.fieldValue(148, 5, new int[]{80}, true);
			this.fieldValue(148, 6, new int[]{80}, true);
			break;
		case 1:
			// The player plays the new lord: lord 7, led by 148.
			this.packedByte(1, 6, true);
			this.fieldValue(148, 1, new int[]{7}, true);
			break;
		case 6:
			// The cities the new lord may start in: the unowned ones and the one already chosen
			// (owner 7, marked). Columns: owner, gold, food, population, soldiers.
			int[] cities = this.filterIndices(true, 0, 0, 0, false, false, 1, new int[]{1, 2, 3, 4, 5, 6}, false);
			this.grid = new int[cities.length][2];
			for(int i = 0; i < cities.length; i++) {
				this.grid[i][0] = cities[i];
				this.grid[i][1] = this.accessField(cities[i], 1, null, false) == 7 ? 1 : 0;
			}
			this.cursorData = new byte[]{0, 0, 1, 4, 6, 8};
			this.auxShortsA = new short[2];
			break;
		case 8:
			// City arg with its generals. Columns: strength, intelligence, troops, troop type,
			// loyalty, stamina, status. Stats show for the player's cities and scouted ones, as on
			// the map.
			this.state[4] = (short)arg;
			int[] generals = this.filterIndices(false, 3, arg + 1, 0, false, false, 0, null, false);
			this.grid2 = new int[generals.length][2];
			for(int i = 0; i < generals.length; i++) {
				this.grid2[i][0] = generals[i];
			}
			this.items[0] = 0;
			this.items[1] = 0;
			this.extraData = new byte[]{1, 4, 5, 6, 3, 1, 7, 9};
			this.moved = this.accessField(arg, 1, null, false) - 1 == this.packedByte(1, 0, false) || this.cellFlags[arg] > 0;
			break;
		case 9:
			// The lord choice ends here: the campaign starts in month 1 of 190 with the player's
			// turn and the cursor on the leader's city. The point pool leaves counter[2], and the
			// command box (packedByte(3), 0..3) leaves the hub's option.
			if(this.bExit) {
				this.bExit = false;
				this.direction = (byte)(this.packedByte(1, 0, false) + 1);
				this.packedByte(3, 0, true);
				this.counter[2] = 0;
				this.packedByte(4, 190, true);
				this.packedByte(5, 1, true);
				this.bounds[2] = (short)Math.max(0, this.fieldValue(this.tableValue(this.direction, 0, false), 3, null, false) - 1);
			}
			// The map is record 0: only with map 0 loaded does clampView leave bounds[2..5] (cursor
			// city, info panel, page) alone. A load enters 9, a battle its own record.
			if(this.packedByte(2, 0, false) != 0) {
				this.tryEnter(0, (byte)-1);
			}
			this.cursor = this.points;
			this.bounds[3] = 0;
			short[] pos = new short[2];
			this.getText(this.bounds[2], pos, null, false);
			this.clampView(pos[0], pos[1], false, false, this.state);
			// A negative direction ends the turn of the lord it names and hands it to the next one,
			// one lord a frame (handleMoveKey negates a positive one that is not the player's).
			// After the last lord a month passes.
			if(this.direction <= 0) {
				int lord = 1 - this.direction;
				if(lord > (this.packedByte(1, 0, false) == 6 ? 7 : 6)) {
					lord = 1;
					int month = this.packedByte(5, 0, false) % 12 + 1;
					if(month == 1) {
						this.packedByte(4, this.packedByte(4, 0, false) + 1, true);
					}
					this.packedByte(5, month, true);
					this.decayTimers();
					this.updateStats();
					// 0: the player's lord dropped out; 1: it is the only one left.
					if(this.countAlive() <= 1) {
						this.exitRequested = true;
						return;
					}
				}
				this.direction = (byte)lord;
				// For the player's own lord planTurn runs only the delegated cities.
				if(this.tableValue(lord, 0, false) >= 0) {
					String report = this.planTurn(lord);
					if(report != null) {
						this.view.showText(report, null, DEFAULT_SIZE);
					}
				}
			}
			// The attacks planTurn queued on the player's cities are fought one at a time, the
			// player defending: the end of each battle enters 9 again and starts the next. A city
			// the player lost meanwhile is no longer attacked.
			while(this.pending.size() > 0) {
				Attack a = (Attack)this.pending.elementAt(0);
				this.pending.removeElementAt(0);
				if(this.accessField(a.targetCity, 1, null, false) == this.packedByte(1, 0, false) + 1) {
					this.initRenderer(a.targetCity, a.sourceCity, a.generals, a.forces);
					break;
				}
			}
			break;
		case 10:
			// Back on the command pages at the page and row the '*' callers left in bounds[4] and
			// bounds[3]. No portrait header here.
			this.state[1] = 26;
			this.state[2] = (short)(GameCanvas.screenHeight - 56);
			this.packedByte(3, this.bounds[4], true);
			this.state[3] = this.bounds[3];
			this.setupMode(this.bounds[4]);
			break;
		case 14:
			// The march set up on page 2 row 0: the ticked generals, the gold and food
			// (counts2[1], counts2[2]) and the target city counts2[0]. tick() moves it on.
			this.auxInts2 = new int[this.countActiveRows(this.grid)];
			for(int i = 0, j = 0; i < this.grid.length; i++) {
				if(this.grid[i][1] != 0) {
					this.auxInts2[j++] = this.grid[i][0];
				}
			}
			this.auxInts1 = new int[]{this.counts2[1], this.counts2[2]};
			this.auxBytes = new byte[]{(byte)this.counts2[0]};
			this.auxShorts = new short[1];
			break;
		default:
			break;
		}
	}

	// Handles keys while moving the cursor over the board.
	private void handleMoveKey(int key) {
		this.playMusic(0);
		// If the direction without its sign does not match the current slot plus one, the key is
		// not handled. The direction is negated, step 9 runs, and the input stays uncleared.
		if(Math.abs(this.direction) != this.packedByte(1, 0, false) + 1) {
			this.direction = (byte)(-this.direction);
			this.runStep(9, -1);
		} else {
			this.redrawFlags |= 1;
			boolean flag = false;
			int value = this.packedByte(3, 0, false);
			switch(key) {
			case -7:
				// state[4] selects cursor movement when 0 and changes index 3 when 1.
				this.state[4] = (short)((this.state[4] + 1) % 2);
				this.redrawFlags = 127;
				break;
			case -6:
			case -5:
			case 53:
				if(this.direction == this.accessField(this.bounds[2], 1, null, false)) {
					this.bounds[4] = (short)value;
					this.runStep(10, -1);
				} else {
					this.redrawFlags = 127;
					this.bounds[3] = (short)((this.bounds[3] + 1) % 2);
					// moved holds when the cell's value minus one equals the current slot, or
					// otherwise when its flag is positive.
					this.moved = this.accessField(this.bounds[2], 1, null, false) - 1 == this.packedByte(1, 0, false);
					if(!this.moved) {
						this.moved = (this.cellFlags[this.bounds[2]] > 0);
					}

					this.view.clearInput();
				}
				break;
			case -4:
			case 54:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 1);
						flag = true;
					}
				} else {
					// Left and right switch pairs by two, wrapping within 0..3. For example, 3
					// becomes 5 and then 1.
					value += 2;
					if(value > 3) {
						value -= 4;
					}

					this.packedByte(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -3:
			case 52:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 3);
						flag = true;
					}
				} else {
					value -= 2;
					if(value < 0) {
						value += 4;
					}

					this.packedByte(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -2:
			case 56:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 0);
						flag = true;
					}
				} else {
					// Up and down toggle within the pairs {0,1} and {2,3}: 0 goes to 1, 1 to 0, 2
					// to 3 and 3 to 2.
					++value;
					if(value > 3) {
						value = 2;
					} else if(value == 2) {
						value = 0;
					}

					this.packedByte(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -1:
			case 50:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 2);
						flag = true;
					}
				} else {
					// This gives the same in-pair toggle as the up key.
					--value;
					if(value < 0) {
						value = 1;
					} else if(value == 1) {
						value = 3;
					}

					this.packedByte(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case 42:
				this.runStep(8, this.bounds[2]);
				// state[5] records the step that the back key in the select and grid handlers runs
				// again.
				this.state[5] = 9;
				break;
			default:
				break;
			}

			if(this.bounds[3] == 0) {
				if(flag) {
					short[] temp = new short[4];
					this.getText(this.bounds[2], temp, null, false);
					this.bounds[0] = temp[0];
					this.bounds[1] = temp[1];
					// The cell box is 12 by 10 after the shift by bounds[6] and bounds[7]. A view
					// from 0 to 200 wide gives an inner band from 50 to 150.
					temp[0] += this.bounds[6];
					temp[1] += this.bounds[7];
					temp[2] = (short)(temp[0] + 12);
					temp[3] = (short)(temp[1] + 10);
					// Inner half of the visible area; scroll only when the cursor leaves it.
					short[] rect = new short[]{(short)(this.state[0] + (this.state[2] - this.state[0]) / 4), (short)(this.state[1] + (this.state[3] - this.state[1]) / 4), (short)(this.state[2] - (this.state[2] - this.state[0]) / 4), (short)(this.state[3] - (this.state[3] - this.state[1]) / 4)};
					if(!GameCanvas.intersects(rect, temp)) {
						this.clampView(this.bounds[0], this.bounds[1], false, false, this.state);
					}
				}

				this.redrawFlags |= 1;
			}

			// A key of 0 means no input, so nothing is cleared.
			if(key != 0) {
				this.view.clearInput();
			}

		}
	}

	private void handleSelectKey(int key) {
		switch(key) {
		case -6:
			this.runStep(this.state[5], -1);
			this.redrawFlags = 127;
			break;
		case -4:
		case 54:
			if(this.state[3] == 2) {
				if(this.state[6] == 1) {
					this.items[0]++;
					// The index stops two below the extraData length. With a length of 5 it stops
					// at 3.
					if(this.items[0] > this.extraData.length - 2) {
						this.items[0] = (short)(this.extraData.length - 2);
					}
				} else {
					// The first right press only enters the sub-state and does not advance the
					// index.
					this.state[6] = 1;
				}

				this.redrawFlags |= 1;
			}
			break;
		case -3:
		case 52:
			if(this.state[3] == 2) {
				if(this.state[6] == 1) {
					this.items[0]--;
					// Stepping left past the first item also leaves the sub-state, so a later
					// right press must re-enter it before counting.
					if(this.items[0] < 0) {
						this.items[0] = 0;
						this.state[6] = 0;
					}
				}

				this.redrawFlags |= 1;
			}
			break;
		case -2:
		case 56:
			if(this.state[3] == 2 && this.state[6] == 1) {
				this.items[1]++;
				// When grid2 is empty the upper bound is -1, so the index falls back to 0.
				if(this.items[1] > this.grid2.length - 1) {
					this.items[1] = (short)(this.grid2.length - 1);
					if(this.items[1] < 0) {
						this.items[1] = 0;
					}
				}
			} else {
				this.state[3]++;
				if(this.state[3] > 2) {
					this.state[3] = 0;
				}
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			if(this.state[3] == 2 && this.state[6] == 1) {
				this.items[1]--;
				if(this.items[1] < 0) {
					this.items[1] = 0;
				}
			} else {
				this.state[3]--;
				if(this.state[3] < 0) {
					this.state[3] = 2;
				}
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	private void handleOptionKey(int key) {
		int value = this.packedByte(3, 0, false);
		switch(key) {
		case -7:
			this.runStep(7, -1);
			this.state[4] = 148;
			this.state[5] = 1;
			this.redrawFlags = 127;
			break;
		case -6:
			this.bExit = true;
			this.runStep(9, -1);
			break;
		case -5:
		case 53:
			// Option indices do not map to steps in order: index 1 runs step 4 and index 2 runs
			// step 3.
			switch(value) {
			case 0:
				this.runStep(2, -1);
				break;
			case 1:
				this.runStep(4, -1);
				break;
			case 2:
				this.runStep(3, -1);
				break;
			case 3:
				this.runStep(5, -1);
				break;
			case 4:
				this.runStep(6, -1);
				break;
			default:
				break;
			}
			break;
		case -2:
		case 56:
			++value;
			if(value > 4) {
				value = 0;
			}

			this.packedByte(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--value;
			if(value < 0) {
				value = 4;
			}

			this.packedByte(3, value, true);
			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	// Moves through a 2x3 slot grid: left/right jump by three, up/down wrap within a column.
	private void handleSlotKey(int key) {
		int value = this.packedByte(1, 0, false);
		switch(key) {
		case -7:
			this.runStep(1, -1);
			break;
		case -6:
		case -5:
		case 53:
			this.bExit = true;
			this.runStep(9, -1);
			break;
		case -4:
		case 54:
			// This moves to the other column with a wrap of six. For example, 4 becomes 7 and then
			// 1.
			value += 3;
			if(value > 5) {
				this.packedByte(1, value - 6, true);
			} else {
				this.packedByte(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -3:
		case 52:
			value -= 3;
			if(value < 0) {
				this.packedByte(1, value + 6, true);
			} else {
				this.packedByte(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -2:
		case 56:
			// This wraps inside a column, so 2 goes to 0 and 5 goes to 3. The down key does the
			// reverse.
			++value;
			if(value > 5) {
				this.packedByte(1, 3, true);
			} else if(value == 3) {
				this.packedByte(1, 0, true);
			} else {
				this.packedByte(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--value;
			if(value == 2) {
				this.packedByte(1, 5, true);
			} else if(value < 0) {
				this.packedByte(1, 2, true);
			} else {
				this.packedByte(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	private void handleGridKey(int key) {
		int value = this.packedByte(3, 0, false);
		switch(key) {
		case -6:
			this.runStep(this.state[5], -1);
			this.redrawFlags = 127;
			break;
		case -4:
		case 54:
			// Right jumps eight ahead, and any result of 16 or more lands on 12. So both 8 and 12
			// end at 12.
			value += 8;
			if(value >= 16) {
				value = 12;
			}

			this.packedByte(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -3:
		case 52:
			value -= 8;
			if(value < 0) {
				value = 0;
			}

			this.packedByte(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -2:
		case 56:
			// Cycling state[3] over 0..3 also resets index 3 to 0.
			++this.state[3];
			this.packedByte(3, 0, true);
			if(this.state[3] > 3) {
				this.state[3] = 0;
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--this.state[3];
			this.packedByte(3, 0, true);
			if(this.state[3] < 0) {
				this.state[3] = 3;
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

    /**
     * counts2 holds the staged values of the multi-step dialogs. A negative slot means that step
     * is not done yet, and each confirm fills the first negative slot in the order the handler
     * tests them. Typed amounts are built one decimal digit at a time.
     */
    int[] counts2;

    short[] codes;
    /**
     * Closed and set to null when dirty2 is turned off on page 3.
     */
    Player musicPlayer;
    // Id of the track playMusic started last, -1 when stopped; GameCanvas resumes it after a pause.
    int currentMusic = -1;

    // Starts track id on musicPlayer; -1 stops the music.
    final void playMusic(int id)
    {
        if ( id < 0 )
        {
            if ( musicPlayer != null )
            {
                musicPlayer.close();
                musicPlayer = null;
            }
            currentMusic = -1;
            return;
        }
        // Nothing while music is off or the track already plays.
        if ( !dirty2 || (id == currentMusic && musicPlayer != null) )
        {
            return;
        }
        try
        {
            if ( musicPlayer != null )
            {
                musicPlayer.close();
            }
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/music").append(id).append(".mid").toString()), "audio/midi");
            // Kept even if start fails (no sound device), so a key on the map does not retry.
            currentMusic = id;
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch (Exception e)
        {
        }
    }

    /*
    * Board holds the menu state that handleKey edits: two selectable tables (grid and altTable) with
    * their cursors, the staged values in counts2, the text tables the menu lines come from, and the
    * music player that the last menu page switches off.
    */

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
                                    // do nothing and the dialog stays open.
                                    if (counts2[0] > 0)
                                    {
                                        // Effect 2 receives the whole counts2 array: amount, mode,
                                        // counts2[2] and the row id.
                                        applyEffect( 2, counts2 );
                                        String text = getString(counts2[3]) + " " + view.lineAt(texts[0][4 + page], state[3]);
                                        view.showText(text, null, DEFAULT_SIZE);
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
                                    if ( grid.length <= 0 )
                                    {
                                        resetPhase( (state[6] + 1) % 2, page);
                                        redrawFlags = 127;
                                        view.clearInput();
                                        return;
                                    }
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
                                // Steps down by 1000 and stops at 0. While the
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
                                            if ( counts2[1] < 0 )
                                            {
                                                counts2[1] = 0;
                                            }
                                        } else if ( counts2[2] > 0 )
                                        {
                                            counts2[2] -= 1000;
                                            if ( counts2[2] < 0 )
                                            {
                                                counts2[2] = 0;
                                            }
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
                                        // No player after off, on and off again on this page.
                                        if ( musicPlayer != null )
                                        {
                                            musicPlayer.close();
                                        }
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
                                    // On confirmation the three lists are emptied, layer 1 is reloaded
                                    // from mainLayer and view.state becomes 100; a refusal leaves the menu.
                                    if (view.confirm(view.lineAt(view.strings[7], 0)))
                                    {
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

    
    private int[] auxInts2;
    protected short[] coords;

    /**
     * Carries out command kind for the general in args; kinds 5, 6 and 9 report success. Every
     * order marks its general busy with status kind + 1 (field 10, which keeps him out of the
     * command lists) for field 11 more months, counted down by decayTimers, and costs 10 stamina
     * (field 8), which decayTimers gives back when the status clears.
     */
    final boolean applyEffect(int kind, int[] args) {
        // Trade (kind 2) gets counts2 = {amount, mode, price, general, city}.
        final int general = (kind == 2) ? args[3] : args[0];
        boolean done = true;
        int months = 0;
        switch (kind) {
            case 0:
            case 1:
                // 100 gold raise commerce (city field 6) or agriculture (field 4) by a fifth of
                // the general's field 6
                this.addToCity(args[1], 2, -100);
                this.addToCity(args[1], (kind == 0) ? 6 : 4, this.fieldValue(general, 6, null, false) / 5);
                break;
            case 2:
                // Mode 0 sells amount food, mode 1 spends amount gold; each 10 given bring price of
                // the other.
                if (args[1] == 0) {
                    this.addToCity(args[4], 5, -args[0]);
                    this.addToCity(args[4], 2, args[0] * args[2] / 10);
                } else {
                    this.addToCity(args[4], 2, -args[0]);
                    this.addToCity(args[4], 5, args[0] * args[2] / 10);
                }
                break;
            case 3:
                // The spy is away 3 months; the target city's stats show on the map as long.
                months = 3;
                this.cellFlags[args[1]] = (byte) months;
                break;
            case 4:
                // each 100 food given raise the people's loyalty (city field 3) by 1
                this.addToCity(args[1], 5, -args[2]);
                this.addToCity(args[1], 3, args[2] / 100);
                break;
            case 5: {
                // Brings a free general (field 1 == 0) from another city into this one, where
                // recruiting (kind 6) finds him; args[2] receives his id.
                final int[] found = this.filterIndices(false, 1, 0, 0, false, false, 3, new int[]{args[1] + 1}, true);
                done = found.length > 0 && this.nextRandom(100) < this.fieldValue(general, 6, null, false);
                if (done) {
                    args[2] = found[this.nextRandom(found.length)];
                    this.fieldValue(args[2], 3, new int[]{args[1] + 1}, true);
                }
                break;
            }
            case 6:
                // the free or captive general args[1] joins lord args[2]
                done = this.nextRandom(100) < this.fieldValue(general, 6, null, false);
                if (done) {
                    this.fieldValue(args[1], 1, new int[]{args[2]}, true);
                }
                break;
            case 7:
                // 100 gold raise the general's loyalty (field 2) by 10
                this.addToCity(args[1], 2, -100);
                this.addToGeneral(general, 2, 10);
                break;
            case 8:
                // troop type (field 4, 1..3) from line args[2] of strings[13]
                this.fieldValue(general, 4, new int[]{args[2] + 1}, true);
                break;
            case 9:
                // Another lord's general args[1] whose loyalty (field 2) the roll reaches moves to
                // city args[2] and serves lord args[3].
                done = this.nextRandom(100) >= this.fieldValue(args[1], 2, null, false);
                if (done) {
                    this.fieldValue(args[1], 1, new int[]{args[3]}, true);
                    this.fieldValue(args[1], 3, new int[]{args[2] + 1}, true);
                }
                break;
            case 10:
                // The march arrives in city args[1] with gold args[2] and food args[3] from city
                // args[4]; an empty city passes to the marching lord.
                if (this.accessField(args[1], 1, null, false) == 0) {
                    this.accessField(args[1], 1, new int[]{this.accessField(args[4], 1, null, false)}, true);
                }
                this.fieldValue(general, 3, new int[]{args[1] + 1}, true);
                this.addToCity(args[4], 2, -args[2]);
                this.addToCity(args[1], 2, args[2]);
                this.addToCity(args[4], 5, -args[3]);
                this.addToCity(args[1], 5, args[3]);
                break;
            case 11: {
                // A hundredth of the people (field 7) become soldiers (field 9), at 1 gold for
                // 10 as far as the gold goes.
                final int men = Math.min(this.accessField(args[1], 7, null, false) / 100, this.accessField(args[1], 2, null, false) * 10);
                this.addToCity(args[1], 7, -men);
                this.addToCity(args[1], 9, men);
                this.addToCity(args[1], 2, -men / 10);
                break;
            }
            case 12: {
                // Moves args[1] soldiers (negative: back) from the city's reserve (field 9) to
                // the general's troops (field 7, 0..10000); the computer lords ask for more than
                // the reserve may hold.
                final int troops = this.fieldValue(general, 7, null, false);
                final int moved = this.addToGeneral(general, 7, Math.min(args[1], this.accessField(args[2], 9, null, false))) - troops;
                this.addToCity(args[2], 9, -moved);
                break;
            }
            case 13:
                // the general's troops patrol: each 1000 raise the people's loyalty by 1
                this.addToCity(args[1], 3, this.fieldValue(general, 7, null, false) / 1000);
                break;
            default:
                break;
        }
        this.fieldValue(general, 10, new int[]{kind + 1}, true);
        this.fieldValue(general, 11, new int[]{months}, true);
        this.addToGeneral(general, 8, -10);
        return done;
    }

    // Adds amount to field of city and returns the stored, clamped value.
    private int addToCity(int city, int field, int amount) {
        final int[] value = {this.accessField(city, field, null, false) + amount};
        this.accessField(city, field, value, true);
        return value[0];
    }

    // Adds amount to field of general id and returns the stored, clamped value.
    private int addToGeneral(int id, int field, int amount) {
        final int[] value = {this.fieldValue(id, field, null, false) + amount};
        this.fieldValue(id, field, value, true);
        return value[0];
    }

    /**
     * Advances only when counter[0] % 4 is 0 or 1, so half as often as the counter steps. Ends
     * once the step count passes (screenWidth - 8) / 10, e.g. 176 px gives 16, so it finishes on
     * step 17.
     */
    private void tick() {
        if (this.counter[0] % 4 < 2) {
            this.auxShorts[0]++;
            if (this.auxShorts[0] > (GameCanvas.screenWidth - 8) / 10) {
                this.view.redraw();
                final byte current = (byte)this.accessField(this.bounds[2], 1, null, false);
                final byte target;
                // Restarts the renderer only if the target's field is positive and differs from
                // the current one. Otherwise the pending effects are applied and the sequence
                // ends.
                if ((target = (byte)this.accessField(this.auxBytes[0], 1, null, false)) > 0 && current != target) {
                    this.view.redraw();
                    this.initRenderer(this.auxBytes[0], this.bounds[2], this.auxInts2, this.auxInts1);
                }
                else {
                    this.view.redraw();
                    for (int i = 0; i < this.auxInts2.length; ++i) {
                        // Only the first entry gets the two auxInts1 values; the rest pass 0.
                        this.applyEffect(10, new int[] { this.auxInts2[i], this.auxBytes[0], (i == 0) ? this.auxInts1[0] : 0, (i == 0) ? this.auxInts1[1] : 0, this.bounds[2] });
                    }
                    // The aux arrays are null from here on, so tick would throw until they are
                    // assigned again.
                    this.auxInts2 = null;
                    this.auxBytes = null;
                    this.auxInts1 = null;
                    this.auxShorts = null;
                    this.runStep(9, -1);
                }
            }
        }
        this.redrawFlags = Byte.MAX_VALUE;
    }
    
    /**
     * auxShortsA[0] is a column cursor clamped to 0..cursorData.length - 2. auxShortsA[1] is a row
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
                this.grid[this.auxShortsA[1]][1] = 1;
                final int[] values = { 7 };
                this.accessField(this.grid[this.auxShortsA[1]][0], 1, values, true);
                // Stores the selected row's id plus one.
                values[0] = this.grid[this.auxShortsA[1]][0] + 1;
                this.fieldValue(148, 3, values, true);
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -7: {
                this.runStep(8, this.grid[this.auxShortsA[1]][0]);
                this.state[4] = (short)this.grid[this.auxShortsA[1]][0];
                this.state[5] = 6;
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -6: {
                this.runStep(1, -1);
                this.packedByte(3, 4, true);
                // Releases the list state. Any later key here would throw until it is rebuilt.
                this.grid = null;
                this.auxShortsA = null;
                this.cursorData = null;
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -4: {
                ++this.auxShortsA[0];
                if (this.auxShortsA[0] > this.cursorData.length - 2) {
                    this.auxShortsA[0] = (short)(this.cursorData.length - 2);
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -3: {
                --this.auxShortsA[0];
                if (this.auxShortsA[0] < 0) {
                    this.auxShortsA[0] = 0;
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -2: {
                ++this.auxShortsA[1];
                if (this.auxShortsA[1] > this.grid.length - 1) {
                    this.auxShortsA[1] = (short)(this.grid.length - 1);
                }
                this.redrawFlags = Byte.MAX_VALUE;
                break;
            }
            case -1: {
                --this.auxShortsA[1];
                if (this.auxShortsA[1] < 0) {
                    this.auxShortsA[1] = 0;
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
    
    private void handleTacticKey(final int key) {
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
    
    private void handleFormationKey(final int key) {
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

    // Runs one frame of the game with the key read; returns true when the campaign is over.
    final boolean update(int key) {
        this.counter[0]++;
        if (this.busy) {
            // A load (title or page 3) leaves busy set and the saved screen stale: back to the map.
            this.runStep(9, -1);
            this.busy = false;
        } else if (this.fieldValue(148, 4, null, false) == 0) {
            // A new game: resetDefaults cleared counters, so the new lord has no troop type yet
            // (its setter never stores 0). The lord choice comes first.
            this.runStep(0, -1);
        }
        switch (this.packedByte(0, 0, false)) {
            case 0:
                this.handleSlotKey(key);
                break;
            case 1:
                this.handleOptionKey(key);
                break;
            case 2:
                this.handleDigitKey(key);
                break;
            case 3:
                this.handleValueKey(key);
                break;
            case 4:
                this.handleFormationKey(key);
                break;
            case 5:
                this.handleTacticKey(key);
                break;
            case 6:
                this.handleListKey(key);
                break;
            case 7:
                this.handleGridKey(key);
                break;
            case 8:
                this.handleSelectKey(key);
                break;
            case 9:
                this.handleMoveKey(key);
                break;
            case 10:
                this.handleKey(key);
                break;
            case 12:
                this.battle.processKeyAction(key);
                break;
            case 14:
                this.tick();
                break;
        }
        // GameCanvas.run does not repaint in game; paint clears the flags.
        if (this.redrawFlags != 0) {
            this.view.redraw();
        }
        // Set by the turn cycle in runStep(9) when the campaign is over.
        if (this.exitRequested) {
            this.exitRequested = false;
            return true;
        }
        return false;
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
                drawGridPanel(graphics);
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
                this.view.drawLayerSprite(graphics, this.pieces, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
                break;
            }
            case 12: {
                if (this.packedByte(2, 0, false) > 0) {
                    this.battle.paint(graphics);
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
                GameCanvas.drawShadowText(items[i], 45 - this.view.font.stringWidth(items[i]) - 2, top + i * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 9737364, 0);
            }
        }
        // Frame style 7 marks focus. Without showFocus the frame is always style 2, but the
        // selected tab is still drawn as focused below.
        if (showFocus) {
            if (!focused) {
                this.view.drawFrame(graphics, 45, top, GameCanvas.screenWidth - 50, height, 0, 2, this.sprites);
            }
            else {
                this.view.drawFrame(graphics, 45, top, GameCanvas.screenWidth - 50, height, 0, 7, this.sprites);
            }
        }
        else {
            this.view.drawFrame(graphics, 45, top, GameCanvas.screenWidth - 50, height, 0, 2, this.sprites);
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
                GameCanvas.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 14605532, 0);
            }
            else {
                GameCanvas.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 9737364, 0);
            }
        }
        else {
            this.view.drawLayerSprite(graphics, this.sprites, 45, top + selected * rowHeight + 4, 5, 0, null);
            GameCanvas.drawShadowText(items[selected], 45 - this.view.font.stringWidth(items[selected]) - 2, top + selected * rowHeight + 4 + (23 - this.view.font.getHeight()) / 2, graphics, 14605532, 0);
        }
    }


	// Draws the game's screens: the scrolling grid panel, badges and icon rows,
	// the summary and detail views, and the mode and tab layouts.

	final void drawGrid(Graphics graphics, int x, int y, int w, int h,
			int[][] rows, int colOffset, int rowOffset, byte[] colTypes, boolean focused) {
		// Column scroller over an item list: a name column on the left,
		// then one column per field chosen by colTypes.
		int left = x;
		int top = y;
		int width = w;
		int height = h;
		short bounds[] = {
			(short)left, (short)top, (short)(left + width), (short)(top + height)
		};
		graphics.setClip(left, top, width, height);
		graphics.setColor(5050884);
		graphics.fillRect(left - 2, top - 2, width + 4, height + 4);
		// Initial reserve is twice the width of one wide glyph plus 10 pixels. A column is only
		// started while this much room remains to its right.
		int reserveW = 2 * view.font.stringWidth("\u540d") + 10;
		graphics.setClip(left, top, width, height);
		x += 5;
		GameCanvas.drawShadowText("" + countActiveRows(rows), x, y, graphics, focused ? 14605532 : 9737364, 0);
		int markY = y + view.lineHeight + 4;
		int rowSlot = 0;
		// Marker column: one slot per visible row. A sprite appears only when that row's second
		// field is positive.
		while(markY < y + h) {
			graphics.setClip(left, top, width, height);
			graphics.setColor(0);
			graphics.fillRect(x - 2, markY + 2, 15, view.lineHeight - 1);
			if(rows != null && rows.length > rowSlot + rowOffset && rows[rowSlot + rowOffset][1] > 0)
				view.drawLayerSprite(graphics, sprites,
					x - 4, markY + (view.lineHeight - 7) / 2, 7, 0, bounds);
			markY += view.lineHeight + 4;
			rowSlot++;
		}
		graphics.setClip(left, top, width, height);
		x += 20;
		// colTypes[0] picks both the name column's heading and how names are resolved: 0 goes
		// through getText, anything else through getString.
		short nameBox[] = view.drawLabel(x, y, graphics, 3, (short)-1, false,
			(colTypes[0] == 0 ? view.lineAt(view.strings[12], 2) : view.lineAt(view.strings[9], 5)) + "\u3000");
		int nameY = y + nameBox[3];
		int nameRow = 0;
		while(nameY < y + h) {
			graphics.setClip(left, top, width, height);
			graphics.setColor(0);
			// The first visible row is filled in a different colour from the rows below it.
			if(nameRow == 0)
				graphics.setColor(12525600);
			graphics.fillRect(x - 4, nameY, nameBox[2] + 8, nameBox[3] - 1);
			if(rows != null && rows.length > nameRow + rowOffset) {
				String s;
				if(colTypes[0] == 0)
					s = getText(rows[nameRow + rowOffset][0], null, null, true);
				else
					s = getString(rows[nameRow + rowOffset][0]);
				GameCanvas.drawShadowText(s, x - 4, nameY + (nameBox[3] - view.font.getHeight()) / 2, graphics,
					focused ? 14605532 : 9737364, 0);
			}
			nameY += nameBox[3];
			nameRow++;
		}
		int cellX = x + nameBox[2] + 10;
		int ci = 0;
		// Columns are laid out left to right until the next one would cut into reserveW, which is
		// recomputed after each column for the column that follows it.
		while(cellX < left + width - reserveW) {
			graphics.setClip(left, top, width, height);
			// Entries from index 1 on are the columns, so the loop also stops when colOffset has
			// scrolled past the last one.
			if(colTypes.length - 1 < ci + colOffset + 1)
				break;
			// A cell is at least as wide as the first caption. Numeric types widen it to their
			// widest sample value, e.g. "1000000" for types 1, 4 and 6 in kind 0.
			int minTextW = view.font.stringWidth(view.lineAt(view.strings[15], 0));
			{
				int j = 0;
				if(colTypes[0] == 0)
					switch(colTypes[ci + colOffset + 1] + 1) {
					case 1: // '\001'
						j = 48;
						break;
	
					case 2: // '\002'
					case 5: // '\005'
					case 7: // '\007'
						j = view.font.stringWidth("1000000");
						break;
	
					case 3: // '\003'
					case 4: // '\004'
					case 6: // '\006'
						j = view.font.stringWidth("999");
						break;
	
					case 9: // '\t'
						j = view.font.stringWidth("200000");
						break;
					}
				else
					switch(colTypes[ci + colOffset + 1] + 1) {
					case 1: // '\001'
					case 3: // '\003'
						j = 48;
						break;
	
					case 2: // '\002'
					case 5: // '\005'
					case 6: // '\006'
					case 8: // '\b'
					case 9: // '\t'
						j = view.font.stringWidth("999");
						break;
	
					case 7: // '\007'
						j = view.font.stringWidth("10000");
						break;
					}
				if(j > minTextW)
					minTextW = j;
			}
			short box[];
			// Types 0 to 10 use the table's own caption list. From 11 on, (t - 11) / 16 picks the
			// list and (t - 11) % 16 the index, e.g. type 13 gives strings[11] index 2 and type 27
			// gives strings[10] index 0.
			if(colTypes[ci + colOffset + 1] + 1 < 12)
				box = view.drawTextBox(cellX, y, minTextW, graphics, colTypes[0] == 0 ? 
				view.lineAt(view.strings[15], colTypes[ci + colOffset + 1]) : 
				view.lineAt(view.strings[12], colTypes[ci + colOffset + 1]), false, 6, null, sprites);
			else
				box = view.drawTextBox(cellX, y, minTextW, graphics, (colTypes[ci + colOffset + 1] - 11) / 16 == 0 ? 
				view.lineAt(view.strings[11], (colTypes[ci + colOffset + 1] - 11) % 16) : 
				view.lineAt(view.strings[10], (colTypes[ci + colOffset + 1] - 11) % 16), false, 6, null, sprites);
			int textY = y + box[3];
			for(int ri = 0; textY < y + h; ri++) {
				graphics.setClip(left, top, width, height);
				graphics.setColor(0);
				if(ri == 0)
					graphics.setColor(12525600);
				graphics.fillRect(cellX - 4, textY, box[2] + 8, box[3] - 1);
				if(rows != null && rows.length > ri + rowOffset) {
					String s;
					if(colTypes[0] == 0) {
						switch(colTypes[ci + colOffset + 1] + 1) {
						case 1: // '\001'
						{
							int k;
							// In kind 0 a stat of 0 is shown as 10. Values 1 to 7 resolve to a
							// name through tableValue, and the rest index strings[16].
							if((k = accessField(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false)) == 0)
								k = 10;
							switch(k) {
							case 1: // '\001'
							case 2: // '\002'
							case 3: // '\003'
							case 4: // '\004'
							case 5: // '\005'
							case 6: // '\006'
							case 7: // '\007'
								s = getString(tableValue(k, 0, false));
								break;
							default:
								s = view.lineAt(view.strings[16], k);
								break;
							}
							break;
						}
	
						case 8: // '\b'
							s = getString(rows[ri + rowOffset][0]);
							break;
	
						default:
							s = "" + 
							accessField(rows[ri + rowOffset][0], colTypes[ci + colOffset + 1] + 1, null, false);
							break;
						}
					} else {
						switch(colTypes[ci + colOffset + 1] + 1) {
						case 1: // '\001'
						{
							int k;
							// Unlike kind 0, a zero stat is not replaced here, so it indexes
							// strings[16] at 0.
							switch(k = accessField(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false)) {
							case 1: // '\001'
							case 2: // '\002'
							case 3: // '\003'
							case 4: // '\004'
							case 5: // '\005'
							case 6: // '\006'
							case 7: // '\007'
								s = getString(tableValue(k, 0, false));
								break;
							default:
								s = view.lineAt(view.strings[16], k);
								break;
							}
							break;
						}
	
						case 3: // '\003'
							s = getText(rows[ri + rowOffset][0], null, null, true);
							break;
	
						case 4: // '\004'
							// The stored value is 1-based, so 1 maps to label 0.
							s = view.lineAt(view.strings[13], fieldValue(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false) - 1);
							break;
	
						case 10: // '\n'
						{
							int i1 = fieldValue(rows[ri + rowOffset][0], 
							colTypes[ci + colOffset + 1] + 1, null, false);
							s = view.lineAt(view.strings[1], i1);
							break;
						}
	
						case 12: // '\f'
						case 13: // '\r'
						case 14: // '\016'
						case 15: // '\017'
						case 16: // '\020'
						case 17: // '\021'
						case 18: // '\022'
						case 19: // '\023'
						case 20: // '\024'
						case 21: // '\025'
						case 22: // '\026'
						case 23: // '\027'
						case 24: // '\030'
						case 25: // '\031'
						case 26: // '\032'
						case 27: // '\033'
						case 28: // '\034'
						case 29: // '\035'
						case 30: // '\036'
						case 31: // '\037'
						case 32: // ' '
						case 33: // '!'
						case 34: // '"'
						case 35: // '#'
						case 36: // '$'
						case 37: // '%'
						case 38: // '&'
						case 39: // '\''
						case 40: // '('
						case 41: // ')'
						case 42: // '*'
						case 43: // '+'
							// For these types the strings[11] entry is the value shifted by 16.
							s = view.lineAt(view.strings[11], fieldValue(rows[ri + rowOffset][0], 
							colTypes[ci + colOffset + 1] + 1, null, false) + 16);
							break;
	
						default:
							s = "" + 
							fieldValue(rows[ri + rowOffset][0], colTypes[ci + colOffset + 1] + 1, null, false);
							break;
						}
					}
					GameCanvas.drawShadowText(s, cellX - 4, textY + (box[3] - view.font.getHeight()) / 2, graphics,
						focused ? 14605532 : 9737364, 0);
				}
				textY += box[3];
			}
			// Width kept free on the right for the next column.
			if(colTypes.length - 1 >= ci + colOffset + 2) {
				// Starts from the caption width and grows to a wider sample value. If no column
				// follows, reserveW keeps its previous value.
				reserveW = view.font.stringWidth(view.lineAt(view.strings[15], 0));
				int j = 0;
				if(colTypes[0] == 0)
				switch(colTypes[ci + colOffset + 2] + 1) {
				case 1: // '\001'
					j = 48;
					break;
	
				case 2: // '\002'
				case 5: // '\005'
				case 7: // '\007'
					j = view.font.stringWidth("1000000");
					break;
	
				case 3: // '\003'
				case 4: // '\004'
				case 6: // '\006'
					j = view.font.stringWidth("999");
					break;
	
				case 9: // '\t'
					j = view.font.stringWidth("200000");
					break;
	
				default:
					break;
				}
				else
				switch(colTypes[ci + colOffset + 2] + 1) {
				case 2: // '\002'
				case 5: // '\005'
				case 6: // '\006'
				case 8: // '\b'
				case 9: // '\t'
					j = view.font.stringWidth("999");
					break;
	
				case 1: // '\001'
				case 3: // '\003'
					j = 48;
					break;
	
				case 7: // '\007'
					j = view.font.stringWidth("10000");
					break;
	
				default:
					break;
				}
				if(j > reserveW)
					reserveW = j;
			}
			cellX += box[2] + 10;
			ci++;
		}
		// Scroll arrows: left while columns are hidden on the left, right while colOffset has not
		// reached the last column.
		if(colOffset > 0)
			view.drawLayerSprite(graphics, view.uiLayer, left, top + height / 2, 2, 7, bounds);
		if(colOffset < colTypes.length - 2)
			view.drawLayerSprite(graphics, view.uiLayer, left + width, top + height / 2, 2, 6, bounds);
		if(rowOffset > 0)
			view.drawLayerSprite(graphics, view.uiLayer, left + width / 2, top, 2, 2, bounds);
		// A down arrow is shown while rows remain below the top one.
		if(rows != null && rowOffset < rows.length - 1)
			view.drawLayerSprite(graphics, view.uiLayer, left + width / 2, top + height, 2, 3, bounds);
	}
	
	final byte[] drawBadge(Graphics graphics, int encoded, int x, int y, int state, boolean packedLevel) {
		// Badge: ids below 100 use the first icon bank, ids from 100 on use the
		// second bank with frame encoded % 100.
		byte size[] = {
			34, 46
		};
		// Only states -1 and -2 draw a frame, in two colours. The two offset rectangles leave the
		// corners unfilled. Other states draw no frame.
		switch(state) {
		case -2: // '\uFFFE'
			graphics.setColor(8600320);
			graphics.fillRect(x - 1, y, size[0], size[1] - 2);
			graphics.fillRect(x, y - 1, size[0] - 2, size[1]);
			break;
	
		case -1: // '\uFFFF'
			graphics.setColor(13959168);
			graphics.fillRect(x - 1, y, size[0], size[1] - 2);
			graphics.fillRect(x, y - 1, size[0] - 2, size[1]);
			break;
		}
		// count packs five digits: bits 15-17, 12-14, 8-11, 4-7 and 0-3. For count = 0x12345 the
		// digits are 2, 2, 3, 4, 5.
		if(packedLevel) {
			// Ids 148 to 152 fall in the second bank with encoded / 147 == 1, so each digit is
			// drawn as the frame of its own sprite.
			drawBadge(graphics, 148, x, y, count >> 15 & 7, false);
			drawBadge(graphics, 149, x, y, count >> 12 & 7, false);
			drawBadge(graphics, 150, x, y, count >> 8 & 0xF, false);
			drawBadge(graphics, 151, x, y, count >> 4 & 0xF, false);
			drawBadge(graphics, 152, x, y, count & 0xF, false);
		} else
			switch(encoded / 100) {
			case 0: // '\0'
				view.drawLayerSprite(graphics, iconsA, x + 16, y + 22, encoded, -1, null);
				break;
	
			case 1: // '\001'
				// Ids 100 to 146 draw frame -1. From 147 to 199 the state is passed as the frame.
				// Ids of 200 or more draw no icon.
				switch(encoded / 147) {
				case 0: // '\0'
					view.drawLayerSprite(graphics, dataItems, x + 16, y + 22, encoded % 100, -1, null);
					break;
	
				case 1: // '\001'
					view.drawLayerSprite(graphics, dataItems, x + 16, y + 22, encoded % 100, state, null);
					break;
				}
				break;
			}
		// The overlay is drawn in every call, including each recursive digit call.
		view.drawLayerSprite(graphics, sprites, x, y, 6, -1, null);
		return size;
	}
	
	private void drawIconRow(Graphics graphics, byte[] icons, short hint, short hasStats) {
		// Screen frame with a centred row of icons and optional corner labels.
		graphics.setColor(5050884);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		view.drawFrame(graphics, 4, 6, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 10, 5050884, 1, view.uiLayer);
		view.drawLayerSprite(graphics, sprites, GameCanvas.screenWidth / 2, 0, 4, -1, null);
		// With no icons the corner labels are skipped as well.
		if(icons == null)
			return;
		// Icons are 16 px apart and centred. Four icons on a 176 px screen start at 88 - 32 = 56.
		int i = GameCanvas.screenWidth / 2 - 8 * icons.length;
		for(int j = 0; j < icons.length; j++) {
			// The icon id indexes a sheet six wide, e.g. 21 gives column 3, row 3.
			view.drawIconAt(graphics, i, 5, icons[j] % 6, icons[j] / 6, false, font);
			i += 16;
		}

		if(hint > 0)
			view.drawLabel(14, GameCanvas.screenHeight - 26, graphics, 2, hint, false, null);
		if(hasStats > 0)
			view.drawLabel(GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 26, graphics, 2, hasStats, true, null);
	}

	private void drawSummary(Graphics graphics) {
		view.drawFrameImage(graphics, cursor[0], bounds[6] + bounds[8] / 2, bounds[7] + bounds[9] / 2, state, 0, 0, -1);
		// Only effects.size() / 2 - 1 entries are drawn. Each one is culled unless its 12x10 box,
		// shifted by bounds[6] and bounds[7], meets the view rectangle in state.
		for(int city = 0; city < effects.size() / 2 - 1; city++) {
			short hit[] = new short[4];
			getText(city, hit, null, false);
			hit[0] = (short)(hit[0] + bounds[6]);
			hit[1] = (short)(hit[1] + bounds[7]);
			hit[2] = (short)(hit[0] + 12);
			hit[3] = (short)(hit[1] + 10);
			// The selected entry blinks, two ticks on and two off, while state[4] is 0.
			if(GameCanvas.intersects(state, hit))
				view.drawVectorSprite(graphics, hit[0], 
				hit[1], accessField(city, 1, null, false) - 1, state, pieces, city / 30, city == bounds[2] && (state[4] != 0 || counter[0] % 4 < 2));
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, 14);
		graphics.fillRect(0, 137, GameCanvas.screenWidth, 14);
		graphics.setColor(5050884);
		graphics.fillRect(1, 1, GameCanvas.screenWidth - 2, 12);
		graphics.fillRect(1, 138, GameCanvas.screenWidth - 2, 12);
		view.drawLayerSprite(graphics, pieces, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
		view.drawNumber(graphics, 32, 9, "" + packedByte(4, 0, false), true, font);
		view.drawNumber(graphics, 66, 9, "" + packedByte(5, 0, false), true, font);
		view.drawTextBox(GameCanvas.screenWidth - 11, 2, 0, graphics, getText(bounds[2], null, null, true), true, state[4] == 0 ? 5 : 6, null, view.uiLayer);
		// While moved is false the values are masked with "****".
		if(bounds[3] == 1) {
			view.drawFrame(graphics, state[0] + 7, state[1] + 18, 86, state[3] - state[1] - 36, 0, 0, view.uiLayer);
			int ai[] = {
				5, 3, 1, 4
			};
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for(int k1 = 0; k1 < ai.length; k1++) {
				graphics.setColor(3677696);
				graphics.drawString(view.lineAt(view.strings[15], ai[k1]) + ":" + 
				(moved ? "" + accessField(bounds[2], ai[k1] + 1, null, false) : "****"), state[0] + 11, 
				state[1] + 26 + (view.font.getHeight() + 2) * k1, 0);
			}

		}
		if((redrawFlags & 2) != 0) {
			view.drawFrame(graphics, 4, 156, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 160, 0, 1, view.uiLayer);
			byte abyte0[][] = {
				{
					26, 29
				}, {
					6, 35
				}, {
					32, 35
				}, {
					8, 1
				}
			};
			int cur = packedByte(3, 0, false);
			// A 2x2 grid: i2 / 2 picks the column and i2 % 2 the row. A box is highlighted only
			// when it matches packedByte(3) and state[4] is non-zero.
			for(int i2 = 0; i2 < 4; i2++)
				view.drawTextBox(15 + i2 / 2 * ((GameCanvas.screenWidth - 64) / 2 + 34), 156 + i2 % 2 * 22, (GameCanvas.screenWidth - 64) / 2, graphics, null, false, cur == i2 && state[4] != 0 ? 5 : 6, abyte0[i2], view.uiLayer);
		}
		if(state[4] == 0) {
			// The arrow pairs alternate every two ticks, and which pair blinks depends on
			// state[4].
			if(counter[0] % 4 > 1)
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 8, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 0, null);
			view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 3, null);
		} else {
			view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 2, null);
			if(counter[0] % 4 < 2)
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 9, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 1, null);
		}
	}

	private void drawDetails(Graphics graphics) {
		// Detail layout: icon row, the entry's title and two info lines, then
		// one of three bodies chosen by state[3].
		if((redrawFlags & 7) == 7) {
			// The header is repainted only when all three low bits of redrawFlags are set.
			drawIconRow(graphics, new byte[]{2, 3, 21, 27}, (short)1, (short)0);
			GameCanvas.drawShadowText(getText(state[4], null, null, true), state[0] - 36, state[1] - 46, graphics, 14605532, 0);
			// A zero stat is shown as 10, the same as in the grid's kind 0.
			int i = accessField(state[4], 1, null, false);
			if(i == 0)
				i = 10;
			String s;
			if(i > 0 && i < 8)
				s = getString(tableValue(i, 0, false));
			else
				s = view.lineAt(view.strings[16], i);
			GameCanvas.drawShadowText(view.lineAt(texts[0][3], 0) + s, state[0] + 20, state[1] - 46, graphics, 14605532, 0);
			int delegated = accessField(state[4], 8, null, false);
			// Caption indices 0 and 1 are used for the line prefixes, so values start at index 3.
			String delegationText = view.lineAt(texts[0][3], delegated + 3);
			GameCanvas.drawShadowText(view.lineAt(texts[0][3], 1) + delegationText, state[0] + 20, state[1] - 46 + view.font.getHeight() + 2, graphics, 14605532, 0);
		}
		if((redrawFlags & 1) != 0) {
			String as[] = view.splitLines(texts[0][2]);
			// state[6] chooses the focus: 0 focuses the button list, and any other value focuses
			// the grid.
			paintButtonList(graphics, state[1], state[2], as, state[3], state[6] == 0, false);
			view.drawLayerSprite(graphics, view.uiLayer, (state[0] - 4) / 2, state[1] - 3, 2, state[6] == 0 ? 3 : 1, null);
			view.drawLayerSprite(graphics, view.uiLayer, state[2] / 2 + state[0] - 8, state[1] - 3, 2, state[6] != 0 ? 3 : 1, null);
			// state[3] selects the body: 0 shows five stats, 1 shows two, 2 shows the scrolling
			// grid.
			switch(state[3]) {
			case 0: // '\0'
			{
				int ai[] = {
					5, 3, 1, 4, 6
				};
				for(int j1 = 0; j1 < ai.length; j1++) {
					GameCanvas.drawShadowText(view.lineAt(view.strings[15], ai[j1]) + ":" + (moved ? "" + accessField(state[4], ai[j1] + 1, null, false) : "****"), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 2) * j1, graphics, 14605532, 0);
				}

				break;
			}

			case 1: // '\001'
			{
				int ai1[] = {
					2, 8
				};
				for(int k1 = 0; k1 < ai1.length; k1++) {
					GameCanvas.drawShadowText(view.lineAt(view.strings[15], ai1[k1]) + ":" + (moved ? "" + accessField(state[4], ai1[k1] + 1, null, false) : "****"), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 4) * k1, graphics, 14605532, 0);
				}

				break;
			}

			case 2: // '\002'
				drawGrid(graphics, state[0] + 4, state[1] + 4, GameCanvas.screenWidth - state[0] - 12, state[2] - 8, grid2, items[0], items[1], extraData, state[6] != 0);
				break;
			}
		}
	}

	private void drawModeSelect(Graphics graphics) {
		// One text box per mode, the current one highlighted.
		drawIconRow(graphics, new byte[]{11, 12, 20}, (short)1, (short)32);
		int k = packedByte(3, 0, false);
		int i = GameCanvas.screenWidth / 2;
		// Five boxes, each half the screen wide, start a quarter of the way in and are spaced 29
		// px apart.
		for(int j = 0; j < 5; j++)
			view.drawTextBox(i / 2, 32 + j * 29, i, graphics, view.lineAt(view.strings[8], j), false, k == j ? 5 : 6, null, view.uiLayer);
	}
	
	private void drawTabs(Graphics graphics) {
		if((redrawFlags & 7) == 7)
			drawIconRow(graphics, new byte[]{28, 18, 12, 20}, (short)1, (short)16);
		if((redrawFlags & 1) != 0) {
			int i = packedByte(1, 0, false);
			for(int j = 0; j < 6; j++) {
				// Six badges in two columns of three, 75 px and 48 px apart. For example, j = 4
				// lands at (88, 82).
				int l = 13 + j / 3 * 75;
				int i1 = 34 + j % 3 * 48;
				// The selected tab gets frame state -1 and the others -2.
				drawBadge(graphics, tableValue(j + 1, 0, false), l, i1, i == j ? -1 : -2, false);
			}

		}
		if((redrawFlags & 2) != 0) {
			for(int k = 0; k < 6; k++) {
				GameCanvas.drawShadowText(view.lineAt(view.strings[16], k + 1), 50 + k / 3 * 75, 44 + k % 3 * 48, graphics, 14605532, 0);
			}

		}
		if((redrawFlags & 4) != 0) {
			int l = 49;
			for(int j1 = 0; j1 < 2; j1++) {
				int k1 = 62;
				for(int i2 = 0; i2 < 3; i2++) {
					view.drawVectorSprite(graphics, l, k1, j1 * 3 + i2, null, sprites, 0, false);
					view.drawNumber(graphics, l + 14, k1, "" + bytes[j1 * 3 + i2], false, null);
					k1 += 48;
				}

				l += 75;
			}

		}
	}

    //state variables
    protected byte subState = 0;
    protected short[] font;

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

	int[][] ownerGrid;
	byte[] extraBytes;
	protected boolean redraw;

	// Reads the entry's position (j) and packed attributes (b); returns its name when s is set.
	final String getText(int i, short[] j, byte[] b, boolean s) {
		String[] row;
		if (i < 0)
			return "";
		if (j != null) {
			int entry = view.accessSlot(this.entries2, i, 1, 0, null, false);
			j[0] = (short) ((entry >> 8) & 0xFF);
			j[1] = (short) ((entry >> 0) & 0xFF);
		}
		if (b != null) {
			int entry = view.accessSlot(this.entries2, i, 2, 0, null, false);
			b[0] = (byte) ((entry >> 25) & 127);
			b[1] = (byte) ((entry >> 18) & 127);
			b[2] = (byte) ((entry >> 13) & 31);
			b[3] = (byte) ((entry >> 8) & 31);
			b[4] = (byte) ((entry >> 3) & 31);
			b[5] = (byte) ((entry >> 0) & 7);
		}
		if (s) {
			row = new String[1];
			view.accessSlot(this.entries2, i, 0, 0, row, false);
			return row[0];
		} else
			return null;
	}

	// Reads (s false) or clamps and writes (s true) one bit field of the four packed slots of entry i.
	final int accessField(int i, int j, int[] k, boolean s) {
		int rtrn = -1;
		if (s) {
			switch (j) {
				case 1:
				case 2:
				case 3:
					rtrn = view.accessSlot(this.effects, i, 0, 0, null, false);
					break;
				case 4:
				case 5:
					rtrn = view.accessSlot(this.effects, i, 1, 0, null, false);
					break;
				case 6:
				case 7:
					rtrn = view.accessSlot(this.effects, i, 2, 0, null, false);
					break;
				case 8:
				case 9:
					rtrn = view.accessSlot(this.effects, i, 3, 0, null, false);
					break;
			}
			switch (j) {
				case 1:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 7 ? 7 : k[0];
					rtrn &= 0xc7ffffff;
					rtrn |= k[0] << 27;
					break;
				case 2:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 1048575 ? 1048575 : k[0];
					rtrn &= 0xf800007f;
					rtrn |= k[0] << 7;
					break;
				case 3:
					k[0] = k[0] < 10 ? 10 : k[0];
					k[0] = k[0] > 100 ? 100 : k[0];
					rtrn &= 0xffffff80;
					rtrn |= k[0] << 0;
					break;
				case 4:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 999 ? 999 : k[0];
					rtrn &= 0xc00fffff;
					rtrn |= k[0] << 20;
					break;
				case 5:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 1048575 ? 1048575 : k[0];
					rtrn &= 0xfff00000;
					rtrn |= k[0] << 0;
					break;
				case 6:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 999 ? 999 : k[0];
					rtrn &= 0xc00fffff;
					rtrn |= k[0] << 20;
					break;
				case 7:
					k[0] = k[0] < 10000 ? 10000 : k[0];
					k[0] = k[0] > 1000000 ? 1000000 : k[0];
					rtrn &= 0xfff00000;
					rtrn |= k[0] << 0;
					break;
				case 8:
					k[0] = (k[0] < 0 || k[0] > 1) ? 0 : k[0];
					rtrn &= 0xfffbffff;
					rtrn |= k[0] << 18;
					break;
				case 9:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 200000 ? 200000 : k[0];
					rtrn &= 0xfffc0000;
					rtrn |= k[0] << 0;
					break;
			}
			switch (j) {
				case 1:
				case 2:
				case 3:
					rtrn = view.accessSlot(this.effects, i, 0, rtrn, null, true);
					break;
				case 4:
				case 5:
					rtrn = view.accessSlot(this.effects, i, 1, rtrn, null, true);
					break;
				case 6:
				case 7:
					rtrn = view.accessSlot(this.effects, i, 2, rtrn, null, true);
					break;
				case 8:
				case 9:
					rtrn = view.accessSlot(this.effects, i, 3, rtrn, null, true);
					break;
			}
		} else {
			switch (j) {
				case 0:
					for (int m = 0; m < k.length; m++)
						k[m] = accessField(i, m + 1, null, false);
					break;
				case 1:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 27) & 7;
					break;
				case 2:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 7) & 1048575;
					break;
				case 3:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 0) & 127;
					break;
				case 4:
					rtrn = (view.accessSlot(this.effects, i, 1, 0, null, false) >> 20) & 1023;
					break;
				case 5:
					rtrn = (view.accessSlot(this.effects, i, 1, 0, null, false) >> 0) & 1048575;
					break;
				case 6:
					rtrn = (view.accessSlot(this.effects, i, 2, 0, null, false) >> 20) & 1023;
					break;
				case 7:
					rtrn = (view.accessSlot(this.effects, i, 2, 0, null, false) >> 0) & 1048575;
					break;
				case 8:
					rtrn = (view.accessSlot(this.effects, i, 3, 0, null, false) >> 18) & 1;
					break;
				case 9:
					rtrn = (view.accessSlot(this.effects, i, 3, 0, null, false) >> 0) & 262143;
					break;
			}
		}
		return rtrn;
	}

	final int[] filterIndices(boolean f, int sort, int sort2, int sort3, boolean ascendancy, boolean subFlag,
							  int field, int[] a, boolean second) {
		int size = 0;
		int amount = 35;
		if (!f) {
			amount = 148;
			if (packedByte(1, 0, false) == 6)
				amount = 149;
		}
		if (sort > 0 || field > 0) {
			for (int x = 0; x < amount; x++) {
				if (f) {
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (accessField(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (sort > 0 && accessField(x, sort, null, false) != sort2)
						continue;
					size++;
				} else {
					if (!second ? fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7
							: !(fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7))
						continue;
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (fieldValue(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (subFlag && fieldValue(x, 8, null, false) < 50)
						continue;
					if (sort > 0 && fieldValue(x, sort, null, false) != sort2)
						continue;
					size++;
				}
			}
		} else
			size = amount;
		int[] rtrn = new int[size];
		size = 0;
		for (int x = 0; size < rtrn.length; x++) {
			if (sort > 0 || field > 0) {
				if (f) {
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (accessField(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (sort > 0 && accessField(x, sort, null, false) != sort2)
						continue;
				} else {
					if (!second ? fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7
							: !(fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7))
						continue;
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (fieldValue(x, field, null, false)
									== a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (subFlag && fieldValue(x, 8, null, false) < 50)
						continue;
					if (sort > 0 && fieldValue(x, sort, null, false) != sort2)
						continue;
				}
			}
			rtrn[size++] = x;
		}
		if (sort3 > 0)
			for (int x = 0; x < rtrn.length; x++)
				for (int y = rtrn.length - 1; y > x; y--) {
					int first;
					int next;
					if (f) {
						first = accessField(rtrn[y - 1], sort3, null, false);
						next = accessField(rtrn[y], sort3, null, false);
					} else {
						first = fieldValue(rtrn[y - 1], sort3, null, false);
						next = fieldValue(rtrn[y], sort3, null, false);
					}
					boolean flag = ascendancy ? first > next : first < next;
					if (flag) {
						int temp = rtrn[y - 1];
						rtrn[y - 1] = rtrn[y];
						rtrn[y] = temp;
					}
				}
		return rtrn;
	}

	private int[] pickIndices(int[] ownerIndices) {
		int[] a = new int[ownerIndices.length];
		int b = 0;
		for (int x = 0; x < ownerIndices.length; x++)
			if (fieldValue(ownerIndices[x], 10, null, false) == 0
					&& nextRandom(100) > 80) {
				b++;
				a[x] = 1;
			}
		int[] c = new int[b];
		for (int x = b = 0; x < a.length; x++)
			if (a[x] == 1)
				c[b++] = x;
		return c;
	}

	private void drawBoard(Graphics graphics) {
		final int[] PLAYER_COLORS = new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000};
		view.drawFrameImage(graphics, cursor[0], bounds[6] + (bounds[8] / 2), bounds[7] + (bounds[9] / 2),
				state, 0, 0, -1);
		for (int i = 0; i < effects.size() / 2 - 1; i++) {
			short[] bn = new short[4];
			getText(i, bn, null, false);
			bn[0] += bounds[6];
			bn[1] += bounds[7];
			bn[2] = (short) (bn[0] + 12);
			bn[3] = (short) (bn[1] + 10);
			if (state != null && GameCanvas.intersects(state, bn))
				view.drawVectorSprite(graphics, bn[0], bn[1], accessField(i, 1, null, false) - 1,
						state, pieces, i / 30,
						(i == bounds[2] || auxBytes != null && i == auxBytes[0]) && counter[0] % 4 < 2);
		}
		view.drawLayerSprite(graphics, pieces, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				0, -1, null);
		view.drawNumber(graphics, 32, 9, "" + packedByte(4, 0, false) + "", true,
				font);
		view.drawNumber(graphics, 66, 9, "" + packedByte(5, 0, false) + "", true,
				font);
		view.drawTextBox(GameCanvas.screenWidth - 11, 2, 0, graphics,
				getText(bounds[2], null, null, true), true, 5, null, view.uiLayer);
		short[] from = new short[2];
		getText(bounds[2], from, null, false);
		short[] to = new short[2];
		if (auxBytes == null)
			return;
		getText(auxBytes[0], to, null, false);
		from[0] += bounds[6] + 3 + 3;
		from[1] += bounds[7] + 1 + 2;
		to[0] += bounds[6] + 3 + 3;
		to[1] += bounds[7] + 1 + 2;
		// dotted line between the two entries, with one larger marker moving along it
		short[] dn = new short[2];
		int sub2 = 8;
		int xDiff = from[0] * 100 - to[0] * 100;
		int yDiff = from[1] * 100 - to[1] * 100;
		xDiff /= sub2;
		yDiff /= sub2;
		for (int i = 0; i < sub2; i++) {
			dn[0] = (short) (((from[0]) - (i * (xDiff / 100)) - (i * (xDiff % 100) / 100))
					- ((Math.abs(xDiff) % 100 * i) % 100 < 50 ? 0 : xDiff / Math.abs(xDiff)));
			dn[1] = (short) ((from[1]) - (i * (yDiff / 100)) - (i * (yDiff % 100) / 100)
					- ((Math.abs(yDiff) % 100 * i) % 100 < 50 ? 0 : yDiff / Math.abs(yDiff)));
			if (i == counter[0] / 4 % sub2) {
				graphics.setColor(PLAYER_COLORS[accessField(bounds[2], 1, null,
						false) - 1]);
				graphics.fillRect(dn[0] - 1, dn[1] - 1, 3, 3);
			} else {
				graphics.setColor(0xffffff);
				graphics.fillRect(dn[0], dn[1], 1, 1);
			}
		}
		int x1, y1;
		x1 = y1 = 0;
		view.drawFrame(graphics, x1 + 4, y1 + 156, GameCanvas.screenWidth - 8,
				GameCanvas.screenHeight - 162, 0, 1, view.uiLayer);
		GameCanvas.drawShadowText(getText(bounds[2], null, null, true), x1 + 8,
				y1 + 160, graphics, 14605532, 0);
		GameCanvas.drawShadowText(getText(auxBytes[0], null, null, true), x1 + GameCanvas.screenWidth - 8
						- view.font.stringWidth(getText(auxBytes[0], null, null, true)),
				y1 + 160, graphics, 14605532, 0);
		y1 += 156 + (view.font.getHeight() + 10);
		for (int i = x1, b = GameCanvas.screenWidth - 8 - 10; i < b; i += 10) {
			if (auxShorts[0] == i / 10)
				view.drawLayerSprite(graphics, view.uiLayer, x1 + 8 + i, y1, 2, 6, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, x1 + 8 + i, y1, 2, 4, null);
		}
	}

	private void drawGridPanel(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 32);
		view.drawFrame(graphics, 7, 30, 162, 149, -1, 2,
				sprites);
		drawGrid(graphics, 11, 34, 154, 141, grid, auxShortsA[0],
				auxShortsA[1], cursorData, true);
	}

	private void drawOptions(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 0);
		drawBadge(graphics, 148, GameCanvas.screenWidth / 2 - 16, 36,
				-2, true);
		final int selIndex = packedByte(3, 0, false);
		int x = (GameCanvas.screenWidth - 144) / 2;
		for (int idx = 0; idx < 5; idx++) {
			int xOff = idx / 3 * 74;
			int yOff = 51 + 36 + idx % 3 * 22;
			GameCanvas.drawShadowText(view.lineAt(view.strings[9], idx), x + xOff, yOff, graphics,
					(idx == selIndex ? 14605532 : 9737364), 0);
			xOff += 42 + 3;
			view.drawLayerSprite(graphics, view.uiLayer, x + xOff, yOff, 2,
					idx == selIndex ? 7 : 5, null);
			xOff += 2;
			switch (idx) {
				case 0:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 15 & 0x07) + "", false, null);
					break;
				case 1:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 12 & 0x07) + "", false, null);
					break;
				case 2:
					view.drawNumber(graphics, x + xOff + 12 + 10, yOff, "" + (count >> 8 & 0x0F) + "",
							true, null);
					break;
				case 3:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 4 & 0x0F) + "", false, null);
					break;
				case 4:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 0 & 0x0F) + "", false, null);
					break;
			}
			xOff += 10 + 2;
			if (idx == 2)
				xOff += 10 + 2;
			view.drawLayerSprite(graphics, view.uiLayer, x + xOff, yOff, 2, idx == selIndex ? 6 : 4,
					null);
		}
		int xOff = 0;
		GameCanvas.drawShadowText(view.lineAt(view.strings[9], 5), x + xOff,
				153, graphics,
				5 == selIndex ? 14605532 : 9737364, 0);
		xOff += 34;
		view.drawTextBox(x + xOff, 153, 48, graphics, labels[0], false, 3, null, sprites);
		xOff = GameCanvas.screenWidth - 12 - 2;
		view.drawLabel(xOff, 153, graphics,
				5 == selIndex ? 2 : 3, (short) 128, true, null);
	}

	private void drawKeypad(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 64);
		byte c = 16;
		int sx = 20;
		int sy = 31;
		for (int a = 0; a < c - 1; a++) {
			fieldValue(148, 28 + a, null, false);
			view.drawTextBox(sx + a % 3 * 53, sy + a / 3 * 25, 32, graphics,
					view.lineAt(view.strings[0xb], a), false, 6 - fieldValue(148,
							27 - a, null, false), null, view.uiLayer);
		}
		view.drawTextBox(sx + 53, sy + (c - 1) / 3 * 25, 32, graphics,
				view.lineAt(view.strings[0xb], c - 1), false, 6 - fieldValue(148,
						12, null, false), null, view.uiLayer);
	}

	private void drawSummary2(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 0);
		int selIndex = packedByte(3, 0, false);
		for (int count = 0; count < 3; count++) {
			GameCanvas.drawShadowText(view.lineAt(view.strings[12], 3 + count), 12 + 14,
					48 + count * 32, graphics,
					selIndex == count ? 14605532 : 9737364, 0);
			if (count == 0) {
				view.drawLayerSprite(graphics, view.uiLayer, 10 + GameCanvas.screenWidth / 2,
						48 + count * 32, 2,
						selIndex == count ? 7 : 5, null);
				GameCanvas.drawShadowText(
						view.lineAt(view.strings[13],
								fieldValue(148, 4, null, false)
										- 1),
						15 + 16 + GameCanvas.screenWidth / 2
								- view.font.stringWidth(view.lineAt(view.strings[13],
								fieldValue(148, 4, null, false)
										- 1)) / 2, 48 + count * 32, graphics,
						selIndex == count ? 14605532 : 9737364, 0);
				view.drawLayerSprite(graphics, view.uiLayer, 20 + 32 + GameCanvas.screenWidth / 2,
						48 + count * 32, 2,
						selIndex == count ? 6 : 4, null);
			} else {
				view.drawLayerSprite(graphics, sprites, 10 + GameCanvas.screenWidth / 2,
						48 + count * 32, 7,
						selIndex == count ? 3 : 1, null);
				GameCanvas.drawShadowText(
						"" + fieldValue(148, 4 + count, null, false),
						15 + 16 + GameCanvas.screenWidth / 2
								- view.font.stringWidth(
								"" + fieldValue(148, 4 + count, null, false)) / 2,
						48 + count * 32, graphics,
						selIndex == count ? 14605532 : 9737364, 0);
				view.drawLayerSprite(graphics, sprites, 20 + 32 + GameCanvas.screenWidth / 2,
						48 + count * 32, 7,
						selIndex == count ? 4 : 2, null);
			}
		}
		GameCanvas.drawShadowText("", 12 + 14, 144,
				graphics, 14605532, 0);
		view.drawFrame(graphics, 10 + GameCanvas.screenWidth / 2,
				144, 48, 0, -1, 3, sprites);
		view.drawNumber(graphics, GameCanvas.screenWidth / 2 + 56,
				146, ""
						+ counter[2] + "", true, null);
	}

	private void drawLetters(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 64);
		byte c = 16;
		int sx = 20;
		int sy = 31;
		for (int a = 0; a < c - 1; a++) {
			fieldValue(148, 28 + a, null, false);
			view.drawTextBox(sx + a % 3 * 53, sy + a / 3 * 25, 32, graphics,
					view.lineAt(view.strings[10], a), false, 6 - fieldValue(148,
							43 - a, null, false), null, view.uiLayer);
		}
		view.drawTextBox(sx + 53, sy + (c - 1) / 3 * 25, 32, graphics,
				view.lineAt(view.strings[10], c - 1), false, 6 - fieldValue(148,
						28, null, false), null, view.uiLayer);
	}

    byte[] rawBytes;
    static final short BASE_VALUE = 0;
    protected final boolean isAvailable() {
        return true;
    }

    // Reads one bit field of the cell at (col, row) from the bit table.
    final int cellField(int col, int row, int field) {
        // Field 18 passes this check but has no case, so its mask stays 0 and it reads as 0.
        if( field >= 0 && field <= 18 ) {
            int mask = 0;
            byte shift = 0;
            switch( field ) {
                case 0:
                case 1:
                    // Fields 0 and 1 take their mask from counts and their shift from layout[1] or
                    // layout[2]; all other fields are fixed.
                    mask = this.counts[ field ];
                    shift = this.layout[ field + 1 ];
                    break;
                case 2:
                    mask = 1;
                    shift = 31;
                    break;
                case 3:
                    mask = 63;
                    shift = 25;
                    break;
                case 4:
                    mask = 1;
                    shift = 24;
                    break;
                case 5:
                    mask = 1;
                    shift = 23;
                    break;
                case 6:
                    mask = 1;
                    shift = 22;
                    break;
                case 7:
                    mask = 1;
                    shift = 21;
                    break;
                case 8:
                    mask = 1;
                    shift = 20;
                    break;
                case 9:
                    mask = 1;
                    shift = 19;
                    break;
                case 10:
                    mask = 1;
                    shift = 18;
                    break;
                case 11:
                    mask = 1;
                    shift = 17;
                    break;
                case 12:
                    mask = 1;
                    shift = 16;
                    break;
                case 13:
                    mask = 1;
                    shift = 15;
                    break;
                case 14:
                    mask = 1;
                    shift = 14;
                    break;
                case 15:
                    mask = 1;
                    shift = 13;
                    break;
                case 16:
                    mask = 1;
                    shift = 12;
                    break;
                case 17:
                    mask = 3;
                    shift = 10;
                    break;
                default:
                    break;
            }
            if( mask == 0 ) {
                return 0;
            }
            // Each row's own length is checked, so rows may differ in length; anything outside
            // reads as 0.
            if( col >= 0 && row >= 0 && row < this.bitTable.length && col < this.bitTable[ row ].length ) {
                // Shift binds tighter than &, so this is (word >> shift) & mask; field 3, for
                // example, is bits 25-30.
                return this.bitTable[ row ][ col ] >> shift & mask;
            }
            return 0;
        }
        return 0;
    }

    final void persistVectors( boolean load, boolean isSave) {
        // true passes iconsA and dataItems to layers 4 and 5; false releases both.
        if ( load ) {
            this.view.loadLayer( 4, this.iconsA, isSave );
            this.view.loadLayer( 5, this.dataItems, isSave );
        } else {
            this.view.releaseLayer( this.iconsA );
            this.view.releaseLayer( this.dataItems );
        }
    }
    protected final int nextRandom( int bound ) {
        int value = Math.abs( this.random.nextInt() );
        // A bound of 0 or below returns the value unreduced.
        if ( bound > 0 ) {
            value %= bound;
        }
        return value;
    }

    private int getSlotFlags(int slot, int mode, int newVal, boolean update) {
        int result = -1;
        // Only mode 0 is handled; any other mode returns -1 and leaves the slot alone.
        switch( mode ) {
            case 0:
                int val = this.view.accessSlot( this.effects, slot, 0, 0, null, false );
                if( update ) {
                    // Only 0..2 are accepted, although the two bits could hold 3; anything else
                    // stores 0.
                    if( newVal < 0 || newVal > 2 )  newVal = 0;
                    // the top two bits hold the flags
                    result = val & 0x3fffffff | newVal << 30;
                    // On update the whole rewritten word is returned, not the flag value.
                    this.view.accessSlot( this.effects, slot, 0, result, null, true );
                    break;
                }
                // Bit 31 makes the word negative and >> copies the sign, so the & 3 keeps the
                // result in 0..3.
                result = val >> 30 & 3;
                break;
            default:
                break;
        }

        return result;
    }

    // Reads (isSet == false) or writes (isSet == true) one packed field of an entry;
    // id 148 is kept in the counters array instead of the entry vector.
    final int fieldValue(int id, int field, int[] value, boolean isSet) {
        int val = 0;
        // The first switch picks which packed word holds the field: slot 1 for fields 1, 3, 7, 10
        // and 11, slot 3 for 2, 4, 5, 6 and 8, slot 2 for the rest. Field 9 lives in buffer. Id
        // 148 uses counters[0], counters[2] and counters[1] in those same roles.
        switch(field) {
            case 1:
            case 3:
            case 7:
            case 10:
            case 11:
                if(id == 148) val = counters[0];
                else {
                    val = view.accessSlot(entries, id, 1, 0, null, false);
                }
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
                if(id == 148) val = counters[2];
                else {
                    val = view.accessSlot(entries, id, 3, 0, null, false);
                }
                break;
            case 9:
                break;
            default:
                if(id == 148) val = counters[1];
                else {
                    val = view.accessSlot(entries, id, 2, 0, null, false);
                }
                break;
        }
        switch( field ) {
            case 0:
                if ( !isSet ) {
                    // value[i] receives field i + 1, so value.length decides how many fields are
                    // read. Setting field 0 changes nothing.
                    for(int i = 0; i < value.length; i++) {
                        value[ i ] = fieldValue(id, i+1, null, false);
                    }
                }
                break;
            case 1:
                if( isSet ) {
                    // Every setter clamps value[0] in place, so the caller's array holds the
                    // stored value afterwards.
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 15) value[ 0 ] = 15;
                    val = val & ~0xf | value[ 0 ];
                } else {
                    return val & 0xf;
                }
                break;
            case 2:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    if(value[ 0 ] > 100) value[ 0 ] = 100;
                    val = val & ~0x7f | value[ 0 ];
                } else {
                    return val & 0x7f;
                }
                break;
            case 3:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 63) value[ 0 ] = 63;
                    // For example, 5 in field 3 becomes 5 << 4 = 0x50, inside bits 4-9 of the
                    // slot-1 word.
                    val = val & ~0x3f0 | value[ 0 ] << 4;
                } else {
                    return val >> 4 & 0x3f;
                }
                break;
            case 4:
                if( isSet ) {
                    if(value[ 0 ] < 1) value[ 0 ] = 1;
                    else if(value[ 0 ] > 3) value[ 0 ] = 3;
                    // Field 4 is bits 28-29 of the slot-3 word and is kept in 1..3, so this setter
                    // never stores 0.
                    val = val & 0xcfffffff | value[ 0 ] << 28;
                } else {
                    return val >> 28 & 3;
                }
                break;
            case 5:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 100) value[ 0 ] = 100;
                    val = val & ~0x3f80 | value[ 0 ] << 7;
                } else {
                    return val >> 7 & 0x7f;
                }
                break;
            case 6:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 100) value[ 0 ] = 100;
                    val = val & ~0x1fc000 | value[ 0 ] << 14;
                    // falls through: the value is also stored in field 8
                } else {
                    return val >> 14 & 0x7f;
                }
            case 8:
                if( !isSet ) {
                    return val >> 21 & 0x7f;
                }
                if(value[ 0 ] < 0) value[ 0 ] = 0;
                else if(value[ 0 ] > 100) value[ 0 ] = 100;
                // Field 8 is bits 21-27, reached directly or from field 6, whose value is clamped
                // again here.
                val = val & 0xf01fffff | value[ 0 ] << 21;
                break;
            case 7:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 10000) value[ 0 ] = 10000;
                    // The cap of 10000 fits the 14-bit field at bits 10-23, whose maximum is
                    // 16383.
                    val = val & ~0xfffc00 | value[ 0 ] << 10;
                } else {
                    return val >> 10 & 0x3fff;
                }
                break;
            case 9:
                if( !isSet ) {
                    // buffer has 149 entries, so ids 0 through 148 each have a byte.
                    return this.buffer[ id ];
                }
                if(value[ 0 ] < 0) value[ 0 ] = 0;
                else if(value[ 0 ] > 100) value[ 0 ] = 100;
                this.buffer[ id ] = (byte)value[ 0 ];
                return 0;
            case 10:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 15) value[ 0 ] = 15;
                    val = val & 0xf0ffffff | value[ 0 ] << 24;
                } else {
                    return val >> 24 & 0xf;
                }
                break;
            case 11:
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 15) value[ 0 ] = 15;
                    val = val & 0xfffffff | value[ 0 ] << 28;
                } else {
                    return val >> 28 & 0xf;
                }
                break;
            default:
                // single-bit flags starting at field 12
                if( isSet ) {
                    if(value[ 0 ] < 0) value[ 0 ] = 0;
                    else if(value[ 0 ] > 1) value[ 0 ] = 1;
                    // Flags use bit (field - 12) of the slot-2 word, so field must stay below 44;
                    // Java masks int shift counts to five bits.
                    val = val & ~(1 << field - 12) | value[ 0 ] << field - 12;
                } else {
                    return val >> field - 12 & 1;
                }
        }
        // Only setters reach here; the changed word goes back to the slot chosen by the first
        // switch.
        if( isSet ) {
            switch( field ) {
                case 0:
                    break;
                case 1:
                case 3:
                case 7:
                case 10:
                case 11:
                    if(id == 148) counters[0] = val;
                    else {
                        view.accessSlot(entries, id, 1, val, null, true);
                    }
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                    if(id == 148) counters[2] = val;
                    else {
                        view.accessSlot(entries, id, 3, val, null, true);
                    }
                    break;
                default:
                    if(id == 148) counters[1] = val;
                    else {
                        view.accessSlot(entries, id, 2, val, null, true);
                    }
            }
        }
        return 0;
    }

    final int packedByte(int index, int value, boolean set) {
        int result = 0;
        if( set ) {
            // Indices 0-3 are the four bytes of counter[1]; index 2 is bits 16-23. Indices 4-7
            // live in counter[2]: 4 at bits 9-18, 5 at bits 5-8, 6 at bits 0-4 and 7 at bits
            // 19-22. Other indices are ignored on write and read as 0.
            if( index < 4 ) {
                int pos = index << 3;
                this.counter[ 1 ] &= ~(255 << pos);
                // The value is ORed in without masking, so it must fit the field's width or it
                // spills into neighbouring bits.
                this.counter[ 1 ] |= value << pos;
            } else {
                switch( index ) {
                    case 4:
                        this.counter[ 2 ] &= ~523776;
                        this.counter[ 2 ] |= value << 9;
                        break;
                    case 5:
                        this.counter[ 2 ] &= ~480;
                        this.counter[ 2 ] |= value << 5;
                        break;
                    case 6:
                        this.counter[ 2 ] &= ~31;
                        this.counter[ 2 ] |= value;
                        break;
                    case 7:
                        this.counter[ 2 ] &= ~7864320;
                        this.counter[ 2 ] |= value << 19;
                        break;
                }
            }
        } else {
            if( index < 4 ) {
                result = this.counter[ 1 ] >> (index << 3) & 255;
            } else {
                switch( index ) {
                    case 4:
                        result = this.counter[ 2 ] >> 9 & 1023;
                        break;
                    case 5:
                        result = this.counter[ 2 ] >> 5 & 15;
                        break;
                    case 6:
                        result = this.counter[ 2 ] & 31;
                        break;
                    case 7:
                        result = this.counter[ 2 ] >> 19 & 15;
                        break;
                }
            }
        }
        return result;
    }

    final short[] computePosition(int col, int row, short[] out) {
        // Without out, the shared bounds array is filled and returned, so the next such call
        // overwrites the result. Only indices 0 and 1 are written, so bounds[10] stays intact.
        if( out == null ) {
            out = this.bounds;
        }
        out[ 0 ] = (short)(this.layout[ 6 ] * col + this.layout[ 9 ] * row);
        // Columns count from the far end: with bounds[10] = 8, column 0 uses factor 7 and column 7
        // uses factor 0.
        out[ 1 ] = (short)(this.layout[ 8 ] * row + this.layout[ 7 ] * (bounds[10] - col - 1));
        // Layout mode 5 adds an extra half of layout[10] to x, on top of the centring below.
        if( this.layout[ 0 ] == 5 ) {
            out[ 0 ] += this.layout[ 10 ] >> 1;
        }
        // Moves the point to the middle of the cell: half of layout[10] on x, half of layout[11]
        // on y.
        out[ 0 ] += this.layout[ 10 ] >> 1;
        out[ 1 ] += this.layout[ 11 ] >> 1;
        return out;
    }

    protected final boolean tryEnter(int mapId, byte entrance) {
        // On failure the map id is not recorded; strings[9] is shown with the id as its argument,
        // and dirty is set.
        if(!this.view.loadMap( mapId, this, true, entrance )) {
            String[] args = { "" + mapId };
            this.view.showText( this.view.formatText( this.view.strings[ 9 ], args ), null, 0 );
            this.dirty = true;
            return false;
        }
        // The map id goes into byte 2 of counter[1], bits 16-23, so it must be 0..255.
        this.packedByte(2, mapId, true);
        return true;
    }
    final String getString(int strId) {
        String[] result = new String[ 1 ];
        if( strId < 0 ) {
            return "";
        }
        // Ids from 148 up all share labels[0]; negative ids give an empty string.
        if( strId < 148 ) {
            this.view.accessSlot( this.entries, strId, 0, 0, result, false );
        } else {
            result[ 0 ] = this.labels[ 0 ];
        }
        return result[ 0 ];
    }
    protected final int tableValue(int index, int value, boolean set) {
        if( set ) {
            // index is 1-based. Setting also puts entry value's field 2 at 100 and returns -1.
            this.scores[ index - 1 ] = (short)value;
            this.fieldValue( value, 2, new int[]{100}, true );
            value = -1;
        } else {
            value = this.scores[ index - 1 ];
        }
        return value;
    }
    final boolean loadRecord(int rsId) {
        boolean success = false;
        RecordStore recordStore = null;
        try {
            this.busy = true;
            recordStore = RecordStore.openRecordStore( this.storeName, true );
            // A negative record id marks a slot with nothing saved.
            if( this.recordIds[ rsId ] < 0 ) {
                return false;
            }
            byte[] data;
            if( (data = recordStore.getRecord( this.recordIds[ rsId ] )) == null ) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream( data, 0, data.length );
            DataInputStream dis = new DataInputStream( bais );
            try {
                // Reads must follow the exact order the record was written in. Record 3 reads
                // nothing yet counts as success; record 0 stops after count.
                if( rsId != 3 ) {
                    view.readGroup( dis, this.entries );
                    view.readGroup( dis, this.effects );
                    view.readGroup( dis, this.entries2 );
                    this.buffer = (byte[])view.readValue( dis, 0, 3 );
                    this.cellFlags = (byte[])view.readValue( dis, 0, 3 );
                    this.labels[ 0 ] = dis.readUTF();
                    this.counters = (int[])view.readValue( dis, 0, 1 );
                    this.count = dis.readInt();
                    if( rsId > 0 ) {
                        this.direction = dis.readByte();
                        this.scores = (short[])view.readValue( dis, 0, 2 );
                        this.counter = (int[])view.readValue( dis, 0, 1 );
                        this.bounds = (short[])view.readValue( dis, 0, 2 );
                        this.dirty = false;
                        // Entering map 9 writes its id into the counter array that was just
                        // loaded.
                        this.tryEnter( 9, (byte) -1 );
                    }
                }
                success = true;
            } catch( Exception catchException ) {
            }
            dis.close();
        } catch( Exception catchException ) {
        } finally {
            // Every path closes the store, the early returns and a failed read included.
            try {
                recordStore.closeRecordStore();
            } catch( Exception catchException ) {
            }
        }
        return success;
    }

    final void loadIndexRecord() {
        RecordStore recordStore = null;
        try {
            this.busy = true;
            // An empty store is handed to saveMeta instead of being read.
            if( (recordStore = RecordStore.openRecordStore( this.storeName, true )).getNumRecords() <= 0 ) {
                this.saveMeta();
                return;
            }
            byte[] data;
            if( (data = recordStore.getRecord( 1 )) != null ) {
                ByteArrayInputStream bais = new ByteArrayInputStream( data, 0, data.length );
                DataInputStream dis = new DataInputStream( bais );
                try {
                    this.dirty2 = dis.readBoolean();
                    // Record 1 stores no lengths, so recordIds, names and codes must have the
                    // sizes used when it was written.
                    for( int i = 0; i < recordIds.length; i++ ) {
                        recordIds[ i ] = dis.readInt();
                    }
                    for( int i = 0; i < names.length; i++ ) {
                        names[ i ] = dis.readUTF();
                    }
                    for( int i = 0; i < codes.length; i++ ) {
                        codes[ i ] = dis.readShort();
                    }
                    return;
                } catch(Exception ex) {
                    return;
                }
            }
            return;
        } catch( Exception ex ) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch( Exception ex ) {
            }
        }
    }

    final boolean resetDefaults() {
        this.dirty = false;
        this.view.loadFrameGroup( 0, this.entries );
        // Three words back the three packed words of id 148 in fieldValue.
        this.counters = new int[ 3 ];
        // Each call puts an entry id into scores[index - 1] and sets that entry's field 2 to 100.
        this.tableValue( 1, 44, true );
        this.tableValue( 2, 14, true );
        this.tableValue( 3, 20, true );
        this.tableValue( 4, 123, true );
        this.tableValue( 5, 112, true );
        this.tableValue( 6, 65, true );
        this.tableValue( 7, 148, true );
        // 149 bytes, so field 9 has a byte for ids 0 through 148.
        this.buffer = new byte[ 149 ];
        message = "";
        this.labels[ 0 ] = "";
        this.count = 0;
        this.view.loadFrameGroup( 1, this.entries2 );
        this.view.loadFrameGroup( 2, this.effects );
        this.tryEnter( 0, (byte) -1 );
        this.busy = false;
        return true;
    }

    int[][] cellTable;
    private int[] auxInts1;

    /**
     * Runs once per record up to 148, or up to 149 when packedByte(1, 0) is 6, so that record 148
     * is included.
     */
    private void decayTimers() {
        int limit = 148;
        if (this.packedByte(1, 0, false) == 6) {
            limit = 149;
        }
        for (int i = 0; i < limit; ++i) {
            // Field 3 is read as a one-based index, hence the - 1.
            final int target = this.fieldValue(i, 3, null, false) - 1;
            int type;
            if ((type = this.fieldValue(i, 1, null, false)) > 0 && type < 8) {
                this.accessField(target, 2, new int[]{this.accessField(target, 2, null, false) - 100}, true);
            }
            final int[] array;
            // Field 11 counts down; at zero it clears field 10 and adds 10 to field 8.
            if ((array = new int[]{this.fieldValue(i, 11, null, false)})[0] <= 0) {
                array[0] = 0;
                this.fieldValue(i, 10, array, true);
                array[0] = this.fieldValue(i, 8, null, false) + 10;
                this.fieldValue(i, 8, array, true);
                // Once field 9 reaches 100 it resets to 0 and one of 32 slots, fields 12..43, is
                // picked at random.
                if (this.fieldValue(i, 9, null, false) >= 100) {
                    array[0] = 0;
                    this.fieldValue(i, 9, array, true);
                    final int slot;
                    if (this.fieldValue(i, 12 + (slot = this.nextRandom(32)), null, false) == 0) {
                        array[0] = 1;
                        this.fieldValue(i, 12 + slot, array, true);
                    }
                }
            } else {
                --array[0];
                this.fieldValue(i, 11, array, true);
            }
        }
        // Runs after the loop, so the record named by each of tables 1..7 ends with 100 in field
        // 2, whatever was subtracted above. A negative table value means none.
        for (int j = 0; j < 7; ++j) {
            int index;
            if ((index = this.tableValue(j + 1, 0, false)) >= 0) {
                this.fieldValue(index, 2, new int[]{100}, true);
            }
        }
        for (int k = 0; k < this.cellFlags.length; ++k) {
            // Counts down to zero and stays there.
            if (this.cellFlags[k] > 0) {
                --this.cellFlags[k];
            }
        }
    }

    /**
     * The write order defines the record layout, so a reader must follow the same order and the
     * same null checks on labels and counters. Slot 0 stops after count; slots 1 and 2 add
     * direction, scores, counter and bounds; slot 3 or more stores an empty record. Write errors
     * are swallowed, whatever was written is still stored, and the result is true whatever
     * happens.
     */
    final boolean saveRecord(final int slot) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                if (slot < 3) {
                    this.view.writeGroup(dataOutputStream, this.entries);
                    this.view.writeGroup(dataOutputStream, this.effects);
                    this.view.writeGroup(dataOutputStream, this.entries2);
                    this.view.writeValue(dataOutputStream, this.buffer, 3);
                    this.view.writeValue(dataOutputStream, this.cellFlags, 3);
                    if (this.labels != null) {
                        dataOutputStream.writeUTF(this.labels[0]);
                    }
                    if (this.counters != null) {
                        this.view.writeValue(dataOutputStream, this.counters, 1);
                    }
                    dataOutputStream.writeInt(this.count);
                    if (slot > 0) {
                        dataOutputStream.writeByte(this.direction);
                        this.view.writeValue(dataOutputStream, this.scores, 2);
                        this.view.writeValue(dataOutputStream, this.counter, 1);
                        this.view.writeValue(dataOutputStream, this.bounds, 2);
                    }
                }
            } catch (Exception ex) {
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // A negative id means the slot has no record yet. The ID from addRecord is kept for
            // later overwrites.
            try {
                if (this.recordIds[slot] < 0) {
                    this.recordIds[slot] = store.addRecord(byteArray, 0, byteArray.length);
                } else {
                    store.setRecord(this.recordIds[slot], byteArray, 0, byteArray.length);
                }
            } finally {
                // A failed write closes the store too.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Writes the dirty2 flag, then every recordIds entry, every name and every code. No lengths
     * are written, so a reader must already know all three array sizes. Write errors are swallowed
     * and the partial data is still stored.
     */
    final void saveMeta() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                dataOutputStream.writeBoolean(this.dirty2);
                int i = 0;
                while(i < this.recordIds.length) { dataOutputStream.writeInt(this.recordIds[i]); i++; }
                i = 0;
                while(i < this.names.length) { dataOutputStream.writeUTF(this.names[i]); i++; }
                i = 0;
                while(i < this.codes.length) { dataOutputStream.writeShort(this.codes[i]); i++; }
            } catch (Exception ex) {
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // the first record holds this index data
            try {
                if (store.getNumRecords() <= 0) {
                    store.addRecord(byteArray, 0, byteArray.length);
                } else {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * For each record, reads a nine-slot array through field 0, adjusts it, and writes slot j back
     * as field j + 1.
     */
    private void updateStats() {
        for (int i = 0; i < this.entries2.size() / 2 - 1; ++i) {
            // bonus is zero for records whose slot 0 is empty or equals packedByte(1, 0) + 1.
            int bonus = this.mode * 50;
            final int[] array = new int[9];
            this.accessField(i, 0, array, false);
            if (array[0] == 0 || array[0] == this.packedByte(1, 0, false) + 1) {
                bonus = 0;
            }
            if (this.packedByte(5, 0, false) == 4) {
                long gain;
                // Evaluation is left to right, so each division truncates a partial product.
                // Worked: array[6] = 50000, array[5] = 999, array[2] = 80, bonus 0 gives 5 * 30 =
                // 150, * 80 = 12000, / 100 = 120, * 100 = 12000, so 12100 is added.
                if ((gain = array[6] / 10000 * (30 * array[5] / 999) * array[2] / 100 * (100 + bonus)) + 100L < 0L) {
                    gain = 0L;
                }
                // Caps gain so that gain + 100 is at most 2147483547 + 100 = Integer.MAX_VALUE
                // before the cast to int.
                if (gain + 100L > 2147483647L) {
                    gain = 2147483547L;
                }
                array[1] += (int)(gain + 100L);
            }
            if (this.packedByte(5, 0, false) == 9) {
                long gain;
                // Same cap for the +1000 case: 2147482647 + 1000 = Integer.MAX_VALUE.
                if ((gain = array[6] / 10000 * (30 * array[3] / 999) * array[2] / 100 * (100 + bonus)) + 1000L > 2147483647L) {
                    gain = 2147482647L;
                }
                if (gain + 100L < 0L) {
                    gain = 0L;
                }
                array[4] += (int)(gain + 1000L);
            }
            array[4] -= array[6] / 500;
            array[2] -= ((array[4] <= 0) ? 10 : 0);
            // Values of array[2] above 60 grow array[6] and values below 60 shrink it. For
            // example, 50000 with array[2] = 80 grows by 50000 * 20 / 1000 = 1000.
            final int growth = array[6] * (array[2] - 60) / 1000;
            array[6] += growth;
            // A positive growth that wraps the int negative resets the value to 1000000.
            if (growth > 0 && array[6] < 0) {
                array[6] = 1000000;
            }
            // A record with no matching entries for i + 1 gets slot 0 cleared.
            if (this.filterIndices(false, 3, i + 1, 0, false, false, 0, null, false).length <= 0) {
                array[0] = 0;
            }
            for (int j = 0; j < array.length; ++j) {
                this.accessField(i, j + 1, new int[]{array[j]}, true);
            }
        }
        for (int k = 0; k < this.effects.size() / 2 - 1; ++k) {
            final int load = this.accessField(k, 7, null, false);
            final int capacity = this.accessField(k, 5, null, false);
            // For example, load 2000 and capacity 3 gives 3 - 4 = -1, which takes the higher range
            // for low.
            final int balance = capacity - load / 500;
            int low;
            if (balance <= 0) {
                low = 10 * (this.nextRandom(3) + 1);
            } else {
                low = 10 - (this.nextRandom(4) + 1);
            }
            int high = this.nextRandom(4);
            if (low <= 0) {
                low = 1;
            }
            if (low > 31) {
                low = 31;
            }
            if (high <= 0) {
                high = 1;
            }
            if (high > 7) {
                high = 7;
            }
            // low five bits and upper three bits of one byte
            this.buffer2[k] = 0;
            this.buffer2[k] &= ~0x1f;
            this.buffer2[k] |= low;
            this.buffer2[k] &= ~0xe0;
            // For example, low 20 and high 3 give 20 | 96 = 116. A high of 4 or more sets bit 7,
            // so the byte reads negative.
            this.buffer2[k] |= high << 5;
        }
    }

    /**
     * Centres the view on (x, y) inside area {left, top, right, bottom}, storing the offsets in
     * bounds[6] and bounds[7]. It then recomputes the visible tile range in bounds[2..5]. The
     * offsets are updated even when it returns false. bounds needs at least 12 entries.
     */
    final boolean clampView(int x, int y, final boolean recompute, final boolean force, final short[] area) {
        if (recompute) {
            this.computePosition(x, y, this.bounds);
            x = this.bounds[0];
            y = this.bounds[1];
        }
        final short oldX = this.bounds[6];
        final short oldY = this.bounds[7];
        // + binds tighter than >>, so this is the area midpoint minus x. Worked: area {0, 0, 240,
        // 320}, x = 900, bounds[8] = 1000 gives 120 - 900 = -780; then 240 + 780 > 1000, so the
        // offset becomes 240 - 1000 = -760.
        this.bounds[6] = (short)((area[2] + area[0] >> 1) - x);
        if (this.bounds[6] > area[0]) {
            this.bounds[6] = area[0];
        }
        // Keeps the content, bounds[8] wide, from ending before the right side of the area.
        if (area[2] - this.bounds[6] > this.bounds[8]) {
            this.bounds[6] = (short)(area[2] - this.bounds[8]);
        }
        this.bounds[7] = (short)((area[3] + area[1] >> 1) - y);
        if (this.bounds[7] > area[1]) {
            this.bounds[7] = area[1];
        }
        if (area[3] - this.bounds[7] > this.bounds[9]) {
            this.bounds[7] = (short)(area[3] - this.bounds[9]);
        }
        // With packedByte(2, 0) at zero the tile range is left untouched.
        if (this.packedByte(2, 0, false) == 0) {
            return false;
        }
        if (!force && oldX == this.bounds[6] && oldY == this.bounds[7]) {
            return false;
        }
        if (this.layout[0] < 2) {
            // The first visible column rounds down and the last rounds up. With offset -760 and
            // layout[10] = 16: 760 / 16 = 47 and (240 + 760 + 15) / 16 = 63. layout[10] and
            // layout[11] must be nonzero here.
            this.bounds[2] = (short)((area[0] - this.bounds[6]) / this.layout[10]);
            this.bounds[4] = (short)((area[2] - this.bounds[6] + this.layout[10] - 1) / this.layout[10]);
            this.bounds[3] = (short)((area[1] - this.bounds[7]) / this.layout[11]);
            this.bounds[5] = (short)((area[3] - this.bounds[7] + this.layout[11] - 1) / this.layout[11]);
            if (this.bounds[2] < 0) {
                this.bounds[2] = 0;
            }
            if (this.bounds[3] < 0) {
                this.bounds[3] = 0;
            }
            if (this.bounds[5] > this.bounds[11]) {
                this.bounds[5] = this.bounds[11];
            }
            if (this.bounds[4] > this.bounds[10]) {
                this.bounds[4] = this.bounds[10];
            }
        } else {
            this.bounds[3] = 0;
            this.bounds[2] = 0;
            this.bounds[4] = this.bounds[10];
            this.bounds[5] = this.bounds[11];
        }
        this.redrawFlags |= 0x1;
        return true;
    }

    /**
     * Clears the 16 flags of group in record 148, fields 12 + group * 16 onward (group 1 uses
     * 28..43), then sets count distinct ones at random. A count above 16 would make the retry loop
     * below never end.
     */
    private void assignSlots(final int group, final int count) {
        final int[] array = {0};
        for (int i = 0; i < 16; ++i) {
            this.fieldValue(148, 12 + group * 16 + i, array, true);
        }
        array[0] = 1;
        for (int j = 0; j < count; ++j) {
            int slot;
            // draw again until a free slot comes up
            for (slot = this.nextRandom(16); this.fieldValue(148, 12 + group * 16 + slot, null, false) == 1; slot = this.nextRandom(16)) {
            }
            this.fieldValue(148, 12 + group * 16 + slot, array, true);
        }
    }

    /**
     * Packs one field of a cell into bitTable[row][column]. Fields 0 and 1 take their mask from
     * counts and their shift from layout. Field 2 is the sign bit 31, field 3 is six bits at
     * 25..30, fields 4 to 16 are one bit each from 24 down to 12, and field 17 is two bits at
     * 10..11. Returns false for any other field, including 18, and for a row or column outside the
     * table.
     */
    final boolean setBits(final int column, final int row, final int field, final int value) {
        if (field < 0 || field > 18) {
            return false;
        }
        int mask = 0;
        byte shift = 0;
        switch (field) {
            case 0:
            case 1: {
                mask = this.counts[field];
                shift = this.layout[field + 1];
                break;
            }
            case 2: {
                mask = 1;
                shift = 31;
                break;
            }
            case 3: {
                mask = 63;
                shift = 25;
                break;
            }
            case 4: {
                mask = 1;
                shift = 24;
                break;
            }
            case 5: {
                mask = 1;
                shift = 23;
                break;
            }
            case 6: {
                mask = 1;
                shift = 22;
                break;
            }
            case 7: {
                mask = 1;
                shift = 21;
                break;
            }
            case 8: {
                mask = 1;
                shift = 20;
                break;
            }
            case 9: {
                mask = 1;
                shift = 19;
                break;
            }
            case 10: {
                mask = 1;
                shift = 18;
                break;
            }
            case 11: {
                mask = 1;
                shift = 17;
                break;
            }
            case 12: {
                mask = 1;
                shift = 16;
                break;
            }
            case 13: {
                mask = 1;
                shift = 15;
                break;
            }
            case 14: {
                mask = 1;
                shift = 14;
                break;
            }
            case 15: {
                mask = 1;
                shift = 13;
                break;
            }
            case 16: {
                mask = 1;
                shift = 12;
                break;
            }
            case 17: {
                mask = 3;
                shift = 10;
                break;
            }
            default:
                break;
        }
        if (mask == 0) {
            return false;
        }
        if (column < 0 || row < 0 || row >= this.bitTable.length || column >= this.bitTable[row].length) {
            return false;
        }
        // Bits beyond the mask are dropped, not rejected: field 3 given 70 stores 70 & 63 = 6.
        final int bits = value & mask;
        // The old bits are cleared first so a smaller value doesn't leave stale bits set.
        this.bitTable[row][column] &= ~(mask << shift);
        this.bitTable[row][column] |= bits << shift;
        return true;
    }

    /**
     * Drops all selection tables and rebuilds them for kind and state[3]. cursorData always starts as
     * {1, 5} and auxShortsA as two entries. Kind and state combinations with no case leave the
     * tables they don't set as null.
     */
    private void setupMode(final int kind) {
        this.cursorData = null;
        this.grid = null;
        this.auxShortsA = null;
        this.altTypes = null;
        this.altTable = null;
        this.auxShortsB = null;
        this.counts2 = null;
        this.cursorData = new byte[2];
        this.cursorData[0] = 1;
        this.cursorData[1] = 5;
        this.auxShortsA = new short[2];
        switch (kind) {
            case 0:
                switch (this.state[3]) {
                    default: {
                        break;
                    }
                    case 0:
                    case 1:
                    case 4: {
                        final int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                        final int[] matches = this.filterIndices(false, 3, this.bounds[2] + 1, 6, false, true, 10, candidates, false);
                        this.grid = new int[matches.length][2];
                        for (int i = 0; i < this.grid.length; ++i) {
                            this.grid[i][0] = matches[i];
                        }
                        (this.counts2 = new int[1])[0] = -1;
                        break;
                    }
                    case 2: {
                        final int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                        final int[] matches = this.filterIndices(false, 3, this.bounds[2] + 1, 2, false, true, 10, candidates, false);
                        this.grid = new int[matches.length][2];
                        for (int j = 0; j < this.grid.length; ++j) {
                            this.grid[j][0] = matches[j];
                        }
                        this.counts2 = new int[5];
                        for (int k = 0; k < this.counts2.length; ++k) {
                            this.counts2[k] = -1;
                        }
                        this.counts2[4] = this.bounds[2];
                        break;
                    }
                }
                break;
            case 1: {
                final int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                final int[] matches = this.filterIndices(false, 3, this.bounds[2] + 1, 6, false, true, 10, candidates, false);
                this.grid = new int[matches.length][2];
                for (int l = 0; l < this.grid.length; ++l) {
                    this.grid[l][0] = matches[l];
                }
                switch (this.state[3]) {
                    case 2: {
                        final int owner = this.tableValue(this.accessField(this.bounds[2], 1, null, false), 0, false);
                        int skip = -1;
                        for (int m = 0; m < this.grid.length; ++m) {
                            if (this.grid[m][0] == owner) {
                                skip = m;
                                break;
                            }
                        }
                        if (skip > -1) {
                            // Worked: matches {4, 7, 9} with owner 7 gives skip 1 and grid {4, 9}.
                            // With no match the grid keeps all entries.
                            this.grid = new int[matches.length - 1][2];
                        }
                        int dst = 0;
                        int src = 0;
                        // copy the matches, leaving out the owner's entry
                        while (dst < this.grid.length) {
                            if (skip == dst) {
                                ++src;
                            }
                            this.grid[dst][0] = matches[src];
                            ++dst;
                            ++src;
                        }
                        this.cursorData[1] = 1;
                        break;
                    }
                    case 1: {
                        final int[] others = this.filterIndices(false, 3, this.bounds[2] + 1, 6, true, false, 0, null, true);
                        this.altTable = new int[others.length][2];
                        for (int m = 0; m < this.altTable.length; ++m) {
                            this.altTable[m][0] = others[m];
                        }
                        this.auxShortsB = new short[1];
                        this.altTypes = new byte[2];
                        this.altTypes[0] = 1;
                        this.altTypes[1] = 5;
                        this.counts2 = new int[2];
                        this.counts2[1] = -1;
                        this.counts2[0] = -1;
                        break;
                    }
                    case 3: {
                        this.cursorData[1] = 3;
                        break;
                    }
                    case 4: {
                        this.auxShortsB = new short[1];
                        final int[] others = this.filterIndices(false, 0, 0, 2, true, false, 1, new int[]{0, this.accessField(this.bounds[2], 1, null, false)}, false);
                        final int[] excluded = {-1, -1, -1, -1, -1, -1, -1};
                        for (int m = 0; m < others.length; ++m) {
                            for (int group = 0; group < 7; ++group) {
                                if (excluded[group] <= -1) {
                                    if (others[m] == this.tableValue(group + 1, 0, false)) {
                                        excluded[group] = m;
                                        break;
                                    }
                                }
                            }
                        }
                        // Each of the seven groups removes at most one position, its first match.
                        int length = others.length;
                        for (int m = 0; m < excluded.length; ++m) {
                            if (excluded[m] > -1) {
                                --length;
                            }
                        }
                        this.altTable = new int[length][2];
                        int dst = 0;
                        int src = 0;
                        while (dst < this.altTable.length) {
                            boolean found = false;
                            for (int m = 0; m < excluded.length; ++m) {
                                if (excluded[m] == src) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                ++src;
                                continue;
                            }
                            this.altTable[dst][0] = others[src];
                            ++dst;
                            ++src;
                        }
                        this.altTypes = new byte[2];
                        this.altTypes[0] = 1;
                        this.altTypes[1] = 1;
                        this.counts2 = new int[2];
                        this.counts2[1] = -1;
                        this.counts2[0] = -1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                final int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                final int[] matches = this.filterIndices(false, 3, this.bounds[2] + 1, 6, false, true, 10, candidates, false);
                this.grid = new int[matches.length][2];
                for (int m = 0; m < this.grid.length; ++m) {
                    this.grid[m][0] = matches[m];
                }
                switch (this.state[3]) {
                    case 2: {
                        this.cursorData[1] = 6;
                        this.counts2 = new int[2];
                        this.counts2[0] = -1;
                        break;
                    }
                    case 4: {
                        this.auxShortsB = new short[1];
                        final int[] others = this.filterIndices(true, 0, 0, 1, false, true, 1, new int[]{this.accessField(this.bounds[2], 1, null, false)}, false);
                        this.altTable = new int[others.length][2];
                        for (int m = 0; m < this.altTable.length; ++m) {
                            this.altTable[m][0] = others[m];
                        }
                        this.altTypes = new byte[2];
                        this.counts2 = new int[2];
                        this.counts2[1] = -1;
                        this.counts2[0] = -1;
                        break;
                    }
                    case 3: {
                        this.cursorData[1] = 6;
                        break;
                    }
                    case 0: {
                        this.auxShortsB = new short[1];
                        final byte[] members = new byte[6];
                        this.getText(this.bounds[2], null, members, false);
                        // the list ends at the first zero entry
                        for (int m = 0; m < members.length; ++m) {
                            if (members[m] == 0) {
                                this.altTable = new int[m][2];
                                break;
                            }
                        }
                        // No zero entry means all six members are used.
                        if (this.altTable == null) {
                            this.altTable = new int[members.length][2];
                        }
                        for (int m = 0; m < this.altTable.length; ++m) {
                            // Members are stored one-based, so {3, 5, 0, ...} gives rows 2 and 4.
                            this.altTable[m][0] = members[m] - 1;
                        }
                        this.altTypes = new byte[2];
                        this.cursorData[1] = 6;
                        this.counts2 = new int[3];
                        for (int m = 0; m < this.counts2.length; ++m) {
                            this.counts2[m] = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Byte.MAX_VALUE is 0x7F, which sets all seven low redraw bits.
        this.redrawFlags = Byte.MAX_VALUE;
    }

    /**
     * Charges costs[0] to field 2 and costs[1] to field 5 of target, collects member and local
     * stats, then hands everything to a new BattleMap. state and the other selection tables are
     * nulled first and are not rebuilt here.
     */
    private void initRenderer(final int source, final int target, final int[] members, final int[] costs) {
        this.cursorData = null;
        this.grid = null;
        this.auxShortsA = null;
        this.state = null;
        this.auxInts2 = null;
        this.auxBytes = null;
        this.auxInts1 = null;
        this.auxShorts = null;
        this.altTypes = null;
        this.altTable = null;
        this.auxShortsB = null;
        final int[] value = {this.accessField(target, 2, null, false) - costs[0]};
        this.accessField(target, 2, value, true);
        value[0] = this.accessField(target, 5, null, false) - costs[1];
        this.accessField(target, 5, value, true);
        final String[] memberNames = new String[members.length];
        final int[][] memberStats = new int[members.length][8];
        final short[][] memberExtras = new short[members.length][3];
        int index = 0;
        while (index < members.length) {
            memberNames[index] = this.getString(members[index]);
            for (int i = 0; i < 6; ++i) {
                // The cast keeps only -128..127 unchanged; 200 would arrive as -56.
                memberStats[index][i] = (byte)this.fieldValue(members[index], i + 1, null, false);
            }
            memberStats[index][6] = (byte)this.fieldValue(members[index], 8, null, false);
            memberStats[index][7] = (byte)this.fieldValue(members[index], 9, null, false);
            int slotValue;
            slotValue = this.view.accessSlot(this.entries, members[index], 2, 0, null, false);
            // Index 148 takes its value from counters[1], so counters must be set when 148 is a
            // member.
            if (members[index] == 148) {
                slotValue = this.counters[1];
            }
            // Splits the value into low and high halves: 0x00030005 gives 5 and 3.
            memberExtras[index][0] = (short)(slotValue & 0xFFFF);
            memberExtras[index][1] = (short)(slotValue >> 16 & 0xFFFF);
            memberExtras[index][2] = (short)this.fieldValue(members[index], 7, null, false);
            ++index;
        }
        final byte[] textFlags = new byte[6];
        final String text = this.getText(source, null, textFlags, true);
        final int[] byteStats = new int[5];
        final int[] intStats = new int[3];
        final short[] shortStats = new short[2];
        final byte[] byteFields = new byte[] { 1, 3, 7, 10, 8 };
        for (int k = 0; k < byteFields.length; ++k) {
            byteStats[k] = this.accessField(source, byteFields[k], null, false);
        }
        final byte[] intFields = new byte[] { 2, 5, 9 };
        for (int l = 0; l < intFields.length; ++l) {
            intStats[l] = this.accessField(source, intFields[l], null, false);
        }
        final byte[] shortFields = new byte[] { 4, 6 };
        for (int m = 0; m < shortFields.length; ++m) {
            shortStats[m] = (short)this.accessField(source, shortFields[m], null, false);
        }
        // The index is passed one-based here, as with i + 1 in updateStats.
        final int[] filtered = this.filterIndices(false, 3, source + 1, 0, false, false, 0, null, false);
        final String[] localNames = new String[filtered.length];
        final int[][] localStats = new int[filtered.length][8];
        final short[][] localExtras = new short[filtered.length][3];
        int pos = 0;
        while (pos < filtered.length) {
            localNames[pos] = this.getString(filtered[pos]);
            for (int m = 0; m < 6; ++m) {
                localStats[pos][m] = (byte)this.fieldValue(filtered[pos], m + 1, null, false);
            }
            localStats[pos][6] = (byte)this.fieldValue(filtered[pos], 8, null, false);
            localStats[pos][7] = (byte)this.fieldValue(filtered[pos], 9, null, false);
            int slotValue;
            slotValue = this.view.accessSlot(this.entries, filtered[pos], 2, 0, null, false);
            if (filtered[pos] == 148) {
                slotValue = this.counters[1];
            }
            localExtras[pos][0] = (short)(slotValue & 0xFFFF);
            localExtras[pos][1] = (short)(slotValue >> 16 & 0xFFFF);
            localExtras[pos][2] = (short)this.fieldValue(filtered[pos], 7, null, false);
            ++pos;
        }
        // Both layers are released before the BattleMap is built.
        this.view.releaseLayer(this.pieces);
        this.view.releaseLayer(this.sprites);
        this.battle = new BattleMap(this.view, this);
        this.battle.loadScenario(source, memberNames, memberStats, memberExtras, costs, text, textFlags, byteStats, intStats, shortStats, localNames, localStats, localExtras, target, members, filtered);
    }
}
