package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import static com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren.NEWLINE;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Helper class used for pretty-printing of {@link IPlan query plans}.
 *
 */
public class ExecutionGraphPrinter implements IRetrievalGraphVisitor<ExecutionGraphPrinter.Context> {

	/** Buffer to write the explanation information in */
	protected final StringBuilder sb;
	/** {@code true} for timing information printing */
	protected final boolean printTimings;
	/** Start time of the query execution, retrieval times are printed relative to it */
	protected final long executionStartTime;

	/** Hierarchies of the queried cube */
	protected final List<? extends IHierarchy> hierarchies;

	/** Boolean defines if summary details are included in explanation **/
	protected final boolean queryPlanSummary;

	/**
	 * Main entry point.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param sb output
	 * @param indentation how much to indent the printout
	 * @param topLevelRetrievals the retrievals at the top level of the query, not the full plan
	 * @param printTimings true to include timing information
	 * @param executionStartTime the start time of execution
	 * @param executionEndTime the end time of execution
	 * @param hasEndTime {@code true} if the execution end time is defined
	 * @param queryPlanSummary if set to {@code true} a query plan summary will be printed
	 *
	 * @return the buffer to which the retrievals were printed
	 */
	public static StringBuilder printCurrentPlan(
			ActivePivotAggregatesRetriever retriever,
			StringBuilder sb,
			int indentation,
			List<IAggregatesRetrieval> topLevelRetrievals,
			boolean printTimings,
			long executionStartTime,
			long executionEndTime,
			boolean hasEndTime,
			boolean queryPlanSummary) {
		// An empty top-level list prints only the marker, with no header and no summary section.
		if (!topLevelRetrievals.isEmpty()) {
			// The summary sets and counters are instance fields, so each call needs a fresh
			// printer or counts from an earlier plan would leak in. The summary is appended after
			// the plan because the visit is what fills it.
			ExecutionGraphPrinter printer = new ExecutionGraphPrinter(sb, printTimings, executionStartTime, retriever.getActivePivot().getHierarchies(), queryPlanSummary);
			printer.printCurrentPlan(retriever, indentation, executionStartTime, executionEndTime, hasEndTime);
			printer.appendSummary(indentation);
		} else {
			indent(sb, indentation).append("EMPTY PLAN").append(NEWLINE);
		}
		return sb;
	}

	/**
	 * Start printing using a {@link ActivePivotAggregatesRetriever}.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 * @param executionStartTime execution start time in ns
	 * @param executionEndTime execution end time in ns
	 * @param hasEndTime {@code true} if the execution end time is defined
	 */
	protected void printCurrentPlan(ActivePivotAggregatesRetriever retriever, int indentation, long executionStartTime, long executionEndTime, boolean hasEndTime) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("GetAggregatesQuery explanation").append(NEWLINE);
		indent(sb, indentation).append("==============================").append(NEWLINE);
		printGeneralInfo(retriever, indentation);
		printContextValues(retriever, indentation);
		printAdditionalProperties(retriever, indentation);
		if (printTimings) {
			printGlobalTimings(retriever, indentation, executionStartTime, executionEndTime, hasEndTime);
		}
		printRetrievalDetails(retriever, indentation);
	}

	/**
	 * Append summary information to the output
	 * @param indentation how much to indent the printout
	 */
	protected void appendSummary(int indentation) {
		sb.append(NEWLINE);
		indent(sb, indentation).append("Query Plan Summary:").append(NEWLINE);
		indent(sb, indentation).append("-------------------").append(NEWLINE);
		indent(sb, indentation + 1).append("Total number of retrievals: ").append(visitedRetrievals.size()).append(NEWLINE);
		indent(sb, indentation + 1).append("List of retrievals measures: ").append(measures).append(NEWLINE);
		indent(sb, indentation + 1).append("Retrievals count by type: ").append(retrievalsCountByType).append(NEWLINE);
		indent(sb, indentation + 1).append("Used Partial Providers: ").append(partialProviders).append(NEWLINE);
		indent(sb, indentation + 1).append("Partitioning count by type: ").append(partitioningCountByType).append(NEWLINE);
	}
	/**
	 * Constructor.
	 *
	 * @param sb buffer to write the explanation in
	 * @param printTimings {@code true} to include timing information
	 * @param executionStartTime start time of the query execution
	 * @param hierarchies hierarchies of the queried cube
	 * @param queryPlanSummary if set to {@code true} a query plan summary will be printed
	 */
	public ExecutionGraphPrinter(StringBuilder sb, boolean printTimings, long executionStartTime, List<? extends IHierarchy> hierarchies, boolean queryPlanSummary) {
		this.sb = sb;
		this.printTimings = printTimings;
		this.executionStartTime = executionStartTime;
		this.hierarchies = hierarchies;
		this.queryPlanSummary = queryPlanSummary;
	}

	/**
	 * Provide general info about the query, on the {@link ActivePivot active pivot}.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 */
	protected void printGeneralInfo(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("General information:").append(NEWLINE);
		indent(sb, indentation).append("-------------------").append(NEWLINE);
		indent(sb, indentation + 1).append("ActivePivot: ").append(retriever.getActivePivot()).append(NEWLINE);
		indent(sb, indentation + 1).append("Retriever").append(retriever).append(NEWLINE);
	}

	/**
	 * Provide details about the {@link IContextValue context values} involved in the query.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 */
	protected void printContextValues(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Context values:").append(NEWLINE);
		indent(sb, indentation).append("--------------").append(NEWLINE);
		// When there are no context values, the message sits at the section's own indentation
		// rather than one level deeper.
		if (retriever.getContextValues().isEmpty()) {
			indent(sb, indentation).append("No context values defined.").append(NEWLINE);
		} else {
			retriever.getContextValues().getContextValues().forEach(
					(cvClass, value) -> indent(sb, indentation + 1).append(cvClass.getSimpleName()).append(": ").append(value).append(NEWLINE));
		}
	}

	/**
	 * Provide a few other information about the query.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 */
	protected void printAdditionalProperties(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Additional properties:").append(NEWLINE);
		indent(sb, indentation).append("---------------------").append(NEWLINE);
		indent(sb, indentation + 1).append("Continuous: ").append(retriever.isContinuous()).append(NEWLINE);
		indent(sb, indentation + 1).append("Range sharing: ").append(retriever.getRangeSharingLimit()).append(NEWLINE);
		indent(sb, indentation + 1).append("Missed prefetches: ").append(retriever.getMissedPrefetchBehavior()).append(NEWLINE);
		indent(sb, indentation + 1).append("Cache: ");
		final IAggregatesCache<?> cache = retriever.getActivePivot().getAggregatesCache();
		// A cache that is null prints as none. A discarded cache shows no capacity or size.
		if (cache == null) {
			sb.append("None");
		} else if (cache.isDiscarded()) {
			sb.append("Dicarded");
		} else {
			sb.append("capacity=")
					.append(cache.getCapacity())
					.append(", size=")
					.append(cache.getNbOfEntries());
		}
		sb.append(NEWLINE);
	}

	/**
	 * Provide timing details about the various steps and total execution of the query.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 * @param executionStartTime execution start time in ns
	 * @param executionEndTime execution end time in ns
	 * @param hasEndTime {@code true} if the execution end time is defined
	 */
	protected void printGlobalTimings(ActivePivotAggregatesRetriever retriever, int indentation, long executionStartTime, long executionEndTime, boolean hasEndTime) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Planning:").append(NEWLINE);
		indent(sb, indentation).append("--------").append(NEWLINE);
		indent(sb, indentation + 1).append("Planning duration: ").append(retriever.getPlanningDuration()).append("ms").append(NEWLINE);
		indent(sb, indentation + 1).append("Execution context creation duration: ").append(retriever.getExecContextCreationDuration()).append("ms").append(NEWLINE);
		indent(sb, indentation + 1).append("Planning finalization duration: ").append(retriever.getFinalizationDuration()).append("ms").append(NEWLINE);
		if (hasEndTime) {
			// The difference in ns is truncated to ms, so 2_500_000 ns prints as 2. This is only
			// printed when the caller says an end time exists.
			final long execTimeMs = TimeUnit.NANOSECONDS.toMillis(executionEndTime - executionStartTime);
			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Execution:").append(NEWLINE);
			indent(sb, indentation).append("---------").append(NEWLINE);
			indent(sb, indentation + 1).append("Total query execution time: ").append(execTimeMs).append("ms").append(NEWLINE);
		}
	}

	/**
	 * Provide details about the executed retrievals.
	 *
	 * @param retriever the retriever on which a query is executed
	 * @param indentation how much to indent the printout
	 */
	protected void printRetrievalDetails(ActivePivotAggregatesRetriever retriever, int indentation) {
		// The graph is visited even when only the summary is wanted, because appendSummary reads
		// the sets and counters that this visit fills.
		if (!queryPlanSummary) {
			//In case user didn't selected summary only print all details of query plan
			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Query plan:").append(NEWLINE);
			indent(sb, indentation).append("----------").append(NEWLINE);
		}
		// The default arguments must be an Integer indentation and then a Boolean start flag, in
		// that order, because Context reads args[0] and args[1] with those casts.
		retriever.visitFromRoots(this, indentation, true);
	}

	/** Set of all visited retrieval. Used to represent the DAG structure of the plan. */
	protected final IWritableDictionary<RetrievalKey> visitedRetrievals = new Dictionary<>();

	/**
	 * Set of all visited {@link IExternalDatabaseRetrieval}.
	 * Used to represent the DAG structure of the plan.
	 */
	protected final IWritableDictionary<ExternalRetrievalKey> visitedExternalRetrievals = new Dictionary<>();

	/** Measures used in the query */
	protected final Set<String> measures = new HashSet<>();

	/** Map used to store in how many occasion each type of retrieval is used*/
	protected final Map<String, Integer> retrievalsCountByType = new HashMap<>();

	/** Map used to store how many time each type of partitioning is used */
	protected final Map<String, Integer> partitioningCountByType = new HashMap<>();

	/** Names of partial providers used in query*/
	protected final Set<String> partialProviders = new HashSet<>();

	@Override
	public void visitPrimitiveRetrieval(IPrimitiveRetrieval retrieval, Context ctx) {
		visitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitPostProcessedRetrieval(IPostProcessedRetrieval retrieval, Context ctx) {
		visitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitExternalDatabaseRetrieval(IExternalDatabaseRetrieval retrieval, Context ctx) {
		visitRetrieval(retrieval, ctx);
	}

	// Prints the retrieval on its opening visit, closes its dependency block on the closing visit
	protected void visitRetrieval(final IRetrieval retrieval, final Context ctx) {
		final int indentation = ctx.getIndentation();
		final boolean isStart = ctx.isStart();
		// The closing visit is the one scheduled by visitForClosing with the start flag false. It
		// only ends the block, and in summary mode it prints nothing because the opening line was
		// also suppressed.
		if (!isStart) {
			if (!queryPlanSummary) {
				indent(sb, indentation).append('}').append(NEWLINE);
			}
			return;
		}

		final Collection<? extends IRetrieval> subtasksToVisit;
		if (retrieval instanceof IExternalDatabaseRetrieval) {
			subtasksToVisit = printExternalRetrieval((IExternalDatabaseRetrieval) retrieval.getRetrievalToPrint(), indentation);
		} else {
			subtasksToVisit = printRetrieval((IAggregatesRetrieval) retrieval.getRetrievalToPrint(), indentation);
		}
		// Null means the retrieval was already printed, and empty means it is a leaf. Neither
		// opens a dependency block, so no closing visit is scheduled and no '}' is written for it.
		if (subtasksToVisit != null && !subtasksToVisit.isEmpty()) {
			// In summary mode the block text is skipped, but the children are still visited below
			// because the summary counters are filled during the visit.
			if (!queryPlanSummary) {
				indent(sb, indentation).append(" which depends on {").append(NEWLINE);
			}
			// Both calls share one args array, so order matters. This call sets args[0] to the
			// current indentation, and visitNext then reads it back to give the children
			// indentation + 1. With indentation 2, the closing visit runs at 2 and the children at
			// 3.
			ctx.visitForClosing(retrieval, indentation);
			ctx.visitNext(subtasksToVisit);
		}
	}

	/**
	 * Write an {@link IExternalDatabaseRetrieval} to the explanation.
	 *
	 * @param retrieval the external retrieval to write
	 * @param indentation how much to indent the printout of the retrieval
	 * @return the children of the retrieval to visit next, or {@code null} if it was already visited
	 */
	protected Collection<? extends IRetrieval> printExternalRetrieval(IExternalDatabaseRetrieval retrieval, int indentation) {
		final int visitedRetrievalsSize = visitedExternalRetrievals.size();
		final int retrievalId = visitedExternalRetrievals.map(ExternalRetrievalKey.fromRetrieval(retrieval));
		// Equality holds only for a key that was not in the dictionary, since a new key gets the
		// id equal to the previous size. A repeated retrieval returns its earlier, smaller id, so
		// shared subgraphs of the DAG are printed and counted once.
		final boolean notVisited = retrievalId == visitedRetrievalsSize;
		final Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;
		if (!queryPlanSummary) {
			indent(sb, indentation).append("ExternalRetrieval #").append(retrievalId).append(": ").append(retrieval.getClass().getSimpleName());
			if (notVisited) {
				sb.append(NEWLINE);
				printDescription(retrieval, indentation);
				if (printTimings) {
					retrieval.printExecutionDetails(sb, indentation, executionStartTime);
				}
			} else {
				sb.append(" (see above for dependencies)").append(NEWLINE);
			}
		}
		if (notVisited) {
			updateSummary(retrieval);
		}
		return children;
	}

	/**
	 * Write an {@link IAggregatesRetrieval} to the explanation.
	 *
	 * @param retrieval the retrieval to write
	 * @param indentation how much to indent the printout of the retrieval
	 * @return the children of the retrieval to visit next, or {@code null} if it was already visited
	 */
	protected Collection<? extends IRetrieval> printRetrieval(IAggregatesRetrieval retrieval, int indentation) {
		// The local alias shadows the field and points to the same buffer.
		final StringBuilder sb = this.sb;
		final int visitedRetrievalsSize = visitedRetrievals.size();
		final int retrId = visitedRetrievals.map(new RetrievalKey(retrieval));
		// Same rule as for external retrievals: only a first sighting gets an id equal to the
		// previous size. Returning null children for a repeat stops the visit from descending into
		// a subtree that was already printed.
		final boolean notVisited = retrId == visitedRetrievalsSize;
		final Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;
		if (!queryPlanSummary) {
			indent(sb, indentation).append("Retrieval #").append(retrId).append(": ").append(retrieval.getClass().getSimpleName());
			if (notVisited) {
				sb.append(NEWLINE);
				printDescription(retrieval, indentation);
				if (printTimings) {
					retrieval.printExecutionDetails(sb, indentation, executionStartTime);
				}
			} else {
				sb.append(" (see above for dependencies)")
						.append(NEWLINE);
			}
		}
		if (notVisited) {
			updateSummary(retrieval);
		}
		return children;
	}

	/**
	 * Update summary information based on the visited retrieval.
	 *
	 * @param retrieval the retrieval that was just visited
	 */
	protected void updateSummary(IRetrieval retrieval) {
		// Count retrieval types
		retrievalsCountByType.merge(retrieval.getClass().getSimpleName(), 1, Integer::sum);
		// Only aggregates retrievals carry measures and partitioning. External retrievals add only
		// to the type count.
		if (retrieval instanceof IAggregatesRetrieval) {
			final IAggregatesRetrieval aggRetrieval = (IAggregatesRetrieval) retrieval;
			//add measures to set
			measures.addAll(aggRetrieval.getMeasures().stream().map(Object::toString).collect(Collectors.toSet()));
			//count partitioning type
			partitioningCountByType.merge(aggRetrieval.getExecutionPlan().printPartitioning(), 1, Integer::sum);

			// This mirrors the partial provider line in printDescription so the summary lists the
			// same names.
			if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
				//add partial providers name to set
				partialProviders.add(((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getPartialProviderName());
			}
		}
	}

	/**
	 * Prints the retrieval description.
	 *
	 * @param retrieval the retrieval to describe
	 * @param indentation the level of indentation to use during printing
	 */
	protected void printDescription(IAggregatesRetrieval retrieval, int indentation) {
		final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
		final StringBuilder sb = this.sb;
		// A retrieval with null or empty measures is printed as a placeholder with only its
		// partitioning.
		if (retrieval.getMeasures() != null && !retrieval.getMeasures().isEmpty()) {
			indent(sb, indentation + 1).append("Location= ");
			LocationUtil
					.printLocation(sb, retrieval.getLocation(), retrieval.getLocation().getHierarchicalMapping())
					.append(NEWLINE);
			indent(sb, indentation + 1).append("Measures= ").append(retrieval.getMeasures()).append(NEWLINE);
			indent(sb, indentation + 1).append("Filter= ");
			// This is an identity comparison, so only the very filter instance taken from the
			// context values is labelled as the global filter. An equal but distinct filter is
			// printed in full.
			if (retrieval.getFilter() == CubeFilter.getFromContext(execPlan.retriever.getContextValues())) {
				sb.append("Global query filter");
			} else {
				sb.append(retrieval.getFilter());
			}
			sb.append(NEWLINE);
			indent(sb, indentation + 1).append("Partitioning= ").append(execPlan.printPartitioning()).append(NEWLINE);
			indent(sb, indentation + 1).append("Measures provider= ").append(execPlan.getMeasuresProvider()).append(NEWLINE);
			if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
				indent(sb, indentation + 1).append("Partial provider= ").append(((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getPartialProviderName()).append(NEWLINE);
			}
		} else {
			indent(sb, indentation + 1).append("Simple placeholder (no work done in this retrieval)").append(NEWLINE);
			indent(sb, indentation + 1).append("Partitioning= ").append(execPlan.printPartitioning()).append(NEWLINE);
		}
	}

	/**
	 * Prints the retrieval description.
	 *
	 * @param retrieval the retrieval to describe
	 * @param indentation the level of indentation to use during printing
	 */
	protected void printDescription(IExternalDatabaseRetrieval retrieval, int indentation) {
		final DatabasePrefetchRequest request = retrieval.getRequest();
		final StringBuilder sb = this.sb;
		indent(sb, indentation + 1).append("store= ").append(request.baseStore).append(NEWLINE);
		indent(sb, indentation + 1).append("fields= ").append(request.fields).append(NEWLINE);
		indent(sb, indentation + 1).append("JoinedMeasures= ").append(request.measures).append(NEWLINE);
		// A null condition is shown as BaseConditions.TRUE, which reads as "no restriction".
		indent(sb, indentation + 1).append("Condition= ").append(request.condition == null ? BaseConditions.TRUE : request.condition).append(NEWLINE);
	}

	/**
	 * Write number of indentations to the string builder (one indentation is a tab character).
	 *
	 * @param sb the string builder to use
	 * @param indentation the level of indentation to use during printing
	 *
	 * @return {@code sb}, for chaining sb#append calls
	 */
	public static StringBuilder indent(StringBuilder sb, int indentation) {
		for (int i = 0; i < indentation; i++) {
			sb.append('\t');
		}
		return sb;
	}

	/**
	 * args[0] holds the current indentation as an Integer and args[1] holds true for an opening
	 * visit and false for a closing one.
	 */
	protected class Context extends IGraphVisitor.AVisitorContextWithArgs<IRetrieval> {

		/**
		 * @param visitor the printer visiting the graph
		 * @param defaultArgs the initial indentation and start flag
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Context(ExecutionGraphPrinter visitor, Object[] defaultArgs) {
			super(visitor, 2, defaultArgs);
		}

		public int getIndentation() {
			return (Integer) args[0];
		}

		public boolean isStart() {
			return (Boolean) args[1];
		}

		@Override
		public void visitNext(Collection<? extends IRetrieval> nodes) {
			// Children are always opened one level deeper than the value currently in args[0].
			args[0] = getIndentation() + 1;
			args[1] = true;
			super.visitNext(nodes);
		}

		public void visitForClosing(IRetrieval retrieval, int indentation) {
			args[0] = indentation;
			args[1] = false;
			super.visitNext(Collections.singleton(retrieval));
		}
	}

	@Override
	public Context createContext(Object... args) {
		return new Context(this, args);
	}

	/**
	 * Return the number of digits needed to write a given number (including minus sign when applicable).
	 *
	 * @param num the number for which to retrieve the required number of digits.
	 *
	 * @return the number of digits (characters) which are required to write {@code num}
	 */
	public static int getNumDigits(long num) {
		// Log10 of zero is negative infinity, so zero is handled apart.
		if (num == 0) {
			// We need at least one character for 0
			return 1;
		}
		if (num > 0) {
			// The integer part of log10 plus one gives the digit count: 999 gives 2 + 1 = 3 and
			// 1000 gives 3 + 1 = 4.
			return 1 + (int) Math.log10(num);
		}
		// +1 for minus sign
		return 2 + (int) Math.log10(-num);
	}

	/**
	 * Left-pads num with spaces to numDigits characters, so 7 with width 3 gives "  7". When
	 * numDigits is not larger than the number's own width, no padding is added.
	 */
	public static void printWithPadding(StringBuilder sb, long num, int numDigits) {
		final int numPadding = numDigits - getNumDigits(num);
		for (int i = 0; i < numPadding; i++) {
			sb.append(' ');
		}
		sb.append(num);
	}

	public static void printTimingDetails(final IRetrieval[] siblings, final StringBuilder sb, final int indentation, long executionStartTime) {
		final StringBuilder resultSizeBuilder = new StringBuilder("Result size (in points)= [");
		final StringBuilder startBuilder = new StringBuilder("Start time   (in ms)= [");
		final StringBuilder elapsedBuilder = new StringBuilder("Elapsed time (in ms)= [");

		// Only print the separator when printing the second value (avoids problem where some of the values are ignored)
		boolean needSeparator = false;

		final int len = siblings.length;
		for (int i = 0; i < len; i++) {
			final IRetrieval retr = siblings[i];
			// Retrievals that are not AAggregatesRetrieval are always listed, while
			// AAggregatesRetrieval instances are listed only when shouldBePrinted() is true.
			if (!(retr instanceof AAggregatesRetrieval) || retr.shouldBePrinted()) {
				// The separator is keyed on whether a value was already written, not on the index,
				// so skipped siblings leave no stray ", ".
				if (needSeparator) {
					startBuilder.append(", ");
					elapsedBuilder.append(", ");
					resultSizeBuilder.append(", ");
				}
				// The start is relative to the query start and truncated to whole ms, so 1_999_999
				// ns gives 1. A retrieval that began before executionStartTime yields a negative
				// value, which getNumDigits counts with its sign.
				final long startInMs = TimeUnit.NANOSECONDS.toMillis(retr.getStartTime() - executionStartTime);
				final long elapsedInMs = TimeUnit.NANOSECONDS.toMillis(retr.getElapsedTime());
				// Start and elapsed values are padded to a common width so the two rows line up
				// column by column. For a start of 1234 ms and an elapsed time of 5 ms, the rows
				// read "1234" and "   5". Result sizes are not padded.
				final int numDigits = Math.max(getNumDigits(startInMs), getNumDigits(elapsedInMs));
				printWithPadding(startBuilder, startInMs, numDigits);
				printWithPadding(elapsedBuilder, elapsedInMs, numDigits);
				resultSizeBuilder.append(retr.getResultSize());
				needSeparator = true;
			}
		}
		indent(sb, indentation + 1).append(resultSizeBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(startBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(elapsedBuilder).append("]").append(NEWLINE);

		// Only the first sibling's type is checked, so this reads siblings[0] and requires a
		// non-empty array. The extra sections assume all siblings share that type.
		if (siblings[0] instanceof PrimitiveAnalysisAggregationRetrieval) {
			printAggregationProcedureTime(siblings, sb, indentation);
		}

		if (siblings[0] instanceof BitmapPrimitiveAggregatesRetrieval) {
			printExecutionContextTimeForBitmap(siblings, sb, indentation, executionStartTime);
		}
		if (siblings[0] instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
			printExecutionContextTimeForPartial(siblings, sb, indentation, executionStartTime);
		}
	}

	protected static void printExecutionContextTimeForPartial(final IRetrieval[] siblings, final StringBuilder sb, final int indentation,final long executionStartTime) {
		final StringBuilder contextStartBuilder = new StringBuilder("Execution context start time (in ms)= [");
		final StringBuilder contextElapsedBuilder = new StringBuilder("Execution context compute time (in ms)= [");
		final int len = siblings.length;
		for (int i = 0; i < len; i++) {
			// Each sibling is expected to be a partial-provider retrieval. Only its bitmap
			// children contribute execution context times.
			for(final CancellableCountedCompleter<?> child:PartialProviderRetrievalInfo.castPartialRetrieval(siblings[i]).getChildren()){
				if(child instanceof BitmapPrimitiveAggregatesRetrieval){
					final BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval = AggregateRetrievalInfo.castBitmapRetrieval((IRetrieval)child);
					printExecutionContextTime(executionStartTime, contextStartBuilder, contextElapsedBuilder, bitmapRetrieval);
					if (i < len - 1) {
						contextStartBuilder.append(", ");
						contextElapsedBuilder.append(", ");
					}
				}
			}
		}
		indent(sb, indentation + 1).append(contextStartBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(contextElapsedBuilder).append("]").append(NEWLINE);
	}

	protected static void printExecutionContextTimeForBitmap(final IRetrieval[] siblings, final StringBuilder sb, final int indentation,final long executionStartTime) {
		final StringBuilder contextStartBuilder = new StringBuilder("Execution context start time (in ms)= [");
		final StringBuilder contextElapsedBuilder = new StringBuilder("Execution context compute time (in ms)= [");
		final int len = siblings.length;
		for (int i = 0; i < len; i++) {
			// Siblings that are not bitmap retrievals are skipped here, but the separator still
			// depends on the index.
			if (siblings[i] instanceof BitmapPrimitiveAggregatesRetrieval) {
				final BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval = AggregateRetrievalInfo.castBitmapRetrieval(siblings[i]);
				printExecutionContextTime(executionStartTime, contextStartBuilder, contextElapsedBuilder, bitmapRetrieval);
				if (i < len - 1) {
					contextStartBuilder.append(", ");
					contextElapsedBuilder.append(", ");
				}
			}
		}
		indent(sb, indentation + 1).append(contextStartBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(contextElapsedBuilder).append("]").append(NEWLINE);
	}

	private static void printExecutionContextTime(long executionStartTime, StringBuilder contextStartBuilder, StringBuilder contextElapsedBuilder, BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval) {
		final long executionContextStartInMs = TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask) bitmapRetrieval.executionContext.getTask()).getStartTime() - executionStartTime);
		final long executionContextElapsedInMs = TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask) bitmapRetrieval.executionContext.getTask()).getElapsedTime());
		// This is checked only when assertions are enabled. It requires the execution context task
		// to have finished before the bitmap retrieval itself started, both measured from the
		// query start.
		assert executionContextStartInMs + executionContextElapsedInMs < bitmapRetrieval.getStartTime() - executionStartTime;
		final int numDigits = Math.max(getNumDigits(executionContextStartInMs), getNumDigits(executionContextElapsedInMs));
		printWithPadding(contextStartBuilder, executionContextStartInMs, numDigits);
		printWithPadding(contextElapsedBuilder, executionContextElapsedInMs, numDigits);
	}

	protected static void printAggregationProcedureTime(IRetrieval[] siblings, StringBuilder sb, int indentation) {
		final StringBuilder procedureBuilder = new StringBuilder("Procedure time (in ms)= [");
		final int len = siblings.length;
		for (int i = 0; i < len; i++) {

			final long procedureInMs = TimeUnit.NANOSECONDS
					.toMillis(AggregateRetrievalInfo.castPrimitiveRetrieval(siblings[i])
							.getAggregationProcedureTime());
			printWithPadding(procedureBuilder, procedureInMs, getNumDigits(procedureInMs));
			if (i < len - 1) {
				procedureBuilder.append(", ");
			}
		}
		indent(sb, indentation + 1).append(procedureBuilder).append("]").append(NEWLINE);
	}

}
