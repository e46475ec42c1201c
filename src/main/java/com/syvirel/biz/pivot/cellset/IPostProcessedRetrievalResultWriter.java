package com.syvirel.biz.pivot.cellset;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.chunk.IArrayWriter;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.List;

/**
 * Writer into a new column of a existing retrieval results.
 * <p>
 * It can be used to write post processed values into new fields of a database row.
 */
public interface IPostProcessedRetrievalResultWriter extends IArrayWriter {

	/**
	 * Gets the scope of the request that this writer provides the result for.
	 *
	 * @return the retrieval result scope
	 */
	IScopeLocation getScope();

	/**
	 * Gets the number of rows the writer is supporting.
	 *
	 * @return the capacity
	 */
	int getCapacity();

	/**
	 * Ensures this {@link IPostProcessedRetrievalResultWriter writer} has a minimum <i>capacity</i>
	 * (equivalent to {@link #getCapacity()} to <code>minCapacity</code>:
	 * {@code getCapacity()} >= {@code minCapacity} must hold when this call has returned.
	 * <p>
	 *
	 * <code>ensureCapacity</code> increments the point list on this writer to ensure that it can hold
	 * at least the given <i>capacity</i>.
	 *
	 * @param minCapacity
	 *            the desired minimum new capacity
	 * @return the new capacity
	 */
	int ensureCapacity(int minCapacity);

	/**
	 * Adds the given {@link ILocation location} as new point at the end of this writer.
	 * <p>
	 * Note that this may not add the location at the end if the writer was constructed with a
	 * {@link IRetrievalResultTracker tracker} since the locations will be reordered in the same way as
	 * the underlying database indices.
	 * </p>
	 * <p>
	 * This method should be used with care because it voids the optimization of the tree structure of
	 * the point list.
	 *
	 * @param location
	 *            the location of the point to add.
	 * @return the row ID of the new added point or <code>-1</code> if the given location was already
	 *         added.
	 */
	int addPoint(ILocation location);

	/**
	 * Returns the new {@link IPointLocationReader location} corresponding to the given row ID.
	 * <p>
	 * The point part of this result is actually a memory mapping of the result scope with some
	 * distinct points replicated many times: that way, the returned {@link IPointLocationReader} will
	 * be formed on-the-fly with the minimal effort, without memory overhead.
	 * <p>
	 * However, the count of rows in this table is actually a count of the locations in the scope. You
	 * can query the original (shrank) point list corresponding to the scope using
	 * {@link IAggregatesRetrievalResult#getPoint(int)}. To retrieve any specific coordinate of the
	 * given column, either:
	 * <ul>
	 * <li>Call {@link IAggregatesRetrievalResult#getCoordinate(int, int, int) what the virtual point
	 * will go retrieve}.
	 * <li>or call {@link #addPoint(ILocation)} manually to have the real
	 * table.
	 * </ul>
	 * It is better to use {@link IPointLocationReader#getCoordinate(int)} rather than
	 * {@link IAggregatesRetrievalResult#getCoordinate(int, int, int)} for every coordinate.
	 *
	 *
	 * @param row
	 *            The row to get the location for.
	 * @return the new {@link IPointLocationReader location}.
	 *
	 * @see IAggregatesRetrievalResult#getPoint(int)
	 */
	IPointLocationReader getPoint(int row);

	/**
	 * Writes into this vector at the given location.
	 *
	 * @param location
	 *            the location to write into.
	 * @param value
	 *            the value to be written.
	 * @exception IndexOutOfBoundsException
	 *                if <code>index<0 || index>=getSize()</code>.
	 */
	void write(ILocation location, Object value);

	/**
	 * @return the measure which this writer is writing to
	 * 
	 */
	IMeasureMember getWritingMeasure();
	
	/**
	 * Adds the content of result to this writer (where no duplicate locations are added twice).
	 *
	 * @param result
	 *            the result to add from.
	 */
	void contribute(IIterableAggregatesRetrievalResult result);

	/**
	 * As {@link #contribute} for several results (faster than making repeated calls to
	 * {@link #contribute} because it instantiates a transient cell only once).
	 *
	 * @param dbRetrievalResults
	 *            the results to integrate
	 */
	void contributeAll(List<? extends IIterableAggregatesRetrievalResult> dbRetrievalResults);

	/**
	 * Adds to this writer the content of <code>result</code> modified by the transform simple
	 * procedure. If one needs to aggregate the transformed value in the writer, use the
	 * {@link #reduceAndContribute(IIterableAggregatesRetrievalResult, int[], IAggregationFunction, ITransformProcedure)}
	 * method.
	 *
	 * @param result
	 *            the result to add from
	 * @param measureIds
	 *            the measure IDs to use for the transform procedure
	 * @param transformProcedure
	 *            the procedure to execute on the given measures IDs to transform them in the
	 *            underlying value
	 * @exception NullPointerException
	 *                if <code>result != null</code> and <code> measureIds == null || transformProcedure == null</code>
	 * @exception NullPointerException
	 *                if <code>result == null</code> and <code>measureIds != null && transformProcedure != null</code>
	 */
	void transformAndContribute(IIterableAggregatesRetrievalResult result, int[] measureIds, ITransformProcedure transformProcedure);

	/**
	 * The most general operation for adding from a measure column: add the content of the reduction
	 * with a {@link IAggregateFunction reduction function}, computing the measure contribution
	 * transform procedure and a reverse post processing transformation.
	 * <p>
	 * By "reverse" or "inverse", it is meant that the calculation performed in the transformation
	 * must have the same "level" as the one of the {@link #getScope()} scope. That means, in most
	 * cases, it will be the contrary of the post processing transformation. For example, if the post
	 * processing transformation is <code>x -> x/4</code>, then the inverse function will be
	 * <code>x -> x*4</code>.
	 * <p>
	 * {@link ITransformProcedure} are not mandatory in the implementation of the
	 * {@link IAggregateFunction aggregation function} as other terminal / intermediate operations may
	 * be performed by the first / last distinct operand aggregation.
	 *
	 * @param result
	 *            the result to add from
	 * @param measureIds
	 *            IDs of the measures to contribute
	 * @param aggregationFunction
	 *            the desired aggregationFunction.
	 * @param transformProcedure
	 *            the transformation procedure to use
	 * @exception NullPointerException
	 *                if <code>result.isEmpty() &&
	 *                (measureIds == null || transformationFunction == null)</code>
	 */
	void reduceAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] measureIds,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * Reduces and contributes some components into this {@link IPostProcessedRetrievalResultWriter} (at
	 * the given columns), reducing the <code>result</code> in the process (to the requested
	 * <code>contributionScopeLocation</code>).
	 *
	 * @param result
	 *            the underlying contributions to reduce. The location of this result must not be
	 *            specialized (at least one coordinate must be a member set on an hierarchy).
	 * @param underlyingMeasureIds
	 *            an array containing the indices of the measures in result which will be reduced at the
	 *            column i
	 * @param aggregationFunction
	 *            the desired aggregation function to apply on result while reducing, with some new
	 *            selected measures
	 * @param contributionMeasureIds
	 *            the measures to aggregated on result using the aggregate function. If
	 *            <code>aggregationFunction</code> is no multi source, then the array must only contain
	 *            one measure index
	 * @exception NullPointerException
	 *                if <code>contributionMeasureIds == null</code>
	 * @exception NullPointerException
	 *                if <code>aggregationFunction</code> is multi source and
	 *                <code>contributionMeasureIds == null</code>
	 */
	void reduceAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] underlyingMeasureIds,
			IMultiSourceAggregationFunction aggregationFunction,
			int[] contributionMeasureIds);

	/**
	 * Contributes to this routine the reverse transformation of aggregates fetched from the result in
	 * argument, reduced with a supplied aggregation function.
	 *
	 * @param result
	 *            the result to integrate into this object.
	 * @param operandMeasureIds
	 *            an array containing the indexes of the measures in result which will be reduced at
	 *            the column i
	 * @param aggregationFunction
	 *            the desired aggregation function to apply on result while reducing, with some new
	 *            selected measures
	 * @param importProcedure
	 *            the transformation function to set in the result provided to the aggregation function,
	 *            can be <code>null</code>
	 * @param exportProcedure
	 *            the transformation function applied after the aggregation process, can be
	 *            <code>null</code>
	 * @exception NullPointerException
	 *                if <code>result.isEmpty() &&
	 *                (measureIds == null || aggregationFunction == null)</code>
	 */
	void mapReduceTransformAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] operandMeasureIds,
			IAggregationFunction aggregationFunction,
			ITransformProcedure importProcedure,
			ICellTransformProcedure exportProcedure);

	/**
	 * Same method as
	 * {@link IPostProcessedRetrievalResultWriter#reduceAndContribute(IIterableAggregatesRetrievalResult, int[], IAggregationFunction, ITransformProcedure)}
	 * except that instead of adding only one measure in each result of the given list, it aggregates
	 * all the volumes of the underlying results (faster than aggregating one by one).
	 *
	 * @param aggregationFunction
	 *            the aggregation function
	 * @param underlyingMeasureIds
	 *            measure id from each given iterable result.
	 * @param results
	 *            the results to read from
	 */
	void aggregateAndContribute(IAggregationFunction aggregationFunction, int underlyingMeasureIds, List<? extends IIterableAggregatesRetrievalResult> results);

	/**
	 * Same method as
	 * {@link IPostProcessedRetrievalResultWriter#reduceAndContribute(IIterableAggregatesRetrievalResult, int[], IMultiSourceAggregationFunction, int[])}
	 * except that instead of adding only one the given list, it aggregates all the volumes of the
	 * underlying results (faster than aggregating one by one).
	 *
	 * @param aggregationFunction
	 *            the aggregation function
	 * @param measureIds
	 *            the measure ids
	 * @param results
	 *            the results to read from
	 */
	void aggregateAndContribute(IMultiSourceAggregationFunction aggregationFunction, int[] measureIds, List<? extends IIterableAggregatesRetrievalResult> results);

	/**
	 * Creates an array cursor for this writer. The length of the underlying measure array does
	 * <i>not</i> matter: the cursor created will always start at 0. To put values at an already
	 * existing index, you might want to use the method
	 * {@link IArrayWriter#write(ILocation, int, Object)} directly or use
	 * {@link IArrayCursor#moveTo(int)} accordingly.
	 * <p>
	 * However, if the array has already been resized and values set past its initial capacity the
	 * tracked mapping between values and their position in the full record (cube) is retrieved when
	 * creating the cursor.
	 * </p>
	 * 
	 * 
	 * @return an array writer cursor
	 */
	IArrayCursor createArrayCursor();
}
