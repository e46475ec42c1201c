/*
 * Feeds cube pipelines from datastore aggregate views only. Each notification carries
 * already-aggregated query results, which go to the pipelines of the notifying view, and any
 * request for a list-view listener is rejected. start() refuses to run unless the database has
 * only the master branch; it then registers this instance on the session and stores the
 * registration in an atomic reference that stop() takes and closes. Transaction callbacks bracket
 * the notifications with a cube transaction. The static factories build a selection mapping's
 * fact, hierarchy and provider views, reading hierarchies through group-by queries instead of row
 * listings.
 */
package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;
import com.selsaren.store.selection.ISelection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An {@link IDataContributor} contributing data into an
 * {@link com.syvirel.biz.pivot.cube.ICube ICube} of an
 * {@link com.syvirel.biz.pivot.IActivePivotSchema IActivePivotSchema}
 * from tables in the underlying {@link IDatastore} and queries optimized for the hierarchies used in the {@link com.syvirel.biz.pivot.cube.ICube ICube}
 * to avoid redundant computations.
 *
 */
public class PreAggregatedDataContributor extends ADataContributorHandlingCubeTransaction implements
		IAsyncCompositeViewListener,
		IShadowAwareViewListener,
		IAsyncCompositeViewListener.IAsyncAggregateViewListener {

	/** Logger */
	private static final Logger logger = Logger.getLogger(PreAggregatedDataContributor.class.getName());

	/** Holder of the {@link com.ixdaro.copper.recast.ISchemaSelectionSession ISchemaSelectionSession}. */
	private final ISchemaSelectionSessionHolder sessionHolder;
	/** Whether to listen to the branches. */
	private final boolean listenBranches;
	/** Reference set when launching the loading of the datastore. */
	private final AtomicReference<IStreamListenerRegistration> registration = new AtomicReference<>(null);

	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		// The branch check runs before any registration is created, so a failing check leaves
		// nothing attached and nothing for stop() to close.
		assertOnlyMasterBranchExists();
		// Same registration flow as the plain datastore contributor, but without its warning about
		// existing data.
		final IStreamListenerRegistration createdRegistration = DatabaseRegistrationUtil.createRegistration(
				registration,
				() -> DatabaseRegistrationUtil.registerDatabaseSession(
						sessionHolder,
						this,
						sendInitialView,
						listenBranches));

		// Callers wait on this stage for the attachment to complete, not on this method's return.
		return createdRegistration.getAttachmentProcess();
	}

	private void assertOnlyMasterBranchExists() {
		final IInternalDatabase database = this.sessionHolder.getSchemaSelectionSession().getInternalDatabase();
		final Collection<String> branches = database.getVersionAccessor().getBranches();
		// Passes only when there is exactly one branch and it is the master: for example
		// ["master", "dev"] has size 2 and fails, and an empty collection fails too.
		if (branches.size() == 1 && branches.contains(IEpoch.MASTER_BRANCH_NAME)) {
			// Only the master branch exists.
			return;
		}
		// The message lists every branch found, so the conflicting ones can be identified.
		throw new IxdaRoRuntimeException(
				getClass().getSimpleName() + " cannot be used when branches other than the main one exist: " + branches);
	}

	@Override
	public void stop() {
		// getAndSet(null) closes each registration at most once; any later or concurrent stop, or
		// a stop before start, finds null and does nothing.
		final IStreamListenerRegistration existingRegistration = registration.getAndSet(null);
		if (existingRegistration != null) {
			existingRegistration.close();
		}
	}

	@Override
	public boolean isShadowAware() {
		return listenBranches;
	}

	@Override
	public int getPriority() {
		return ActivePivotFeedingPolicies.VIEW_LISTENER_PRIOTITY;
	}

	@Override
	public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(final StreamingViewId streamId) {
		// This contributor handles no list-view callbacks; a list view asking for a listener is
		// reported with its stream id.
		throw new IllegalStateException("Not expecting any fact contribution but got one for " + streamId);
	}

	@Override
	public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
		// Every aggregate view reports to this same instance; the view id in each callback selects
		// the pipelines.
		return this;
	}

	@Override
	public void transactionStarted(final IEpoch epoch, final ITransactionInformation information) {
		// These three callbacks open, commit and roll back the inherited cube transaction in step
		// with the datastore transaction.
		startCubeTransaction(epoch, information);
	}

	@Override
	public void transactionCommitted(final IEpoch transaction) {
		commitCubeTransaction(transaction);
	}

	@Override
	public void transactionRolledBack() {
		rollBackCubeTransaction();
	}

	@Override
	public Exception onSelfFailure(final Throwable cause) {
		// The message is built only when INFO is enabled; the cause is carried in the returned
		// exception rather than logged.
		if (logger.isLoggable(Level.INFO)) {
			logger.info("An error occurred in ActivePivot schema " + this.schema.getId() + ".");
		}
		// Returned rather than thrown; schema is inherited and must be set, or this line fails
		// with a NullPointerException.
		return new IxdaRoRuntimeException("Cannot deal with exception from ActivePivot schema " + this.schema.getId() + ". Rollback is mandatory", cause);
	}

	@Override
	public void aggregatesAddedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IAggregateQueryResult aggregates,
			final CountedCompleter<?> parentTask) {

		// The aggregates are forwarded with the transaction timestamp; this callback has no
		// removed counterpart.
		operateOnPipelines(viewId, (pipeline, tx) -> pipeline.performPreAggregatedContributions(
				partitionId,
				aggregates,
				tx.getTimestamp(),
				parentTask));
	}

	@Override
	public void reset() {
		// Resets the transaction the superclass currently holds, without starting a new one.
		getCurrentTransaction().reset();
	}

	/**
	 * @param database The database on which to create the views.
	 * @param mapping The mapping of the views to create.
	 * @return Each fact view created for the fact contribution task and the queries optimized for the hierarchies.
	 */
	public static Map<StreamingViewId, IStreamedView> createViews(final IInternalDatabase database, final ISelectionMapping mapping) {
		// One fact view per pivot, keyed by that pivot's fact view id; toUnmodifiableMap throws
		// IllegalStateException if two pivots map to the same id.
		final Map<StreamingViewId, IStreamedView> pivotViews = mapping.getPivotNames().stream()
				.map(mapping::getFactViewId)
				.collect(Collectors.toUnmodifiableMap(
						Function.identity(),
						viewId -> createFactView(database, mapping.getSelection(viewId))));

		// A stream definition whose id is already a fact view is skipped, so a pivot's own
		// definition becomes only a fact view; for example, definitions {A, B} with fact id A give
		// fact view A and hierarchy view B.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> hierarchyViews = mapping.getStreamDefinitions().entrySet().stream()
				.filter(e -> !pivotViews.containsKey(e.getKey()))
				.map(e -> Map.entry(e.getKey(), createHierarchyView(database, e.getValue())));

		// One aggregate view per partial provider, keyed by the provider view id derived from the
		// entry's key.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> providerViews = mapping.getPartialProviderSelections().entrySet().stream()
				.map(e -> Map.entry(
						mapping.getPartialProviderViewId(e.getKey()),
						createProviderView(database, e.getValue())));

		// Fact, hierarchy and provider entries merge into one unmodifiable map keyed by view id.
		return Stream.concat(pivotViews.entrySet().stream(), Stream.concat(hierarchyViews, providerViews))
				.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	private static IStreamedView createFactView(final IInternalDatabase database, final ISelection selection) {
		// The fact view lists every row of the base store with no condition, exposing the
		// selection's aliased fields.
		final IPreparedListQuery query = database.getQueryManager()
				.listQuery()
				.forTable(selection.getBaseStore())
				.withoutCondition()
				.withAliasedFields(selection.getFields())
				.compile();

		return database.getDataStreamer().createStreamedView(query);
	}

	private static IStreamedView createHierarchyView(final IInternalDatabase database, final ISelectionMapping.StreamViewDefinition streamDef) {
		// An aggregate query with no aggregated elements, grouped by the selection's fields, so
		// the view carries one result per distinct field combination matching the condition
		// instead of one per row.
		final IPreparedAggregateQuery query = database.getQueryManager()
				.aggregateQuery()
				.forTable(streamDef.getSelection().getBaseStore())
				.withCondition(streamDef.getCondition())
				.aggregate(List.of())
				.groupBy(streamDef.getSelection().getFields())
				.compile();

		return database.getDataStreamer().createStreamedView(query);
	}

	private static IStreamedView createProviderView(final IInternalDatabase database, final IAggregatedSelection selection) {
		// Provider views group by the selection's group-by fields and compute its aggregated
		// elements under the selection's own condition.
		final IPreparedAggregateQuery query = database.getQueryManager()
				.aggregateQuery()
				.forTable(selection.getBaseStore())
				.withCondition(selection.getCondition())
				.aggregate(selection.getAggregatedElements())
				.groupBy(selection.getGroupByFields())
				.compile();

		return database.getDataStreamer().createStreamedView(query);
	}

	/**
	 * @param sessionHolder The source of tuples data for the contribution
	 * @param listenBranches Whether to listen to the branches
	 */
	public PreAggregatedDataContributor(final ISchemaSelectionSessionHolder sessionHolder, final boolean listenBranches) {
		// Both fields are fixed here; the registration reference stays empty until start().
		super();
		this.sessionHolder = sessionHolder;
		this.listenBranches = listenBranches;
	}
}
