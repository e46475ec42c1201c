package com.selsaren.multiversion.squash;

/**
 * A version that can be marked as discarded, after which its data must no longer be read.
 */
public interface IDiscardableVersion {

	/**
	 * Marks this version as discarded.
	 */
	void markAsDiscarded();

}
