package com.ixdaro.desc.build;

/**
 * Builder setting the range sharing of a component whose description is to be built.
 */
public interface ICanChangeRangeSharing<BuilderT> extends ICanHaveProperty<BuilderT> {

	/**
	 * Specifies that the associated store should not reuse heap ranges.
	 */
	default BuilderT withoutRangeSharing() {
		// A capacity of 0 means no range sharing. It is written through the same "rangeSharing"
		// property as any other capacity.
		return withRangeSharing(0);
	}

	/**
	 * Specifies that the associated store should reuse heap ranges.
	 * <p>
	 * The associated capacity depends off this one.
	 */
	default BuilderT withRangeSharing() {
		// NB: 10^6 is the default capacity used if range sharing is enabled
		return withRangeSharing(1_000_000);
	}

	/**
	 * Specifies that the associated store should reuse heap ranges.
	 *
	 * @param rangeSharingCapacity how many elements should be shared by the associated store
	 */
	default BuilderT withRangeSharing(int rangeSharingCapacity) {
		// The capacity is stored as a decimal string, for example 1_000_000 becomes "1000000". The
		// value is not range-checked here, so negatives pass through unchanged.
		return withProperty(
				"rangeSharing",
				Integer.toString(rangeSharingCapacity));
	}


}
