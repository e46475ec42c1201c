package com.ixdaro.pivot.internal.structure;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Interface for all versions (and thus bases) of elements part of an active pivot that need to be rewritten
 * when going through a schema transition.
 * <p>
 * Use IPivotMultiVersionTreeRewriting for multi-versioned elements not part of the base and version distinction logic.
 *
 * @see IVersionTreeRewriting
 */
public interface IPivotVersionTreeRewriting
    extends IVersionTreeRewriting<IPivotVersionTreeRewriting.IPivotVersionRewriteContext> {

  /**
   * Context used while rewriting the versions of the pivot elements.
   */
  interface IPivotVersionRewriteContext extends IVersionRewriteContext<IPivotVersionTreeRewriting> {

    /**
     * @return The new version corresponding to the provided version, in the updated data store.
     */
    IInternalDatabaseVersion getRewrittenVersion(IInternalDatabaseVersion databaseVersion);

  }
}
