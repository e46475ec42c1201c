/*
 * Exposes one row of a record block as a writable array whose dictionarized positions store
 * dictionary codes. Every typed write maps the value through that position's dictionary and stores
 * the code with writeInt, and every typed read fetches the int code and decodes it; positions
 * without a dictionary go straight to the block. setBlock and setRow must both be called before
 * use, and since they only reassign fields, the same instance can be moved across rows and blocks.
 * Generic writes consult the record format for defaults, and the add methods combine the read and
 * write paths.
 */
package com.selsaren.store.impl.arrays;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.IWritableArray;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * {@link IWritableArray} view over one row of an {@link IWritableRecordBlock}, mapping dictionarized positions through
 * their dictionaries.
 * Indexes are directly written in the underlying {@link IWritableRecordBlock}.
 */
public class DictionaryProxyWritableBlock implements IWritableArray {

    /**
     * Indexed by position; null means the position holds a plain value in the block rather than a
     * code.
     */
    protected final IWritableDictionary<Object>[] dictionaries;
    /**
     * Null until setBlock is called; every read and write dereferences it, so use before that
     * throws NullPointerException.
     */
    protected IWritableRecordBlock<? extends IRecordReader> block;
    /**
     * Row of the block that every position-based call addresses; it is 0 until setRow is called.
     */
    protected int row;
    protected final IRecordFormat format;

    public DictionaryProxyWritableBlock(final IWritableDictionary<Object>[] dictionaries, final IRecordFormat format) {
        this.dictionaries = dictionaries;
        this.format = format;
    }

    @Override
    public void writeLong(final int position, final long value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            this.block.writeLong(this.row, position, value);
        } else {
            // The long is replaced by its int code, so the block column for a dictionarized
            // position is only read and written as an int.
            this.block.writeInt(this.row, position, dic.mapLong(value));
        }
    }

    @Override
    public void writeInt(final int position, final int value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            this.block.writeInt(this.row, position, value);
        } else {
            this.block.writeInt(this.row, position, dic.mapInt(value));
        }
    }

    @Override
    public void writeFloat(final int position, final float value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            this.block.writeFloat(this.row, position, value);
        } else {
            this.block.writeInt(this.row, position, dic.mapFloat(value));
        }
    }

    @Override
    public void writeDouble(final int position, final double value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            this.block.writeDouble(this.row, position, value);
        } else {
            this.block.writeInt(this.row, position, dic.mapDouble(value));
        }
    }

    @Override
    public void writeBoolean(final int position, final boolean value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            this.block.writeBoolean(this.row, position, value);
        } else {
            this.block.writeInt(this.row, position, dic.map(value));
        }
    }

    @Override
    public void write(final int position, final Object value) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        // useDefault sees the raw value before any mapping, so the format decides on the real
        // value; for dictionarized positions the default it returns is cast to Integer and stored
        // as a code without passing through the dictionary.
        if (this.format.useDefault(position, value)) {
            final Object defaultValue = this.format.getDefault(position);
            if (dic == null) {
                this.block.write(this.row, position, defaultValue);
            } else {
                this.block.writeInt(this.row, position, (Integer) defaultValue);
            }
        } else {
            if (dic == null) {
                this.block.write(this.row, position, value);
            } else {
                this.block.writeInt(this.row, position, dic.map(value));
            }
        }
    }

    @Override
    public void addLong(final int position, final long addedValue) {
        // Read-modify-write on decoded values: with a row holding 7 and addedValue 5, writeLong
        // receives 12, which at a dictionarized position becomes the dictionary's code for 12, not
        // the old code plus 5.
        writeLong(position, addedValue + readLong(position));
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        writeInt(position, addedValue + readInt(position));
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        writeFloat(position, addedValue + readFloat(position));
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        writeDouble(position, addedValue + readDouble(position));
    }

    @Override
    public long readLong(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.readLong(this.row, position);
        }
        // The stored code is read as an int whatever type is requested, then the dictionary
        // returns the value in that type.
        return dic.readLong(this.block.readInt(this.row, position));
    }

    @Override
    public int readInt(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.readInt(this.row, position);
        }
        return dic.readInt(this.block.readInt(this.row, position));
    }

    @Override
    public float readFloat(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.readFloat(this.row, position);
        }
        return dic.readFloat(this.block.readInt(this.row, position));
    }

    @Override
    public double readDouble(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.readDouble(this.row, position);
        }
        return dic.readDouble(this.block.readInt(this.row, position));
    }

    @Override
    public boolean readBoolean(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.readBoolean(this.row, position);
        }
        // Booleans are decoded through the generic read and cast, so a non-Boolean dictionary
        // value at that code throws ClassCastException.
        return (Boolean) dic.read(this.block.readInt(this.row, position));
    }

    @Override
    public Object read(final int position) {
        final IWritableDictionary<Object> dic = this.dictionaries[position];
        if (dic == null) {
            return this.block.read(this.row, position);
        }
        return dic.read(this.block.readInt(this.row, position));
    }

    @Override
    public boolean isNull(final int position) {
        // Nullness comes from the stored cell; the dictionary is not consulted.
        return this.block.isNull(this.row, position);
    }

    @Override
    public IArrayCursor createArrayCursor() {
        return new ObjectArrayCursor(this);
    }

    /**
     * Returns this so a caller can reposition the view and use it in one expression.
     */
    public DictionaryProxyWritableBlock setRow(final int row) {
        this.row = row;
        return this;
    }

    public void setBlock(final IWritableRecordBlock<? extends IRecordReader> block) {
        this.block = block;
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        // Only the dictionaries are counted; the block is not added as a child here, unlike the
        // array variant, which includes its underlying record.
        IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder();
        for (final IWritableDictionary<Object> dictionary : this.dictionaries) {
            // Positions that are not dictionarized have no dictionary
            if (dictionary != null) {
                b.withChild(dictionary.getMemoryStatistic());
            }
        }
        b.withCreatorClasses(this.getClass());
        return b.build();
    }
}
