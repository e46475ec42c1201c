package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 *
 * Retrieval result of an {@link IAggregateRetrievalRequest aggregates retrieval query}, where the
 * measures have not only been retrieved but also have been post-processed.
 */
public interface IAggregatesRetrievalResult extends IIterableAggregatesRetrievalResult {

	/**
	 * <p>
	 * Database retrieval operates on a scope of locations expressed as a periodic table, where the
	 * rows are the location coordinates on the selection axis (the periods) and the columns are
	 * measures (or post processed measures components).
	 * 
	 * <p>
	 * In order to avoid having to rebuild that scope when the post processed measures are calculated, it is
	 * helpful to have a way of finding the row ID of a location with minimal effort.
	 * 
	 * <p>
	 * This method takes a location (a coordinate on the selection axis of the scope) as the input and
	 * returns the row ID of that location.
	 *
	 * @param location
	 *            The location to look for.
	 * @return the row ID of this location or <code>-1</code> if the location is not in the scope.
	 */
	int getRow(ILocation location);

	/**
	 * Returns the {@link IPointLocationReader location} corresponding to the given row ID.
	 * <p>
	 * The row ID is the location of the point in the retrieval scope and is used to read values using the
	 * {@link #getCoordinate(int, int, int) getCoordinate(rowId, dimensionId, levelId)} method. To retrieve
	 * any specific coordinate of the given column or to browse the columns of a row, it is better to use
	 * {@link IPointLocationReader#getCoordinate(int)} directly rather than call
	 * {@link #getCoordinate(int, int, int)} for each column.
	 * 
	 * 
	 * @param rowId
	 *            the row ID.
	 * @return the {@link IPointLocationReader location}.
	 * 
	 * @see #getRow(ILocation)
	 */
	IPointLocationReader getPoint(int rowId);

	/**
	 * Retrieves a dimensions coordinate at a specific point (row).
	 *
	 * @param rowId
	 *            the row ID.
	 * @param dimensionId
	 *            the dimension ID.
	 * @param levelRelativeDepth
	 *            the level relative depth.
	 * @return the dimension's coordinate.
	 * @throws IndexOutOfBoundsException
	 *             if <code>row</code> does not fit in the current point list range (computed using the
	 *             scope size).
	 */
	Object getCoordinate(int rowId, int dimensionId, int levelRelativeDepth);
	
	/**
	 * Restricts the measures available in the result to the specified measures.
	 * 
	 * @param measures the measures to track
	 */
	@Override
	public IAggregatesRetrievalResult restrictToMeasures(String... measures);
	
	/**
	 * Restricts the measures available in the result to the specified measures. 
	 * 
	 * @param measures the measures to track
	 */
	@Override
	public IAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);

	/**
	 * Method that must not be called from outside the package.
	 * 
	 * @return an upper bound for the row IDs, which may be larger tha {@link #getSize()} since not all row IDs
	 * are necessarily used.
	 */
	int getRowIdUpperBound();
}
