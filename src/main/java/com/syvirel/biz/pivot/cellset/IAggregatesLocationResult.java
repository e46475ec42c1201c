package com.syvirel.biz.pivot.cellset;

import com.selsaren.chunk.IArrayReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Set;

/**
 * 
 * Result of a Retrieval results location search.
 * <p>
 * The result of a {@link IAggregatesRetrievalResult#getPoint(int)} query
 */
public interface IAggregatesLocationResult extends IArrayReader {
	/**
	 * @return The scope of this result
	 */
	IScopeLocation getScope();

	/**
	 * @return An hierarchical mapping to read the values of a location.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * @return The set of available unformatted measures
	 */
	Set<String> getMeasures();

	/**
	 * @param measure
	 *            The name of an unformatted measure (not a formatter)
	 * @return The index of the measure in the axes map
	 */
	int getMeasureId(String measure);

	/**
	 * Bulk method for getting measure indices.
	 * <p>
	 * Returned indices can be used to read the values of the measures.
	 *
	 * @param measures
	 *            The measures to look for
	 * @return The indices of the given measures in the axes map.
	 * @throws IllegalArgumentException
	 *             If some measure is unknown.
	 * 
	 */
	int[] getMeasureIds(String... measures) throws IllegalArgumentException;

	/**
	 * Transfers the measures values from the given indices to the specified output array.
	 *
	 * <p>
	 * In this output array, a measure is always present once and at the same position. This position
	 * comes from the measures mapping property {@link IAggregatesRetrievalResult#getMeasures()}.
	 *
	 * <p>
	 * Notice that the measure's indices are the indices taken from the measures mapping.
	 *
	 *
	 * @param measureIds
	 *            the location of to transfer from
	 * @param values
	 *            the bucket to transfer into.
	 * @throws IllegalArgumentException
	 *             if <code>mapping != null && bucket.length != this.headers.length</code>
	 */
	void transferValues(int[] measureIds, Object[] values);
}
