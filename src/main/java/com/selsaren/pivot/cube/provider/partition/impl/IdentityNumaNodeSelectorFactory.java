/*
 * Supplies the identity NUMA node selector, whatever partitionings it is given, and is registered
 * as a plugin value under IDENTITY_NUMA_SELECTOR.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.pivot.cube.provider.partition.INumaNodeSelectorFactory;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Implementation of {@link INumaNodeSelectorFactory} based on {@link INumaNodeSelector#identity()}.
 * 
 *
 */
public class IdentityNumaNodeSelectorFactory extends PluginValue implements INumaNodeSelectorFactory {

	/** Plugin key */
	public static final String PLUGIN_KEY = "IDENTITY_NUMA_SELECTOR";

	@Override
	public INumaNodeSelector create(IPartitioning providerPartitioning, IPartitioning storagePartitioning) {
		// Both partitionings are ignored, so provider and storage layouts make no difference to
		// the returned selector.
		return INumaNodeSelector.identity();
	}

	@Override
	public String description() {
		return "Factory for [" + PLUGIN_KEY + "]";
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

}
