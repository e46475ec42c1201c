package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IImpactComputationTask;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.Impact;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitor;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jsr166.impl.ContextualCancellableCompleterBoundedAction;

/**
 * Implementation of {@link IImpactComputationTask}. It is created by {@link #computeImpactsAsync}
 * and computes the impacts for several locations (See {@link #locations}) by calling
 * {@link IAggregatesContinuousHandler#computeImpactAsync} for each location present in the array
 * passed on instantiation.
 * The impact at a single location is computed by {@link SingleLocationImpactComputation}.
 *
 *
 * @param <EventT> The type of the event which may impact the datastore.
 */
public class ImpactComputationTask<EventT> implements IImpactComputationTask {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = MessagesQueries.getLogger(IImpactComputationTask.class);

	/** The handler which may compute some impact for the event */
	protected final IAggregatesContinuousHandler<EventT> handler;

	/**
	 * The event which may impact the datastore.
	 */
	protected final EventT event;

	/**
	 * The bulk of locations on which to compute the impacts. (Since more than one impact will be computed by the task).
	 */
	protected final ILocation[] locations;

	/**
	 * The result. May be filled while the task is running.
	 */
	protected final Map<ILocation, IImpact> result = new ConcurrentHashMap<>();

	/**
	 * The threshold above which to log a warning if the computation takes too long.
	 */
	protected final int logThreshold;

	/**
	 * The snapshot from which the handler registration was done.
	 */
	protected final ContextNode<EventT>.Snapshot snapshot;

	/**
	 * The monitoring class for handler nodes.
	 */
	protected final HandlerNodeMonitor handlerMonitor;

	/**
	 * Asynchronously compute the impacts to the dependent queries for the bulk of locations passed
	 * as parameter. This is done by creating an instance implementing {@link IImpactComputationTask}
	 * whose {@link IImpactComputationTask#executeAsync(CountedCompleter, com.syvirel.biz.pivot.context.IContext)}
	 * method has been called.
	 *
	 * @param parent The parent completer.
	 * @param logThreshold The threshold to log a warning.
	 * @param snapshot The snapshot on which to compute the impacts.
	 * @param pivotVersion The active pivot version.
	 * @param locations The locations for which to compute the impacts.
	 * @param handler The handler responsible to compute the impact.
	 * @param event The event for which to compute the impacts.
	 * @param <EventT> The type of the event which may impact the datastore.
	 * @return The started {@link IImpactComputationTask}, whose result is available through {@link #getResult()}.
	 */
	public static <EventT> IImpactComputationTask computeImpactsAsync(
			CountedCompleter<?> parent,
			int logThreshold,
			ContextNode<EventT>.Snapshot snapshot,
			IActivePivotVersion pivotVersion,
			Set<ILocation> locations,
			IAggregatesContinuousHandler<EventT> handler,
			EventT event) {

		// The set is copied into an array so that the bounded action can address each location by
		// index.
		final ILocation[] locationsArray = locations.toArray(new ILocation[0]);

		// The registry passes these arguments in this order to the implementation's constructor,
		// so the order must match (logThreshold, snapshot, locations, handler, event).
		final IImpactComputationTask task =
				Registry.create(
						IImpactComputationTask.class,
						logThreshold,
						snapshot,
						locationsArray,
						handler,
						event);
		// The task is already running when it is returned, so its result map may still be filling.
		task.executeAsync(parent, pivotVersion.getContext());
		return task;
	}

	/**
	 * Constructor
	 *
	 * @param logThreshold The threshold (in s) above which the impact computation must be logged as warning.
	 *                             Logging as warning is disabled if not positive.
	 * @param snapshot The snapshot of the continuous query engine on which to operate the impact computation
	 * @param locations The locations on which the impacts must be computed
	 * @param handler The handler responsible to compute the impact
	 * @param event The event for which to compute the impacts
	 */
	public ImpactComputationTask(
			int logThreshold,
			ContextNode<EventT>.Snapshot snapshot,
			ILocation[] locations,
			IAggregatesContinuousHandler<EventT> handler,
			EventT event) {
		this.locations = locations;
		this.handler = handler;
		this.event = event;
		this.logThreshold = logThreshold;
		this.snapshot = snapshot;

		handlerMonitor = snapshot.getHandlerMonitor(handler.getInfo());
	}

	@Override
	public void executeAsync(CountedCompleter<?> parent, IContext context) {
		final ContextualCancellableCompleterBoundedAction action =
				new ContextualCancellableCompleterBoundedAction(parent, context, new Action());

		// The action is registered under parent before it starts, so parent cannot complete before
		// the action's work has been counted.
		CancellableCountedCompleterWithChildren.addChild(parent, action);
		action.compute();
	}

	@Override
	public Map<ILocation, IImpact> getResult() {
		return result;
	}

	@Override
	public IAggregatesContinuousHandlerInfo getHandlerInfo() {
		return handler.getInfo();
	}

	/**
	 * Compute the impact in a single {@link ILocation}
	 *
	 * @param parent The parent completer.
	 * @param location The location on which to compute the impact.
	 * @throws Exception If the task failed.
	 */
	protected void execute(ContextualCancellableCountedCompleter<?> parent, ILocation location) throws Exception {
		final ImpactComputationTask<EventT>.SingleLocationImpactComputation task =
				new SingleLocationImpactComputation(parent, location, result);

		// The same order as in executeAsync: register the child first, then compute.
		CancellableCountedCompleterWithChildren.addChild(parent, task);
		task.compute();
	}

	/**
	 * @param location the location
	 * @return the collection of get aggregates queries impacted by a location.
	 */
	protected Collection<IGetAggregatesContinuousQuery> getGAQ(ILocation location) {

		// Returns null when there is no snapshot, and otherwise a list that may be empty. Matching
		// uses exact location equality. The break adds each query once, even when it lists the
		// same location several times.
		if (snapshot == null) {
			return null;
		}

		final List<IGetAggregatesContinuousQuery> associatedQueries = new ArrayList<>();

		for (final IRegisteredGetAggregatesContinuousQuery q :
			snapshot.getQueriesIndexation().keySet()) {

			final IGetAggregatesQuery gaq = q.getContinuousQuery().getUnderlyingQuery();
			for (final ILocation qLoc : gaq.getLocations()) {
				if (qLoc.equals(location)) {
					associatedQueries.add(q.getContinuousQuery());
					break;
				}
			}
		}
		return associatedQueries;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"handler=" + handler.getStreamKey() +
				", locations=[" + locations[0] + ", ... (" + (locations.length - 1) + " more)" +
				"}";
	}

	/**
	 * Implementation of a computation of an impact for a single {@link ILocation}
	 */
	public class SingleLocationImpactComputation extends ContextualCancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/**
		 * The location on which the impact is computed.
		 */
		protected final ILocation location;

		/**
		 * The map in which to write the result once it is computed.
		 */
		protected final Map<ILocation, IImpact> result;

		/**
		 * The {@link Future} that will be filled with the result of {@link IAggregatesContinuousHandler#computeImpactAsync}
		 * when done.
		 */
		protected Future<IImpact> futureImpact;

		/**
		 * The timestamp of the start of the computation.
		 */
		protected long startTime;

		/**
		 * Constructor.
		 *
		 * @param completer Parent executable.
		 * @param location The location at which the impact is computed.
		 * @param result The map in which to write the result once computed.
		 */
		public SingleLocationImpactComputation(
				ContextualCancellableCountedCompleter<?> completer,
				ILocation location,
				Map<ILocation, IImpact> result) {
			super(completer);
			this.location = location;
			this.result = result;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Taken before the asynchronous call, so the measured duration covers the whole
			// handler computation up to completion.
			startTime = System.nanoTime();
			futureImpact = handler.computeImpactAsync(this, location, event);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			// Fill set of dependent queries that should be re-evaluated
			IImpact impact = futureImpact.get();
			if (impact == null
					|| (!impact.isFullRefresh()
							&& (impact.getImpact() == null || impact.getImpact().isEmpty())
							&& (impact.getRemovedPointCandidates() == null
									|| impact
											.getRemovedPointCandidates()
											.isEmpty()))) {
				// Null impacts, and non full-refresh impacts with neither impacted locations nor
				// removed candidates, become the shared empty impact. The result map therefore
				// never holds null.
				impact = Impact.EMPTY_IMPACT;
			}

			// This runs before the put, so a location whose check fails gets no entry in the
			// result.
			checkRemovedLocationCandidates(impact);

			result.put(location, impact);

			final long duration = System.nanoTime() - startTime;
			final HandlerNodeMonitor handlerMonitor =
					ImpactComputationTask.this.snapshot.getHandlerMonitor(ImpactComputationTask.this
							.getHandlerInfo());
			if (null != handlerMonitor && handlerMonitor.getStatistics().isEnabled()) {
				handlerMonitor.recordEntryComputeImpactsTime(event, location, duration);
			}

			logImpactComputationIfNeeded(impact, duration);
		}

		private void checkRemovedLocationCandidates(IImpact impact) {
			final Set<ILocation> removedPointCandidates = impact.getRemovedPointCandidates();
			if (removedPointCandidates != null
					&& removedPointCandidates
							.stream()
							.anyMatch(candidate -> candidate.isRange() && LocationUtil.hasWildcard(candidate))) {
				throw new IxdaRoRuntimeException(
						"The handler "
								+ handler.getType()
								+ " has produced a range removedCandidate with wildcards. "
								+ "Only point locations and range locations without wildcards are allowed.\n"
								+ "Produced location: "
								+ location);
			}
		}

		/**
		 * Checks whether the impact computation took too long or not, and logs a message if that were the case.
		 *
		 * @param impact The impact computed.
		 * @param duration The duration, in nanoseconds.
		 */
		protected void logImpactComputationIfNeeded(IImpact impact, long duration) {
			// toSeconds truncates, so with a threshold of 2, a 2.9 s computation warns and a 1.99
			// s one does not. A threshold of zero or less never warns, and slow computations then
			// fall through to the finer level.
			if (LOGGER.isLoggable(Level.WARNING)
					&& logThreshold > 0
					&& TimeUnit.NANOSECONDS.toSeconds(duration)
							>= logThreshold) {
				LOGGER.warning(
						"Suspiciously slow. "
								+
								generateImpactComputationLogMessage(impact, duration));
			} else if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer(generateImpactComputationLogMessage(impact, duration));
			}
		}

		/**
		 * Generates the log message after an impact computation at a given {@link ILocation}.
		 *
		 * @param impact The impact computed.
		 * @param duration The duration of the impact computation, in nanoseconds.
		 * @return The generated message.
		 */
		protected String generateImpactComputationLogMessage(IImpact impact, long duration) {
			final StringBuilder sb = new StringBuilder();

			final boolean fullRefresh = impact.isFullRefresh();
			sb.append("The computation of the impact at location ")
					.append(location)
					.append(fullRefresh ? " was cancelled after " : " took ")
					.append(TimeUnit.NANOSECONDS.toMillis(duration))
					.append("ms.");

			sb.append(System.lineSeparator()).append("\t");

			if (fullRefresh) {
				sb.append("A full new view will be recomputed for this location.");
			} else {
				final Set<ILocation> impactedLocs = impact.getImpact();
				final Set<ILocation> removedPoints = impact.getRemovedPointCandidates();

				sb.append(impactedLocs != null ? impactedLocs.size() : 0)
						.append(" point locations are impacted, ")
						.append(removedPoints != null ? removedPoints.size() : 0)
						.append(" point locations will be removed.");
			}

			sb.append(System.lineSeparator())
					.append("\t")
					.append("Associated stream: ")
					.append(handler.getStreamKey())
					.append(", associated event: ")
					.append(event);

			return sb.toString();
		}
	}

	/**
	 * Bounded action running the impact computation of each location as its own task.
	 */
	protected class Action
			extends
			ContextualCancellableCompleterBoundedAction.CompletableBoundedAction {

		/**
		 * Constructor.
		 */
		public Action() {
			// Each location becomes its own task, so 5 locations give 5 tasks, each covering the
			// range [i, i+1).
			super(locations.length, 1);
		}

		@Override
		public void execute(ContextualCancellableCountedCompleter<?> completer, int from, int to)
				throws Exception {
			assert to - from == 1 : "Each location should have its own task";

			ImpactComputationTask.this.execute(completer, locations[from]);
		}
	}
}
