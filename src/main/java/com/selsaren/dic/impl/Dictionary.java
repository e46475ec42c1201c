package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Keys and their hashes are kept in two parallel arrays indexed by position. A key's position is
 * its id in the dictionary.
 */
public class Dictionary<K> extends AbstractDictionary<K> {

	/** Generated serial UID */
	private static final long serialVersionUID = -627716951562403789L;

	/** Offset of the {@link #keys} property */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "keys");

	/** Offset of the {@link #hashes} property */
	static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "hashes");

	/** Keys. */
	protected K[] keys;

	/** Hashes. */
	protected int[] hashes;

	/**
	 * Creates a dictionary with the default capacity
	 */
	public Dictionary() {
		this(16);
	}

	/**
	 * Creates a dictionary.
	 *
	 * @param kCapacity The capacity of the dictionary in number of keys.
	 *
	 * @throws IllegalArgumentException If the key capacity is invalid
	 */
	public Dictionary(final long kCapacity) throws IllegalArgumentException {
		super(kCapacity, false);

		// The capacity is 2^order, where order is set by the super constructor from kCapacity. The
		// shift is done in long and capped, so an order of 31 or more does not overflow. For
		// example, order 4 gives 16 slots.
		final int capacity = (int) Math.min(1L << this.order, Integer.MAX_VALUE);
		this.keys = (K[]) new Object[capacity];
		this.hashes = new int[capacity];
	}

	@Override
	public synchronized void clear() {
		super.clear();
		// Nulling the keys drops the references to the old keys. The hashes array keeps its
		// values.
		Arrays.fill(this.keys, null);
	}

	@Override
	public K read(final int position) {
		return this.keys[position];
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.write(this.read(position));
	}

	@Override
	public int mapFromCell(final IReadableCell cell) {
		final K value = (K) cell.read();
		return this.map(value);
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		final K[] originalKeys = this.keys;
		int currentOrder = this.order;
		int capacity = originalKeys.length;
		if (capacity < targetCapacity) {
			while (capacity < targetCapacity) {
				currentOrder += 1;
				// The capacity doubles until it reaches the target, with one order step per
				// doubling. For example, 16 slots with a target of 40 goes to 32 and then 64, so
				// order rises by 2. The long shift stops the doubling from turning negative past
				// 2^30.
				capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
			}
			// copy to double the size
			final K[] newKeys = Arrays.copyOf(this.keys, capacity);
			// The ordered store keeps the copy's writes from being reordered after the array is
			// published, so concurrent readers of keys see a fully copied array. The order is set
			// last, after both arrays are in place.
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);

			// hashes
			final int[] hashes = Arrays.copyOf(this.hashes, capacity);
			UNSAFE.putOrderedObject(this, HASHES_OFFSET, hashes);

			// update order
			this.order = currentOrder;
		}
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected boolean equals(final K key, final int address) {
		final K storedKey = this.keys[address];
		// The identity check short-cuts the common case. The address must hold a stored key,
		// because storedKey is dereferenced.
		return key == storedKey || storedKey.equals(key);
	}

	@Override
	protected void storeKey(final int address, final K key, final int hash) {
		this.keys[address] = key;
		this.hashes[address] = hash;
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	// Manually develop serialization to load the data in correct
	// order so that keys keep the same id when deserializing dictionaries.
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Re-mapping the keys in array order gives each one the same position it had when written.
		// This relies on positions having been filled consecutively from 0.
		final K[] keys = (K[]) in.readObject();
		for (int k = 0; k < keys.length; k++) {
			final K key = keys[k];
			if (key == null) {
				// stop reading at the first empty slot of the key array
				break;
			}
			this.map(key);
		}
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The whole array is written, including empty trailing slots. readExternal stops at the
		// first null.
		out.writeObject(this.keys);
	}

	@Override
	public void destroy() {
		// Nothing to do
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// No compression done here: the returned (empty) list is never null
		return TasksPerNumaNode.empty();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic().append(new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass()).withName("Keys")
				.withAttribute("length", this.size())
				.withMemoryFootPrint(0,
						AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length))
				.build());
	}

}
