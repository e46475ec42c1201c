package com.selsaren.multiversion;

/**
 * An {@link IVersion} object represents data at a particular {@link IEpoch epoch} in time.
 *
 * @see IEpochManager#createVersionHistory(boolean, IHasId, IEpochManager.IVersionLifecycleHandler)
 *
 */
public interface IVersion {

	/**
	 * @return the epoch associated with this version
	 */
	IEpoch getEpoch();

	/**
	 * @return the id of the epoch associated with this version
	 */
	default long getEpochId() {
		// getEpoch must not return null, or this throws NullPointerException.
		return getEpoch().getId();
	}
}
