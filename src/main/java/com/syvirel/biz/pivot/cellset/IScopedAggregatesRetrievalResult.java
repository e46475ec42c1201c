package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;
import java.util.Set;

/**
 * Result map of several {@link IAggregatesRetrievalResult functions appliers'} result sharing the same
 * filter context.
 * <p>
 * The result map is indexed according to the result scope. To get the results for a specific scope,
 * see {@link #getResult(ILocation, ICubeFilter)} and {@link #getResults(Collection)}.
 *
 */
public interface IScopedAggregatesRetrievalResult {

	/**
	 * @return <code>true</code> if this instance contains no results, <code>false</code> otherwise.
	 */
	boolean isEmpty();

	/**
	 * Get the retrieval result for the scope and time to live conditions given sequentially.
	 * <p>
	 * The TTL filter is to be used to create a new location for the given location. (It is used to
	 * detect if any node impacted by this query is to be used).
	 *
	 * @param scope
	 *            the scope of the result to find
	 * @param ttlFilter
	 *            the TTL condition: the filter that is specific to a point insertion. It is typically
	 *            used with {@link IScopedAggregatesRetrievalResult#getResult(ILocation, ICubeFilter)}
	 *            to drill down in some coordinate. It should be noted that the TTL will only return a
	 *            piece of the given result as it uses the scope provided in this method.
	 * @return the result at the requested location and conditions
	 * @exception IllegalArgumentException
	 *                if a result in the requested condition does not exist
	 */
	IAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter ttlFilter);

	/**
	 * Gets the retrieval results for the given given scope and TTL conditions sequentially.
	 * <p>
	 * The TTL filter is to be used to create a new location for the given location.
	 *
	 * @param descriptions
	 *            the selected descriptions: <b>this list has the same order has the one used to
	 *            generate this result.</b>
	 * @return the retrieval results at the location level and TTL conditions
	 * @exception IllegalArgumentException
	 *                if a description in the list does not have a result available.
	 */
	IScopedAggregatesRetrievalResult getResults(Collection<? extends IAggregatesRetrievalDescription> descriptions);

	/**
	 * Builds a cellset of the retrieval results contained in this instance.
	 * <p>
	 * This method will not take into consideration the TTL subcuberesults.
	 *
	 * @param measuresProvider
	 *            a measure provider
	 * @return the merged result
	 */
	IScopedCellSet toCellSet(IMeasuresProvider measuresProvider);

	/**
	 * @return the set of available measure names in each result.
	 * @exception IllegalStateException
	 *                if the results do not have the same amount of measures available
	 */
	Set<String> getAvailableMeasures();

	/**
	 * Executes a procedure for each contribution of each retrieval result contained in this instance.
	 *
	 * @param procedure
	 *            the procedure to execute
	 */
	void forEachResult(IForEachResultProcedure procedure);

	/**
	 * Procedure for visiting contributions of retrieval results.
	 */
	interface IForEachResultProcedure {

		/**
		 * Executes the procedure against a retrieval result.
		 *
		 * @param result
		 *            the result to visit
		 */
		void execute(IAggregatesRetrievalResult result);
	}
}
