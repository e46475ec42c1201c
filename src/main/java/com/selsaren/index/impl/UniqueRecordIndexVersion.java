/*
 * A read view of a unique index at one epoch, pairing the shared base with this epoch's mapping
 * version. Each lookup runs inside an ActiveCollector fast fence and hands this version's mapping
 * to the base. After reading, it checks the discarded flag, so a result read from a version that
 * was discarded is replaced by DiscardedEpochException. Squash, rewrite and base registration are
 * forwarded to the mapping version. Rewrite builds a new version from the rewritten base and the
 * rewritten mapping.
 */
package com.selsaren.index.impl;

import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.store.record.IRecordReader;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Version of a unique record index.
 *
 * @param <B> the type of the index base
 */
public class UniqueRecordIndexVersion<B extends AUniqueRecordIndexBase<?>> extends ABasedVersion<UniqueRecordIndexVersion<B>, B, AUniqueRecordIndexTransaction<B>>
		implements
			IInternalUniqueRecordIndexVersion {

	/** Mapping array for row insertions */
	protected final ISquashableIntegerArrayVersion mappingVersion;

	/**
	 * Set to <code>true</code> when this version is discarded.
	 * This flag triggers an exception at read operations.
	 */
	protected volatile boolean isDiscarded;

	/**
	 * Constructor.
	 *
	 * @param epoch
	 * @param base
	 * @param mappingVersion
	 */
	public UniqueRecordIndexVersion(IEpoch epoch, B base, ISquashableIntegerArrayVersion mappingVersion) {
		super(epoch, base);
		this.mappingVersion = mappingVersion;
	}

	@Override
	public ISquashableIntegerArrayVersion getMapping() {
		// A later version's squash reads this through versionBefore.getMapping().
		return this.mappingVersion;
	}

	@Override
	public int getRow(IRecordReader record) {
		// The fence is released in the finally block, including when the read or the discard check
		// throws.
		final Object f = ActiveCollector.acquireFastFence();
		try {
			final int result = this.base.getRow(record, this.mappingVersion);
			// The check comes after the read. If the flag was set before or during the lookup, the
			// computed row is dropped and the exception is thrown instead.
			this.assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}

	@Override
	public int getRow(int[] point) {
		final Object f = ActiveCollector.acquireFastFence();
		try {
			final int result = this.base.getRow(point, this.mappingVersion);
			this.assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}

	@Override
	public int getRow(int key) {
		final Object f = ActiveCollector.acquireFastFence();
		try {
			final int result = this.base.getRow(key, this.mappingVersion);
			this.assertNotDiscarded();
			return result;
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}

	@Override
	public void fetchRow(int[] point, Supplier<IBitmap> result) {
		final Object f = ActiveCollector.acquireFastFence();
		try {
			// Any bit the base already set in the caller's bitmap stays set when the discard check
			// then throws.
			this.base.fetchRow(point, result, this.mappingVersion);
			this.assertNotDiscarded();
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}

	@Override
	public IWritableDictionary<?> getDictionary() {
		return this.base.getDictionary();
	}

	@Override
	public int[] getFieldPositions() {
		return this.base.getFieldPositions();
	}

	@Override
	public void squash(IInternalUniqueRecordIndexVersion versionBefore, Set<IInternalUniqueRecordIndexVersion> forcefullyDiscardedVersions) {
		// With no previous version, null is passed and the mapping squashes against nothing. Only
		// the mapping is squashed; the base is left untouched.
		final ISquashableIntegerArrayVersion mappingVersionBefore = versionBefore == null ? null : versionBefore.getMapping();
		this.mappingVersion.squash(mappingVersionBefore, null);
	}

	@Override
	public void squashAllAfter() {
		this.mappingVersion.squashAllAfter();
	}

	@Override
	public String toString() {
		// Yields text such as "PRIV(" followed by the epoch's human string, ")@" and the identity
		// hash.
		return "PRIV(" + this.epoch.toHumanString() + ")@" + this.hashCode();
	}

	@Override
	public void markAsDiscarded() {
		// The field is volatile, so readers on other threads see this write at their next
		// assertNotDiscarded.
		this.isDiscarded = true;
	}

	/**
	 * Performs a memory safe detection of {@link #markAsDiscarded()}. This method has a low overhead, so it can be used
	 * on most critical code paths as needed.
	 *
	 * @throws DiscardedEpochException If the version is discarded.
	 */
	@SuppressWarnings("FieldAccessNotGuarded")
	protected void assertNotDiscarded() {
		if (this.isDiscarded) {
			// Discarded indices cannot be read
			throw new DiscardedEpochException(this.getEpoch());
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The raw cast reaches the base's statistic method, which measures memory for this
		// version.
		return ((AUniqueRecordIndexBase) this.base).getMemoryStatistic(this);
	}

	@Override
	public UniqueRecordIndexVersion<B> rewrite(final IEpoch newEpoch, final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// The mapping and the base are both rewritten through the same context, so the new version
		// pairs rewritten parts under the new epoch.
		final ISquashableIntegerArrayVersion newMapping = rewriteContext.getRewrittenVersion(this.mappingVersion);

		return new UniqueRecordIndexVersion<>(newEpoch, rewriteContext.getRewrittenBase(this.base), newMapping);
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// The base is reported before the underlying bases of the mapping.
		baseConsumer.accept(this.base);
		
		this.mappingVersion.registerUnderlyingBases(baseConsumer);
	}
}
