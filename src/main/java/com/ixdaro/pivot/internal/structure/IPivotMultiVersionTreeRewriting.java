package com.ixdaro.pivot.internal.structure;

import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.multiversion.IMultiVersion;

/**
 * Interface for all the multi-versioned elements of an active pivot that need to be rewritten
 * when going through a schema transition.
 * <p>
 * A multi-versioned element of an active pivot is either an element that is not multi-versioned on
 * it's own, or a multi-versed element that does not need to be squashed.
 * <p>
 * Use {@link IPivotBaseTreeRewriting} for the base part, and {@link IPivotVersionTreeRewriting}
 * for the version part of persistent elements that should be rewritten.
 *
 */
public interface IPivotMultiVersionTreeRewriting extends IMultiVersion {

  /**
   * Rewrite this multi-version into a new one, for the new epoch.
   *
   * @param mvContext The multi-version context (contains maps and contexts that are shared between
   *                  all rewritten elements).
   */
  void rewriteMultiVersion(PivotMultiVersionRewriteContext mvContext);


}
