package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.memory.ICompressible;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;

/**
 * Partial provider holding a delegate {@link IMultiVersionGlobalAggregateProvider}.
 *
 */
public interface IPartialAggregateProvider extends IPartialProvider, ICompressible {

	/**
	 * @return the delegate provider
	 */
	IMultiVersionGlobalAggregateProvider getDelegate();

	/**
	 * This name is the key under which the holder lists the provider as a monitored child. A later
	 * provider with the same name replaces the earlier one.
	 */
	String getName();

}
