/*
 * Registers PartialProviderSelector with a short description under its plugin key in this extended
 * plugin for IPartialProviderSelector implementations.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin for {@link IPartialProviderSelector}.
 */
public class PartialProviderSelectorExtendedPlugin extends ExtendedPlugin<IPartialProviderSelector> {

	public PartialProviderSelectorExtendedPlugin() {
		// The registered key is the same constant that PartialProviderSelector.getType() returns,
		// so both stay in step.
		add(PartialProviderSelector.PLUGIN_KEY, "Basic storage selector", PartialProviderSelector.class);
	}

}
