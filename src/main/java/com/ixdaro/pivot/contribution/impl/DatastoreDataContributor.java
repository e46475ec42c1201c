/*
 * Feeds cube pipelines from datastore streamed views. start() registers this object as a listener
 * on the database session and keeps the resulting registration in a shared atomic reference that
 * stop() later takes and closes. Transaction callbacks open, commit or roll back a cube
 * transaction. Between those callbacks, each record or aggregate callback is forwarded to the
 * pipelines bound to the notifying view, together with the transaction timestamp. Every list and
 * aggregate view is answered by this same instance, which tells views apart only by the view id
 * passed to each callback. The static factories build the list and aggregate views that such a
 * session streams.
 */
package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.selection.ISelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * An {@link IDataContributor} contributing data into an
 * {@link com.syvirel.biz.pivot.cube.ICube ICube} of an
 * {@link com.syvirel.biz.pivot.IActivePivotSchema IActivePivotSchema}
 * from tables in the underlying {@link IDatastore}.
 *
 */
public class DatastoreDataContributor extends ADataContributorHandlingCubeTransaction implements
		IAsyncCompositeViewListener,
		IShadowAwareViewListener,
		IAsyncCompositeViewListener.IAsyncListViewListener,
		IAsyncCompositeViewListener.IAsyncAggregateViewListener {

	/** Logger */
	private static final Logger logger = Logger.getLogger(DatastoreDataContributor.class.getName());
	/** Holder of the {@link com.ixdaro.copper.recast.ISchemaSelectionSession ISchemaSelectionSession}. */
	private final ISchemaSelectionSessionHolder sessionHolder;
	/** Whether to listen to the branches. */
	private final boolean listenBranches;
	/** Reference set when launching the loading of the datastore. */
	private final AtomicReference<IStreamListenerRegistration> registration = new AtomicReference<>(null);

	@Override
	public boolean isShadowAware() {
		// Branch awareness is fixed by the constructor flag for the whole life of the instance.
		return listenBranches;
	}

	@Override
	public int getPriority() {
		return ActivePivotFeedingPolicies.VIEW_LISTENER_PRIOTITY;
	}

	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		// The head version is read only to tell whether data was committed before this listener
		// attaches.
		final IInternalDatabaseVersion latestVersion = this.sessionHolder.getSchemaSelectionSession().getInternalDatabase()
				.getVersionAccessor()
				.getHead(null);
		// An epoch id above zero is taken as a sign that commits already happened; the check only
		// logs a warning, and start goes on regardless.
		final boolean hasData = latestVersion.getEpochId() > 0;
		if (hasData) {
			logger.log(Level.WARNING, "Trying to register an activepivot schema on a datastore that already has data, this can lead to performance issues. Please start and initialize your manager before feeding the datastore with data. Only ignore this warning if you are aware of the consequences.");
		}
		// The shared reference is passed to the utility together with a supplier that performs the
		// session registration, so it is the same reference stop() reads; sendInitialView and
		// listenBranches reach the session registration unchanged.
		final IStreamListenerRegistration createdRegistration = DatabaseRegistrationUtil.createRegistration(
				registration,
				() -> DatabaseRegistrationUtil.registerDatabaseSession(
						sessionHolder,
						this,
						sendInitialView,
						listenBranches));

		// The returned stage follows the registration's attachment process rather than completing
		// when this method returns.
		return createdRegistration.getAttachmentProcess();
	}

	@Override
	public void stop() {
		// getAndSet(null) makes each registration close at most once: a second or concurrent stop
		// sees null and does nothing, and a stop before start is a no-op.
		final IStreamListenerRegistration existingRegistration = registration.getAndSet(null);
		if (existingRegistration != null) {
			existingRegistration.close();
		}
	}

	@Override
	public void transactionStarted(final IEpoch epoch, final ITransactionInformation information) {
		// Delegates to the inherited cube-transaction handling; the three transaction callbacks
		// map one-to-one onto start, commit and rollback of that transaction.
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
		// The message is built only when INFO is enabled; the cause itself is not logged here but
		// wrapped in the returned exception.
		if (logger.isLoggable(Level.INFO)) {
			logger.info("An error occurred in ActivePivot schema " + this.schema.getId() + ".");
		}

		// The exception is returned, not thrown, so raising it is left to the caller; schema is
		// inherited and must have been set, or this line fails with a NullPointerException.
		return new IxdaRoRuntimeException("Cannot deal with exception from ActivePivot schema " + this.schema.getId() + ". Rollback is mandatory", cause);
	}

	@Override
	public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(final StreamingViewId streamId) {
		// The stream id is ignored: all list views report to this instance, and the view id
		// carried by each callback selects the pipelines.
		return this;
	}

	@Override
	public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
		// As for list views, every aggregate view reports to this same instance whatever its
		// stream id.
		return this;
	}

	@Override
	public void recordsAddedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> added,
			final CountedCompleter<?> parentTask) {

		// A pure addition: the added block fills the new-values slot, an empty block fills the
		// removed slot, and no dependency paths are given.
		operateOnPipelines(viewId, (pipeline, tx) ->
				pipeline.performContributions(
						partitionId,
						added,
						Records.EMPTY_RECORD_BLOCK,
						List.of(),
						tx.getTimestamp(),
						parentTask));
	}

	@Override
	public void recordsUpdatedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parentTask) {

		// An update contributes the new values and retracts the old ones in a single call for the
		// same partition.
		operateOnPipelines(viewId, (pipeline, tx) ->
				pipeline.performContributions(
						partitionId,
						newValues,
						oldValues,
						List.of(),
						tx.getTimestamp(),
						parentTask));
	}

	@Override
	public void recordsDeletedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parentTask) {

		// Mirror of addition: nothing is added and the deleted block is retracted.
		operateOnPipelines(viewId, (pipeline, tx) ->
				pipeline.performContributions(
						partitionId,
						Records.EMPTY_RECORD_BLOCK,
						records,
						List.of(),
						tx.getTimestamp(),
						parentTask));
	}

	@Override
	public void partitionDroppedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final List<int[]> dependencyPaths,
			final IRecordBlock<? extends IRecordReader> droppedRecords,
			final CountedCompleter<?> parentTask) {

		// A dropped partition is treated like a deletion of its records, except that its
		// dependency paths are forwarded instead of an empty list.
		operateOnPipelines(viewId, (pipeline, tx) ->
				pipeline.performContributions(
						partitionId,
						Records.EMPTY_RECORD_BLOCK,
						droppedRecords,
						dependencyPaths,
						tx.getTimestamp(),
						parentTask));
	}

	@Override
	public void aggregatesAddedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IAggregateQueryResult added,
			final CountedCompleter<?> parentTask) {

		// Aggregated results go through the pre-aggregated entry point, which takes no removed
		// block, so this callback only ever adds.
		operateOnPipelines(viewId, (pipeline, tx) ->
				pipeline.performPreAggregatedContributions(
						partitionId,
						added,
						tx.getTimestamp(),
						parentTask));
	}

	@Override
	public void reset() {
		// Acts on whichever transaction the superclass currently holds; no new transaction is
		// started.
		getCurrentTransaction().reset();
	}

	/**
	 * @param database The database on which to create the view.
	 * @param mapping The mapping of the views to create.
	 * @return The created views mapped by their ids.
	 */
	public static Map<StreamingViewId, IStreamedView> createViews(final IInternalDatabase database, final ISelectionMapping mapping) {
		// One list view per stream definition, filtered by that stream's condition and projecting
		// its selection's fields, keyed by the stream id itself.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> hierarchyViews = mapping.getStreamDefinitions().keySet().stream()
				.map(streamId -> Map.entry(
						streamId,
						createListView(database, mapping.getSelection(streamId), mapping.getCondition(streamId))));

		// One aggregate view per partial provider selection, keyed by the view id derived from the
		// provider entry's key rather than by that key.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> providerViews = mapping.getPartialProviderSelections().entrySet().stream()
				.map(e -> Map.entry(
						mapping.getPartialProviderViewId(e.getKey()),
						createAggregateView(database, e.getValue())));

		// Both streams merge into one unmodifiable map, so the caller receives hierarchy and
		// provider views together, keyed by view id.
		return Stream.concat(hierarchyViews, providerViews).collect(StreamUtil.entriesToUnmodifiableMap());
	}

	public static IStreamedView createListView(final IInternalDatabase database, final ISelection selection, final ICondition condition) {
		// The list query reads the selection's base store, keeps rows matching the condition, and
		// exposes the selection's fields under their aliases; it is compiled once and then handed
		// to the data streamer.
		final IPreparedListQuery query = database.getQueryManager()
				.listQuery()
				.forTable(selection.getBaseStore())
				.withCondition(condition)
				.withAliasedFields(selection.getFields())
				.compile();

		return database.getDataStreamer().createStreamedView(query);
	}

	private static IStreamedView createAggregateView(final IInternalDatabase database, final IAggregatedSelection selection) {
		// Unlike a list view, this view takes its condition from the selection itself, groups rows
		// by the selection's group-by fields, and computes its aggregated elements per group.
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
	public DatastoreDataContributor(final ISchemaSelectionSessionHolder sessionHolder, final boolean listenBranches) {
		// Both fields are fixed here; the registration reference stays empty until start().
		super();
		this.sessionHolder = sessionHolder;
		this.listenBranches = listenBranches;
	}
}
