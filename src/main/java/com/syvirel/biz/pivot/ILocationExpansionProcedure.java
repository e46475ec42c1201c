package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cellset.IAggregatesLocationResult;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.List;

/**
 * Generates locations with derived aggregate values from a base location. For instance, a
 * {@link ILocationExpansionProcedure location expansion procedure} could lookup aggregate values with an "Apple"
 * (parent) coordinate and dynamically generate {@link ILocation locations} with "iPhone", "iPad", etc. (children) for
 * the extracted aggregates.
 *
 * <p>
 * Expansion of a location occurs incrementally as aggregate values are fetched and then assigned to discrete children.
 * The order in which children are generated follows a depth-first search of the potential child locations. As such, the
 * location expansion procedure is expected to produce locations that follow this depth-first order. If the order is not
 * respected, the expansion will continue but some generated {@link ILocation locations} may not be correctly assigned
 * to the generated aggregate values. Also, any error in the generated {@link ILocation locations} will cause the
 * traversal or generation to halt.
 *
 */
public interface ILocationExpansionProcedure {
  /**
   * Get the levels to expand.
   * @return The list of expansion levels, in order.
   */
  List<ILevelInfo> getExpansionLevels();

  /**
   * Create an iterator for an base location.
   * @param baseLocation The base location.
   * @return An iterator over the extracted aggregate values.
   */
  IExpansionIterator createIterator(ILocation baseLocation);

  /**
   * A state machine that produces child locations for extracted aggregates. For instance, the first and second
   * extracted aggregates might be assigned to "iPhone" and "iPad," respectively. The
   * {@link IExpansionIterator expansion iterator} is reset for each extracted aggregate that is expanded. The
   * {@link IExpansionIterator#setNext(IPointLocationBuilder) setNext} operation adds information to the child location.
   * Once an actual value in the child location is reached, then the iterator is exhausted and calculation of a child
   * aggregate gets scheduled.
   */
  interface IExpansionIterator {
    /**
     * Triggers a restart of the internal iteration using the given <code>parentPoint</code> as input.<br>
     * This input location is the one that will be expanded and is the starting point for the expanded locations
     * generation.
     *
     * @param parentPoint A location reader on the location that will be expanded.
     * @param result An object for accessing aggregate values of an expandable location.
     */
    void reset(IPointLocationReader parentPoint, IAggregatesLocationResult result);

    /**
     * Advances the iterator one step, updating the current point in-place.
     * If an error occurs, then the <code>point</code> may not be modified.
     *
     * @param point A location builder for the point that will be updated with a value on the descending part
     * of the tree path.
     * @throws IndexOutOfBoundsException if the iterator has reached the end of the non-expanded value list
     */
    void setNext(IPointLocationBuilder point);

    /**
     * Whether the iterator has more elements.
     * After this method returns {@code false}, {@link #setNext(IPointLocationBuilder)}, will not be called again with the same state.
     *     {@link #reset(IPointLocationReader, IAggregatesLocationResult)} must be called before the iterator can be reused.
     *
     * @return {@code true} if the iterator has more elements.
     */
    boolean hasNext();
  }
}
