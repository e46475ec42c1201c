package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

/**
 * Transaction over a record index.
 */
public interface IRecordIndexTransaction extends ITransaction {

	/**
	 * Removes all records from the index
	 */
	void deindexAll();

}
