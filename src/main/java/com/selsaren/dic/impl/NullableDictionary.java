package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

/**
 * Nullable wrapper of an IDictionary.
 * <p>
 * A nullable dictionary allows for the mapping of {@code null} values, using position {@code 0}.
 * It thus defines an extended version of any given base dictionary, with an offset of {@code +1}
 * on all positions, and an additional entry at position {@code 0}.
 * <p>
 * All non-mapping and non-reading operations delegate to the wrapped dictionary.
 * 
 * @param <K> Key type
 */
public class NullableDictionary<K> implements IWritableDictionary<K> {
	private static final long serialVersionUID = -4675574682937736683L;

	/** The wrapped dictionary */
	protected final IWritableDictionary<K> wrapped;
	/** The unique dictionary id */
	protected final long dictionaryId;

	/**
	 * Wraps a dictionary into a {@link NullableDictionary} unless it is already nullable.
	 * 
	 * @param dictionary The dictionary to wrap
	 * @param <T> The type of object stored in the dictionary
	 * @return the wrapped dictionary
	 */
	public static <T> IWritableDictionary<T> wrap(IWritableDictionary<T> dictionary) {
		// Returned as is, so that positions are never shifted twice.
		if (dictionary.isNullable()) {
			return dictionary;
		}
		return new NullableDictionary<>(dictionary);
	}

	/**
	 * Constructs a dictionary with nullable values by wrapping an existing dictionary.
	 * 
	 * @param dictionary The dictionary to wrap
	 */
	private NullableDictionary(IWritableDictionary<K> dictionary) {
		this.wrapped = dictionary;
		// The wrapper gets its own id, separate from the wrapped dictionary's.
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	@Override
	public boolean supportConcurrentReads() {
		return this.wrapped.supportConcurrentReads();
	}

	@Override
	public boolean supportConcurrentWrites() {
		return this.wrapped.supportConcurrentWrites();
	}

	@Override
	public K read(final int address) {
		// Position 0 is null. Any other position p is the wrapped position p - 1, so wrapped
		// position 5 reads at 6.
		return address == 0
				? null
				: this.wrapped.read(address - 1);
	}

	@Override
	public double readDouble(final int address) {
		if (address == 0) {
			// A primitive cannot hold null, so reading position 0 throws.
			throw getNullPointerException();
		} else {
			return this.wrapped.readDouble(address - 1);
		}
	}

	@Override
	public float readFloat(final int address) {
		if (address == 0) {
			throw getNullPointerException();
		} else {
			return this.wrapped.readFloat(address - 1);
		}
	}

	@Override
	public int readInt(final int address) {
		if (address == 0) {
			throw getNullPointerException();
		} else {
			return this.wrapped.readInt(address - 1);
		}
	}

	@Override
	public long readLong(final int address) {
		if (address == 0) {
			throw getNullPointerException();
		} else {
			return this.wrapped.readLong(address - 1);
		}
	}

	@NonNull
	private NullPointerException getNullPointerException() {
		return new NullPointerException("Trying to read a primitive value from a dictionary "
				+ "of type " + getClass().getSimpleName()
				+ " at the position 0, which is the position of the null key.");
	}

	@Override
	public void copyInto(final int position, final IWritableCell writableCell) {
		if (position == 0) {
			writableCell.write(null);
		} else {
			this.wrapped.copyInto(position - 1, writableCell);
		}
	}

	@Override
	public int getOrder() {
		final int wrappedSize = this.wrapped.size();
		final int wrappedOrder = this.wrapped.getOrder();
		// The extra null entry can push the size past the wrapped order. For example, a wrapped
		// order of 4 holding 16 keys gives 17 entries, so this returns order 5.
		return wrappedSize == (1 << wrappedOrder) ? wrappedOrder + 1 : wrappedOrder;
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return true;
	}

	@Override
	public int size() {
		// Always counts the null entry, even if null was never mapped, so an empty wrapped
		// dictionary gives a size of 1.
		final int wrappedSize = this.wrapped.size();
		return wrappedSize + 1;
	}

	@Override
	public int getPosition(final K object) {
		if (object == null) {
			return 0;
		}
		final int wrappedPosition = this.wrapped.getPosition(object);
		// Negative "not found" results pass through unshifted, so -1 stays -1.
		return wrappedPosition < 0
				? wrappedPosition
				: wrappedPosition + 1;
	}

	@Override
	public int getIntPosition(final int key) {
		// Primitive keys are never null, so no position 0 check is needed.
		final int wrappedPosition = this.wrapped.getIntPosition(key);
		return wrappedPosition < 0
				? wrappedPosition
				: wrappedPosition + 1;
	}

	@Override
	public int getLongPosition(final long key) {
		final int wrappedPosition = this.wrapped.getLongPosition(key);
		return wrappedPosition < 0
				? wrappedPosition
				: wrappedPosition + 1;
	}

	@Override
	public int getFloatPosition(final float key) {
		final int wrappedPosition = this.wrapped.getFloatPosition(key);
		return wrappedPosition < 0
				? wrappedPosition
				: wrappedPosition + 1;
	}

	@Override
	public int getDoublePosition(final double key) {
		final int wrappedPosition = this.wrapped.getDoublePosition(key);
		return wrappedPosition < 0
				? wrappedPosition
				: wrappedPosition + 1;
	}

	@Override
	public int map(K object) {
		if (object == null) {
			return 0;
		}
		// Positions from the wrapped dictionary are shifted by one, keeping position 0 free for
		// null.
		final int map = this.wrapped.map(object);
		return map + 1;
	}

	@Override
	public int mapDouble(double key) {
		final int map = this.wrapped.mapDouble(key);
		return map + 1;
	}

	@Override
	public int mapFloat(float key) {
		final int map = this.wrapped.mapFloat(key);
		return map + 1;
	}

	@Override
	public int mapInt(int key) {
		final int map = this.wrapped.mapInt(key);
		return map + 1;
	}

	@Override
	public int mapLong(long key) {
		final int map = this.wrapped.mapLong(key);
		return map + 1;
	}

	@Override
	public int mapFromCell(IReadableCell cell) {
		// A null cell maps to position 0 without touching the wrapped dictionary.
		if (cell.isNull()) {
			return 0;
		}
		final int position = this.wrapped.mapFromCell(cell);
		return position + 1;
	}

	@Override
	public void clear() {
		// Only the wrapped entries are cleared. The null entry at position 0 is implicit and
		// always remains.
		this.wrapped.clear();
	}

	@Override
	public void destroy() {
		this.wrapped.destroy();
	}
	
	@Override
    public ATasksPerNumaNode compress(boolean destroyOnly) {
	  return this.wrapped.compress(destroyOnly);
    }

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapped dictionary's statistics are nested as a child named "Underlying".
		return AbstractDictionary.createDefaultMemoryStatistics(this)
			.withChild(this.wrapped.getMemoryStatistic().setName("Underlying"))
			.build();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> monitoredChildren = new HashMap<>(1);
		monitoredChildren.put("wrapped", this.wrapped);
		return monitoredChildren;
	}
}
