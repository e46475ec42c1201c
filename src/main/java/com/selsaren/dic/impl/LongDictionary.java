/*
 * Maps long keys to dense positions in insertion order, with the same scheme as the int variant.
 * Keys sit in a growable long array and are found by linear probing in the inherited hash table,
 * whose occupied slots hold positions and whose empty slots hold -1. mapLong grows the table at
 * half load and grows keys before appending. Serialization writes the size plus the array, and
 * reading rebuilds the positions by mapping the keys again.
 */
package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IWritableDictionary;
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

public class LongDictionary extends AbstractDictionary<Long> implements IWritableDictionary.ILongDictionary {
	private static final long serialVersionUID = -62771651562403789L;

	/**
	 * Offset of the keys field, used by expandKeys to swap in the grown array with an ordered
	 * write.
	 */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(LongDictionary.class, "keys");

	/**
	 * Holds live keys below size(); its length is the key capacity, 2^order.
	 */
	protected long[] keys;

	public LongDictionary() {
		this(1 << 4);
	}

	public LongDictionary(int initialCapacity) {
		super(initialCapacity, false);

		// The array length is 2^order from the superclass, capped at Integer.MAX_VALUE.
		this.keys = new long[(int) Math.min(1L << order, Integer.MAX_VALUE)];
	}

	@Override
	public Long read(int position) {
		return readLong(position);
	}

	@Override
	public long readLong(int position) {
    return this.keys[position];
  }

	@Override
	protected int hashCode(Long key) {
		return longHashCode(key);
	}

	/**
	 * Computes the hash for the key
	 *
	 * @param key the key
	 * @return the hash
	 */
	protected int longHashCode(long key) {
		// XOR folds the high 32 bits into the low 32. For example, 1L << 32 and 1 both fold to 1
		// and so collide; the equality check during probing tells them apart.
		int h = (int) (key ^ (key >>> 32));
		// Mixes the folded value so that its upper bits reach the low bits that the table mask
		// selects.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h;
	}

	@Override
	public int getPosition(Long key) {
		return key != null ? getLongPosition(key) : -1;
	}

	/**
	 * Linear probe from the hash that ends at an empty slot, which requires at least one free slot
	 * in the table.
	 */
	@Override
	public int getLongPosition(long key) {
		int size = size();
		HashTable hashTable = this.hashTable;
		int hash = longHashCode(key);
		for (int slot = hash;; slot++) {
			slot &= hashTable.mask();
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}
			// Positions at or past the size read on entry are treated as not mapped.
			if (recordedAddress >= size) {
				return -1;
			}
			if (key == this.keys[recordedAddress]) {
				return recordedAddress;
			}
		}
	}

	@Override
	public int map(Long key) {
		return mapLong(key);
	}

	/**
	 * Returns the key's existing position, or appends the key at index size().
	 */
	@Override
	public int mapLong(long key) {
		int currentSize = size();
		HashTable hashTable = this.hashTable;
		
		if(currentSize == Integer.MAX_VALUE){
			throw new IxdaRoRuntimeException("Cannot map the key, the maximum key capacity ("+Integer.MAX_VALUE+") has already been reached.");
		}

		// If the table is half full, expand
		if (currentSize >= hashTable.length() >> 1) {
			// Growing at half load keeps free slots, so the probe terminates. The local reference
			// is updated so that probing runs on the new table.
			hashTable = expandHashTable(hashTable);
			this.hashTable = hashTable;
		}

		int hash = longHashCode(key);
		for (int slot = hash;; slot++) {
			slot &= hashTable.mask();
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
        // there is no previous address for this key
				if (currentSize >= keyCapacity()) {
					// One doubling suffices because only currentSize + 1 entries are needed.
					expandKeys(currentSize + 1);
				}

				// Create a new record
				this.keys[currentSize] = key;
				// The key is stored before its slot is written, and the size is raised last, so a
				// lookup with an older size rejects the new slot.
				hashTable.write(slot, currentSize);

				// Increment index size
				setSize(currentSize + 1);
				// The old size becomes the new key's position, which keeps positions contiguous.
				return currentSize;
			} else {
        // There is already an address for this key
				if (key == this.keys[recordedAddress]) {
					return recordedAddress;
				}
			}
		}
	}

	@Override
	protected void expandKeys(int capacity) {
		// A negative capacity comes from currentSize + 1 overflowing.
		if (capacity < 0) {
			throw new IllegalStateException("Long dictionary capacity overflow, " + "cannot store more than 2,147,483,648 unique entries.");
		}

		int currentCapacity = keyCapacity();
		// Moves up one order only. For example, 16 keys at order 4 become 32 at order 5, with a
		// zero-filled tail.
		if (capacity > currentCapacity) {
			int currentOrder = order;
			currentOrder++;
			// Ensure keys size does not overflow

			int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1L << currentOrder);
			long[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
			order = currentOrder;
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected boolean equals(Long key, int address) {
		long storedKey = this.keys[address];
		return key.longValue() == storedKey;
	}

	@Override
	protected void storeKey(int address, Long key, int hash) {
		// The hash is not stored; readHashCode derives it again from the key.
		storeIntKey(address, key);
	}

	protected void storeIntKey(int address, long key) {
		this.keys[address] = key;
	}

	@Override
	public int readHashCode(int position) {
		return longHashCode(this.keys[position]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// Reads the size first, then the array, matching writeExternal.
		int currentSize = in.readInt();
		long[] keys = (long[]) in.readObject();

		// Re-mapping the first currentSize keys in order gives each its old position, as long as
		// the dictionary starts with no keys.
		for (int k = 0; k < currentSize; k++) {
			long key = keys[k];
			map(key);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		int currentSize = size();
		long[] currentKeys = this.keys;

		out.writeInt(currentSize);
		// The array is written at full capacity, unused tail included.
		out.writeObject(currentKeys);
	}
	
	@Override
	public void destroy() {
		//nothing to destroy
	}
	
	@Override
    public ATasksPerNumaNode compress(boolean destroyOnly) {
	  // There is nothing to compress, so an empty task set is returned.
	  return TasksPerNumaNode.empty();
    }

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports the live key count as its length, but the footprint uses the full capacity.
		return super.getMemoryStatistic()
			.append(new DefaultMemoryStatistic.Builder()
				.withName("Keys")
				.withCreatorClasses(getClass())
				.withAttribute("length", size())
				.withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(long.class, keys.length))
				.build());
	}

}
