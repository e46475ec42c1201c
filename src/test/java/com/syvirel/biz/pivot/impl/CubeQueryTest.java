package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.agg.impl.AvgFunction;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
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
	public void testAPostProcessorWritesIntoARangeResult() throws Exception {
		final CubeFixture cube = new CubeFixture().withMeasures(
				IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true));
		final IInternalAggregatesRetrievalResult result = cube.retrieve(cube.contribute(cube.provider("BITMAP"),
				new Object[] { "FR", "Paris", "EUR", 10d }, new Object[] { "FR", "Lyon", "EUR", 15d }, new Object[] { "FR", "Paris", "USD", 20d },
				new Object[] { "DE", "Berlin", "EUR", 20d }, new Object[] { "DE", "Berlin", "USD", 7d }, new Object[] { "US", "Boston", "USD", 5d }),
				"AllMember\\[*]\\[*]|AllMember\\[*]");
		// A post-processor writes its measure at a location that the result holds, then it is read by location
		final Location berlin = new Location("AllMember\\DE\\Berlin|AllMember\\EUR");
		final ICompletablePostProcessedRetrievalResultWriter writer = result.createPostProcessedResultWriter(
				IAggregatedMeasure.create("quantity", "quantity.TWICE", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true));
		writer.write(berlin, 40d);
		final IInternalAggregatesRetrievalResult written = writer.complete();
		final int row = written.getRow(berlin);
		assertEquals("AllMember\\DE\\Berlin|AllMember\\EUR=20.0/40.0", written.getPoint(row) + "="
				+ written.read(row, written.getMeasureId("quantity.SUM")) + "/" + written.read(row, written.getMeasureId("quantity.TWICE")));
		assertEquals(6, written.getRowIdUpperBound());
	}

}
