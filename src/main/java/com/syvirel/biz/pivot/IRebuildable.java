package com.syvirel.biz.pivot;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IVersion;

/**
 * Interface providing the rebuild method useful in replay mode.
 *
 * @param <V> type of the base structures
 *
 */
public interface IRebuildable<V extends IVersion> {

	/**
	 * Rebuild the {@link IVersion}.
	 *
	 * This method copies only the needed objects from the previous version to the new one.
	 *
	 * @param taskGroup optional task group for monitoring
	 * @return V the resulting {@link IVersion}
	 */
	V rebuild(final CancellableCountedCompleter<?> taskGroup);

}
