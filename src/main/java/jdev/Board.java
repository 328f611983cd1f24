package jdev;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;

public final class Board {

    byte[] bytes;
    /**
     * This is computed once, when the class initialises, so GameView.screenHeight must already be
     * set by then.
     */
    static final short DEFAULT_SIZE = (short) (GameView.screenHeight - 160);
    byte[] buffer;
    int count;
    protected Vector pending;
    int[] slots;
    byte[] buffer2;
    private int[][] tables;
    private int[][] grid;
    int[][] altTable;
    protected byte redrawFlags = 0;
    protected boolean busy;
    byte[] cellFlags;
    private boolean exitRequested;
    private boolean dirty;
    private byte[] auxBytes;
    private byte[] altTypes;
    byte[] markers;
    protected boolean dirty2;
    protected byte redrawFlag;
    protected Vector entries2;
    protected short[] cursor;
    protected GameView view;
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
    Player player;
    // Step offsets for the four directions
    static byte[][] directions = new byte[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    protected int[] counter;
    protected int[][] bitTable;
    protected int[][] grid2;
    protected int[] counts;
    protected byte[][] rowData;
    int selectedIndex;
    protected short[] infoBarRect;
    protected short[] bounds;
    private Random random;
    short[] state;
    private short[] auxShortsA;
    private short[] auxShortsB;
    short[] extraShorts;
    String[] names;
    short[] items;
    int[] recordIds;
    boolean moved;
    protected String[][] texts;
    public static String message = "";
    private String storeName;
    Vector iconsA;
    Vector dataItems;
    protected Vector pieces;
    protected Vector sprites = new Vector();
    protected Vector effects;
    protected Vector entries;
    protected BattleMap dialog;

    public Board(GameView view, int storeId) {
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
        this.infoBarRect[2] = GameView.screenWidth;
        this.infoBarRect[3] = GameView.screenHeight;

        this.random.setSeed(System.currentTimeMillis());

        // The dialog is created last, so every field above is set when BattleMap receives this
        // board.
        this.dialog = new BattleMap(this.view, this);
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
                            accessCard(members[j], 1, reset, true);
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
}
