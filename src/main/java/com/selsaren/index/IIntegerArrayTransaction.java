package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

import gnu.trove.map.TIntIntMap;

/**
 * Integer array writable within a transaction. Changes are held as index-to-value deltas against
 * the base version, exposed through getDelta and getNewDelta.
 */
public interface IIntegerArrayTransaction extends ITransaction, IWritableIntegerArray {

	/**
	 * Returns the current delta stored in the transaction, that is to say the differences added to this transaction
	 * compared to the version it is based on.
	 */
	TIntIntMap getDelta();

	/**
	 * Returns the "new" delta stored in the transaction, that is to say only the differences added to this transaction
	 * but not passed on by the underlying version.
	 * <p>
	 * Discarding this delta after a commit will, in the default commit strategy, discard all the changes the transaction
	 * has.
	 */
	TIntIntMap getNewDelta();

	/** Resets (excepted length) */
	void reset();

}
