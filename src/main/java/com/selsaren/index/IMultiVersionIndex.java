package com.selsaren.index;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.IDroppableComponent;

/**
 * A multi-version index of rows by key.
 */
public interface IMultiVersionIndex extends ITransactionalMultiVersion, IDroppableComponent, IMemoryMonitored {

	@Override
	IIndexTransaction getTransaction();

	@Override
	IIndexTransaction getOrCreateTransaction();

	/**
	 * Destroys the index.
	 *
	 * @return the action releasing its memory
	 */
	Runnable destroy();

}
