/*
 * Plugin factory, keyed by a fixed constant, whose formatters return every caption unchanged and
 * find no value formatters.
 */
package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 *
 * A {@link IdentityCubeFormatterFactory} creates a {@link IdentityCubeFormatter}.
 *
 */
@QuartetPluginValue(intf = ICubeFormatterFactory.class)
public class IdentityCubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

	/** Plugin key */
	public static final String PLUGIN_KEY = "NO_FORMATTER";

	@Override
	public String description() {
		return PLUGIN_KEY;
	}

	/**
	 * Returns the same constant as the description, so the plugin is looked up by that key.
	 */
	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public ICubeFormatter create(final String cubeName, final IMdxContext context) {
		// The context is ignored, and each call builds a new formatter bound to the JVM default
		// locale.
		return new IdentityCubeFormatter(cubeName);
	}
	
	@Override
	public void close() {
		// Nothing to release
	}

}
