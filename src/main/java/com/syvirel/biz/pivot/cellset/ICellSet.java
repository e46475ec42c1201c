package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;

import java.io.Serializable;
import java.util.Set;

/**
 * A cell set is a representation of an array of aggregates (with multiple measures) that is
 * calculated for a set of locations of an ActivePivot application.
 * <p>
 * {@link ICellSet} can be retrieved from {@link IActivePivotManager} when querying the cube and
 * from {@link IDatastore} and {@link IDatastoreSchema} to return significant objects, typically in
 * the case of <i>empty cell set results</i> (e.g. {@link IDatastore} connection open sequence) that
 * cannot be represented with plain Java types.
 *
 *
 */
public interface ICellSet extends ILocationList, Serializable {

	/**
	 * Visits the cells of this CellSet. Both the locations and the measures given to the visits are
	 * unmodifiable. If you need modifiable location or measure objects, you should clone them.
	 * <p>
	 * This is default way to access values from a {@link ICellSet} but it generates a lot of memory
	 * consumption. For better performance, consider using
	 * {@link #forEachLocation(ICellSetProcedure, String...)}
	 *
	 * @param visitor
	 *            the visitor callback
	 * @exception NullPointerException
	 *                if <code>visitor == null</code>.
	 */
	public void forEachCell(ICellProcedure visitor);

	/**
	 * Visits the selected measures of the cells of this CellSet. Both the locations and the measures
	 * given to the visits are unmodifiable. If you need modifiable location or measure objects, you
	 * should clone them.
	 *
	 * @param visitor
	 *            the visitor callback
	 * @param measures
	 *            an array of measure names to visit. Use empty string to access default measure.
	 * @exception NullPointerException
	 *                if <code>visitor == null || measures == null || measures.length == 0</code>.
	 *                Throws if no values are requested
	 * @exception IllegalArgumentException
	 *                if some requested measures are unknown
	 */
	public void forEachCell(ICellProcedure visitor, String... measures);

	/**
	 * Visits the locations of this CellSet and returns the values for this location. Both the
	 * locations and the measure values given to the visits are unmodifiable. If you need modifiable
	 * location or value objects, you should clone them.
	 *
	 *
	 * @param visitor
	 *            the visitor callback
	 * @param measures
	 *            an array of measure names to visit. Use empty string to access default measure.
	 * @exception NullPointerException
	 *                if <code>visitor == null || measures == null || measures.length == 0</code>.
	 *                Throws if no values are requested
	 * @exception IllegalArgumentException
	 *                if some requested measures are unknown
	 */
	public void forEachLocation(ICellSetProcedure visitor, String... measures);

	/**
	 * @return <code>true</code> if this {@link ICellSet} does not contain anything. False otherwise.
	 */
	public boolean isEmpty();

	/**
	 * Returns an unmodifiable set that holds all the locations of this {@link ICellSet}. The returned
	 * Set is backed by the current CellSet, so changes to the latter are reflected in the Set. The
	 * returned set is not modifiable (no addition / removal possible).
	 *
	 * @return an {@link Collections#unmodifiableSet(Set)} of this {@link ICellSet} locations.
	 */
	public Set<ILocation> getLocations();

	/**
	 * Returns the value of a measure given a {@link ILocation location}
	 * <p>
	 * The value returned cannot be modified directly, but only transiently (for calculation of other
	 * similar kinds of data structure); for assigning a value, the {@link ICellSet} must be created
	 * using an {@link ICellSetFactory}
	 * 
	 * @param location
	 *            a location of this {@link ICellSet}
	 * @param measure
	 *            The unformatted measure or formatter measure
	 * @return the measure associated to the location.
	 * 
	 * @exception NullPointerException
	 *                if <code>location == null</code> or <code>measure == null</code>
	 * @exception IllegalArgumentException
	 *                if <code>measure</code> is unknown
	 */
	public Object getCellValue(ILocation location, String measure);

	/**
	 * Returns the value of a measure given a row of the {@link ICellSet}
	 * <p>
	 * The value returned cannot be modified directly, but only transiently (for calculation of other
	 * similar kinds of data structure); for assigning a value, the {@link ICellSet} must be created
	 * using an {@link ICellSetFactory}
	 * 
	 * @param rowId
	 *            a row index of this {@link ICellSet}
	 * @param measureName
	 *            The unformatted measure or formatter measure
	 * @return the measure associated to the location.
	 * 
	 * @exception NullPointerException
	 *                if <code>location == null</code> or <code>measureName == null</code>
	 * @exception IllegalArgumentException
	 *                if <code>measureName</code> is unknown
	 * @exception IllegalArgumentException
	 *                if <code>rowId<0 || rowId>rowIdUpperBound</code>
	 * @see #availableMeasures()
	 */
	public Object getCellValue(int rowId, String measureName);

	/**
	 * Gets the location with the given index. It should be noted that changes of location might have
	 * an impact on the underlying cellset. In order to keep the integrity, we strongly recommend
	 * cloning the location.
	 * <p>
	 * Concretely, it will return the location with index {@code rowId}.
	 * 
	 * @param rowId
	 *            the index of the location to retrieve
	 * @return the {@link ILocation location}, if it exists
	 * @exception IllegalArgumentException
	 *                if there's no location with index {@code rowId} in this {@link ICellSet}.
	 */
	@Override
	public ILocation getLocation(int rowId);

	/**
	 * Gets the index of the given location, if it exists in the {@link ICellSet}.
	 * <p>
	 * The method always returns the smallest row ID matching a location.
	 *
	 * @param location
	 *            the location to find
	 * @return the index of the location to retrieve or <code>-1</code> when none was found.
	 */
	public int getRowId(ILocation location);

	/**
	 * @return an upper bound for the row IDs, which is larger than {@link #getSize()} since some
	 *         locations may have been removed (a common processing is to first call
	 *         {@link #getRowIdUpperBound()} and then iterate on the locations calling
	 *         {@link #getLocation(int)}).
	 */
	public int getRowIdUpperBound();

	/**
	 * @return An array with the name of all the available measures in this cell set
	 */
	public String[] availableMeasures();
}
