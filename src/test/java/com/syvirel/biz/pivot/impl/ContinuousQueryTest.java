package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selsaren.agg.impl.SumFunction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.impl.ConflatingAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.TransactionStream;
import com.syvirel.biz.pivot.query.impl.GetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Drives the continuous queries of a cube behind its licence check: queries registered on the
 * CONFLATE engine of the cube, and the listeners notified of a committed transaction. The versions
 * of the cube and the information of the transaction exist only once the cube has started, which
 * the licence refuses: they are stand-ins over the versions of an aggregate provider of the
 * {@link CubeFixture}.
 */
public class ContinuousQueryTest {

	private final CubeFixture cube = new CubeFixture();

	private final SimpleMeasuresProvider measures = new SimpleMeasuresProvider();

	private ConflatingAggregatesContinuousQueryEngine engine;

	private IActivePivotVersion head;

	@Test
	@Timeout(60)
	public void testTheListenerOfAQueryOnTheCountriesGetsTheUpdateOfACommit() throws Exception {
		final IAggregatedMeasure sum = IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true);
		this.cube.withMeasures(sum);
		this.measures.addMeasure(sum);
		final IMultiVersionAggregateProvider provider = this.cube.provider("BITMAP");
		final List<Object> listeners = new ArrayList<>();
		final IMultiVersionActivePivot pivot = PivotFixture.standIn(IMultiVersionActivePivot.class, (method, arguments) -> {
			switch (method) {
			case "getHead":
				return this.head;
			case "getContext":
				return this.cube.pivot.getContext();
			case "getListeners":
				return listeners;
			case "getAggregatesContinuousQueryEngine":
				return this.engine;
			default:
				return null;
			}
		});
		this.engine = new ConflatingAggregatesContinuousQueryEngine(pivot);
		this.head = version(1, this.cube.contribute(provider, CubeFixture.FACTS));

		final BlockingQueue<IVersionedContinuousQueryUpdate<ICellSet>> updates = listen(pivot, "countries", "AllMember\\[*]|AllMember");
		// The currency of the removed fact, where the update leaves no value: its location is removed all the same
		final BlockingQueue<IVersionedContinuousQueryUpdate<ICellSet>> dollarUpdates = listen(pivot, "dollars", "AllMember\\[*]|AllMember\\USD");

		// FR gets 2 more at Lyon, the only fact of the US is removed, and the transaction is committed
		final IAggregateProviderTransaction transaction = provider.getOrCreateTransaction();
		this.cube.collect(transaction.getContributionCollector(), new Object[] { "FR", "Lyon", "EUR", 2d });
		this.cube.collect(transaction.getRemovalCollector(), CubeFixture.FACTS[5]);
		this.head = version(2, this.cube.commit(provider));
		((TransactionStream) this.engine.getStreams().get(TransactionStream.PLUGIN_TYPE)).transactionCommitted("tm", 2L, transactionInfo(transaction));

		final IVersionedContinuousQueryUpdate<ICellSet> update = updates.poll(30, TimeUnit.SECONDS);
		assertNotNull(update, "No update of the commit");
		assertEquals(2L, update.getVersion().getEpochId());
		assertEquals(47d, update.getAdded().getCellValue(new Location("AllMember\\FR|AllMember"), "quantity.SUM"));
		assertEquals(List.of(new Location("AllMember\\US|AllMember")), removed(update));
		assertEquals(List.of(new Location("AllMember\\US|AllMember\\USD")), removed(dollarUpdates.poll(30, TimeUnit.SECONDS)));
		this.engine.close();
	}

	/** @return the updates of a continuous query of quantity.SUM at a location, registered and started on the cube */
	@SuppressWarnings("unchecked")
	private static BlockingQueue<IVersionedContinuousQueryUpdate<ICellSet>> listen(final IMultiVersionActivePivot pivot, final String name,
			final String location) throws Exception {
		final BlockingQueue<IVersionedContinuousQueryUpdate<ICellSet>> updates = new LinkedBlockingQueue<>();
		final GetAggregatesContinuousQuery query = new GetAggregatesContinuousQuery(name,
				new GetAggregatesQuery(List.of(new Location(location)), List.of("quantity.SUM")), pivot, null);
		query.addListener(PivotFixture.standIn(IContinuousQueryListener.class,
				(method, arguments) -> method.equals("viewUpdated") ? updates.add((IVersionedContinuousQueryUpdate<ICellSet>) arguments[0]) : null));
		query.init(new Properties());
		query.start();
		return updates;
	}

	/** @return the locations of the removed cells of an update */
	private static List<ILocation> removed(final IVersionedContinuousQueryUpdate<ICellSet> update) {
		final List<ILocation> removed = new ArrayList<>();
		update.getRemoved().forEachCell((location, measure, value) -> removed.add(location));
		return removed;
	}

	/** @return a version of the cube at an epoch, over a version of the provider */
	private IActivePivotVersion version(final long epochId, final IndexedAggregateProviderVersion<?> providerVersion) {
		final Epoch epoch = new Epoch(epochId, IEpoch.MASTER_BRANCH_NAME, false, epochId);
		final IAggregateProviderHolderVersion holder = PivotFixture.standIn(IAggregateProviderHolderVersion.class, (method, arguments) -> this.cube.mapping);
		final IActivePivotVersion[] version = new IActivePivotVersion[1];
		final AggregatesContinuousHandlerRegistry[] handlers = new AggregatesContinuousHandlerRegistry[1];
		version[0] = PivotFixture.standIn(IActivePivotVersion.class, (method, arguments) -> {
			switch (method) {
			case "getEpoch":
				return epoch;
			case "getEpochId":
				return epochId;
			case "getContext":
				return this.cube.pivot.getContext();
			case "getHierarchies":
				return this.cube.hierarchies;
			case "getMeasuresProvider":
				return this.measures;
			case "getAggregateProviderHolder":
				return holder;
			case "getAnalysisAggregationProcedures":
				return List.of();
			case "getHandlerRegistry":
				return handlers[0];
			case "createContinuousAggregatesRetriever":
				return retriever(providerVersion);
			case "execute":
				return execute(version[0], (IQuery<?>) arguments[0]);
			default:
				return null;
			}
		});
		// As a version of the cube does once created, its handlers tell the engine the streams they listen to
		handlers[0] = new AggregatesContinuousHandlerRegistry(version[0], this.engine);
		return version[0];
	}

	/** Executes a query as the query manager does: attached to the version under a query cache, then executed by itself. */
	private static Object execute(final IActivePivotVersion version, final IQuery<?> query) {
		final IAttachedQuery<?> attached;
		version.getContext().set(IQueryCache.class, IQueryCache.create(version.getEpochId(), null, 1L));
		try {
			attached = IAttachedQuery.create(query.getType(), query, version);
		} finally {
			version.getContext().set(IQueryCache.class, null);
		}
		try {
			return attached.execute();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the retriever of the aggregates of a version of the cube, each retrieved from the version of the provider */
	private IInternalActivePivotAggreggatesRetriever retriever(final IndexedAggregateProviderVersion<?> providerVersion) {
		return PivotFixture.standIn(IInternalActivePivotAggreggatesRetriever.class, (method, arguments) -> {
			if (!method.equals("getResults")) {
				return null;
			}
			final ScopedAggregatesRetrievalResult results = new ScopedAggregatesRetrievalResult();
			for (final Object retrieval : (Collection<?>) arguments[1]) {
				results.addResult(this.cube.retrieve(providerVersion, ((IAggregatesRetrievalDescription) retrieval).getLocation().toString()));
			}
			return results;
		});
	}

	/** @return the information of a committed transaction: its impacts are expanded by the transaction of the provider */
	@SuppressWarnings("unchecked")
	private IActivePivotTransactionInfo transactionInfo(final IAggregateProviderTransaction transaction) {
		final IHeadInfo<IActivePivotVersion> headInfo = PivotFixture.standIn(IHeadInfo.class, (method, arguments) -> this.head);
		return PivotFixture.standIn(IActivePivotTransactionInfo.class, (method, arguments) -> {
			switch (method) {
			case "getActivePivotVersion":
				return this.head;
			case "getHeads":
				return Map.of(IEpoch.MASTER_BRANCH_NAME, headInfo);
			case "expandImpactedLocationsAsync":
				((AIndexedAggregateProviderTransaction<?>) transaction).expandLocations(
						new AIndexedPartitionedAggregateProviderTransaction.BitmapAggregateCollectorExpansionContext<>(null),
						List.of(transaction.getContributionCollector()), List.of(transaction.getRemovalCollector()), this.cube.hierarchies,
						(Collection<ILocation>) arguments[1], true, (IExpandLocationsResult) arguments[2]);
				return null;
			default:
				return null;
			}
		});
	}

}
