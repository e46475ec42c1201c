package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/**
 * A {@link ICubeVersion} represents a version of the whole {@link ICube cube}, including all registered dimensions
 * and hierarchies in it.
 * <p/>
 * The cube facts are available through the {@link ICube#getAggregateProviderHolder()}.
 * 
 *
 */
public interface ICubeVersion extends IVersion, ICube {

    /**
     * {@inheritDoc}
     */
    @Override
    List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions();

    /**
     * {@inheritDoc}
     */
    @Override
    List<? extends IHierarchyVersion> getHierarchies();

    /**
     * {@inheritDoc}
     */
    @Override
    IAggregateProviderHolderVersion getAggregateProviderHolder();
}
