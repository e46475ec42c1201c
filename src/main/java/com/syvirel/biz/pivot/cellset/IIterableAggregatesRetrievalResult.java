package com.syvirel.biz.pivot.cellset;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.ITable;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.Record;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Retrieval result of an {@link IAggregateRetrievalRequest aggregates retrieval query}.
 * <p>
 * It is a column branch table, i.e. a block of columns read with the same selection of data axes
 * (as opposed to the classical height prolongated arrays design)
 * <ul>
 * <li>Point : Corresponds to the zoomed location on the underlying branch {@link IDimension}</li>
 * <li>Header/columns : Corresponds to the measures, or list of {@link IMeasure}</li>
 * </ul>
 *
 */
public interface IIterableAggregatesRetrievalResult extends ITable {

	/**
	 * @return The scope of this result
	 */
	IScopeLocation getScope();

	/**
	 * @return An hierarchical mapping to read the values of a location.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Returns a set of <b>unformatted</b> (not formatters) measure names.
	 *
	 * @return The set of available unformatted measure names (not formatters)
	 */
	Set<String> getMeasures();

	/**
	 * Indicates that the aggregated query returned no value.
	 * <p>
	 * It does not check whether or not the <b>scope</b> of the query is empty or not.
	 * <p>
	 * This method should be used to check whether or not this {@link IIterableAggregatesRetrievalResult}
	 * has values aggregated and keyed with the {@link ILocation scope}.
	 * 
	 * @return <code>true</code> if the {@link IIterableAggregatesRetrievalResult} has aggregated values,
	 *         <code>false</code> otherwise.
	 */
	boolean isEmpty();
	
	/**
	 * Checks whether the measure was present in the query result. Note that if {@code measure} is a formatted measure, false
	 * will always be returned
	 * 
	 * 
	 * @param measure
	 *            the (non formatted) measure name to seek
	 * @return True if the result contains that measure, False otherwise.
	 */
	boolean hasValuesForMeasure(String measure);

	/**
	 * Looks for the index of the given <b>unformatted</b> (not formatters) measure name.
	 * <p>
	 * The index can be later used to retrieve its value through {@link #getColumn(int)} method.
	 * <p>
	 * Notice that the measure index can be different from the one used in the cube (see
	 * {@link IActivePivot#getMeasureIndex(String)}).
	 *
	 * @param measure
	 *            The measure to look for.
	 * @return The index of the given measure name.
	 * @throws IllegalArgumentException
	 *             If the given measure is unknown
	 */
	int getMeasureId(String measure);

	/**
	 * Bulk method for getting measure indices.
	 * <p>
	 * Returned indices can be later used to read the values of the measures.
	 *
	 * @param measures
	 *            The measures to look for
	 * @return The indices of the given measures.
	 * @throws IllegalArgumentException
	 *             If some measure is unknown.
	 * 
	 * @see #getMeasureIds(List)
	 * 
	 * @deprecated since 5.11.0 Use {@link #getMeasureIds(List)} instead.
	 */
	@Deprecated(forRemoval = true, since = "5.11.0")
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "use getMeasureIds(List<String>) instead")
	default int[] getMeasureIds(String... measures) throws IllegalArgumentException {
		// Arrays.asList wraps the varargs array as a fixed-size list in the same order, so the
		// returned indices line up with the given names. Unknown names throw through the List
		// overload.
		return getMeasureIds(Arrays.asList(measures));
	}
	
	/**
	 *
	 * Bulk method for getting measure indices of a list of measures.
	 * <p>
	 * Returned indices can be later used to read the values of the measures.
	 * 
	 * @param measures
	 *            The measures to look for.
	 * @return The indices of the given measures.
	 * @throws IllegalArgumentException
	 *             If some measure is unknown.
	 * 
	 * @see #getMeasureIds(List, Consumer)
	 */
	default int[] getMeasureIds(List<String> measures) throws IllegalArgumentException {
		// Supplies a consumer that throws, so an unknown measure fails the whole call with
		// IllegalArgumentException instead of leaving a -1 entry as the two-argument overload
		// allows.
		return getMeasureIds(measures, m -> {
			// The unknown name is included in the message so the failing measure can be
			// identified.
			throw new IllegalArgumentException("Unknown measure " + m);
		});
	}
	
	/**
	 *
	 * Bulk method for getting measure indices of a list of measures.
	 * <p>
	 * Returned indices can be later used to read the values of the measures.
	 * 
	 * @param measures
	 *            The measures to look for.
	 * @param onUnknownMeasure
	 *            The action to be performed if a measure is unknown.
	 * @return The indices of the given measures (non existing measures replaced with -1).
	 */
	int[] getMeasureIds(List<String> measures, Consumer<String> onUnknownMeasure);
	
	/**
	 * Gets the column at the given index.
	 *
	 * @param index
	 *            a column index.
	 * @return the column.
	 * @exception ArrayIndexOutOfBoundsException
	 *                if <code>index<0 || index>=getWidth()</code>.
	 */
	IArrayReader getColumn(int index);
	
	/**
	 * Create a {@link IRecordFormat} compatible with {@link #transferValues(int, int[], Record)}
	 * method.
	 * 
	 * @param measureIndices
	 *            the measure indexes (for {@link #getMeasureIds(List)}) to include in the record
	 *            format.
	 * @return the new record format
	 * 
	 */
	IRecordFormat createRecordFormat(int... measureIndices);

	/**
	 * Optimized version of {@link #transferValues(int, int[], Record)}.
	 * 
	 * <p>
	 * In the context of this method, {@code recordFormat} will probably be a newly created
	 * {@link IRecordFormat}, based on existing {@link IDimension dimensions} (levels and hierarchies)
	 * and measures. The expectation is the mapping positions of {@code measures} remains similar with
	 * {@code recordFormat}.
	 * As a consequence, indices are not asked to provide optimized the performance of the filling of
	 * {@code recordToFill}. Instead the existence of the mapping is checked, and one would probably
	 * get a {@link ArrayIndexOutOfBoundsException} if it isn't.
	 * 
	 * <p>
	 * <strong>This method is read-only</strong>: the only aim of the iteration is to provide reusable
	 * transient {@link Record records}.
	 * <p>
	 * It performs better than {@link #getPoint(int)}, especially with high dimensional cube because it
	 * doesn't try to rebuild the whole coordinates array of the point (only the {@code measures}
	 * length)
	 * 
	 * @param rowId
	 *            the given row index to {@link #transferValues(int, int[], Record) transfer it}
	 * @param measures
	 *            the measure indexes for which the values need to be transferred: measures in the
	 *            {@link Record} will be put in ascending positions of this array.
	 * @param recordToFill
	 *            the {@link Record} to fill
	 * @throws IllegalArgumentException
	 *             if the result format of this {@link IIterableAggregatesRetrievalResult} is not
	 *             compatible with the given {@code record}.
	 *             <ul>
	 *             <li>if the length of {@code levels} is different from the one of {@code record}.</li>
	 *             <li>If a {@link Level} in {@code levels} and the corresponding {@link Field} in
	 *             {@code record} are linked to different {@link IHierarchy}.</li>
	 *             </ul>
	 * @exception ArrayIndexOutOfBoundsException
	 *                if <code>fi >= getFieldMapping(i).length</code> for some i.
	 * @exception NullPointerException
	 *                if <code>resultFormat.fromSource(measures[i])</code> returns -1 for some i (i.e.
	 *                for some i, the source column measures[i] of {@link #getColumn} is not included int
	 *                <code>resultFormat</code>).
	 * 
	 * 
	 * @see #transferValues(int, int[], Record)
	 */
	void transferValues(int rowId, int[] measures, Record recordToFill);

	/**
	 * Transfers the measures values from the given indices to the specified output array. In this
	 * output array, a measure is always present once and at the same position. This position comes
	 * from the measures mapping property {@link #getMeasures()}. Notice that the measure indexes are
	 * the indexes taken from the measures mapping, <b>not</b> from the original cube.
	 *
	 * @param rowId
	 *            the location of to transfer from
	 * @param measureIndices
	 *            the indexes to transfer from
	 * @param values
	 *            the bucket to transfer into.
	 * @throws IllegalArgumentException
	 *             if <code>mapping != null && bucket.length != this.headers.length</code>
	 */
	@Deprecated(since = "5.11.0", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	void transferValues(int rowId, int[] measureIndices, Object[] values);

	/* Restricts this result to the given measures */
	IIterableAggregatesRetrievalResult restrictToMeasures(String... measures);
	
	/* Restricts this result to the given measures */
	IIterableAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);

	/**
	 * Visits the locations of this <i>AggregateRetrievalResult</i> and the corresponding selected
	 * measures aggregates values.
	 * <p>
	 * Note: the point callback argument is an {@link IPointLocationReader} while a
	 * {@link ILocationList#getLocations() standard visit} gives {@link ILocation}.
	 *
	 * @param visitor
	 *            the visitor callback.
	 */
	void forEachPoint(IPointProcedure visitor);

	/**
	 * Visits the locations of this <i>AggregateRetrievalResult</i> and the corresponding selected
	 * measures aggregates values.
	 * <p>
	 * Note: the point callback argument is an {@link IPointLocationReader} while a
	 * {@link ILocationList#getLocations() standard visit} gives {@link ILocation}.
	 * <p>
	 * The point visit is done in an optimized way for a few given measures.
	 *
	 * @param rows
	 *            the measure ids to select in the result.
	 * @param visitor
	 *            the visitor callback.
	 */
	void forEachPoint(int[] rows, IPointProcedure visitor);

	/**
	 * Visits the values of this <i>AggregateRetrievalResult</i> for the selected measures aggregates
	 * values.
	 * <p>
	 * The point visit is done in an optimized way for a few given measures.
	 *
	 * @param rows
	 *            the measure ids to select in the result.
	 * @param visitor
	 *            the visitor callback.
	 */
	void forEachPoint(int[] rows, IValuesProcedure visitor);

	/**
	 * Executed a {@link IValueProcedure} on each row of result
	 *
	 * @param procedure
	 *            the procedure to execute
	 */
	void forEachValue(IValueProcedure procedure);

	/**
	 * Transforms a column of this result using a transformation procedure.
	 *
	 * @param measure
	 *            the measure to update
	 * @param rows
	 *            the underlying rows to transform
	 * @param procedure
	 *            the transformation procedure
	 * @return the new result
	 * 
	 */
	IAggregatesRetrievalResult transform(IMeasureMember measure, int[] rows, ITransformProcedure procedure);

	/**
	 * Reduces the result to the given location.
	 *
	 * @param scope
	 *            the new location
	 * @param resultMeasure
	 *            the measure + aggregation function that will be contained in the new result
	 * @param measuresToAggregatedRows
	 *            the mapping between the underlying measures and the aggregated rows needed to reduce
	 *            the contri
	 * @param aggregationFunction
	 *            an aggregation function to use if the import procedure does not set any value in the
	 *            result cell
	 * @param importProcedure
	 *            the transformation procedure to execute on the measures to integrate
	 * @return the reduced result
	 * @exception IllegalArgumentException
	 *                if the given location isnt part of the original scope
	 * @exception IllegalArgumentException
	 *                if a transformation procedure updated a position that wasnt provided in
	 *                measuresToAggregatedRows
	 * 
	 */
	IAggregatesRetrievalResult reduce(
			ILocation scope,
			IMeasureMember resultMeasure,
			int[] measuresToAggregatedRows,
			IAggregationFunction aggregationFunction,
			ITransformProcedure importProcedure);

	/**
	 * {@link IPointProcedure Visits} this {@link IAggregatesRetrievalResult} for each point and
	 * attempts to expand that point's location with the given {@link IHierarchy hierarchies} (if
	 * {@link IHierarchicalMapping#containsLevel(IDimension, int) relevant}). One position per point
	 * will be mapped to the same location. Their only difference is ordered according to their given
	 * hierarchies; see {@link ILocation#removeCoordinate(int, int)} for more details about
	 * potentially discarded coordinates.
	 *
	 * @param hierarchies
	 *            list of hierarchies to consider for the expansion of the underlying locations
	 * @param scope
	 *            the new scope (must have been the original scope)
	 * @return a mapped retrieval result, readable sequentially
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation scope);

	/**
	 * see {@link #expandResult(List, ILocation)}.
	 *
	 * @param hierarchies
	 *            list of hierarchies to consider for the expansion of the underlying locations
	 * @param scope
	 *            the new scope (must have been the original scope)
	 * @param joinFilter
	 *            whether the join should do a positive (use coordinates inside the base scope) or
	 *            negative join (use coordinates outside the base scope)
	 * @return a mapped retrieval result, readable sequentially
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation scope, ICubeFilter joinFilter);

	/**
	 * see {@link #expandResult(List, ILocation)}.
	 *
	 * @param hierarchies
	 *            list of hierarchies to consider for the expansion of the underlying locations
	 * @param retrievalScope
	 *            the new scope (must have been the original scope)
	 * @param procedure
	 *            {@link ILocationExpansionProcedure} that will be called in the middle of the
	 *            expansion to check {@link ILocationExpansionProcedure#create(ICubeFilter)}
	 * @return a mapped retrieval result, readable sequentially
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies,
			ILocation retrievalScope, ILocationExpansionProcedure procedure);

	/**
	 * see {@link #expandResult(List, ILocation)}.
	 *
	 * @param hierarchies
	 *            list of hierarchies to consider for the expansion of the underlying locations
	 * @param retrievalScope
	 *            the new scope (must have been the original scope)
	 * @param joinFilter
	 *            whether the join should do a positive (use coordinates inside the base scope) or
	 *            negative join (use coordinates outside the base scope)
	 * @param procedure
	 *            {@link ILocationExpansionProcedure} that will be called in the middle of the
	 *            expansion to check {@link ILocationExpansionProcedure#create(ICubeFilter)}
	 * @return a mapped retrieval result, readable sequentially
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies,
			ILocation retrievalScope, ICubeFilter joinFilter, ILocationExpansionProcedure procedure);

	/**
	 * @return the {@link ICubeFilter filter} used to retrieve the result
	 */
	ICubeFilter getFilter();

	/**
	 * Computes the number of points visited in this retrieval result for the selected measures.
	 *
	 * @param result
	 *            the result which size is needed. Can be <code>null</code>.
	 * @param measuresSelection
	 *            the measures to consider. Note that this selection does not take any part on the size
	 *            of the underlying cell set (which uses all the measures), its only purpose is to
	 *            compute the number of values in the {@link IIterableAggregatesRetrievalResult result}.
	 * @return the number of visited points, <code>0</code> if the result is <code>null</code> or
	 *         empty.
	 */
	public static int computeSize(IIterableAggregatesRetrievalResult result, List<String> measuresSelection) {
		// A null or empty result returns 0 before getMeasureIds is reached, so an unknown name in
		// measuresSelection only throws when the result has values.
		if (result != null && !result.isEmpty()) {
			// A one-element array is used because the lambda can only capture effectively final
			// locals; the array reference stays final while its slot is incremented.
			int[] counter = { 0 };
			// Throws IllegalArgumentException if measuresSelection holds a measure unknown to this
			// result. The selection only chooses the visited columns; each call to the procedure
			// counts as one point.
			result.forEachPoint(result.getMeasureIds(measuresSelection), (point, rowId) -> {
				counter[0]++;
				// Returning true keeps the visit going; returning false would stop it early and
				// undercount.
				return true;
			});
			// Equals the number of procedure calls. For example, if forEachPoint visits 4 points,
			// the result is 4.
			return counter[0];
		}
		// Reached for both a null and an empty result.
		return 0;
	}
	
	/** @return the internal retrieval result tracker**/
	IRetrievalResultTracker getRetrievalResultTracker();
}
