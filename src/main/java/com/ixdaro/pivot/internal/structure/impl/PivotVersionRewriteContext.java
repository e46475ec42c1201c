package com.ixdaro.pivot.internal.structure.impl;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.impl.VersionRewriteContext;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting.IPivotVersionRewriteContext;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link IPivotVersionRewriteContext}.
 *
 */
public class PivotVersionRewriteContext
    extends VersionRewriteContext<IPivotVersionTreeRewriting, IPivotVersionRewriteContext>
    implements IPivotVersionRewriteContext {

  /**
   * Keyed by the epoch of each pre-transition head rather than by the version object. Lookups
   * therefore only need a version's epoch.
   */
  final private Map<IEpoch, IInternalDatabaseVersion> databaseVersionMapping;

  public PivotVersionRewriteContext(final UnaryOperator<Object> rewrittenBaseProvider, final StructuralTransactionResult databaseTransactionResult) {
    super(rewrittenBaseProvider, databaseTransactionResult.getEpochMapper());

    // Built once from the transaction result, so the mapping is fixed for the lifetime of this
    // context.
    this.databaseVersionMapping = createDatabaseVersionMapping(databaseTransactionResult);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IInternalDatabaseVersion getRewrittenVersion(IInternalDatabaseVersion version) {
    // Returns null when the version's epoch is not the epoch of one of the old heads.
    return this.databaseVersionMapping.get(version.getEpoch());
  }

  /**
   * Method that provides a mapping between the database versions of an old ds and their equivalents in a new ds.
   *
   * @param transactionResult The transaction result holding the old database versions
   *                          and the new ones.
   *
   * @return A mapping between each database version of the old ds and their updated equivalents.
   */
  private static Map<IEpoch, IInternalDatabaseVersion> createDatabaseVersionMapping(final StructuralTransactionResult transactionResult) {
    // Old and new heads are paired by their shared map key. For example, old {"a" → v at epoch 5}
    // and new {"a" → w} give {5 → w}.
    final Map<String, ? extends IInternalDatabaseVersion> oldDsHeads = transactionResult.getOldVersions();
    final Map<String, ? extends IInternalDatabaseVersion> newDsHeads = transactionResult.getNewVersions();

    // Collectors.toMap throws IllegalStateException if two old heads share an epoch. It throws
    // NullPointerException if a key of the old heads is absent from the new heads.
    return oldDsHeads.entrySet()
        .stream()
        .collect(Collectors.toMap(
            e -> e.getValue().getEpoch(),
            e -> newDsHeads.get(e.getKey())
        ));
  }

}
