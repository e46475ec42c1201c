package com.selsaren.multiversion;

/**
 * The base structure shared by the versions of a transactional multi-version. It knows the oldest
 * version still based on it, from which the chain of transitions leads to the latest one.
 */
public interface ITransactionalBase {

	/**
	 * Sets the oldest version based on this base.
	 *
	 * @param version the oldest version
	 */
	void setOldestVersion(IVersion version);

}
