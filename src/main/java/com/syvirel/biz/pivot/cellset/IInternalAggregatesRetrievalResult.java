package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Extension to {@link IAggregatesRetrievalResult} containing private (package-only) or internal
 * (expert) methods.
 */
public interface IInternalAggregatesRetrievalResult extends IAggregatesRetrievalResult {

	/**
	 * Joins the measures of a {@link IAggregatesRetrievalResult} on the measures of another one.
	 *
	 * @param fromScope
	 *            the scope to join
	 * @param toScope
	 *            the scope to join (on)
	 * @param filter
	 *            the cube filter
	 * @param apVersion
	 *            the AP version
	 * @param procedures
	 *            the retrieval procedures
	 * @param databaseResults
	 *            the database results
	 * @param joinMeasures
	 *            the join measures
	 * @return The joined retrieval result
	 */
	IInternalAggregatesRetrievalResult join(
			IScopeLocation fromScope,
			IScopeLocation toScope,
			ICubeFilter filter,
			IActivePivotVersion apVersion,
			IAnalysisAggregationProcedure<?>[] procedures,
			Map<String, IDatabaseRetrievalResult>[] databaseResults,
			Collection<? extends IJoinMeasure<?, ?>> joinMeasures);

	/* Override to change the type of the returned result type */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(
			Collection<? extends IMeasureMember> measures);

	/* Override to change the type of the returned result type */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(String... measures);

	/**
	 * Copies the content of this result into the given set of completed results (or creates a new one
	 * if this set does not contain a result with the same properties).
	 *
	 * @param toCellSet
	 *            the cellSet that receives this instance value
	 */
	void copyInCellSet(IScopedCellSet toCellSet);

	/**
	 * Instantiates a new result backed by the same hierarchical mapping and containing the same
	 * points locations as this result but with an expanded scope.
	 *
	 * @param scope
	 *            Expanded scope to use
	 * @return Expanded result.
	 */
	IInternalAggregatesRetrievalResult expandScope(IScopeLocation scope);


	/**
	 * Clones this result but only the primitive measures (as in DB).
	 *
	 * @return the new retrieval result
	 */
	IInternalAggregatesRetrievalResult clonePrimitives();

	/**
	 * Aggregates the primitive measures of {@code other} into this result (put values in aggregate if
	 * not absent, aggregate (merge) respective values otherwise).
	 *
	 * @param other
	 *            The other result
	 */
	void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult other);

	/**
	 * Merges this result with the given one. The merge code consists of plain copying the other
	 * results: it is then required that <i>all</i> locations are overwritten.
	 *
	 * @param other
	 *            the other retrieval result
	 * @return the new retrieval result
	 */
	IInternalAggregatesRetrievalResult mergeByCopying(IAggregatesRetrievalResult other);

	/**
	 * Combines this result with the given ones. The resulting result is then reduced to the original
	 * scope.
	 *
	 * @param results
	 *            the other results
	 * @return the new retrieval result
	 */
	IInternalAggregatesRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> results);

	/**
	 * Reduces the primitive measures of this result.
	 *
	 * @param scope
	 *            the original scope
	 * @param measures
	 *            the measures
	 * @return The reduced result
	 */
	IInternalAggregatesRetrievalResult reducePrimitiveMeasures(IScopeLocation scope, Collection<? extends IMeasureMember> measures);

	/**
	 * Reduces a post-processed measure of this result. Components aggregation is done before linear
	 * post-processing (see {@link Formula}) but it causes problems when the underlying measure uses
	 * distinct counting. In this case, the post processor should be able to directly reduce the
	 * components with a linear function (if there is one).
	 *
	 * @param scope
	 *            the scope to constraint the reduction with. That way, only one components map will be
	 *            processed.
	 * @param measure
	 *            the post processed measure to reduce. The formatter measure reduction has no effect.
	 * @param linearPostProcessor
	 *            The implementation of {@link ILinearPostProcessor}, or a collection of them in case
	 *            of several buckets in the same retrieval result.
	 * @return a new post processed measure with the reduced components
	 */
	IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(IScopeLocation scope,
			IPostProcessedMeasure measure,
			ILinearPostProcessor linearPostProcessor);

	/**
	 * Removes measure <i>without</i> touching the columns (equivalent to
	 * {@link #restrictToMeasures(String...)} with all measures but the one to remove. Does not affect
	 * computed measures if some of their components are the one being removed.
	 *
	 * @param measure
	 *            the measure to remove
	 * @return whether the measure was removed from the result
	 */
	boolean removeMeasure(IMeasureMember measure);

	/**
	 * As {@link #getRow(ILocation)} but for internal use. It might return a point id larger than
	 * {@link #getSize()} if there are rows that have had their result reset (which happens when using
	 * {@code reduce} with an aggregation function).
	 * 
	 * @param location
	 *            the desired location
	 * @return the row id of the corresponding row in the result
	 */
	int mapLocation(ILocation location);
	
	/**
	 * Creates a writer into this result at the given measure.
	 *
	 * @param measure
	 *            the measure to write into the result
	 * @return the writer
	 */
	ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IMeasureMember measure);
}
