package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.IInternalIndexVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Immutable version of a {@link LazyDeleteLinkedIndexBase linked index}.
 */
public class LazyDeleteLinkedIndexVersion
		extends ABasedVersion<
				LazyDeleteLinkedIndexVersion,
				LazyDeleteLinkedIndexBase,
				LazyDeleteLinkedIndexTransaction>
		implements IInternalIndexVersion {
	/** The version of the key mapping. */
	protected final ISquashableIntegerArrayVersion keyMappingVersion;
	/** The version of the underlying data structure. */
	protected final ISquashableIntegerArrayVersion linkedIndexVersion;

	/** A flag to see if this version has been discarded. */
	protected volatile boolean isDiscarded = false;

	/**
	 * Constructor.
	 *
	 * @param epoch The epoch used to compute this version.
	 * @param base The base of the index used to compute this version.
	 * @param keyMappingVersion The version of the key mapping.
	 * @param linkedIndexVersion The version of the underlying data structure.
	 */
	public LazyDeleteLinkedIndexVersion(
			final IEpoch epoch,
			final LazyDeleteLinkedIndexBase base,
			final ISquashableIntegerArrayVersion keyMappingVersion,
			final ISquashableIntegerArrayVersion linkedIndexVersion) {
		super(epoch, base);

		this.keyMappingVersion = keyMappingVersion;
		this.linkedIndexVersion = linkedIndexVersion;
	}

	@Override
	public IBitmap getValues(final int key) {
		/* This must be protected. The QuickArrays can change their internal buffer on #setInt calls.
		 * This is not problematic for the query threads since they are either running the "before" or
		 * "after" switchForVersion, but not both. Thus at any time a query thread is
		 * reading only one block array. But the reader thread running the switchFor(...) calls in
		 * between the "before" and the "after" can see a partially updated array. The Barrier here
		 * will let the query threads know to retry their access in such a situation.
		 */
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			final IBitmap result =
					LazyDeleteLinkedIndexBase.getValues(this.linkedIndexVersion, this.keyMappingVersion, key);

			// The discard flag is checked after the read, not before, so a result read while the
			// version was being discarded is not returned.
			assertNotDiscarded();
			return result;
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void fetchValues(final int key, final Supplier<IClearableBitmap> bitmap) {
		/*
		 * This must be protected. The QuickArrays can change their internal buffer on #setInt calls.
		 * This is not problematic for the query threads since they are either running the "before" or
		 * "after" switchForVersion, but not both. Thus at any time a query thread is
		 * reading only one block array. But the reader thread running the switchFor(...) calls in
		 * between the "before" and the "after" can see a partially updated array. The Barrier here
		 * will let the query threads know to retry their access in such a situation.
		 */
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			LazyDeleteLinkedIndexBase.fetchValues(
					this.linkedIndexVersion, this.keyMappingVersion, key, bitmap);
			// Same order as getValues: if the version was discarded meanwhile, the exception
			// follows values already added to the bitmap.
			assertNotDiscarded();
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void squash(
			final IInternalIndexVersion versionBefore,
			final Set<IInternalIndexVersion> forcefullyDiscardedVersions) {
		// A null previous version is passed on as null. Otherwise it must be a
		// LazyDeleteLinkedIndexVersion, or the cast fails.
		final ISquashableIntegerArrayVersion vDelegateBefore =
				versionBefore == null
						? null
						: ((LazyDeleteLinkedIndexVersion) versionBefore).getLinkedIndex();
		// Each array is squashed against the matching array of the previous version.
		this.linkedIndexVersion.squash(vDelegateBefore, /*forcefullyDiscardedVersions*/null);

		final ISquashableIntegerArrayVersion vKeyMappingBefore =
				versionBefore == null
						? null
						: ((LazyDeleteLinkedIndexVersion) versionBefore).getKeyMapping();
		this.keyMappingVersion.squash(vKeyMappingBefore, /*forcefullyDiscardedVersions*/null);
	}

	@Override
	public void squashAllAfter() {
		// The key mapping and the links are versioned separately, so both must be squashed.
		this.linkedIndexVersion.squashAllAfter();
		this.keyMappingVersion.squashAllAfter();
	}

	/**
	 * Returns the version of the underlying data structure.
	 *
	 * @return The version of the underlying data structure.
	 */
	public ISquashableIntegerArrayVersion getLinkedIndex() {
		return this.linkedIndexVersion;
	}

	/**
	 * Returns, the version of the key mapping.
	 *
	 * @return The version of the key mapping.
	 */
	public ISquashableIntegerArrayVersion getKeyMapping() {
		return this.keyMappingVersion;
	}

	@Override
	public void markAsDiscarded() {
		// The field is volatile, so readers see the flag at their next check in getValues or
		// fetchValues.
		this.isDiscarded = true;
	}

	/**
	 * Verify that the current version has not been discarded. If that is the case, an exception is
	 * thrown.
	 */
	protected void assertNotDiscarded() {
		if (this.isDiscarded) {
			throw new DiscardedEpochException(getEpoch());
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The base computes the statistic and receives this version as the one to measure.
		return this.base.getMemoryStatistic(this);
	}

	@Override
	public LazyDeleteLinkedIndexVersion rewrite(
			final IEpoch newEpoch,
			final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// children
		final ISquashableIntegerArrayVersion newMapping =
				rewriteContext.getRewrittenVersion(this.keyMappingVersion);
		final ISquashableIntegerArrayVersion newLinkedVersion =
				rewriteContext.getRewrittenVersion(this.linkedIndexVersion);

		return new LazyDeleteLinkedIndexVersion(
				newEpoch, rewriteContext.getRewrittenBase(this.base), newMapping, newLinkedVersion);
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// This version's own base is registered first, then the bases behind both arrays.
		baseConsumer.accept(this.base);

		this.keyMappingVersion.registerUnderlyingBases(baseConsumer);
		this.linkedIndexVersion.registerUnderlyingBases(baseConsumer);
	}

}
