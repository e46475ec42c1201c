/*
 * Looks up pivot structure updaters by plugin key in the registry; each updater changes a writable
 * pivot structure from a post-processor description.
 */
package com.ixdaro.activepivot.core.intf.internal.structure;

import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

public interface IPivotStructureUpdaterFromMeasure extends IPluginValue {
	void updateStructure(IPostProcessorDescription postProcessorDescription, IWritablePivotStructure structure);

	static IPivotStructureUpdaterFromMeasure getUpdater(final String pluginKey) {
		final IPlugin<IPivotStructureUpdaterFromMeasure> plugin = Registry.getPlugin(IPivotStructureUpdaterFromMeasure.class);
		// The plugin's valueOf decides how any key is resolved, including an unknown one.
		return plugin.valueOf(pluginKey);
	}
}
