package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IBasicAggregatedMeasure;

/**
 * Instances of this interface can belong to a {@link JoinMeasureGroup} and additionally contain
 * the reference to the store they originate from, compared to {@link IBasicAggregatedMeasure}.
 *
 * @param <I> The type of the measure intermediate value
 * @param <A> The type of the value of the measure
 */
public interface IJoinMeasure<I, A> extends IBasicAggregatedMeasure<I, A> {

    /**
     * @return the base store that this measure is based upon
     */
    String getStore();
}
