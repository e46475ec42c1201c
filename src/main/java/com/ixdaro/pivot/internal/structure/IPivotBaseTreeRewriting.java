package com.ixdaro.pivot.internal.structure;

import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;

/**
 * Interface for all the elements of an active pivot that need to be rewritten
 * when going through a schema transition.
 * <p>
 * An element of an active pivot is an element that is multi-versioned on it's own, and thus
 * part of the base and version distinction.
 * <p>
 * Use {@link IPivotVersionTreeRewriting} for the version part, and {@link IPivotMultiVersionTreeRewriting}
 * for the pivot multi-version part.
 *
 */
public interface IPivotBaseTreeRewriting<B extends IPivotBaseTreeRewriting<?>> {

  /**
   * Rewrite this base and all its dependencies towards the new schema.
   *
   * @param mvContext The multi-version context (contains maps and contexts that are shared between
   *                 all rewritten elements).
   *
   * @return A new base for the current element, with an updated data model.
   */
  B rewriteBase(PivotMultiVersionRewriteContext mvContext);

}
