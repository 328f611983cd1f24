package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class Board {
    byte[] rawBytes;
    static final short BASE_VALUE = 0;
    protected int[] counter;
    protected byte mode = 0;
    protected int[] counts;
    int[] recordIds;
    protected int[][] bitTable;
    byte direction;
    byte[] buffer, cellFlags;
    short[] codes;
    String[] names;
    short[] scores;
    protected short[] bounds;
    String[] labels;
    int count;
    protected Vector entries, entries2, effects;
    Vector iconsA, dataItems;
    int[] counters;
    protected final boolean isAvailable() {
        return true;
    }

    protected GameView view;
    private Random random;
    public static String message = "";
    protected byte[] layout;
    protected  boolean busy, dirty2;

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
        if(!this.view.loadActor( mapId, this, true, entrance )) {
            String[] args = { "" + mapId };
            this.view.showMessage( this.view.formatText( this.view.strings[ 9 ], args ), null, 0 );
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
    private boolean dirty;

    private String storeName;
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
            recordStore.closeRecordStore();
        } catch( Exception catchException ) {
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
        }
    }

    final boolean resetDefaults() {
        this.dirty = false;
        this.view.loadFrameGroup( 0, this.entries );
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
        // Three words back the three packed words of id 148 in fieldValue.
        this.counters = new int[ 3 ];
        message = "";
        this.count = 0;
        this.view.loadFrameGroup( 1, this.entries2 );
        this.view.loadFrameGroup( 2, this.effects );
        this.tryEnter( 0, (byte) -1 );
        this.busy = false;
        return true;
    }
}
