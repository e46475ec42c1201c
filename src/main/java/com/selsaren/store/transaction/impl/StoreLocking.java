package com.selsaren.store.transaction.impl;

import com.selsaren.store.transaction.IStoreLocking;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic {@link IStoreLocking}: one fair reentrant lock per store id.
 */
public class StoreLocking implements IStoreLocking {

	/** The locks, by store id */
	protected final Lock[] locks;

	/**
	 * Constructor.
	 *
	 * @param storesCount the number of store ids, one more than the highest id
	 */
	public StoreLocking(final int storesCount) {
		this.locks = new Lock[storesCount];
		for (int i = 0; i < storesCount; i++) {
			this.locks[i] = new ReentrantLock(true);
		}
	}

	@Override
	public Lock getStoreLock(final int storeId) {
		if (storeId < 0 || storeId >= this.locks.length) {
			throw new IllegalArgumentException("Unknown store id " + storeId + ": the ids go from 0 to " + (this.locks.length - 1));
		}
		return this.locks[storeId];
	}

}
