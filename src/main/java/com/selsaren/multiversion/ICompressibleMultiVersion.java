package com.selsaren.multiversion;

import com.selsaren.memory.ICompressible;

/**
 * {@link IMultiVersion} that is {@link ICompressible}.
 *
 * <p>
 * This interface groups both interfaces for convenience.
 *
 *
 */
public interface ICompressibleMultiVersion extends IMultiVersion, ICompressible {

}
