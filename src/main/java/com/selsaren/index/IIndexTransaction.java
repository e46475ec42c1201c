/*
 * Readable, writable index transaction that can also remove all its data.
 */
package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

public interface IIndexTransaction extends IWritableIndex, IIndex, ITransaction {

	/**
	 * Removes all data.
	 */
	void drop();
}
