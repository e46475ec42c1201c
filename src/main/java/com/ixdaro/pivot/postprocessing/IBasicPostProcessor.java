package com.ixdaro.pivot.postprocessing;

import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

/**
 * A simplified interface defining a {@link IPostProcessor} which is based only on the direct fields
 * of a record.
 *
 * @see IEvaluator
 */
public interface IBasicPostProcessor extends IPostProcessor, IEvaluator {
}
