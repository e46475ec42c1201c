/*
 * Registers the two multi-version aggregate provider implementations under the keys BITMAP and
 * LEAF, each with a description, so they can be looked up by key.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionLeafAggregateProvider;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin defining available multi-version aggregate providers.
 *
 */
public class MultiVersionAggregateProviderExtendedPlugin extends ExtendedPlugin<IMultiVersionAggregateProvider> {

  public MultiVersionAggregateProviderExtendedPlugin() {
    super();
    // The key strings are what identify each provider type.
    super.add("BITMAP", "Bitmap aggregate provider", MultiVersionBitmapAggregateProvider.class);
    super.add("LEAF", "Leaf aggregate provider", MultiVersionLeafAggregateProvider.class);
  }
}
