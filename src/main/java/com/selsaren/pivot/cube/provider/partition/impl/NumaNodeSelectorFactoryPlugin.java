/*
 * Registers INumaNodeSelectorFactory implementations as a plugin; construction adds the identity
 * factory.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.pivot.cube.provider.partition.INumaNodeSelectorFactory;
import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.types.impl.Plugin;

@QuartetPlugin(
		intf=INumaNodeSelectorFactory.class,
		description="Function plugin case insentive w/r to FunctionUtil.caseInsensitiveFunctionName")
public class NumaNodeSelectorFactoryPlugin extends Plugin<INumaNodeSelectorFactory> {

	public NumaNodeSelectorFactoryPlugin() {
		// This is the only factory this plugin registers.
		add(new IdentityNumaNodeSelectorFactory());
	}

}
