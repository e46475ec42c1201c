package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.agg.impl.AvgFunction;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.agg.impl.MaxFunction;
import com.selsaren.agg.impl.MinFunction;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult.ADoubleTransformationProcedure;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.IAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
	public void testAQueuedQueryIsListedUnstartedAndLeavesTheRunningQueriesOnceKilled() throws Exception {
		final PivotFixture fixture = new PivotFixture();
		final ActivePivotQueryManager manager = fixture.pivot.queryManager;
		// The task of a query that the licence check has let through, waiting in the pool
		final ActivePivotQueryManager.QueryExecutionTask<?> task = manager.new QueryExecutionTask<>(fixture.pivot.getHead(),
				new GetAggregatesQuery(List.of(), List.of(), null), null, 1L);
		assertTrue(manager.getRunningQueries().contains("TimeSinceStart=-1 ms"));

		// Killed before it starts, it is skipped when the pool runs it
		manager.killRunningQuery(task.getPivot().getEpochId(), 1L);
		task.quietlyInvoke();
		assertEquals(Map.of(), manager.getTopQueriesFutures());
	}

	@Test
	public void testTheQueryManagerSeesTheCubeStoppedAfterAReset() throws Exception {
		final PivotFixture fixture = new PivotFixture();
		// The base whose status the query manager checks before each query
		final ActivePivotBase checked = fixture.pivot.getBase();
		fixture.pivot.getOrCreateTransaction().reset(true);
		fixture.pivot.commit(new Epoch(1L, IEpoch.MASTER_BRANCH_NAME, false, 1L));
		fixture.pivot.stop();
		assertEquals(IAgent.State.STOPPED, checked.getStatus());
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
	public void testRangeResultReducedToACoarserScopeAndToTheTop() throws Exception {
		final IAggregatedMeasure sum = IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true);
		final CubeFixture cube = new CubeFixture().withMeasures(sum);
		final IInternalAggregatesRetrievalResult result = cube.retrieve(cube.contribute(cube.provider("BITMAP"), CubeFixture.FACTS), CubeFixture.RANGE);

		// Reduced as a range-sharing retrieval reduces the result of the wider location it rests on
		final List<String> read = new ArrayList<>();
		for (final String location : List.of("AllMember\\[*]|AllMember", "AllMember|AllMember")) {
			read.addAll(CubeFixture.read(result.reducePrimitiveMeasures(new ScopeLocation(new Location(location), cube.mapping), List.of(sum)), "quantity.SUM"));
		}
		assertEquals(List.of("AllMember\\FR|AllMember=45.0", "AllMember\\DE|AllMember=27.0", "AllMember\\US|AllMember=5.0", "AllMember|AllMember=77.0"), read);
	}

	@Test
	public void testMinAndMaxOfARangeResultAreReducedFromTheirHistories() throws Exception {
		final IAggregatedMeasure<?, ?>[] extrema = {
				IAggregatedMeasure.create("quantity", "quantity.MIN", Types.TYPE_DOUBLE, new MinFunction(), null, null, null, true),
				IAggregatedMeasure.create("quantity", "quantity.MAX", Types.TYPE_DOUBLE, new MaxFunction(), null, null, null, true) };
		final CubeFixture cube = new CubeFixture().withMeasures(extrema);
		// The provider's store takes removals: its MIN and MAX hold histories, the results made from the measures their values
		final IInternalAggregatesRetrievalResult result = cube.retrieve(cube.contribute(cube.provider("BITMAP"), CubeFixture.FACTS), CubeFixture.RANGE);
		assertEquals(List.of("AllMember\\FR|AllMember=10.0/20.0", "AllMember\\DE|AllMember=7.0/20.0", "AllMember\\US|AllMember=5.0/5.0"),
				CubeFixture.read(result.reducePrimitiveMeasures(new ScopeLocation(new Location("AllMember\\[*]|AllMember"), cube.mapping), List.of(extrema)),
						"quantity.MIN", "quantity.MAX"));
	}

	@Test
	public void testARangeResultIsClonedApartFromItsOriginal() throws Exception {
		final CubeFixture cube = new CubeFixture().withMeasures(
				IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true));
		final IMultiVersionAggregateProvider provider = cube.provider("BITMAP");
		final IInternalAggregatesRetrievalResult result = cube.retrieve(cube.contribute(provider, Arrays.copyOf(CubeFixture.FACTS, 5)), CubeFixture.RANGE);
		final List<String> original = CubeFixture.read(result, "quantity.SUM");
		final IInternalAggregatesRetrievalResult clone = result.clonePrimitives();
		assertEquals(original, CubeFixture.read(clone, "quantity.SUM"));

		// The execution plan merges the other results into the clone of the first: the original is left as it was
		clone.mergePrimitiveResultsByAggregating(cube.retrieve(cube.contribute(provider, CubeFixture.FACTS[5]), CubeFixture.RANGE));
		assertEquals(original, CubeFixture.read(result, "quantity.SUM"));
		assertEquals(List.of("AllMember\\FR\\Paris|AllMember\\EUR=20.0", "AllMember\\FR\\Lyon|AllMember\\EUR=30.0",
				"AllMember\\FR\\Paris|AllMember\\USD=40.0", "AllMember\\DE\\Berlin|AllMember\\EUR=40.0",
				"AllMember\\DE\\Berlin|AllMember\\USD=14.0", "AllMember\\US\\Boston|AllMember\\USD=5.0"), CubeFixture.read(clone, "quantity.SUM"));
	}

	@Test
	public void testRemovingTheFactHoldingTheMaxGivesTheNextMax() throws Exception {
		final CubeFixture cube = new CubeFixture().withMeasures(
				IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true),
				IAggregatedMeasure.create("quantity", "quantity.MAX", Types.TYPE_DOUBLE, new MaxFunction(), null, null, null, true));
		final IMultiVersionAggregateProvider provider = cube.provider("BITMAP");
		cube.contribute(provider, Arrays.copyOf(CubeFixture.FACTS, 5));
		// A second fact on the point of the max, so that the point keeps a contribution
		final IndexedAggregateProviderVersion<?> before = cube.contribute(provider, new Object[] { "FR", "Paris", "USD", 18d });
		cube.collect(provider.getOrCreateTransaction().getRemovalCollector(), CubeFixture.FACTS[2]);
		final IndexedAggregateProviderVersion<?> after = cube.commit(provider);

		// One point per country: the sum and max of France lose the removed fact, the older version keeps them
		final List<String> read = new ArrayList<>();
		for (final IndexedAggregateProviderVersion<?> version : List.of(after, before)) {
			read.addAll(CubeFixture.read(cube.retrieve(version, "AllMember\\[*]|AllMember"), "quantity.SUM", "quantity.MAX"));
		}
		assertEquals(List.of("AllMember\\FR|AllMember=43.0/18.0", "AllMember\\DE|AllMember=27.0/20.0",
				"AllMember\\FR|AllMember=63.0/20.0", "AllMember\\DE|AllMember=27.0/20.0"), read);
	}

	@Test
	public void testAPostProcessorWritesIntoAndReducesARangeResult() throws Exception {
		final IAggregatedMeasure sum = IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true);
		final CubeFixture cube = new CubeFixture().withMeasures(sum);
		final IInternalAggregatesRetrievalResult result = cube.retrieve(cube.contribute(cube.provider("BITMAP"), CubeFixture.FACTS), CubeFixture.RANGE);
		// A post-processor writes its measure at a location that the result holds, then it is read by location
		final Location berlin = new Location("AllMember\\DE\\Berlin|AllMember\\EUR");
		final ICompletablePostProcessedRetrievalResultWriter writer = result.createPostProcessedResultWriter(
				IAggregatedMeasure.create("quantity", "quantity.TWICE", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true));
		writer.write(berlin, 40d);
		final IInternalAggregatesRetrievalResult written = writer.complete();
		assertEquals("AllMember\\DE\\Berlin|AllMember\\EUR=20.0/40.0", CubeFixture.read(written, "quantity.SUM", "quantity.TWICE").get(written.getRow(berlin)));
		assertEquals(6, written.getRowIdUpperBound());

		// A linear post-processor reduces the cities of the result to its range of countries
		final IAggregatesRetrievalResult countries = result.reduce(new Location("AllMember\\[*]|AllMember"), sum,
				new int[] { result.getMeasureId("quantity.SUM") }, new SumFunction(), new ADoubleTransformationProcedure() {
					@Override
					protected double doTransform(final IPointLocationReader tuple, final int rowId, final IRecordReader values) {
						return values.readDouble(0);
					}
				});
		assertEquals(List.of("AllMember\\FR|AllMember=45.0", "AllMember\\DE|AllMember=27.0", "AllMember\\US|AllMember=5.0"),
				CubeFixture.read((IInternalAggregatesRetrievalResult) countries, "quantity.SUM"));
	}

}
