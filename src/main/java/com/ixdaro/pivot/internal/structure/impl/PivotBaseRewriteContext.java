package com.ixdaro.pivot.internal.structure.impl;

import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;

import lombok.Getter;
import lombok.NonNull;

/**
 * Immutable context used to rewrite the bases of an active pivot.
 *
 */
@Getter
public class PivotBaseRewriteContext extends BaseRewriteContext {

  @NonNull
  private final StructuralTransactionResult transactionResult;

  @NonNull
  private final IActivePivotDescription newDescription;

  @NonNull
  private final IActivePivotSchemaSelectionSession schemaSelectionSession;

  /**
   * Method to get the updated base corresponding to the provided base.
   *
   * @param previousBase The base comming from the previous store epoch.
   * @return The updated equivalent for the provided base in the new store epoch.
   */
  @SuppressWarnings("unchecked")
  public <B extends IPivotBaseTreeRewriting<?>> B getRewrittenBase(B previousBase, PivotMultiVersionRewriteContext mvContext) {
    // Results are cached by previous base, so a base reached from several parents is rewritten
    // once and all of them share the same new base. The unchecked cast relies on rewriteBase
    // returning the same type as the base it is called on.
    return (B) this.rewritten.computeIfAbsent(previousBase, base -> previousBase.rewriteBase(mvContext));
  }

  /**
   * Constructor.
   *
   * @param transactionResult shall hold the {@link StructuralTransactionResult#getEpochMapper()}
   *                          between the previous epoch and the new one.
   * @param newDescription The updated description.
   */
  public PivotBaseRewriteContext(
      @NonNull final StructuralTransactionResult transactionResult,
      @NonNull final IActivePivotDescription newDescription,
      @NonNull final IActivePivotSchemaSelectionSession schemaSelectionSession) {
    super();
    this.transactionResult = transactionResult;
    this.newDescription = newDescription;
    this.schemaSelectionSession = schemaSelectionSession;
  }
}
