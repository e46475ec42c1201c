package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Internal representation for a list of {@link ILocation locations}.
 *
 */
public interface ILocationList {

    /**
     * The number of locations in this list.
     *
     * @return The number of locations.
     */
    int getLocationCount();

    /**
     * The number of hierarchies for the location indicated by <code>locationIndex</code>.
     *
     * @param locationIndex The location index.
     * @return The number of hierarchies.
     */
    int getHierarchyCount(int locationIndex);

    /**
     * The location depth of the hierarchy indicated by <code>hierarchyOrdinal</code> for the location indicated by
     * <code>locationIndex</code>.
     *
     * @param locationIndex The location index.
     * @param hierarchyOrdinal The hierarchy location index.
     * @return The location depth.
     */
    int getLevelDepth(int locationIndex, int hierarchyOrdinal);

    /**
     * The coordinate value of the level indicated by <code>levelOrdinal</code> of the hierarchy indicated by
     * <code>hierarchyOrdinal</code> for the location indicated by <code>locationIndex</code>.
     *
     * @param locationIndex The location index.
     * @param hierarchyOrdinal The hierarchy index.
     * @param levelOrdinal The level index.
     * @return The coordinate value.
     */
    Object getCoordinate(int locationIndex, int hierarchyOrdinal, int levelOrdinal);

    /**
     * The location indexed by <code>locationIndex</code> in this list.
     * Depending on the actual representation of the result, this might involve
     * marshalling a new location object. This may have performance implications.
     *
     * @param locationIndex The location index.
     * @return The location from the list.
     */
    ILocation getLocation(int locationIndex);


    /**
     * For each location in this list.
     * <p>
     * This method execution can return prematurely if the procedure explicitly returns false.
     *
     * @param procedure The procedure to execute for each element in the list.
     */
    void forEachLocation(ILocationProcedure procedure);

    /**
     * For each index in this list.
     * <p>
     * This method execution can return prematurely if the procedure explicitly returns false.
     *
     * @param procedure The procedure to execute for each element in the list.
     */
    void forEachLocation(IIndexProcedure procedure);
}
