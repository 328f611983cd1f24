package jdev;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class Board {
    byte[] rawBytes;
    static final short DEFAULT_SIZE;
    byte[] buffer;
    int count;
    int[] grid2;
    byte[] buffer2;
    private int[][] grid;
    private int[][] altTable;
    int[][] cellTable;
    protected byte mode = 0;
    byte[] cellFlags;
    private byte[] bytes;
    private byte[] altTypes;
    byte[] markers;
    protected boolean dirty2;
    protected byte redrawFlags;
    protected Vector entries2;
    protected GameView view;
    String[] labels;
    int[] counters;
    short[] scores;
    protected byte[] layout;
    byte direction;
    private byte[] auxBytes;
    private int[] auxInts1;
    private int[] auxInts2;
    private short[] auxShorts;
    protected int[] counter;
    protected int[][] bitTable;
    protected int[] counts;
    protected short[] bounds;
    short[] state;
    private short[] auxShortsA;
    private short[] auxShortsB;
    String[] names;
    short[] codes;
    int[] recordIds;
    private String storeName;
    protected Vector sources;
    protected Vector targets = new Vector();
    protected Vector effects;
    protected Vector entries;
    protected BattleMap dialog;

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
                        this.fieldValue(i, 12 + slot, array, false);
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
            if (this.recordIds[slot] < 0) {
                this.recordIds[slot] = store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(this.recordIds[slot], byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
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
            if (store.getNumRecords() <= 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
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
     * Drops all selection tables and rebuilds them for kind and state[3]. bytes always starts as
     * {1, 5} and auxShortsA as two entries. Kind and state combinations with no case leave the
     * tables they don't set as null.
     */
    private void setupMode(final int kind) {
        this.bytes = null;
        this.grid = null;
        this.auxShortsA = null;
        this.altTypes = null;
        this.altTable = null;
        this.auxShortsB = null;
        this.grid2 = null;
        this.bytes = new byte[2];
        this.bytes[0] = 1;
        this.bytes[1] = 5;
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
                        (this.grid2 = new int[1])[0] = -1;
                        break;
                    }
                    case 2: {
                        final int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                        final int[] matches = this.filterIndices(false, 3, this.bounds[2] + 1, 2, false, true, 10, candidates, false);
                        this.grid = new int[matches.length][2];
                        for (int j = 0; j < this.grid.length; ++j) {
                            this.grid[j][0] = matches[j];
                        }
                        this.grid2 = new int[5];
                        for (int k = 0; k < this.grid2.length; ++k) {
                            this.grid2[k] = -1;
                        }
                        this.grid2[4] = this.bounds[2];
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
                        this.bytes[1] = 1;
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
                        this.grid2 = new int[2];
                        this.grid2[1] = -1;
                        this.grid2[0] = -1;
                        break;
                    }
                    case 3: {
                        this.bytes[1] = 3;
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
                                if (excluded[m] == dst) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                ++src;
                            }
                            this.altTable[dst][0] = others[src];
                            ++dst;
                            ++src;
                        }
                        this.altTypes = new byte[2];
                        this.altTypes[0] = 1;
                        this.altTypes[1] = 1;
                        this.grid2 = new int[2];
                        this.grid2[1] = -1;
                        this.grid2[0] = -1;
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
                        this.bytes[1] = 6;
                        this.grid2 = new int[2];
                        this.grid2[0] = -1;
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
                        this.grid2 = new int[2];
                        this.grid2[1] = -1;
                        this.grid2[0] = -1;
                        break;
                    }
                    case 3: {
                        this.bytes[1] = 6;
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
                        this.bytes[1] = 6;
                        this.grid2 = new int[3];
                        for (int m = 0; m < this.grid2.length; ++m) {
                            this.grid2[m] = -1;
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
        this.bytes = null;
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
        final byte[] byteStats = new byte[5];
        final int[] intStats = new int[3];
        final short[] shortStats = new short[2];
        final byte[] byteFields = new byte[] { 1, 3, 7, 10, 8 };
        for (int k = 0; k < byteFields.length; ++k) {
            byteStats[k] = (byte)this.accessField(source, byteFields[k], null, false);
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
        this.view.releaseLayer(this.sources);
        this.view.releaseLayer(this.targets);
        this.dialog = new BattleMap(this.view, this);
        this.dialog.loadScenario(source, memberNames, memberStats, memberExtras, costs, text, textFlags, byteStats, intStats, shortStats, localNames, localStats, localExtras, target, members, filtered);
    }
}
