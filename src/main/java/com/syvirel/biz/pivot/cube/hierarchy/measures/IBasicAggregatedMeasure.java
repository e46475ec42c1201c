/*
 * Marks an aggregated measure that reads exactly one source field.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.pivot.agg.ISingleFieldAggregatedElement;

public interface IBasicAggregatedMeasure<I, A> extends IAggregatedMeasure<I, A>, ISingleFieldAggregatedElement {
}
