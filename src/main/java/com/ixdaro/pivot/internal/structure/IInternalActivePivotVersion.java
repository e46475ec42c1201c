package com.ixdaro.pivot.internal.structure;

import com.syvirel.biz.pivot.IActivePivotVersion;

/**
 * Interface for all versions (and thus bases) of an active pivot.
 *
 */
public interface IInternalActivePivotVersion extends IActivePivotVersion, IPivotVersionTreeRewriting {
}
