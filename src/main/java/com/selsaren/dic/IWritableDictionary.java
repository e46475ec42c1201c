package com.selsaren.dic;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * Dictionary that checks whether objects exists.
 *
 * @param <K> the dictionary type
 */
public interface IWritableDictionary<K> extends IDictionary<K> {

	/**
	 * @return Whether this dictionary can be modified concurrently without any corruption happening.
	 */
	boolean supportConcurrentWrites();

	/**
	 * Maps the given {@code key} to a new or existing position in the dictionary, atomically.
	 *
	 * <p>
	 * This (and all dictionaries) allow <b>concurrent writes</b> but write <b>cannot be concurrent with reading on the same
	 * object</b>.
	 *
	 * @param key the key <i>e.g.</i> data to be mapped
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int map(K key);

	/**
	 * Maps the given integer key. Equivalent to calling {@link #map(Object)} with the key wrapped in an {@link Integer}.
	 *
	 * @param key the key
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int mapInt(int key);

	/**
	 * Maps the given long key.Equivalent to calling {@link #map(Object)} with the key wrapped in a {@link Long}.
	 *
	 * @param key the key
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int mapLong(long key);

	/**
	 * Maps the given float key.Equivalent to calling {@link #map(Object)} with the key wrapped in a {@link Float}.
	 *
	 * @param key the key
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int mapFloat(float key);

	/**
	 * Maps the given double key.Equivalent to calling {@link #map(Object)} with the key wrapped in a {@link Double}.
	 *
	 * @param key the key
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int mapDouble(double key);

	/**
	 * Maps the underlying value the given cell.
	 *
	 * @param cell The cell to map
	 * @return the position where the given key is mapped in the dictionary (existing or new)
	 */
	int mapFromCell(IReadableCell cell);

	/** Clears the dictionary. */
	void clear();

	void destroy();

	/**
	 * Dictionary whose keys are integers.
	 */
	public interface IIntegerDictionary extends IWritableDictionary<Integer> {
		/**
		 * Typed dictionaries read the cell through its int accessor and map through mapInt, so the
		 * cell must hold an int-compatible value.
		 */
		@Override
		default int mapFromCell(final IReadableCell cell) {
			return this.mapInt(cell.readInt());
		}

		/**
		 * The matching typed writeInt is used, so the cell receives a primitive of the key type
		 * rather than an object.
		 */
		@Override
		default void copyInto(int position, IWritableCell cell) {
			cell.writeInt(this.readInt(position));
		}
	}

	/**
	 * Dictionary whose keys are longs.
	 */
	public interface ILongDictionary extends IWritableDictionary<Long> {
		/**
		 * Same pattern as the integer dictionary, using the long accessors on both the cell and
		 * the dictionary.
		 */
		@Override
		default int mapFromCell(final IReadableCell cell) {
			return this.mapLong(cell.readLong());
		}

		@Override
		default void copyInto(int position, IWritableCell cell) {
			cell.writeLong(this.readLong(position));
		}
	}

	/**
	 * Dictionary whose keys are floats.
	 */
	public interface IFloatDictionary extends IWritableDictionary<Float> {
		/**
		 * Same pattern as the integer dictionary, using the float accessors on both the cell and
		 * the dictionary.
		 */
		@Override
		default int mapFromCell(final IReadableCell cell) {
			return this.mapFloat(cell.readFloat());
		}

		@Override
		default void copyInto(int position, IWritableCell cell) {
			cell.writeFloat(this.readFloat(position));
		}
	}

	/**
	 * Dictionary whose keys are doubles.
	 */
	public interface IDoubleDictionary extends IWritableDictionary<Double> {
		/**
		 * Same pattern as the integer dictionary, using the double accessors on both the cell and
		 * the dictionary.
		 */
		@Override
		default int mapFromCell(final IReadableCell cell) {
			return this.mapDouble(cell.readDouble());
		}

		@Override
		default void copyInto(int position, IWritableCell cell) {
			cell.writeDouble(this.readDouble(position));
		}
	}
}
