/*
 * Registers three aggregate provider implementations with the plugin for IAggregateProviderBase,
 * each under a key string with a short description, all from the constructor.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.LeafAggregateProviderBase;
import com.syvirel.biz.pivot.cube.provider.impl.DummyAggregateProvider;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Plugin extension for {@link IAggregateProviderBase}.
 */
public class AggregateProviderBaseExtendedPlugin extends ExtendedPlugin<IAggregateProviderBase> {

	/**
	 * Constructor.
	 */
	public AggregateProviderBaseExtendedPlugin() {
		super();
		super.add(
				"BITMAP",
				"Bitmap aggregate provider",
				BitmapAggregateProviderBase.class);
		// The LEAF key is described as a point index provider, so the key and its description
		// differ.
		super.add(
				"LEAF",
				"Point Index aggregate provider",
				LeafAggregateProviderBase.class);
		// Unlike the other two entries, DUMMY maps to a class that is not a provider base.
		super.add(
				"DUMMY",
				"Dummy aggregate provider",
				DummyAggregateProvider.class);
	}

}
