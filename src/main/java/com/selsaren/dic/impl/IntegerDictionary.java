/*
 * Maps int keys to dense positions 0, 1, 2… in insertion order, storing each key once in a
 * growable int array. Lookups and inserts probe the inherited open-addressing hash table linearly
 * from a mixed hash of the key. Each occupied slot holds a position into keys, and a slot value of
 * -1 marks it empty. mapInt grows the hash table before probing and grows keys before appending.
 * Serialization writes the size and the key array, and reading maps the keys again in stored
 * order.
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

public class IntegerDictionary extends AbstractDictionary<Integer> implements IWritableDictionary.IIntegerDictionary {
	private static final long serialVersionUID = -627716951562403789L;

	/**
	 * Memory offset of the keys field, which expandKeys uses to publish a replacement array with
	 * an ordered write.
	 */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(IntegerDictionary.class, "keys");

	/**
	 * Positions below size() hold live keys; the array length is the key capacity, 2 to the power
	 * of order.
	 */
	protected int[] keys;

	public IntegerDictionary() {
		this(1 << 4);
	}

	public IntegerDictionary(long initialCapacity) {
		super(initialCapacity, false);
		// The length is 2^order as set up by the superclass, capped at Integer.MAX_VALUE because
		// array lengths are ints.
		keys = new int[(int) Math.min(1L << order, Integer.MAX_VALUE)];
	}

	@Override
	public Integer read(int position) {
		return readInt(position);
	}

	@Override
	public int readInt(int position) {
    return this.keys[position];
  }

	@Override
	protected int hashCode(Integer key) {
		return intHashCode(key);
	}

	/**
	 * Slots are picked by masking the low bits, so high bits are folded down first: 0x10000
	 * becomes 0x10001 and 0x20000 becomes 0x20002, which now differ in their low bits. A negative
	 * result is fine, since the mask makes it a valid slot.
	 */
	public static int intHashCode(int key) {
		int h = key;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h;
	}

	@Override
	public int getPosition(Integer key) {
		return key != null ? getIntPosition(key) : -1;
	}

	/**
	 * Probes linearly from the key's hash and stops at the first empty slot, so it relies on the
	 * table never being full.
	 */
	@Override
	public int getIntPosition(int key) {
		int size = size();
		HashTable hashTable = this.hashTable;
		for (int slot = intHashCode(key);; slot++) {
			slot &= hashTable.mask();
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}
			// A slot that points at or beyond the size read on entry counts as absent.
			if (recordedAddress >= size) {
				return -1;
			}

			if (key == this.keys[recordedAddress]) {
				return recordedAddress;
			}
		}
	}

	@Override
	public int map(Integer key) {
		return mapInt(key);
	}

	/**
	 * Returns the key's existing position, or appends the key at position size() and returns that
	 * position.
	 */
	@Override
	public int mapInt(int key) {
		int currentSize = size();
		HashTable hashTable = this.hashTable;
		if(currentSize == Integer.MAX_VALUE){
			throw new IxdaRoRuntimeException("Cannot map the key, the maximum key capacity ("+Integer.MAX_VALUE+") has already been reached.");
		}
		
		// If the table is half full, expand
		if (currentSize >= hashTable.length() >> 1) {
			// Once the size reaches half the table length, the table grows first. For example,
			// with length 32 and 16 keys it grows before the 17th insert, which keeps empty slots
			// so the probe loop ends. The local variable is replaced so the probe below runs on
			// the new table.
			hashTable = expandHashTable(hashTable);
			this.hashTable = hashTable;
		}

		int hash = intHashCode(key);
		for (int slot = hash;; slot++) {
			slot &= hashTable.mask();
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
        // there is no previous address for this key
				if (currentSize >= keyCapacity()) {
					// A single doubling is enough here, because the capacity asked for is only one
					// more than the current size.
					expandKeys(currentSize + 1);
				}

				// Create a new record
				this.keys[currentSize] = key;
				// The key is written before the slot, and the slot before the size. A lookup that
				// sees this slot but an older size rejects it through its size check.
				hashTable.write(slot, currentSize);

				// Increment index size
				setSize(currentSize + 1);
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
		// A negative capacity means currentSize + 1 wrapped past Integer.MAX_VALUE.
		if (capacity < 0) {
			throw new IllegalStateException("Integer dictionary capacity overflow, " + "cannot store more than 2,147,483,648 unique entries.");
		}

		int currentCapacity = keyCapacity();
		// Grows by exactly one order. For example, order 4 gives 16 keys, and asking for 17 moves
		// to order 5 with 32 keys. Arrays.copyOf zero-fills the new tail.
		if (capacity > currentCapacity) {
			int currentOrder = order;
			currentOrder++;
			// Ensure keys size does not overflow
			int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1L << currentOrder);
			int[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
			order = currentOrder;
			// Ensure the new keys are fully constructed before they may be read
			// This will force a StoreStore barrier
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected boolean equals(Integer key, int address) {
		int storedKey = this.keys[address];
		return key.intValue() == storedKey;
	}

	@Override
	protected void storeKey(int address, Integer key, int hash) {
		// No per-entry hash is kept, so the hash argument is dropped.
		storeIntKey(key, address, address);
	}

	protected int storeIntKey(int key, int address, long maxAddress) {
		this.keys[address] = key;
		return address;
	}

	@Override
	public int readHashCode(int position) {
		// Recomputed from the stored key on every call.
		return intHashCode(this.keys[position]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// Reads the fields in the same order writeExternal wrote them: the size, then the array.
		int currentSize = in.readInt();
		int[] keys = (int[]) in.readObject();

		// Only the first currentSize entries are live. Mapping them in stored order gives key k
		// position k again, provided the dictionary holds no keys beforehand.
		for (int k = 0; k < currentSize; k++) {
			int key = keys[k];
			map(key);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		int currentSize = size();
		int[] currentKeys = this.keys;

		out.writeInt(currentSize);
		// Writes the whole array, including the unused tail past the size.
		out.writeObject(currentKeys);
	}
	
	@Override
	public void destroy() {
		//nothing to destroy
	}
	
	@Override
    public ATasksPerNumaNode compress(boolean destroyOnly) {
	  // Nothing here can be compressed or released, so no tasks are returned.
	  return TasksPerNumaNode.empty();
    }

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The length attribute reports the live key count, while the footprint is computed from
		// the full array capacity.
		return super.getMemoryStatistic()
			.append(new DefaultMemoryStatistic.Builder()
				.withName("Keys")
				.withCreatorClasses(getClass())
				.withAttribute("length", size())
				.withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, keys.length))
				.build());
	}

}
