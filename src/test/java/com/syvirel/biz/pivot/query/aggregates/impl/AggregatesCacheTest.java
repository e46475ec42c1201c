package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selsaren.agg.impl.SumFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.definitions.impl.AggregatesCacheDescription;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache.IAggregatesCacheKey;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AggregatesCacheTest {

	@Test
	void evictsTheOldestEntryOnceTheSizesPutExceedTheCapacity() {
		final IAggregatedMeasure sum = IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true);
		final AggregatesCache<String> cache = new AggregatesCache<>(List.of(sum), Map.of(), Map.of(),
				new AggregatesCacheDescription(10, true, null, null), null);
		final ContextSnapshot snapshot = new ContextSnapshot();
		final QueryContext context = new QueryContext();
		cache.populateQueryCacheContext(context);
		final IAggregatesCacheKey france = cache.createCacheKey(new Location("AllMember\\FR"), sum, CubeFilter.NO_FILTER, snapshot, context);
		final IAggregatesCacheKey states = cache.createCacheKey(new Location("AllMember\\US"), sum, CubeFilter.NO_FILTER, snapshot, context);

		// With nothing stored under them yet, both are inserted; together they exceed the capacity of 10
		cache.put(france, "FR", 8, null);
		cache.put(states, "US", 8, null);

		assertNull(cache.getValue(france));
		assertEquals("US", cache.getValue(states));
	}

}
