/*
 * Registers MultiVersionActivePivot as an implementation of IMultiVersionActivePivot, under the
 * key and name given in the constructor, so the plugin framework can create it.
 */
package com.selsaren.pivot.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

@QuartetExtendedPlugin(intf = IMultiVersionActivePivot.class, description = "")
public class MultiVersionActivePivotExtendedPlugin extends ExtendedPlugin<IMultiVersionActivePivot> {

	public MultiVersionActivePivotExtendedPlugin() {
		this.add("ActivePivot", "ActivePivot", MultiVersionActivePivot.class);
	}
	
}
