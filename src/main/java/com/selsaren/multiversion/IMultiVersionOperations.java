package com.selsaren.multiversion;

/**
 * The operations that end the pending changes of a multi-version object.
 */
public interface IMultiVersionOperations {

	/**
	 * Commits the pending changes into a new version at the given epoch.
	 *
	 * @param epoch the epoch of the new version
	 * @return the new version
	 */
	IVersion commit(IEpoch epoch);

	/**
	 * Drops the pending changes.
	 */
	void rollback();

}
