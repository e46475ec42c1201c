package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.impl.EmptyCellSet;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IImpactComputationTask;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesEntry;
import com.syvirel.biz.pivot.query.aggregates.impl.Impact;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;

import gnu.trove.TIntCollection;

import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subtask for processing a given continuous query for a given snapshot.
 *
 */
class QueryNotificationProcessingTask<E> extends CancellableCountedCompleterWithChildren<Void> {

	/**
	 * SVUID
	 */
	private static final long serialVersionUID = 50704L;

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(QueryNotificationProcessingTask.class.getName());

	/**
	 * The {@link SnapshotProcessingTask} which created this {@link QueryNotificationProcessingTask}.
	 * It contains the output results list which is added to here.
	 */
	protected final SnapshotProcessingTask<E> processingTask;

	/**
	 * The query handled by this task
	 */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

	/**
	 * The bitmap of cquery entries impacted by the snapshot
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
	protected IBitmap cQueryEntries;

	/**
	 * Indicates if the task has already run or not
	 */
	protected volatile boolean hasCompletedWork = false;

	/** The impact computation tasks. */
	protected final Map<IImpactComputationTask, TIntCollection> impactTasks;

	/**
	 * Constructor
	 *
	 * @param completer
	 *            The completer of this task
	 * @param processingTask
	 *            The {@link SnapshotProcessingTask} which created this {@link QueryNotificationProcessingTask}
	 * @param registeredQuery
	 *            The query handled by this task
	 * @param impactedEntries
	 *            The bitmap of cquery entries impacted by the snapshot
	 * @param impactTasks
	 *            The impact computation tasks with the indexes of their aggregate entries
	 */
	public QueryNotificationProcessingTask(
			final CountedCompleter<?> completer,
			final SnapshotProcessingTask<E> processingTask,
			final IRegisteredGetAggregatesContinuousQuery registeredQuery,
			final IBitmap impactedEntries,
			final Map<IImpactComputationTask, TIntCollection> impactTasks) {
		super(completer);
		this.processingTask = processingTask;
		this.registeredQuery = registeredQuery;
		this.cQueryEntries = impactedEntries;
		this.impactTasks = impactTasks;
	}

	@Override
	protected void computeSafely() {

		// Only decides whether some impact reaches this query; no cells are computed here.
		final boolean contributedResult = this.hasChanges();

		/*
		 * add a empty result with changes (meaning there is an impact and no filtering was done)
		 */
		if (contributedResult) {
			// The notification carries three empty cell sets. When there is no impact nothing is
			// added, so the query gets no notification for this snapshot.
			this.processingTask.results.add(
					new NotificationTaskCreator<>(
							this.processingTask.pivotVersion,
							this.processingTask.getDatabaseVersion(),
							this.registeredQuery,
							this.processingTask.snapshot.getContinuousQueryMonitor(this.registeredQuery.getContinuousQuery().getName()),
							processingTask.snapshot.getContext(),
							EmptyCellSet.getInstance(),
							EmptyCellSet.getInstance(),
							EmptyCellSet.getInstance(),
							this.processingTask.event,
							this.processingTask.eventId));
		}

		// Flag the task as completed
		this.hasCompletedWork = true;
	}

	/**
	 *
	 * @return <tt>true</tt> if the impact caused by this update contributed to the continuous query.
	 */
	protected boolean hasChanges() {
		// Stops at the first impacted entry found. An empty impactTasks map gives false.
		for (final Map.Entry<? extends IImpactComputationTask, ? extends TIntCollection> impactEntry : this.impactTasks.entrySet()) {
			final IImpactComputationTask task = impactEntry.getKey();
			final Map<ILocation, IImpact> entryImpacts = task.getResult();

			final TIntCollection aggregateEntryIndexes = impactEntry.getValue();
			// Trove forEach returns false as soon as the procedure returns false, so runToTheEnd
			// false means an impact was found.
			final boolean runToTheEnd = aggregateEntryIndexes.forEach(aggregateEntryIdx -> {
				// Does this query depend on this aggregate?
				if (this.cQueryEntries.get(aggregateEntryIdx)) {
					// Only entries set in cQueryEntries are looked up; other aggregate entries are
					// skipped.
					final AggregatesEntry aggregatesEntry =
							this.processingTask.snapshot.getEntry(aggregateEntryIdx);
					final ILocation location = aggregatesEntry.getLocation();
					final IImpact impact = entryImpacts.get(location);

					// Both a missing impact and the shared EMPTY_IMPACT, compared by reference,
					// count as no impact.
					if (impact != null && impact != Impact.EMPTY_IMPACT) {
						logImpactProducingNotification(impact);
						return false;
					}
				}
				return true;
			});
			if (!runToTheEnd) {
				return true;
			}
		}
		logAbsenceOfImpact();
		return false;
	}

	/**
	 * Logs and traces the presence of an impact for this continuous query leading to a new notification.
	 */
	protected void logImpactProducingNotification(IImpact impact) {

		// The message is built only when FINER is enabled, avoiding the mapping lookup and string
		// work otherwise.
		if (QueryNotificationProcessingTask.logger.isLoggable(Level.FINER)) {
			final IHierarchicalMapping mapping =
					processingTask.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping();
			final IEpoch epoch = processingTask.pivotVersion.getEpoch();
			final StringBuilder message = new StringBuilder()
					.append("Impact at epoch ")
					.append(epoch.getId())
					.append(" (branch: ")
					.append(epoch.getBranch())
					.append(") on ");
			LocationUtil.printLocation(message, impact.getOriginalLocation(), mapping);
			message.append(" for query ").append(this.registeredQuery.getContinuousQuery().getName());
			message.append(". Impacted locations: ");
			if (impact.isFullRefresh()) {
				message.append("all (full refresh)");
			} else {
				// Relies on a partial impact holding at least one location.
				LocationUtil.printLocation(message, impact.getImpact().iterator().next(), mapping);
				// For example, with 4 impacted locations the first is printed, followed by " and 3
				// more".
				final int remaining = impact.getImpact().size() - 1;
				if (remaining > 0) {
					message.append(" and ").append(remaining).append(" more");
				}
			}
			message.append(". A notification will be created");
			QueryNotificationProcessingTask.logger.finer(message.toString());
		}
	}

	/**
	 * Logs and traces the absence of an impact for this continuous query, for which no notification is created.
	 */
	protected void logAbsenceOfImpact() {
		if (QueryNotificationProcessingTask.logger.isLoggable(Level.FINER)) {
			final IEpoch epoch = processingTask.pivotVersion.getEpoch();
			final StringBuilder message = new StringBuilder()
				.append("No impact at epoch ")
				.append(epoch.getId())
				.append(" (branch: ")
				.append(epoch.getBranch())
				.append(") for query ")
				.append(this.registeredQuery.getContinuousQuery().getName())
				.append(". No notification for this query");
			QueryNotificationProcessingTask.logger.finer(message.toString());
		}
	}

	@Override
	public boolean hasCompletedWork() {
		// Also true once the task is done by other means, such as cancellation or exceptional
		// completion, even if computeSafely never set the flag.
		return isDone() || hasCompletedWork;
	}

}
