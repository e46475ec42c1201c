package com.syvirel.biz.pivot.contribution;

import com.selsaren.column.IColumnarTable;

/**
 * Non-aggregated version of the {@link IContributionHolder}.
 *
 */
public interface IFactContributionHolder extends IContributionHolder<IColumnarTable> {
}
