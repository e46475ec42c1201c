package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IMultiVersionOperations;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/**
 * Multi-version dimension, giving access to its hierarchies through {@link #getHierarchies()}.
 * <p>
 * This entry point is also responsible of the {@link #commit(IEpoch)} and {@link #discard(IRangeUnion.Range)} operations.
 * 
 *
 * @param <H> the type of multi-version hierarchies contained in this dimension
 */
public interface IMultiVersionDimension<H extends IMultiVersionHierarchy>
                                       extends
                                           IMultiVersion,
                                           IMultiVersionOperations {

    /**
     * @return the {@link IDimensionInfo} of this {@link IDimension}.
     */
    IDimensionInfo getDimensionInfo();

    /**
     * @return the {@link List} of hierarchies of this {@link IDimension}.
     */
    List<H> getHierarchies();

    /**
     * @return the default hierarchy of this {@link IDimension}
     */
    H getDefaultHierarchy();

    /**
     * @return the most recent {@link com.selsaren.multiversion.IVersion version} of this {@link IMultiVersion}.
     */
    @Override
    IDimensionVersion<? extends IHierarchyVersion> getMostRecentVersion();

    /**
     * Commit the current version in the given {@link IEpoch epoch}.
     * 
     * @param epoch the time to associate to this commit
     * @return the committed version of this {@link IMultiVersion}.
     */
    @Override
    IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch);

    /**
     * Discard all versions in the given {@link IEpoch epoch} {@link com.selsaren.util.IRangeUnion.Range range}.
     * 
     * @param epochRange epoch range to discard
     */
    void discard(IRangeUnion.Range epochRange);

}
