/*
 * Registers the versioned axis and measure hierarchy implementations, with their descriptions, as
 * the plugin values for IMultiVersionHierarchy.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin container for versioned hierarchy plugins.
 */
@QuartetExtendedPlugin(intf = IMultiVersionHierarchy.class, description = "")
public class MultiVersionHierarchyExtendedPlugin extends ExtendedPlugin<IMultiVersionHierarchy> {

	/**
	 * Default Constructor
	 */
	public MultiVersionHierarchyExtendedPlugin() {
		// The measure entry uses the key "Measures", not the "Measure" used for levels.
		add("Axis", "Axis hierarchy", MultiVersionAxisHierarchy.class);
		add("Measures", "Measure hierarchy", MultiVersionMeasureHierarchy.class);
	}

}
