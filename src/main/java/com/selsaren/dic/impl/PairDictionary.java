package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * A base class used to implement pair dictionaries
 * 
 * @param <LeftT> The type of the left element of a pair
 * @param <RightT> The type of the right element of a pair
 * @param <PairT> The type of object to be held
 */
public abstract class PairDictionary<LeftT, RightT, PairT> extends Dictionary<PairT> {
	/**
	 * 
	 * Construct a dictionary with default initial capacity
	 * 
	 */
	protected PairDictionary() {
		this(1 << 4);
	}

	/**
	 * 
	 * Construct a dictionary with specified initial capacity
	 * 
	 * @param initialCapacity The initial number of entries
	 */
	protected PairDictionary(long initialCapacity) {
		super(initialCapacity);
	}

	protected abstract boolean equals(LeftT leftObject, RightT rightObject, int position);

	protected abstract int hash(LeftT leftObject, RightT rightObject);

	/**
	 * The maxAddress passed in by map is half the current hash table length.
	 */
	protected abstract void storePair(LeftT leftObject, RightT rightObject, int hash, int address, long maxAddress);

	/**
	 * @param object0 The left key in the pair to be mapped
	 * @param object1 The right key in the pair to be mapped
	 * @return an address for the mapped key pair
	 */
	public int map(LeftT object0, RightT object1) {
		int hash = hash(object0, object1);
		return map(object0, object1, hash);
	}

	/**
	 * @param object0 The left key in the pair to be mapped
	 * @param object1 The right key in the pair to be mapped
	 * @param hash The hash code for this pair
	 * @return an address for the mapped pair
	 */
	public int map(LeftT object0, RightT object1, int hash) {
		// Unlike the single-key dictionaries, growth is only checked once an empty slot is found
		// for a new pair.
		int currentSize = size();
		HashTable hashTable = this.hashTable;

		// Traverse the bucket
    for(int slot = hash ; ;slot++) {
      slot &= hashTable.mask();
      // See if we have a record at the slot
      final int recordedAddress = hashTable.read(slot);
      if (recordedAddress == -1) {
        // there is no previous address for this key
        if (currentSize >= keyCapacity()) {
          // The overflow check is only reached when the keys are full.
          if(currentSize == Integer.MAX_VALUE){
            throw new IxdaRoRuntimeException("Cannot map the key, the maximum key capacity ("+Integer.MAX_VALUE+") has already been reached.");
          }
          // Expand the keys
          expandKeys(currentSize + 1);
        }

        // If the table is half full, expand
        if (currentSize >= (hashTable.length() >> 1))  {
          hashTable = expandHashTable(hashTable);
          this.hashTable = hashTable;
          // Recompute the position
          return map(object0, object1, hash);
        }

        // Create a new record
        storePair(object0, object1, hash, currentSize, hashTable.length() >> 1);
        hashTable.write(slot, currentSize);

        // Increment index size
        setSize(currentSize + 1);
        return currentSize;
      } else {
        // There is already an address for this key
        final int recordedHash = readHashCode(recordedAddress);
        if (recordedHash == hash) {
          if (equals(object0, object1, recordedAddress)) {
            return recordedAddress;
          }
        }
      }
    }
  }

	/**
	 * @param object0 The left key in the pair to be mapped
	 * @param object1 The right key in the pair to be mapped
	 * @return the position of the mapped pair, or -1 if not found
	 */
	public int getPosition(LeftT object0, RightT object1){
		int hash = hash(object0, object1);
		return getPosition(object0, object1, hash);
	}

	/**
	 * @param object0 The left key in the pair to be mapped
	 * @param object1 The right key in the pair to be mapped
	 * @param hashCode The hash code for this pair
	 * @return the position of the mapped pair, or -1 if not found
	 */
	public int getPosition(LeftT object0, RightT object1, int hashCode) {
		int size = size();
		HashTable hashTable = this.hashTable;
		// Traverse the bucket
		for (int slot = hashCode;; slot++) {
			slot &= hashTable.mask();
			// See if we have a record at the slot
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}
			// Positions at or above size are not yet published by map, so they are treated as
			// absent.
			if (recordedAddress >= size) {
				return -1;
			}

			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hashCode) {
				if (equals(object0, object1, recordedAddress)) {
					return recordedAddress;
				}
			}
		}
	}
}
