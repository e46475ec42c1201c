package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.agg.impl.MaxFunction;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction.BitmapAggregateCollectorExpansionContext;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The locations of range scopes, as the pattern of a scope builds them: expanded from the points of
 * a result or from the impact of a transaction, joined, and reduced to a list of members.
 */
public class RangeLocationTest {

	private static final IAggregatedMeasure SUM = IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true);

	private final CubeFixture cube;

	RangeLocationTest() throws Exception {
		this.cube = new CubeFixture().withMeasures(SUM);
	}

	private IInternalAggregatesRetrievalResult retrieve(final String location) throws Exception {
		return this.cube.retrieve(this.cube.contribute(this.cube.provider("BITMAP"), CubeFixture.FACTS), location);
	}

	@Test
	public void testTheCountriesOfAResultAreExpandedToTheirCities() throws Exception {
		final IInternalAggregatesRetrievalResult countries = retrieve("AllMember\\[*]|AllMember");
		// The members of the facts, among which the expansion walks the cities of each country (the fixture feeds none)
		for (int h = 1; h <= 2; h++) {
			final IMultiVersionHierarchy hierarchy = this.cube.hierarchies.get(h);
			for (final Object[] fact : CubeFixture.FACTS) {
				hierarchy.getOrCreateTransaction().getAddedDelta().contributeMember(
						h == 1 ? new Object[] { "AllMember", fact[0], fact[1] } : new Object[] { "AllMember", fact[2] }, 1);
			}
			hierarchy.commit(new Epoch(1, IEpoch.MASTER_BRANCH_NAME, false, 1));
		}

		final List<String> read = new ArrayList<>();
		((IIterableAggregatesRetrievalResult) countries).expandResult(this.cube.hierarchies, new Location("AllMember\\[*]\\[*]|AllMember"))
				.forEachPoint((location, row) -> read.add(location + "=" + countries.read(row, countries.getMeasureId("quantity.SUM"))));
		assertEquals(List.of("AllMember\\FR\\Lyon|AllMember=45.0", "AllMember\\FR\\Paris|AllMember=45.0",
				"AllMember\\DE\\Berlin|AllMember=27.0", "AllMember\\US\\Boston|AllMember=5.0"), read);
	}

	@Test
	public void testTheImpactOfATransactionIsExpandedOnItsCitiesAndCurrencies() throws Exception {
		final IMultiVersionAggregateProvider provider = this.cube.provider("BITMAP");
		final IAggregateProviderTransaction transaction = provider.getOrCreateTransaction();
		this.cube.collect(transaction.getContributionCollector(), CubeFixture.FACTS);
		this.cube.commit(provider);

		// As a continuous query on the cities of France expands it with the impact of the commit
		final ExpandLocationResult impact = new ExpandLocationResult(1000);
		((AIndexedAggregateProviderTransaction<?>) transaction).expandLocations(new BitmapAggregateCollectorExpansionContext<>(null),
				List.of(transaction.getContributionCollector()), null, this.cube.hierarchies,
				List.of(new Location("AllMember\\FR\\[*]|AllMember\\[*]")), false, impact);
		final TreeSet<String> impacted = new TreeSet<>();
		impact.getExpandedLocations().forEach(location -> impacted.add(location.toString()));
		assertEquals(List.of("AllMember\\FR\\Lyon|AllMember\\EUR", "AllMember\\FR\\Paris|AllMember\\EUR", "AllMember\\FR\\Paris|AllMember\\USD"),
				new ArrayList<>(impacted));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testARangeResultIsJoinedPointByPoint() throws Exception {
		final PointListRetrievalResult countries = (PointListRetrievalResult) retrieve("AllMember\\[*]|AllMember");
		// A procedure that matches nothing: each point keeps its own values
		final IAnalysisAggregationProcedure<?> noMatch = PivotFixture.standIn(IAnalysisAggregationProcedure.class, (method, args) -> {
			if (method.equals("mapToFullLocation")) {
				((IAnalysisAggregationProcedure.ResultConsumer) args[4]).noMatch((IPointLocationBuilder) args[3]);
			}
			return null;
		});
		final ScopeLocation scope = new ScopeLocation(new Location("AllMember\\[*]|AllMember"), this.cube.mapping);
		final PointListRetrievalResult joined = countries.join(scope, scope, countries.getFilter(), null,
				new IAnalysisAggregationProcedure<?>[] { noMatch }, new Map[] { Map.of() }, List.of());
		assertEquals(List.of("AllMember\\FR|AllMember=45.0", "AllMember\\DE|AllMember=27.0", "AllMember\\US|AllMember=5.0"),
				CubeFixture.read(joined, "quantity.SUM"));
	}

	@Test
	public void testTheSecondMeasureOfAResultIsCopiedIntoAnother() throws Exception {
		final IAggregatedMeasure max = IAggregatedMeasure.create("quantity", "quantity.MAX", Types.TYPE_DOUBLE, new MaxFunction(), null, null, null, true);
		final CubeFixture cube = new CubeFixture().withMeasures(SUM, max);
		final PointListRetrievalResult countries = (PointListRetrievalResult) cube.retrieve(
				cube.contribute(cube.provider("BITMAP"), CubeFixture.FACTS), "AllMember\\[*]|AllMember");
		final IAggregatedMeasure copy = IAggregatedMeasure.create("quantity", "quantity.COPY", Types.TYPE_DOUBLE, new MaxFunction(), null, null, null, true);
		countries.mapReduceTransformInto(countries, new int[] { countries.getMeasureId("quantity.MAX") }, copy, null, null, null);
		assertEquals(List.of("AllMember\\FR|AllMember=20.0", "AllMember\\DE|AllMember=20.0", "AllMember\\US|AllMember=5.0"),
				CubeFixture.read(countries, "quantity.COPY"));
	}

	@Test
	public void testARangeResultIsReducedToAListOfCountries() throws Exception {
		final IInternalAggregatesRetrievalResult result = retrieve(CubeFixture.RANGE);
		final List<String> read = new ArrayList<>();
		for (final Object[] currency : List.of(new Object[] { "AllMember" }, new Object[] { "AllMember", null })) {
			final Location list = new Location(new Object[][] { { "AllMember", List.of("FR", "US") }, currency });
			read.addAll(CubeFixture.read(result.reducePrimitiveMeasures(new ScopeLocation(list, this.cube.mapping), List.of(SUM)), "quantity.SUM"));
		}
		assertEquals(List.of("AllMember\\FR|AllMember=45.0", "AllMember\\US|AllMember=5.0",
				"AllMember\\FR|AllMember\\EUR=25.0", "AllMember\\FR|AllMember\\USD=20.0", "AllMember\\US|AllMember\\USD=5.0"), read);
	}

}
