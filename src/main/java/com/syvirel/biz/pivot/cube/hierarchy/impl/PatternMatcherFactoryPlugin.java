package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * Extension Plugin container for {@link IPatternMatcherFactory}
 * 
 */
public class PatternMatcherFactoryPlugin extends Plugin<IPatternMatcherFactory> {

	/**
	 * Constructor for {@link PatternMatcherFactoryPlugin}
	 */
	public PatternMatcherFactoryPlugin() {
		// Registers one instance of each factory. Each one exposes its PLUGIN_KEY through key().
		add(new PatternMatcherFactoryCaseSensitive());
		add(new PatternMatcherFactoryCaseInsensitive());
	}

}
