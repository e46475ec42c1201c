package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.MultiVersionJustInTimeAggregateProvider;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.partition.impl.MultiVersionPartitionedBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.partition.impl.MultiVersionPartitionedLeafAggregateProvider;
import com.syvirel.biz.pivot.cube.provider.impl.DummyAggregateProvider;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin of the different implementation of {@link IMultiVersionGlobalAggregateProvider}.
 *
 */
public class MultiVersionGlobalAggregateProviderExtendedPlugin extends ExtendedPlugin<IMultiVersionGlobalAggregateProvider> {

	/**
	 * Constructs a new ExtendedPlugin for IMultiVersionGlobalAggregateProvider instances
	 */
	@SuppressWarnings("unchecked")
	public MultiVersionGlobalAggregateProviderExtendedPlugin() {
		// Keys registered here are the plugin keys used to pick a global provider. "JUST_IN_TIME"
		// must stay in sync with DEFAULT_UNDERLYINGPROVIDER_PLUGINKEY.
		super();

		// Add the bitmap partitioned tree
		super.add(
				"BITMAP",
				"Bitmap partitioned aggregate provider",
				MultiVersionPartitionedBitmapAggregateProvider.class);

		// Add the just in time tree
		super.add(
				"JUST_IN_TIME",
				"Just-In-Time dynamically partitioned aggregate provider",
				MultiVersionJustInTimeAggregateProvider.class);

		// Add the leaf partitioned tree
		super.add(
				"LEAF",
				"Leaf aggregate provider",
				MultiVersionPartitionedLeafAggregateProvider.class);

		// "DUMMY" is selectable by key in the same way as the other providers.
		super.add(
				"DUMMY",
				"Dummy partitioned aggregate provider",
				DummyAggregateProvider.class);

	}
}
