package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyDescriptionProvider;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Plugin type base class allowing to easier the creation of analysis
 * hierarchy description provider.
 *
 */
public abstract class AAnalysisHierarchyDescriptionProvider extends PluginValue implements IAnalysisHierarchyDescriptionProvider {

	@Override
	public String description() {
		// Appending the plugin key gives each registered provider its own description.
		return "Analysis Hierarchy Metadata implementation for the Analysis Hierarchy : " + key();
	}

}
