/*
 * Rehashes an old hash table into a new one as a splittable bounded task over blocks of 4096
 * slots. Each occupied slot's position is reinserted by linear probing from its recomputed hash,
 * and free slots are claimed with compareAndSet so concurrent blocks cannot overwrite each other.
 * Per-block counts of moved entries are summed by merge.
 */
package com.selsaren.dic.impl;

import com.selsaren.concurrent.impl.BoundedTask;

/**
 * Implementation of a parallel hash table rehashing.
 */
public class ParallelRehash extends BoundedTask<Integer> {
	static final int MINIMUM_BLOCK_SIZE = 0x1000;

	final AbstractHash hashes;
	final AbstractHash.HashTable oldHashTable;
	final AbstractHash.HashTable newHashTable;

	ParallelRehash(AbstractHash hashes, AbstractHash.HashTable oldHashTable, AbstractHash.HashTable newHashTable) {
		this.hashes = hashes;
		this.oldHashTable = oldHashTable;
		this.newHashTable = newHashTable;
	}

	@Override
	public Integer execute(int from, int to) {
		int mask = this.newHashTable.mask();
		int count = 0;
		// Block indices from..to cover slots from*4096 up to to*4096. A failed compareAndSet means
		// another task took the slot, so probing moves on to the next one.
		for (int h = from * MINIMUM_BLOCK_SIZE; h < to * MINIMUM_BLOCK_SIZE; h++) {
			int address = this.oldHashTable.read(h);
			if (address != -1) {
				count++;
				for (int slot = this.hashes.readHashCode(address);; slot++) {
					slot &= mask;
					if (this.newHashTable.read(slot) == -1) {
						if (this.newHashTable.compareAndSet(slot, -1, address)) {
							break;
						}
					}
				}
			}
		}

		return count;
	}

	@Override
	public int getSize() {
		// The number of 4096-slot blocks in the old table.
		return (int) (this.oldHashTable.length() / MINIMUM_BLOCK_SIZE);
	}

	@Override
	public int getThreshold() {
		return 1;
	}

	@Override
	public Integer merge(Integer left, Integer right) {
		return left + right;
	}
}
