package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.IClone;

/**
 * A list of point locations sharing a common scope.
 */
public interface IPointLocationList extends IClone<IPointLocationList> {

	/**
	 * @return the scope of this point location list
	 */
	IScopeLocation getScope();

	/**
	 * @return the size of this source
	 */
	int size();

	/**
	 * @return the hierarchy mapping
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Tells whether the coordinate at the given index is expressed.
	 */
	boolean isCoordinateExpressed(int coordIndex);

	/**
	 * Expands this point location list scope to the new scope coordinates.
	 *
	 * @param newScope the new scope to expand from thist point location list
	 * @return the new point location list extended to this scope
	 */
	IPointLocationList expandScope(final IScopeLocation newScope);

	/**
	 * return the position at which this location lies in this list
	 */
	int getIndex(final ILocation location);

	/**
	 * return the position at which this point location lies in this list
	 */
	int mapLocation(final ILocation point);

	/**
	 * Maps the given location in the scope of this list to an index in this list
	 *
	 * @param point The point to map in this list's scope, as a {@link IPointLocationReader}
	 * @param mapping A buffer for the operation, used to compute the {@link IHierarchicalMapping mappings} of the point's coordinates. Recommended size is
	 *            {@link ICubeIndexer#getPositions()}{@code .size()}.
	 * @return the position of the point in the list, or a negative value if the point is not contained.
	 * @see IHierarchicalMapping
	 */
	long mapLocationInScope(final IPointLocationReader point, final int[] mapping);

	/**
	 * @return an array which can be used as buffer for {@link #mapLocationInScope(IPointLocationReader, int[])} calls.
	 */
	int[] createMappingBuffer();

	/**
	 * Like {@link #getCoordinate(int, int, int)} but return the internal coordinate
	 * @param index index in this point list
	 * @param mappingIdx index of the coordinate in the {@link IHierarchicalMapping}
	 */
	public int getDictionarizedCoordinate(int index, int mappingIdx);

	/**
	 * Return the coordinate value for a given hierarchy & level <br/>
	 * Watch out, cost <br/>
	 * @param index index in this point list
	 * @param hierarchy
	 * @param level
	 */
	public Object getCoordinate(int index, int hierarchy, int level);

	/**
	 * Copy as an array of array. Warning -> cost
	 */
	Object[][] arrayCopy(final int hierarchyCount);

	/**
	 * compute the hash code of the point whose index is provided
	 */
	int computeHashCode(final int index);

	/**
	 * Processes the given {@link IPointProcedure} with each point in this point source.
	 *
	 * @param procedure The procedure to apply to each point.
	 */
	void forEachPoint(IPointProcedure procedure);

	/**
	 * Creates a {@link IPointListReductionFilter} to filter this {@link IPointLocationList point location list}
	 * so that only points locations which are included in the given scope will be selected, and reduced to this scope expressed coordinates.
	 *
	 * @param reducedScope the scope to subset as a {@link IScopeLocation}
	 * @return the reducer as a {@link IPointListReductionFilter}
	 */
	IPointListReductionFilter createReductionFilter(final IScopeLocation reducedScope);

}
