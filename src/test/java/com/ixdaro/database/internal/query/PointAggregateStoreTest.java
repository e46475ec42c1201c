/*
 * Builds a store holding one point with a sum of 3 and a count of 1, merges it with a store that
 * has neither points nor measures, and checks that the merged aggregates still read 3 and 1.
 */
package com.ixdaro.database.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.agg.impl.SumFunction;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.query.aggregates.impl.UnLimitedRetrievalResultTracker;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the merging of the points and aggregates of {@link PointAggregateStore}s. */
public class PointAggregateStoreTest {

	@Test
	public void testMergeWithAStoreWithoutMeasuresKeepsTheOwnAggregates() {
		// A single double measure, a.SUM, summed by SumFunction.
		final AggregateStore aggregates = new AggregateStore(
				List.of(new SingleFieldAggregatedElement("a.SUM", "a", Types.TYPE_DOUBLE, new SumFunction())), 4, true, 4, true);
		// Room for one row is made before row 0 is written.
		aggregates.ensureCapacity(1);
		// Row 0 holds the sum 3, and the next line gives it a count of 1.
		aggregates.writeDouble(0, aggregates.getMeasureColumnIndex("a.SUM"), 3d);
		aggregates.writeLong(0, aggregates.getCountColumnIndex(), 1L);
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(1);
		// The single point of the dictionary, the one-element array {0}.
		points.map(new int[] { 0 });
		final PointAggregateStore store =
				new PointAggregateStore(points, aggregates, UnLimitedRetrievalResultTracker.getInstance());
		// The other store has an empty dictionary and the empty aggregate store, which holds no
		// measure.
		final PointAggregateStore empty = new PointAggregateStore(
				new IntegerArrayDictionaryWithHash(1), EmptyAggregateStore.INSTANCE, UnLimitedRetrievalResultTracker.getInstance());

		// Merging with a store that lacks a.SUM must keep the measures and values of store.
		final IAggregateStore merged = store.merge(List.of(empty)).getAggregates();
		assertEquals(3d, merged.readDouble(0, merged.getMeasureColumnIndex("a.SUM")));
		assertEquals(1L, merged.count(0));
	}
}
