package com.selsaren.store.transaction;

import java.util.concurrent.locks.Lock;

/**
 * Gives the lock of each store, held by the transactions writing into the store.
 */
public interface IStoreLocking {

	/**
	 * @param storeId the id of a store
	 * @return the lock of the store, always the same for a store
	 */
	Lock getStoreLock(int storeId);

}
