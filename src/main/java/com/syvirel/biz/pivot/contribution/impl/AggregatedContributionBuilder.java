/*
 * Collects points one by one into a fixed-length point dictionary and copies each point's
 * aggregate row from a source aggregate store into a new store at the point's dictionary position.
 * After the points are contributed, build wraps the dictionary, the new store and the timestamp
 * into an aggregated contribution holder; build must come last.
 */
package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.FixedLengthIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;

/**
 * Builds an {@link IAggregatedContributionHolder} by collecting points and copying
 * their aggregates from a source aggregate store.
 *
 */
public class AggregatedContributionBuilder {
	private final int partitionId;
	
	/** Points in the store partition */
	private final IFixedLengthIntegerArrayDictionary points;
	
	/** Values in the store partition */
	private final IAggregateStore aggregates;
	
	/** Timestamp for the contribution */
	private final ITimestamp contributionTimestamp;
	
	/** Bindings for the source locations */
	private IAggregateStoreBinding bindingsFromSource;
	
	public AggregatedContributionBuilder(
			int partitionId,
			int pointLength,
			ITimestamp timestamp,
			final IAggregateStore sourceAggregateStore) {
		this.partitionId = partitionId;
		this.points = new FixedLengthIntegerArrayDictionary(pointLength);
		this.contributionTimestamp = timestamp;
		// The new store is spawned from the source with the same transient setting, and its
		// binding to the source is made once here and reused by every copy.
		this.aggregates = sourceAggregateStore.spawn(sourceAggregateStore.isTransient());
		this.bindingsFromSource = aggregates.bindAggregates(sourceAggregateStore);
	}
	
	public void contributePointAndValue(int[] point, int sourceIndex) {
		long posWithFlags = this.points.mapWithFlags(point);
		// A repeated point maps to its existing position, so the copy targets that same row again.
		int position = Bits.unpack2(posWithFlags);
		// Positions are zero-based, so position 4 needs a capacity of 5 before the copy writes
		// that row.
		this.aggregates.ensureCapacity(position + 1);
		bindingsFromSource.copy(sourceIndex, position);
		assert Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT);
	}
	
	public IAggregatedContributionHolder build() {
		// Dropping the binding means any contributePointAndValue call after build fails with a
		// NullPointerException.
		bindingsFromSource = null;
		return new SimpleAggregatedContributionHolder(this.partitionId, points, aggregates, this.contributionTimestamp);
	}
}
