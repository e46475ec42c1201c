package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaUpdater;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.pivot.internal.structure.impl.PivotVersionRewriteContext;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransactionManager;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

import org.springframework.cloud.sleuth.CurrentTraceContext;
import org.springframework.cloud.sleuth.Span;

/**
 * Default implementation for the {@link IActivePivotSchema} interface.
 *
 * @NoExtend
 */
public class ActivePivotSchema extends AAtomicAgent
		implements IActivePivotSchema, IMonitoredComponent, IDataContributor.IDataContributorAware {

	/** Class logger */
	protected static final Logger LOGGER = MessagesCore.getLogger(ActivePivotSchema.class);

	/** The schema id */
	protected final String id;
	/** The active pivots of this schema stored by name */
	protected final Map<String, ActivePivotContainer> activePivots;
	/** The transaction manager to process transactions on this schema */
	protected final ActivePivotSchemaTransactionManager transactionManager;
	/** The schema operation statistics */
	protected final ActivePivotSchemaStatistics statistics = new ActivePivotSchemaStatistics(this);

	/** The feeding policy used to create the data contributors. */
	private final IActivePivotFeedingPolicy feedingPolicy;

	/** The holder of the schema selection session */
	protected ISchemaSelectionSessionHolder selectionHolder;

	/** The data contributor feeding the pivots of this schema. */
	protected IDataContributor dataContributor = null;

	/**
	 * This object marks a piece of processing that stops when the attachment has been performed. It
	 * can be interrupted using {@link #stop()}.
	 */
	private CompletableExecutionStage<Void> attachProcessFinished;

	/**
	 * Used for the epoch that resets pivots on refresh, and when a given epoch is not newer than
	 * every pivot's.
	 */
	private final IEpochCreator epochCreator;

	/** Available operations on the schema */
	protected static final List<IOperationInfo> availableOperations =
			List.of(
					new SimpleCallOperationInfo(
							"rebuild",
							"Rebuild and compress the underlying structures"));

	/**
	 * Constructor.
	 *
	 * @param id The schema id
	 * @param activePivots The map of all the created AP instances
	 * @param selectionHolder The holder of the schema selection session
	 * @param feedingPolicy The feeding policy to populate the internal of the pivot.
	 * @param epochCreator The creator of new epochs
	 */
	public ActivePivotSchema(
			String id,
			Map<String, ActivePivotContainer> activePivots,
			ISchemaSelectionSessionHolder selectionHolder,
			IActivePivotFeedingPolicy feedingPolicy,
			@NonNull final IEpochCreator epochCreator) {
		this.id = id;
		this.activePivots = activePivots;
		this.selectionHolder = selectionHolder;
		this.feedingPolicy = feedingPolicy;
		this.transactionManager = createTransactionManager();
		// Starts completed, so getAttachDatabaseCompletion is complete before any data
		// contribution has begun.
		this.attachProcessFinished = CompletableExecutionStage.justComplete();
		this.epochCreator = epochCreator;
	}

	/**
	 * Type of the agent.
	 */
	@Override
	public String getType() {
		return "ActivePivotSchema";
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public ISchemaSelectionSession getSchemaSelectionSession() {
		return this.selectionHolder == null ? null : this.selectionHolder.getSchemaSelectionSession();
	}

	/**
	 * Gets the identifiers of the active pivots in this schema
	 *
	 * @return the pivot identifiers
	 */
	@Override
	public Set<String> getPivotIds() {
		// A copy, so callers cannot remove pivots through the returned set.
		return new HashSet<>(this.activePivots.keySet());
	}

	/**
	 * Get all the AP instances managed by this schema by their id.
	 *
	 * @return The map of all the created AP instances with their id
	 */
	public Map<String, ActivePivotContainer> getActivePivotContainers() {
		// The live map is returned, and updatePivots replaces entries in it.
		return this.activePivots;
	}

	protected ActivePivotSchemaTransactionManager createTransactionManager() {
		return new ActivePivotSchemaTransactionManager(this, id);
	}

	@Override
	public IMultiVersionActivePivot retrieveActivePivot(String id) {
		final ActivePivotContainer container = this.activePivots.get(id);
		return container == null ? null : container.getInstance();
	}

	/**
	 * Used to get the {@link ActivePivotContainer} from an id.
	 *
	 * @param id The id of the pivot container to find.
	 * @return the active pivot container.
	 */
	public ActivePivotContainer retrieveActivePivotContainer(String id) {
		return this.activePivots.get(id);
	}

	@Override
	public IActivePivotSchemaTransactionManager getTransactionManager() {
		return this.transactionManager;
	}

	/**
	 * First phase of the startup of the schema. This is triggered when manager starts this schema.
	 * The init()of the {@link ActivePivotContainer}s of the schema is called.
	 */
	@Override
	protected void doInit(IAgent.State previousState, Properties props) throws AgentException {
		this.properties = props;

		for (final ActivePivotContainer pivotContainer : this.activePivots.values()) {
			// Each pivot is initialised with the same properties as the schema.
			pivotContainer.getInstance().init(props);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Initialized", getId());
		}
	}

	/**
	 * Second phase of the startup of the schema. This is triggered when manager starts this schema.
	 * The start()of the {@link ActivePivotContainer}s of the schema is called.
	 */
	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {
		try {
			for (final ActivePivotContainer pivotContainer : this.activePivots.values()) {
				// Already started pivots are skipped, so a second start after a partial failure
				// only starts the rest.
				if (pivotContainer.getInstance().getStatus() != IAgent.State.STARTED) {
					pivotContainer.getInstance().start();
				}
			}
		} catch (final AgentException e) {
			throw e;
		} catch (final Exception e) {
			// The count is always 1 because the first non-agent exception ends the loop.
			throw new AgentException(
					e,
					"A total of {1} exception(s) were thrown while starting ActivePivot Schema {0}.",
					getId(),
					1);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Started", getId());
		}
	}

	@Override
	protected void afterStart() {
		// Contribution begins only after every pivot has started and sends the initial view. A
		// data contributor must have been set by then.
		startDataContribution(dataContributor, attachProcessFinished, true);
	}

	@Override
	protected void doPause(IAgent.State previousState) throws AgentException {
		// Pausing and resuming always fail for a schema.
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doResume(IAgent.State previousState) throws AgentException {
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		try {
			// The contributor is stopped before the pivots it feeds, and the selection is closed
			// last. Both the contributor and selectionHolder must be non-null here.
			stopDataContribution();

			for (final ActivePivotContainer pivotContainer : this.activePivots.values()) {
				if (pivotContainer.getInstance().getStatus() != IAgent.State.STOPPED) {
					pivotContainer.getInstance().stop();
				}
			}

			selectionHolder.close();
		} catch (final AgentException e) {
			throw e;
		} catch (final Exception e) {
			throw new AgentException(e);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Stopped", getId());
		}
	}

	/**
	 * Starts the data contributor within a tracing span and completes the attachment marker once the
	 * contribution has started.
	 *
	 * @param dataContributor The data contributor which will push data to the Active Pivot caches
	 * @param attachProcessFinished Future object that will be completed when the attachment has been
	 *     completed.
	 * @param sendInitialView A boolean that indicates if we send the initial content of the store to
	 *     the ActivePivot or not. Usually set to true, except when we want to perform incremental
	 *     updates to an ActivePivot that already contains data.
	 */
	private CompletionStage<Void> startDataContribution(
			IDataContributor dataContributor,
			CountedCompleter<Void> attachProcessFinished,
			boolean sendInitialView) {
		final Span dataContributionSpan =
				ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Data contribution").start();
		// The scope makes the span current only while start() runs. The callback may run later, so
		// it ends the span itself.
		try (final CurrentTraceContext.Scope scope =
				Tracing.newScope(dataContributionSpan.context())) {
			return dataContributor
					.start(sendInitialView)
					.whenComplete(
							(result, error) -> {
								if (error == null) {
									dataContributionSpan.end();
									// tryComplete follows CountedCompleter rules: it completes the
									// marker only when no pending count remains.
									attachProcessFinished.tryComplete();
								} else {
									dataContributionSpan.error(error).end();
									attachProcessFinished.completeExceptionally(error);
								}
							});
		}
	}

	/** Stop the {@link IDataContributor}. */
	private void stopDataContribution() {
		// Requires a data contributor set through setDataContributor.
		dataContributor.stop();
		// Cancels any pending attachment, then installs a fresh completed marker in its place.
		attachProcessFinished.cancel(true);
		attachProcessFinished = CompletableExecutionStage.justComplete();
	}

	@Override
	public CompletionStage<Void> refresh() {
		// Order matters: feeding stops, running pivots are cleared in one new epoch, then
		// contribution restarts with the initial view to refill them.
		stopDataContribution();
		resetPivots();
		return startDataContribution(dataContributor, attachProcessFinished, true);
	}

	private void resetPivots() {
		this.transactionManager.performMaintenanceOperation(
				() -> {
					// One non-shadow master epoch is shared by every reset pivot.
					final IEpoch newEpoch =
							epochCreator.createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false);
					for (final ActivePivotContainer pivotContainer : this.activePivots.values()) {
						final IMultiVersionActivePivot mvPivot = pivotContainer.getInstance();
						// Stopped pivots are left untouched.
						if (mvPivot.getStatus() != IAgent.State.STOPPED) {
							mvPivot.getOrCreateTransaction().reset(false);
							mvPivot.commit(newEpoch);
						}
					}
				});
	}

	@Override
	public void rebuild() {
		this.transactionManager.performMaintenanceOperation(
				() -> {
					// All pivots register their rebuild on one sync, which is invoked once after
					// every rebuild has been registered.
					final CompletionSync sync = new CompletionSync();
					for (final ActivePivotContainer container : this.activePivots.values()) {
						container.getInstance().rebuild(sync);
					}
					sync.invoke();
				});
	}

	@Override
	public synchronized void updateStructure(final IActivePivotSchemaUpdater schemaUpdater) {

		// Requires a selection session; with a null holder this line throws.
		final IDatabase database = getSchemaSelectionSession().getDatabase();
		// Branch tracking is read from the description before any change is applied.
		final boolean considerBranches =
				ActivePivotSchemaBuilder.shallConsiderBranches(getDescription());

		if (schemaUpdater.requiresSelectionUpdate()) {
			// The selection is replaced first because updatePivots reads the new selectionHolder.
			updateSelectionAndDataContributor(
					schemaUpdater.createSelectionSessionHolder(this.feedingPolicy, database),
					considerBranches);
		}

		updatePivots(schemaUpdater, considerBranches);
	}

	/**
	 * Replaces the schema selection and restarts a new data contributor on it, without sending the
	 * initial view.
	 *
	 * @param newSchemaSelectionSession the new selection
	 * @param considerBranch make the schema track other branches than master
	 */
	private void updateSelectionAndDataContributor(
			ISchemaSelectionSessionHolder newSchemaSelectionSession,
			final boolean considerBranch) {
		// The old contributor is stopped and the old holder closed before being replaced. The new
		// contributor starts without the initial view because the pivots already hold data.
		this.dataContributor.stop();
		this.selectionHolder.close();
		this.selectionHolder = newSchemaSelectionSession;
		this.dataContributor = this.feedingPolicy.createDataContributor(this.selectionHolder, considerBranch);
		this.dataContributor.setSchema(this);
		this.attachProcessFinished = CompletableExecutionStage.justComplete();
		startDataContribution(this.dataContributor, attachProcessFinished, false);
	}

	/**
	 * Updates all pivots of the schema with the provided updater.
	 *
	 * @param schemaUpdater The object to update the pivots.
	 * @param listenAllBranches When listenAllBranches is true, versioned stores are considered with
	 *     all their branches otherwise only master branch is considered
	 */
	private void updatePivots(
			final IActivePivotSchemaUpdater schemaUpdater, final boolean listenAllBranches) {
		schemaUpdater
				.prepareSchemaForCubeStructureChange(
						this.selectionHolder.getSchemaSelectionSession(), listenAllBranches)
				.forEach(
						(key, value) -> {
							// Each key must name an existing pivot of this schema, and its
							// instance must be a MultiVersionActivePivot.
							final ActivePivotContainer container = getActivePivotContainers().get(key);
							final MultiVersionActivePivot pivot =
									(MultiVersionActivePivot) container.getInstance();
							final PivotVersionRewriteContext versionRewriteContext =
									new PivotVersionRewriteContext(value::getNextBase, value.getTransactionResult());
							final ADimensionsFactory dimensionsFactory =
									pivot
											.getBase()
											.createDimensionsFactory(
													value.getNewDescription(), value.getSchemaSelectionSession());
							final List<IMeasureMember> newMeasureMembers =
									dimensionsFactory.createMeasureMembers();
							final AggregateProviderCreationContext newAggregateProviderContext =
									new AggregateProviderCreationContext(
											value.getSchemaSelectionSession(), pivot.getBase().getPartitioningManager());
							final PivotMultiVersionRewriteContext multiVersionRewriteContext =
									new PivotMultiVersionRewriteContext(
											key,
											value.getTransactionResult(),
											value.getNewDescription(),
											newMeasureMembers,
											newAggregateProviderContext,
											pivot.getBase().dictionaryProvider,
											value::getRewrittenBase,
											versionRewriteContext::getRewrittenVersion);
							pivot.rewriteMultiVersion(multiVersionRewriteContext);
							// The container is swapped only after the rewrite, so getDescription
							// reports the new pivot description.
							final ActivePivotContainer newContainer = container.spawn(value.getNewDescription());
							this.activePivots.put(key, newContainer);
						});
	}

	/**
	 * Retrieves the highest epoch id from the pivot of this schema.
	 *
	 * @return the highest epoch id, 0 means no pivot.
	 */
	protected long getHighestPivotsEpochId() {
		// With no pivots the result is 0, so any epoch with a positive id is reused.
		return this.activePivots.values().stream()
				.map(c -> c.getInstance().getMostRecentVersion())
				.mapToLong(IVersion::getEpochId)
				.max()
				.orElse(0);
	}

	/**
	 * Reuses the epoch if it is newer than any of the epoch of a pivot of this schema, or create a
	 * newer one using the epoch creator.
	 *
	 * <p>An epoch created using this method is safe to commit in this schema.
	 *
	 * @param databaseEpoch An epoch, generally created by a user.
	 * @return the epoch to use for commit.
	 */
	public IEpoch reuseOrCreateEpochForCommit(final IEpoch databaseEpoch) {
		// The id must be strictly greater. Example: if the highest pivot epoch is 12, epoch 13 is
		// reused, while 12 or 5 gets a new epoch on the same branch with the same shadow flag.
		if (databaseEpoch.getId() > getHighestPivotsEpochId()) {
			return databaseEpoch;
		} else {
			return this.epochCreator.createNewEpoch(databaseEpoch.getBranch(), databaseEpoch.isShadow());
		}
	}

	/** {@inheritDoc} */
	@Override
	public IActivePivotSchemaDescription getDescription() {
		final ActivePivotSchemaDescription desc = new ActivePivotSchemaDescription();
		// Without a holder the description carries no database selection.
		if (this.selectionHolder != null) {
			desc.setDatabaseSelection(this.selectionHolder.getDescription());
		}
		final List<IActivePivotInstanceDescription> pivots = new ArrayList<>();
		for (final ActivePivotContainer pivot : this.activePivots.values()) {
			pivots.add(pivot.getDescription());
		}
		desc.setActivePivotInstanceDescriptions(pivots);
		return desc;
	}

	@Override
	public String toString() {
		return "ActivePivotSchema [id=" + this.id + "]";
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return null;
	}

	/**
	 * @see IMonitoredComponent#getAvailableOperations()
	 */
	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public ActivePivotSchemaStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		for (final Map.Entry<String, ActivePivotContainer> entry : this.activePivots.entrySet()) {
			final IMultiVersionActivePivot pivot = entry.getValue().getInstance();
			// Pivots that are not monitored components are left out.
			if (pivot instanceof IMonitoredComponent) {
				children.put(entry.getKey(), (IMonitoredComponent) pivot);
			}
		}
		return children;
	}

	/**
	 * Returns true if the epoch dimension is enabled on at least one of the cubes in the schema,
	 * false otherwise.
	 *
	 * @return If the epoch dimension is enabled in any AP
	 * @see IEpochDimensionDescription#isEnabled()
	 */
	public boolean hasEpochDimensionEnabled() {
		return this.activePivots.values().stream()
				.map(c -> c.getInstance().getDescription().getEpochDimensionDescription())
				.anyMatch(IEpochDimensionDescription::isEnabled);
	}

	/**
	 * @return A future object that will be completed when the data attachment process is completed.
	 */
	@Override
	public CompletionStage<Void> getAttachDatabaseCompletion() {
		// Returns the current marker. Stopping and updating replace it, so a stage obtained
		// earlier may not track a later attachment.
		return attachProcessFinished.toCompletableStage();
	}

	public IDataContributor getDataContributor() {
		return dataContributor;
	}

	@Override
	public void setDataContributor(final IDataContributor dataContributor) {
		// Must be called before start; afterStart, stop and refresh all use this contributor.
		this.dataContributor = dataContributor;
	}
}
