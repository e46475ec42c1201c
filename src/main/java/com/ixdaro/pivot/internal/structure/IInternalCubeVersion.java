package com.ixdaro.pivot.internal.structure;

import com.selsaren.multiversion.squash.ISquashableCubeVersion;

/**
 * Interface for all versions (and thus bases) of a pivot cube.
 *
 */
public interface IInternalCubeVersion extends ISquashableCubeVersion, IPivotVersionTreeRewriting {
}
