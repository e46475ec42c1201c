package com.selsaren.pivot.agg;

/**
 * An {@link IAggregatedElement} whose aggregation function reads several fields.
 */
public interface IMultiFieldAggregatedElement extends IAggregatedElement {

}
