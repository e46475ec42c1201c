package com.selsaren.multiversion;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.fwk.IClone;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.Collections;
import java.util.Set;

/**
 * An epoch is a particular instant along the version axis of a
 * {@link IMultiVersion} object.
 * <p>
 * Epochs are tightly linked to branches.<br/>
 * Epochs are comparable.
 *
 */
public interface IEpoch extends IClone<IEpoch>, Comparable<IEpoch> {

	/** The initial ID of a new epoch manager. */
	long INITIAL_EPOCH_ID = 0L;

	/** The ID used to represent the composite epoch ID for undefined epochs. */
	long NULL_EPOCH_ID = -1L;

	/** The name of the {@code master} branch. */
	String MASTER_BRANCH_NAME = PropertyRegistry
			.getString(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, "master");

	/** The default branch names in a version history. */
	Set<String> DEFAULT_BRANCHES =
			Collections.singleton(MASTER_BRANCH_NAME);

	/** The epoch name for marked version */
	String getName();

	void setName(final String name);

	/** The epoch id */
	long getId();

	/** The epoch timestamp */
	long getTimestamp();

	/** The epoch branch */
	String getBranch();

	/**
	 * @return {@code true} iff the epoch is shadow.
	 */
	boolean isShadow();

	/**
	 * @return string in the form "{branch}:{id}", surrounded by '*' for shadow epochs
	 */
	default String toHumanString() {
		// Example: shadow epoch 3 on master gives "*master:3*", and a non-shadow one gives
		// "master:3".
		if (isShadow()) {
			return "*" + getBranch() + ":" + getId() + "*";
		}
		return getBranch() + ":" + getId();
	}

	/**
	 * Parses a list of epoch ids and epoch ranges.
	 *
	 * @param epochsRangesStr The string to parse. Should be numbers optionally separated by '-' and ','. E.g. 0,2,10-15
	 * @return The parsed numbers
	 */
	static long[] parseVersionsRanges(String epochsRangesStr) {
		// Example: "0,2,10-15" gives 0,2,10,11,12,13,14,15. An empty string or an empty item
		// throws NumberFormatException, and so does a leading "-" as in "-3".
		final String[] epochsRanges = epochsRangesStr.split(",");
		final TLongList epochs = new TLongArrayList(epochsRanges.length);
		for (int i = 0; i < epochsRanges.length; i++) {
			final String[] range = epochsRanges[i].split("-");
			if (range.length > 1) {
				// "1-2-3" is rejected rather than read as a range.
				if (range.length > 2) {
					throw new IllegalArgumentException(
							"The argument " + epochsRanges[i] + " is invalid. Please use only one dash (-)");
				}

				// Range bounds are parsed as int, so a bound above Integer.MAX_VALUE throws, while
				// single ids accept long values.
				final int limit0 = Integer.parseInt(range[0]);
				final int limit1 = Integer.parseInt(range[1]);

				// Bounds may come in either order: "15-10" yields the same ids as "10-15".
				for (long node = Math.min(limit0, limit1), maxNode = Math.max(limit0, limit1); node <= maxNode; node++) {
					epochs.add(node);
				}
			} else {
				epochs.add(Long.parseLong(epochsRanges[i]));
			}
		}
		return epochs.toArray();
	}
}
