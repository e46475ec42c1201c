package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.memory.ICompressible;

/**
 * The underlying provider is chosen by the plugin key stored under UNDERLYINGPROVIDER_PLUGINKEY,
 * and "JUST_IN_TIME" is used when none is given.
 */
public interface IMultipleAggregateProvider extends ICompressible {

	/** Property holding the underlying provider plugin key */
	public static final String UNDERLYINGPROVIDER_PLUGINKEY = "underlyingProvider.pluginKey";
	/** Default underlying provider plugin key */
	public static final String DEFAULT_UNDERLYINGPROVIDER_PLUGINKEY = "JUST_IN_TIME";

}
