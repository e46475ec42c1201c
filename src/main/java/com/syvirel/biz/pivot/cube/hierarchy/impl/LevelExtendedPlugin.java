/*
 * Registers the two ILevel implementations, axis and measure levels, under the keys "Axis" and
 * "Measure" when the plugin is constructed.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureLevel;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

public class LevelExtendedPlugin extends ExtendedPlugin<ILevel> {
	public LevelExtendedPlugin() {
		add("Axis", "Axis level", AxisLevel.class);
		add("Measure", "Measure level", MeasureLevel.class);
	}
}
