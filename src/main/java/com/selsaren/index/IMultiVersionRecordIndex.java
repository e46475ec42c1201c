package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.IDroppableComponent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Ensures the synchronization of the various versions of a specific record index, and manages the garbage
 * collection of those versions.
 */
public interface IMultiVersionRecordIndex extends ITransactionalMultiVersion, IDroppableComponent, IMemoryMonitored, ICompressible {

	/** A one-per-process-instance ID generator to be used in {@link #getIndexId()} of every instance. */
	LongSupplier ID_GENERATOR = createIdGenerator();

	/**
	 * Runs once when the interface is initialized, so all instances draw ids from a single shared
	 * counter.
	 */
	private static LongSupplier createIdGenerator() {
		final AtomicLong idCounter = new AtomicLong();
		// incrementAndGet makes the first id 1, so 0 is not handed out until the long wraps.
		// Concurrent callers still get distinct ids.
		return () -> idCounter.incrementAndGet();
	}

	/** Returns a unique ID for this instance. */
	long getIndexId();

	/**
	 * Drops all the multi-version structure's versions.
	 * <p>
	 * Note some of the versions might still be used by transactions. In that case their drop must be delayed until
	 * all those transactions are also dropped.
	 *
	 * @return a {@link Runnable} that must be run when rolling back
	 */
	Runnable destroy();

	/**
	 * @return the field positions of this index
	 */
	int[] getFieldPositions();

	/**
	 * @return the dictionary of this index
	 */
	IWritableDictionary<?> getDictionary();

	/**
	 * Drops all this multi-version structure's versions.
	 */
	void drop();

}
