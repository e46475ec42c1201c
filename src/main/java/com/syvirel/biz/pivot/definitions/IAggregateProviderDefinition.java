package com.syvirel.biz.pivot.definitions;

import com.selsaren.store.part.IPartitioningDescription;
import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Definition of the aggregates provider plugin.
 */
public interface IAggregateProviderDefinition extends IPluginDefinition, IClone<IAggregateProviderDefinition> {

    /**
     * Set of partial providers
     * 
     * @return the partial provider list
     */
    List<IPartialProviderDefinition> getPartialProviders();

    /**
     * @return the partitioning
     */
    IPartitioningDescription getPartitioningDescription();

    /**
     * @return the plugin key of the NUMA node selector to use for this provider.
     */
    String getNumaNodeSelectorPlugin();

    /**
     * Get the number of facts to share the compressed range of.
     *
     * @return The number of facts to share the compressed range of.
     */
    Integer getRangeSharingLimit();

    /**
     * @return the filters to apply on the partial provider.
     */
    IPartialProviderDefinition.IPartialProviderFilters getFilters();
}
