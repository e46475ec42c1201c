package com.selsaren.dic;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Defines a dictionary whose values are mapped to integer positions in table column
 * storage
 *
 * @param <K> the dictionary type
 */
public interface IDictionary<K> extends Serializable, IMemoryMonitored, ICompressible {
	/** Default initial capacity for dictionaries. */
	int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * @return the identifier of the dictionary.
	 */
	long getDictionaryId();

	/**
	 * The values stored in a dictionary must be allocated in callers chunk with the template
	 * TRANSIENT_ALLOCATOR. So, if reads cannot be performed concurrently (i.e. {@link #supportConcurrentReads()} returns
	 * False), no inconsistency can occur.
	 *
	 * @return Whether the dictionary supports concurrent reads.
	 */
	boolean supportConcurrentReads();

	/**
	 * Read the object encoded at given position.
	 *
	 * @param position the position of the value in the dictionary
	 * @return the value mapped at given position
	 */
	K read(int position);

	/**
	 * Transfers the value stored in the dictionary at given position to the given {@link IWritableCell}
	 *
	 * @param position the position of the value in the dictionary.
	 * @param cell     the cel dedicated to perform the transfer.
	 */
	void copyInto(int position, IWritableCell cell);

	/**
	 * Directly read the dictionary values as integers, disregarding their initial type.
	 *
	 * @return The integer representation of the value in the dictionary.
	 */
	int readInt(int position);

	/**
	 * Directly read the dictionary values as long, disregarding their initial type.
	 *
	 * @return The long representation of the value in the dictionary.
	 */
	long readLong(int position);

	/**
	 * Directly read the dictionary values as float, disregarding their initial type.
	 *
	 * @return The float representation of the value in the dictionary.
	 */
	float readFloat(int position);

	/**
	 * Directly read the dictionary values as double, disregarding their initial type.
	 *
	 * @return The double representation of the value in the dictionary.
	 */
	double readDouble(int position);

	/**
	 * @return the number of values mapped in the dictionary
	 */
	int size();

	/**
	 * Non synchronized mapping of the given key. Will search for the key and return its position in the dictionary, if
	 * already existing, or {@code -1} if not.
	 *
	 * @param key the key
	 * @return the position of the key in the dictionary, or -1 if absent.
	 */
	int getPosition(K key);

	/**
	 * @return The order of this dictionary, i.e. the size algorithms may optimize for.
	 */
	int getOrder();

	/**
	 * @return Whether the dictionary can map a {@code null} value.
	 */
	boolean isNullable();

	/**
	 * Read the position of the given value, disregarding the initial type of the value.
	 *
	 * @return The position of the value in the dictionary
	 */
	int getIntPosition(int value);

	/**
	 * Read the position of the given value, disregarding the initial type of the value.
	 *
	 * @return The position of the value in the dictionary
	 */
	int getLongPosition(long value);

	/**
	 * Read the position of the given value, disregarding the initial type of the value.
	 *
	 * @return The position of the value in the dictionary
	 */
	int getFloatPosition(float value);

	/**
	 * Read the position of the given value, disregarding the initial type of the value.
	 *
	 * @return The position of the value in the dictionary
	 */
	int getDoublePosition(double value);

	/**
	 * Reports the runtime subclass's simple name, so every implementation shows its own type in
	 * JMX without overriding this.
	 */
	@JmxAttribute(desc = "The class of the dictionary.")
	default String getType() {
		return this.getClass().getSimpleName();
	}

	/**
	 * JMX-facing alias of size(); both report the same count.
	 */
	@JmxAttribute(desc = "The size of the dictionary.")
	default int getSize() {
		return this.size();
	}

	@JmxAttribute(desc = "The first 100 elements of the dictionary.")
	default List<String> getFirstElements() {
		// Caps the JMX listing at 100 entries. An empty dictionary gives count 0 and an empty
		// list. Positions 0..count-1 are read, so positions are taken to be dense from 0.
		final int count = Math.min(100, this.getSize());
		final List<String> elements = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) {
			// %03d pads the position to three digits, e.g. position 7 becomes "007: <value>". A
			// null value prints as "null" through %s.
			elements.add(String.format("%03d: %s", i, this.read(i)));
		}
		return elements;
	}

	/** ID generator. */
	LongSupplier ID_GENERATOR = beginIdGenerator();

	/** The id generating process of a dictionary's id. */
	private static LongSupplier beginIdGenerator() {
		// A single counter is shared by every dictionary, because ID_GENERATOR is an interface
		// constant. incrementAndGet makes the first id 1 and keeps ids unique across threads.
		final AtomicLong al = new AtomicLong();
		return () -> al.incrementAndGet();
	}
}
