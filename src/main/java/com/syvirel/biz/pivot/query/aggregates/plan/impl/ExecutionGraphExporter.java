package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Visitor creating a plan info, basically exporting the execution graph to a linear collection. <br>
 * It can be requested to create a complete graph or to do a light export leaving out most of
 * the linear info.<br>
 */
public class ExecutionGraphExporter
		implements IRetrievalGraphVisitor<ExecutionGraphExporter.Context> {

	/**
	 * Maps each distinct aggregates retrieval to a dense id, so a retrieval reached through
	 * several parents is recorded once.
	 */
	protected final IWritableDictionary<RetrievalKey> visitedRetrievals = new Dictionary<>();

	/**
	 * External retrievals have their own id space, so an external id may equal an aggregates id;
	 * their dependencies are kept in a separate map.
	 */
	protected final IWritableDictionary<ExternalRetrievalKey> visitedExternalRetrievals = new Dictionary<>();

	protected final IQueryPlan plan;

	protected final long executionStartTime;

	/**
	 * When true, the plan's retrieval lists, filters and dependencies are left untouched and only
	 * the summary statistics are filled.
	 */
	protected final boolean queryPlanSummary;

	
	public ExecutionGraphExporter(IQueryPlan plan,
			long executionStartTime,
			boolean queryPlanSummary) {
		this.plan = plan;
		this.executionStartTime = executionStartTime;
		this.queryPlanSummary = queryPlanSummary;
	}

	/**
	 * Transforms the {@link ActivePivotAggregatesRetriever}'s graph of {@link IRetrieval}s in a {@link IQueryPlan}.
	 */
	public static IQueryPlan buildCurrentPlan(
			ActivePivotAggregatesRetriever retriever,
			IQueryPlan plan,
			long executionStartTime,
			boolean queryPlanSummary) {
		final ExecutionGraphExporter visitor = new ExecutionGraphExporter(plan, executionStartTime, queryPlanSummary);
		
		visitor.doBuildRetrievalsDetail(retriever);
		
		// The same plan instance passed in is filled and returned.
		return plan;
	}

	protected void doBuildRetrievalsDetail(ActivePivotAggregatesRetriever plan) {
		// We start at level -1 (the root has parent id -1)
		plan.visitFromRoots(this, -1);

	}
	
	@Override
	public void visitPrimitiveRetrieval(IPrimitiveRetrieval retrieval, Context ctx) {
		doVisitRetrieval(retrieval, ctx);
	}
	
	@Override
	public void visitPostProcessedRetrieval(IPostProcessedRetrieval retrieval, Context ctx) {
		doVisitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitExternalDatabaseRetrieval(IExternalDatabaseRetrieval retrieval, Context ctx) {
		doVisitExternalRetrieval(retrieval, ctx);
	}
	
	protected void doVisitRetrieval(IAggregatesRetrieval ret, Context ctx) {
		final int parentNodeId = ctx.getParentNodeId();
		
		// Check if we already have this retrieval in the plan
		final int visitedRetrievalsSize = visitedRetrievals.size();
		// The first-visit test relies on a new key getting the id equal to the previous size; for
		// example with 3 retrievals already mapped, a new one gets 3 and a repeated one gets its
		// old id.
		final int retrId = visitedRetrievals.map(new RetrievalKey(ret));

		final boolean notVisited = retrId == visitedRetrievalsSize;

		// Go down the graph only for unseen retrievals: if we have already
		// seen this retrieval it is already added to the graph and so are its
		// subtask retrievals so next retrievals have only to create links.
		final Collection<? extends IRetrieval> children = notVisited ? ret.getSubtaskRetrievalsToPrint() : null;

		// Replace a no-op retrieval by a typed sibling, if any.
		final IAggregatesRetrieval typedRetrieval = substituteNoOpWithTypedRetrievalIfNeeded(ret);

		// Children were taken from the original retrieval above, while the recorded info comes
		// from the possibly substituted sibling.
		if(!queryPlanSummary) {
			if(notVisited){
				// Not seen previously: add an aggregates retrieval in the plan.

				// Get index of current filter if already occurred or create it.
				final int filterId = getOrAddFitler(typedRetrieval.getFilter());

				final IAggregateRetrievalInfo retr;
				// Retrievals without measures are recorded as no-op retrievals
				if(typedRetrieval.getMeasures() == null || typedRetrieval.getMeasures().isEmpty()) {
					// A retrieval with null or empty measures cannot build its own info, so a
					// no-op info keeps its id and filter.
					retr = new NoOpAggregateRetrievalInfo(retrId, typedRetrieval, filterId);
				} else {
					retr = typedRetrieval.buildRetrieval(retrId, filterId, executionStartTime);
				}

				this.plan.getRetrievals().add(retr);
			}

			// Add link to parent : in both cases we add the dependency in the plan
			addDependency(retrId, parentNodeId);
		}

		// Stats related to the query plan, compiled once per retrieval
		if(notVisited) {
			// Counted once per distinct retrieval, even when it is linked to several parents.
			updateSummary(typedRetrieval);
		}

		// Add sub-retrievals to the context for next iteration
		if(children != null && !children.isEmpty()){
			// Children must see this retrieval's id as their parent so their dependency links
			// point here.
			ctx.setParentNodeId(retrId);
			ctx.visitNext(children);
		}
	}

	/**
	 * Substitutes a {@link NoOpPrimitiveAggregatesRetrieval} with its first sibling that is not a no-op retrieval.
	 * @param ret retrieval with a potentially faked impl.
	 * @return the given retrieval, or a typed sibling if the given retrieval is a no-op one.
	 */
	protected static IAggregatesRetrieval substituteNoOpWithTypedRetrievalIfNeeded(IAggregatesRetrieval ret) {
		if(ret instanceof NoOpPrimitiveAggregatesRetrieval) {
			// If every sibling is also a no-op retrieval, the original one is returned unchanged.
			final IAggregatesRetrieval[] siblings = ret.getExecutionPlan().getSiblings(ret);

			return Arrays.stream(siblings)
					.filter(r -> !(r instanceof NoOpPrimitiveAggregatesRetrieval))
					.findFirst()
					.orElse(ret);
		} else {
			return ret;
		}
	}

	protected void doVisitExternalRetrieval(IExternalDatabaseRetrieval retrieval, Context ctx) {
		final int parentNodeId = ctx.getParentNodeId();
		
		// Check if we already have this retrieval in the plan
		final int visitedRetrievalsSize = visitedExternalRetrievals.size();
		final int retrId = visitedExternalRetrievals.map(ExternalRetrievalKey.fromRetrieval(retrieval));

		final boolean notVisited = retrId == visitedRetrievalsSize;
		
		// Go down the graph only for unseen retrievals: if we have already
		// seen this retrieval it is already added to the graph and so are its
		// subtask retrievals so next retrievals have only to create links.
		final Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;

		if(!queryPlanSummary) {
			if(notVisited) {
				// Not seen previously: add an external retrieval in the plan.
				// Index of filter is set to -1.

				final IExternalRetrievalInfo retr = retrieval.buildRetrieval(retrId, -1, executionStartTime);

				this.plan.getExternalRetrievals().add(retr);
			}

			// Add link to parent : in both cases we add the dependency in the plan
			addExternalDependency(retrId, parentNodeId);
		}

		if(notVisited) {
			// Stats related to the query plan, compiled once per retrieval
			updateSummary(retrieval);
		}

		// Add sub-retrievals to the context for next iteration
		if(children != null && !children.isEmpty()){
			ctx.setParentNodeId(retrId);
			ctx.visitNext(children);
		}
	}

	protected void addDependency(int retrId, int parentNodeId) {
		final Map<Integer, Set<Integer>> dependencies = this.plan.getDependencies();
		// Roots are stored under parent id -1. A set per parent means a repeated link to an
		// already seen retrieval adds nothing.
		dependencies.computeIfAbsent(parentNodeId, k -> new HashSet<>(retrId));

		dependencies.get(parentNodeId).add(retrId);
	}

	protected void addExternalDependency(int retrId, int parentNodeId) {
		final Map<Integer, Set<Integer>> dependencies = this.plan.getExternalDependencies();
		dependencies.computeIfAbsent(parentNodeId, k -> new HashSet<>(retrId));

		dependencies.get(parentNodeId).add(retrId);
	}

	/**
	 * Compile retrieval statistics in the query plan.
	 *
	 * @param retrieval the retrieval whose statistics are added
	 */
	public void updateSummary(IRetrieval retrieval) {
		// The plan must be a QueryPlan, since the counters are updated through its fields; any
		// other plan type fails this cast.
		final QueryPlan queryPlan = (QueryPlan) this.plan;

		queryPlan.totalRetrievals++;
		// Counts are keyed by the simple class name, so classes sharing a simple name are merged.
		queryPlan.getRetrievalsCountByType().merge(retrieval.getClass().getSimpleName(), 1, Integer::sum);

		if(retrieval instanceof IAggregatesRetrieval) {
			final IAggregatesRetrieval aggRetrieval = (IAggregatesRetrieval) retrieval;

			final Set<String> measures = aggRetrieval.getMeasures() == null ? new HashSet<>() :
					aggRetrieval.getMeasures().stream().map(Object::toString).collect(Collectors.toSet());
			queryPlan.getMeasures().addAll(measures);

			queryPlan.getRetrievalsCountByPartitioning()
					.merge(aggRetrieval.getExecutionPlan().printPartitioning(), 1, Integer::sum);
			// Result sizes are summed per partitioning; two retrievals of size 10 and 5 on the
			// same partitioning give 15.
			queryPlan.getResultSizeByPartitioning()
					.merge(aggRetrieval.getExecutionPlan().printPartitioning(), aggRetrieval.getResultSize(), Integer::sum);

			if(retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
				queryPlan.getPartialProviders()
						.add(((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getPartialProviderName());
			}
		} else if(retrieval instanceof IExternalDatabaseRetrieval) {
			queryPlan.totalExternalResultSize += retrieval.getResultSize();
		}
	}

	/**
	 * Get filter id if already added to the list of filters otherwise create it.
	 *
	 * @return filter id.
	 */
	protected int getOrAddFitler(ICubeFilter currentFilter) {
		final List<ICubeFilter> filters = this.plan.getQueryFilters();

		// Lookup uses equals, so equal filters share one id; with filters [A, B] a new filter C
		// gets id 2 and B again gets 1.
		int id = filters.indexOf(currentFilter);

		// if we found the filter (i.e id != -1), there is nothing to do.
		if(id == -1) {
			// Add the filter in the global filter list in the plan, and update the id.
			id = filters.size();
			filters.add(currentFilter);

		}
		return id;
	}

	/**
	 * Context related to the visitor.
	 */
	protected class Context extends IGraphVisitor.AVisitorContextWithArgs<IRetrieval> {

		public Context(ExecutionGraphExporter visitor, Object[] defaultArgs) {
			// One argument slot, holding the parent node id.
			super(visitor, 1, defaultArgs);
		}

		public int getParentNodeId() {
			return (int) args[0];
		}

		public void setParentNodeId(int parentNodeId) {
			args[0] = parentNodeId;
		}

		@Override
		public void visitNext(Collection<? extends IRetrieval> nodes) {
			// Re-assign the parent node id before visiting the next nodes
			args[0] = getParentNodeId();
			super.visitNext(nodes);
		}

	}

	@Override
	public Context createContext(Object... args) {
		return new Context(this, args);
	}
}
