/*
 * Internal view of a concrete reference version that also takes part in version tree rewriting.
 */
package com.ixdaro.store.ref;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IConcreteReferenceVersion;

/**
 * Internal view of an {@link IConcreteReferenceVersion}.
 *
 */
public interface IInternalConcreteReferenceVersion
    extends IConcreteReferenceVersion, IDatabaseVersionTreeRewriting {

  /**
   * Returns the base of this version.
   */
  IConcreteReferenceBase getBase();
}
