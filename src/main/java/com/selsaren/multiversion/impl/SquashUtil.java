package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

/**
 * Utilities for squashing versions.
 */
public class SquashUtil {

	private SquashUtil() {}

	/**
	 * @param version a version, or {@code null} when there is no version before
	 * @return the epoch id of the version, or {@link IEpoch#NULL_EPOCH_ID} for {@code null}
	 */
	public static long getEpoch(final IVersion version) {
		return version == null ? IEpoch.NULL_EPOCH_ID : version.getEpochId();
	}

	/**
	 * Follows the transitions from a version up to the latest one.
	 *
	 * @param version a version
	 * @return the latest version reached from the given one through its transitions
	 */
	public static <V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction> V getHead(
			final V version) {
		V current = version;
		ATransactionalVersion.Transition<V> transition;
		while ((transition = ATransactionalVersion.getTransition(current)) != null) {
			current = transition.getVersion();
		}
		return current;
	}

}
