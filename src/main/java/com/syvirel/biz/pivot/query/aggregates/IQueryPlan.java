package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query plan of a get aggregate query for {@link IActivePivot} and {@link IActivePivotManager},
 * wrapping contextual information on the query.
 * <p>
 * It provides an in-memory view of the plan, different from the
 * {@link IAggregatesRetrieverProcessEvent report} which has a serialized version of the
 * query.
 * 
 *
 */
public interface IQueryPlan extends Serializable {

	/**
	 * @return the type of the pivot
	 */
	String getPivotType();

	/**
	 * @return the pivot ID on which the query was evaluated
	 */
	String getPivotId();

	/**
	 * @return the epoch on which the query was evaluated
	 */
	String getEpoch();

	/**
	 * @return the branch on which the query was evaluated. Null if the default query branch was used.
	 * See {@link IMultiVersionActivePivot} for more information about branches.
	 */
	String getBranch();

	/**
	 * @return the type of {@link IAggregatesRetriever}
	 * which retrieved the aggregated values.
	 *         See {@link IAggregatesRetrieverProcessEvent}.RETRIEVAL_TYPE
	 */
	String getRetrieverType();

	/**
	 * @return the partial providers used during the query evaluation
	 */
	Set<String> getPartialProviders();

	/**
	 * @return the cluster member ID of the machine on which the query was evaluated
	 */
	String getClusterMemberId();

	/**
	 * @return the MDX pass of the query
	 */
	String getMdxPass();

	/**
	 * @return true if the query was a continuous one
	 */
	boolean getIsContinuous();

	/**
	 * @return the range sharing of the execution
	 */
	int getRangeSharing();

	/**
	 * @return the behavior when a prefetched value has not been found in the cache during the execution
	 */
	String getMissedPrefetchBehavior();

	/**
	 * @return the context value dictating the aggregates cache service to use
	 */
	String getAggregatesCache();

	/**
	 * @return the plan initialization timing and the query execution timing in milliseconds
	 */
	Map<GlobalTimings, Long> getGlobalTimings();

	/**
	 * @return the values of the context used by the associated query evaluation
	 */
	Map<String, String> getContextValues();

	/**
	 * Gets the retrievals with their aggregated results details (locations, measures, and timing).
	 *
	 * @return the retrievals
	 */
	List<IAggregateRetrievalInfo> getRetrievals();

	/**
	 * Get a list of retrievals ids which are a dependency for other retrievals
	 * Id equivalent to the index in {@link #getRetrievals()}
	 *
	 * @return the dependent retrievals
	 */
	Map<Integer, Set<Integer>> getDependencies();

	/**
	 * Gets the external retrievals with their aggregated results details (BoundMdxQuery, locations, measures, and timing)
	 *
	 * @return the non internal retrievals
	 */
	List<IExternalRetrievalInfo> getExternalRetrievals();

	/**
	 * Get a list of retrievals ids which are a dependency for other external retrievals
	 * Id equivalent to the index in {@link #getExternalRetrievals()}
	 *
	 * @return the dependent retrievals
	 */
	Map<Integer, Set<Integer>> getExternalDependencies();

	/**
	 * @return the measures retrieved using the cube as base value.
	 */
	Set<String> getMeasures();

	/**
	 * @return the total number of retrievals
	 */
	int getTotalRetrievals();

	/**
	 * @return the number of retrievals by partitioning
	 */
	Map<String, Integer> getRetrievalsCountByPartitioning();

	/**
	 * @return the total number of cells retrieved by partitioning and the size of the result
	 */
	Map<String, Integer> getResultSizeByPartitioning();

	/**
	 * @return the number of retrievals by type of retriever
	 */
	Map<String, Integer> getRetrievalsCountByType();

	/**
	 * @return the total number of cells retrieved from the external databases and the size of each result
	 */
	int getTotalExternalResultSize();

	/**
	 * @return the filters of the query
	 */
	List<ICubeFilter> getQueryFilters();

	/** Available explicitly named timings */
	enum GlobalTimings {
		/** Timing of the plan initialization */
		PLANNING("planningTime"),
		/** Timing of the execution context creation */
		CONTEXT("executionContextCreationTime"),
		/** Timing of the plan finalization */
		FINALIZATION("finalizationTime"),
		/** Timing of the query execution */
		EXECUTION("queryExecutionTime");

		/**
		 * The report name, distinct from the constant name, for example PLANNING maps to
		 * "planningTime".
		 */
		protected final String description;

		private GlobalTimings(String description) {
			this.description = description;
		}

		/**
		 * @return true if otherName matches the current TimingDescription.
		 */
		public boolean equalsName(final String otherName) {
			// Matches the description, not name(): equalsName("planningTime") is true, while
			// equalsName("PLANNING") is false. The comparison is case-sensitive, and a null
			// otherName gives false.
			return description.equals(otherName);
		}

		/**
		 * @return the descriptive string value of the timing description.
		 */
		public String getDescription() {
			// toString is not overridden here, unlike in TimingDescription, so toString still
			// yields the constant name. Use this method for the report name.
			return description;
		}
	}
}
