/*
 * Runs GET_AGGREGATES queries on one cube version, fed once with PivotFixture.FACTS before all
 * tests, and compares their cells as strings. The cells helpers turn a query, or any cell set,
 * into a sorted set of "location:measure=value", so the order in which the query gives its cells
 * never matters. Every test shares the static version, so context properties set on it stay for
 * later tests unless they are restored.
 */
package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.testing.impl.GetAggregatesResultCellset;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.EmptyExternalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.DatastoreRetrievalResultHolder;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.NoOpExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountedCompleter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET_AGGREGATES queries executed on a version of a fed cube, as its query manager executes them
 * once its licence check, which refuses here, has let them through.
 */
public class GetAggregatesQueryTest {

	private static ActivePivotVersion version;

	@BeforeAll
	public static void feed() throws Exception {
		// FR holds Paris EUR 10 and 5 and Lyon EUR 30, so FR sums to 45 and Paris EUR to 15.
		version = new PivotFixture().feed(PivotFixture.FACTS);
	}

	/** @return the cells of the query, each read as its location:its measure=its value */
	static Set<String> cells(final List<String> measures, final String... locations) throws Exception {
		return cells(PivotFixture.query(version, measures, locations));
	}

	/** @return the cells of a cell set, each read as its location:its measure=its value */
	static Set<String> cells(final ICellSet cellSet) {
		// A TreeSet sorts the strings and folds duplicates, so assertions compare sets, not
		// sequences.
		final Set<String> cells = new TreeSet<>();
		cellSet.forEachCell((location, measure, value) -> cells.add(location + ":" + measure + "=" + value));
		return cells;
	}

	@Test
	public void testPointsGiveTheirValuesOfTheMeasuresAsked() throws Exception {
		// Paris in EUR is 10 + 5 = 15.
		assertEquals(Set.of("AllMember\\FR\\Paris|AllMember\\EUR:quantity.SUM=15.0"),
				cells(List.of("quantity.SUM"), "AllMember\\FR\\Paris|AllMember\\EUR"));
		assertEquals(Set.of("AllMember\\DE|AllMember:quantity.SUM=27.0", "AllMember\\FR|AllMember:quantity.SUM=45.0"),
				cells(List.of("quantity.SUM"), "AllMember\\FR|AllMember", "AllMember\\DE|AllMember"));
	}

	@Test
	public void testRangesAndListsGiveTheirLocations() throws Exception {
		// The wildcard member [*] expands to one location per country, US included, each summed
		// over its own facts.
		assertEquals(Set.of("AllMember\\DE|AllMember:quantity.SUM=27.0", "AllMember\\FR|AllMember:quantity.SUM=45.0",
				"AllMember\\US|AllMember:quantity.SUM=5.0"), cells(List.of("quantity.SUM"), "AllMember\\[*]|AllMember"));
		// A list of members at one level asks for exactly those members, here DE and FR, and
		// nothing else.
		final ILocation list = new Location(new Object[][] { { "AllMember", List.of("DE", "FR") }, { "AllMember" } });
		assertEquals(Set.of("AllMember\\DE|AllMember:quantity.SUM=27.0", "AllMember\\FR|AllMember:quantity.SUM=45.0"),
				cells(PivotFixture.execute(version, new GetAggregatesQuery(List.of(list), List.of("quantity.SUM"), null))));
	}

	@Test
	public void testMinAndMaxAreReadFromTheirHistories() throws Exception {
		// FR's facts are 10, 5 and 30, so its MIN is 5 and its MAX is 30.
		assertEquals(Set.of("AllMember\\FR|AllMember:quantity.MAX=30.0", "AllMember\\FR|AllMember:quantity.MIN=5.0"),
				cells(List.of("quantity.MIN", "quantity.MAX"), "AllMember\\FR|AllMember"));
	}

	@Test
	public void testContributorsCountAloneKeepsEveryLocation() throws Exception {
		// The count measure is asked alone, yet each of the three locations still gets its cell;
		// FR counts its three facts.
		assertEquals(Set.of("AllMember\\DE|AllMember:contributors.COUNT=2", "AllMember\\FR|AllMember:contributors.COUNT=3",
				"AllMember|AllMember\\USD:contributors.COUNT=2"),
				cells(List.of("contributors.COUNT"), "AllMember\\FR|AllMember", "AllMember\\DE|AllMember", "AllMember|AllMember\\USD"));
		// The same query is read again through the testing cell set, whose tester checks the
		// counts as long values.
		new GetAggregatesResultCellset(null, PivotFixture.query(version, List.of("contributors.COUNT"), "AllMember\\FR|AllMember",
				"AllMember\\DE|AllMember", "AllMember|AllMember\\USD")).getTester().hasValues(2L, 3L, 2L);
	}

	@Test
	public void testAQueryOfNoMeasuresUnderASubCubeGivesTheContributorsCount() throws Exception {
		// Under these sub-cube properties a query with null measures still answers with
		// contributors.COUNT.
		version.getContext().set(ISubCubeProperties.class, new SubCubeProperties(true));
		try {
			assertEquals(Set.of("AllMember\\FR|AllMember:contributors.COUNT=3"), cells(null, "AllMember\\FR|AllMember"));
		} finally {
			// Resetting in finally keeps the sub-cube off the shared version even when the
			// assertion fails.
			version.getContext().set(ISubCubeProperties.class, null);
		}
	}

	@Test
	public void testAnEmptyExternalNodeKeepsTheEmptyResultOfEachPartition() throws Exception {
		// The retriever reads its partitioned results through a query cache, so one is set on the
		// version's context first.
		version.getContext().set(IQueryCache.class, IQueryCache.create(version.getEpoch().getId(), version.retrieveMatchingDatabase(), 1L));
		final ActivePivotAggregatesRetriever retriever = new ActivePivotAggregatesRetriever("retriever", version, null, null);
		// A completer whose computation does nothing, used only as the parent for each partition's
		// task.
		final CancellableCountedCompleter<?> root = new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {
			@Override
			protected void computeSafely() {
			}
		};
		// The snapshot's max partition id is 1, so partitions 0 and 1 are expected, matching the
		// two completers.
		retriever.contributeEmptyExternalRetrieval(new CancellableCountedCompleter<?>[] { root, root }, new EmptyExternalNode(),
				PivotFixture.standIn(IPartitioningSnapshot.class, (method, arguments) -> method.equals("getMaxPartitionId") ? 1 : null));
		for (int partition = 0; partition < 2; partition++) {
			// assertSame proves each partition holds the single shared empty result itself, not an
			// equal copy.
			assertSame(DatastoreRetrievalResultHolder.createEmptyResult(),
					retriever.readPartitionedDatastoreResults(NoOpExternalDatabaseRetrieval.NOOP_REQUEST, partition).get());
		}
	}

}
