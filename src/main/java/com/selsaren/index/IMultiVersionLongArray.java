package com.selsaren.index;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableLongArrayVersion;
import com.selsaren.store.IDroppableComponent;

import gnu.trove.procedure.TLongProcedure;

/**
 * Ensures the synchronization of the various versions of a specific long index array, and manages the garbage
 * collection of those versions.
 */
public interface IMultiVersionLongArray extends ITransactionalMultiVersion, IDroppableComponent {

	/** {@inheritDoc} */
	@Override
	ISquashableLongArrayVersion getMostRecentVersion();

	/** {@inheritDoc} */
	@Override
	ILongArrayVersion commit(IEpoch epoch);

	/** {@inheritDoc} */
	@Override
	ILongArrayTransaction getTransaction();

	/** {@inheritDoc} */
	@Override
	ILongArrayTransaction getOrCreateTransaction();

	/**
	 * Discards everything from memory.
	 *
	 * @return Runnable that will discard everything from memory when run.
	 */
	Runnable destroy();

	/** @return true is the multi-version structure can be discarded after restart. */
	boolean isTransient();

	/**
	 * Drops all this multi-version structure's versions.
	 */
	void drop();

	/**
	 * Sets the procedure to execute to notify another entity when a version is discarded.
	 *
	 * @param discardProcedure the procedure.
	 */
	void setDiscardProcedure(IDiscardProcedure discardProcedure);

	/**
	 * A procedure to execute to notify another entity when a version is discarded.
	 */
	interface IDiscardProcedure extends TLongProcedure {
		/**
		 * Called with the long id of a discarded version. As a Trove procedure it returns true to
		 * allow further invocations. Returning false asks a caller iterating over several ids to
		 * stop. The integer-array variant takes an int id instead.
		 */
		@Override
		boolean execute(final long id);
	}

}
