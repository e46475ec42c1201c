package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.agg.impl.AvgFunction;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.agg.impl.MaxFunction;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionQuery;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the parts of a cube built before its start, which refuses without licence: its query
 * manager, and an aggregate provider on its hierarchies, fed and queried as the cube does.
 */
public class CubeQueryTest {

	@Test
	public void testTheQueryManagerSupportsTheSyncActionAndTheMapQueries() {
		final MultiVersionActivePivot pivot = new CubeFixture().pivot;
		assertTrue(pivot.queryManager.getSupportedQueries().contains(ActivePivotSyncActionQuery.PLUGIN_KEY));
		assertTrue(pivot.queryManager.getSupportedQueries().contains("MAP_GET_AGGREGATES"));
		assertTrue(pivot.queryManager.getSupportedQueries().contains("MAP_DRILLTHROUGH"));
	}

	@Test
	public void testAnAverageMeasureIsValid() {
		// The description is validated before the database of the manager is needed
		final NullPointerException noDatabase = assertThrows(NullPointerException.class,
				() -> new ActivePivotManagerBuilder(ActivePivotManagerStartTest.manager("AVG")).setCreationContext(CreationContext.builder().build()).build());
		assertEquals("No database has been set on the builder.", noDatabase.getMessage());
	}

	@Test
	public void testRangeRetrievalGivesTheLocationsOfItsPoints() throws Exception {
		final CubeFixture cube = new CubeFixture().withMeasures(
				IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true),
				IAggregatedMeasure.create("quantity", "quantity.AVG", Types.TYPE_DOUBLE, new AvgFunction(), null, null, null, true),
				IAggregatedMeasure.create("quantity", "quantity.DISTINCT_COUNT", Types.TYPE_DOUBLE, new DistinctCountFunction(), null, null, null, true));
		final IndexedAggregateProviderVersion<?> version = cube.contribute(cube.provider("BITMAP"),
				new Object[] { "FR", "Paris", "EUR", 10d }, new Object[] { "DE", "Berlin", "EUR", 20d }, new Object[] { "FR", "Lyon", "EUR", 30d });

		// AllMember\* : one point per country, whose average and distinct count are read as the query code reads them
		final IInternalAggregatesRetrievalResult result = cube.retrieve(version, "AllMember\\[*]|AllMember");
		final List<String> read = new ArrayList<>();
		for (int row = 0; row < result.getRowIdUpperBound(); row++) {
			read.add(result.getPoint(row) + "=" + result.getColumn(result.getMeasureId("quantity.SUM")).read(row) + "/"
					+ result.read(row, result.getMeasureId("quantity.AVG")) + "/" + result.read(row, result.getMeasureId("quantity.DISTINCT_COUNT")));
		}
		assertEquals(List.of("AllMember\\FR|AllMember=40.0/20.0/2", "AllMember\\DE|AllMember=20.0/20.0/1"), read);
		assertEquals("AllMember", result.getCoordinate(0, 0, 0));

		// Copied value by value into an empty cell set, as the continuous queries do, and read by location
		final ScopedCellSet cells = new ScopedCellSet();
		result.copyInCellSet(cells);
		assertEquals(20d, cells.getCellValue(result.getPoint(0).asImmutable(), "quantity.AVG"));
	}

	@Test
	public void testRemovingTheFactHoldingTheMaxGivesTheNextMax() throws Exception {
		final CubeFixture cube = new CubeFixture().withMeasures(
				IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true),
				IAggregatedMeasure.create("quantity", "quantity.MAX", Types.TYPE_DOUBLE, new MaxFunction(), null, null, null, true));
		final IMultiVersionAggregateProvider provider = cube.provider("BITMAP");
		cube.contribute(provider, new Object[] { "FR", "Paris", "EUR", 10d }, new Object[] { "FR", "Lyon", "EUR", 15d },
				new Object[] { "FR", "Paris", "USD", 20d }, new Object[] { "DE", "Berlin", "EUR", 20d }, new Object[] { "DE", "Berlin", "USD", 7d });
		// A second fact on the point of the max, so that the point keeps a contribution
		final IndexedAggregateProviderVersion<?> before = cube.contribute(provider, new Object[] { "FR", "Paris", "USD", 18d });
		cube.collect(provider.getOrCreateTransaction().getRemovalCollector(), new Object[] { "FR", "Paris", "USD", 20d });
		final IndexedAggregateProviderVersion<?> after = cube.commit(provider);

		// One point per country: the sum and max of France lose the removed fact, the older version keeps them
		final List<String> read = new ArrayList<>();
		for (final IndexedAggregateProviderVersion<?> version : List.of(after, before)) {
			final IInternalAggregatesRetrievalResult result = cube.retrieve(version, "AllMember\\[*]|AllMember");
			for (int row = 0; row < result.getRowIdUpperBound(); row++) {
				read.add(result.getPoint(row) + "=" + result.read(row, result.getMeasureId("quantity.SUM")) + "/"
						+ result.read(row, result.getMeasureId("quantity.MAX")));
			}
		}
		assertEquals(List.of("AllMember\\FR|AllMember=43.0/18.0", "AllMember\\DE|AllMember=27.0/20.0",
				"AllMember\\FR|AllMember=63.0/20.0", "AllMember\\DE|AllMember=27.0/20.0"), read);
	}

}
