package com.ixdaro.database.internal.query;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link IPointAggregateStore}.
 * 
 */
public final class PointAggregateStore implements IPointAggregateStore {

	/** Location of the points in {@link #aggregates}. */
	private final IFixedLengthIntegerArrayDictionary pointIndex;
	/** Aggregate values, to be accessed with indexes from {@link #pointIndex}. */
	private final IAggregateStore aggregates;
	/** Tracker used for the retrieval. */
	private final IRetrievalResultTracker resultTracker;

	/**
	 * Ensures that an {@link IAggregateStore} can contain the result of query execution.
	 * @param capacity need to actual number of aggregates that will be stored
	 */
	public void ensureCapacity(int capacity) {
		aggregates.ensureCapacity(capacity);
	}
	
	/**
	 * @return the point index.
	 */
	@Override
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return pointIndex;
	}
	
	/**
	 * Creates a new {@link PointAggregateStore} to merge the aggregates of {@code otherResults}
	 * inside a copy of {@code this}.
	 *
	 * @param otherResults {@link PointAggregateStore} results to merge into {@code this}
	 *
	 * @return A newly created {@link PointAggregateStore} merging {@code this} and {@code otherResults}
	 */
	public PointAggregateStore merge(List<? extends IPointAggregateStore> otherResults) {
		int nbResults = otherResults.size();
		int[][] otherToPointIndex = new int[nbResults][];
		Set<String> measures = new HashSet<>(aggregates.getAvailableMeasures());
		IAggregateStore[] aggs = new IAggregateStore[nbResults];

		// The merged store gets its own tracker, seeded with the current count, so points created
		// during this merge are counted there.
		IRetrievalResultTracker newTracker = resultTracker.spawnWithCurrentCount();
		
		for (int i = 0; i < nbResults; i++) {
			IPointAggregateStore otherResult = otherResults.get(i);
			// mapAllInto may add points of otherResult to pointIndex, and the returned store
			// shares this same pointIndex instance, so this store's point set grows as well.
			otherToPointIndex[i] = mapAllInto(otherResult.getPoints(), pointIndex, newTracker);
			aggs[i] = otherResult.getAggregates();
			// Collect the measures available in any of the results
			measures.addAll(otherResult.getAggregates().getAvailableMeasures());
		}

		// Measures of this store and of otherResults are collected. With no measures at all,
		// the result holds EmptyAggregateStore and combineWith is not called.
		IAggregateStore mergedStore = measures.isEmpty()
				? EmptyAggregateStore.INSTANCE
				: aggregates.combineWith(
				aggs,
				otherToPointIndex,
				new ArrayList<>(measures),
				pointIndex.size(),
				true);

		return new PointAggregateStore(
				pointIndex,
				mergedStore,
				newTracker);
	}

	/**
	 * Finds the point of {@code source} inside {@code target} and returns a mapping between their indexes.
	 *
	 * @return the mapping
	 */
	private int[] mapAllInto(IFixedLengthIntegerArrayDictionary source, IFixedLengthIntegerArrayDictionary target, IRetrievalResultTracker resultTracker) {
		// Returns an array of source.size() entries: mapping[i] is the position in target of
		// source point i. An empty source gives an empty array.
		assert source.getPointLength() == target.getPointLength();
		final int[] mapping = new int[source.size()];
		// One buffer is reused for every point until target keeps it; see the clone below.
		int[] point = new int[source.getPointLength()];
		for (int i = 0, l = source.size(); i < l; ++i) {
			// copy the coordinates of the source point into the buffer
			source.transferCoordinates(i, point);
			long posWithFlags = target.mapWithFlags(point);
			// flag bit 33: a new point was created in target
			if (Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
				// Counts one per point newly added to target; points already present are not
				// counted.
				resultTracker.contribute(1);
			}
			// flag bit 34: target copied the point; otherwise it kept the buffer
			if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
				// The buffer now belongs to target, use a fresh one
				point = point.clone();
			}
			mapping[i] = Bits.unpack2(posWithFlags);
		}
		return mapping;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder()
				.append("PointAggregateStore\n")
				.append("Coordinates\t")
				.append(String.join("\t", this.aggregates.getColumnNames()));
		// Iterate over all points, and rebuild the coordinate for each points
		final int pointLength = this.pointIndex.getPointLength();
		final int columnCount = this.aggregates.getColumnNames().size();
		// Rows are read by point id, so aggregates rows must line up with pointIndex positions.
		for (int pointId = 0; pointId < this.pointIndex.getSize(); pointId++) {
			final List<String> aggregateVector = new ArrayList<>(columnCount);
			for (int columnId = 0; columnId < columnCount; columnId++) {
				aggregateVector.add(
						aggregates.isNull(pointId, columnId) ? "null" : aggregates.read(pointId, columnId).toString());
			}
			// A fresh array per row, since transferCoordinates fills it in place.
			int[] coordinates = new int[pointLength];
			this.pointIndex.transferCoordinates(pointId, coordinates);
			sb.append("\n");
			sb.append(Arrays.toString(coordinates));
			sb.append("\t");
			sb.append(String.join("\t", aggregateVector));
		}

		return sb.toString();
	}
	
	/**
	 * Basic constructor that directly assigns given parameters.
	 */
	public PointAggregateStore(
			IFixedLengthIntegerArrayDictionary pointIndex,
			IAggregateStore aggregates,
			final IRetrievalResultTracker resultTracker) {
		this.pointIndex = pointIndex;
		this.aggregates = aggregates;
		this.resultTracker = resultTracker;
	}
	
	/**
	 * @return the aggregatesStore.
	 */
	@Override
	public IAggregateStore getAggregates() {
		return aggregates;
	}

	/** {@inheritDoc} */
	@Override
	public IRetrievalResultTracker getResultTracker() {
		return this.resultTracker;
	}
	
}
