/*
 * Adds writes to the dictionary-decoding reader, over a writable record. At a dictionarized
 * position each typed value is mapped to its dictionary code and stored with writeInt; at other
 * positions the value is written as is. Generic writes first ask the record format whether the
 * position's default should replace the value. The add methods are built from the read and write
 * paths, and the cursor, string view and memory statistic all go through the same per-position
 * routing.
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
import com.selsaren.store.record.IWritableRecord;

import java.util.Arrays;

/**
 * Default implementation of {@link ADictionaryProxyReadableArray} that handles default values for modifying ints.
 */
public class DictionaryProxyWritableArray extends ADictionaryProxyReadableArray<IWritableRecord, IWritableDictionary<Object>> implements IWritableArray {
	/**
	 * Supplies, per position, the test for using the default and the default value itself.
	 */
	protected final IRecordFormat format;

	public DictionaryProxyWritableArray(final IWritableDictionary<Object>[] dictionaries, final IRecordFormat format) {
		super(dictionaries);
		this.format = format;
	}

	@Override
	public void writeLong(final int position, final long value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeLong(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapLong(value));
		}
	}

	@Override
	public void writeInt(final int position, final int value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeInt(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapInt(value));
		}
	}

	@Override
	public void writeFloat(final int position, final float value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeFloat(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapFloat(value));
		}
	}

	@Override
	public void writeDouble(final int position, final double value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeDouble(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapDouble(value));
		}
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeBoolean(position, value);
		} else {
			this.underlying.writeInt(position, dic.map(value));
		}
	}

	@Override
	public void write(final int position, final Object value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];

		// For a dictionarized position the default is taken to already be a dictionary code, so it
		// is cast to Integer and stored directly without mapping, the same convention
		// DictionaryProxyArrayCursorWithDefaultValue follows; a non-Integer default throws
		// ClassCastException.
		if (this.format.useDefault(position, value)) {
			final Object defaultValue = this.format.getDefault(position);
			if (dic == null) {
				this.underlying.write(position, defaultValue);
			} else {
				this.underlying.writeInt(position, (Integer) defaultValue);
			}
		} else {
			if (dic == null) {
				this.underlying.write(position, value);
			} else {
				this.underlying.writeInt(position, dic.map(value));
			}
		}
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// Adds on decoded values, not codes: if position 1 decodes to 10 and 3 is added, 13 is
		// passed to writeLong, which stores whatever code the dictionary maps 13 to.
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
	public IArrayCursor createArrayCursor() {
		// The cursor reads and writes through this proxy, so it sees decoded values and goes
		// through the same mapping.
		return new ObjectArrayCursor(this);
	}

	@Override
	public String toString() {
		// The length of the dictionaries array sets how many positions are printed.
		final Object[] a = new Object[this.dictionaries.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = read(i);
		}
		return Arrays.toString(a);
	}

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder();
    // Combines the underlying record's statistic with one child per dictionary.
    b.withChild(this.underlying.getMemoryStatistic());
    for (int i = 0; i < this.dictionaries.length; i++) {
      // Positions that are not dictionarized have no dictionary
      if (this.dictionaries[i] != null) {
        b.withChild(this.dictionaries[i].getMemoryStatistic());
      }
    }
    b.withCreatorClasses(this.getClass());
    return b.build();
  }
}
