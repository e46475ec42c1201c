package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;

/**
 * Collect internal aggregates.
 *
 */
public interface IPartialAggregateCollector extends IGlobalAggregateCollector {

}
