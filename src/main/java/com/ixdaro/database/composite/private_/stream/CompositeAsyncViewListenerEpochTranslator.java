/*
 * Translates epochs in transaction events from one underlying database into composite epochs
 * before handing them to a composite view listener. Every other call is forwarded unchanged.
 * Starts are translated through the version accessor for the configured database id, except an
 * epoch with id 0 when the constructor flag asks to keep it. Commits use the new version's epoch
 * of the composite transaction open in the transaction manager, and are translated only when none
 * is open.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.composite.internal.refresh.CompositeDataTransactionManager;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;

public class CompositeAsyncViewListenerEpochTranslator
    implements IAsyncCompositeViewListener, IShadowAwareViewListener {

  private final DatabaseId databaseId;
  /**
   * Maps an epoch of the database identified by databaseId to the matching composite epoch.
   */
  private final CompositeVersionAccessor compositeVersionAccessor;
  private final IAsyncCompositeViewListener compositeListener;
  /**
   * When true, a start event whose epoch id is 0 is passed through untranslated.
   */
  private final boolean keepInitialEpochOnTransactionStarted;
  /**
   * Queried at each commit for the currently open composite transaction.
   */
  private final CompositeDataTransactionManager compositeDataTransactionManager;

  @Override
  public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(StreamingViewId streamId) {
    return compositeListener.getListListener(streamId);
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
    return compositeListener.getAggregateListener(streamId);
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    // Example: with the flag true, epoch id 0 is forwarded as received, while epoch id 5 still
    // goes through findCompositeEpoch. With the flag false, every epoch is translated.
    if (keepInitialEpochOnTransactionStarted && epoch.getId() == 0) {
      // During first event, keep base version
      compositeListener.transactionStarted(epoch, transactionInformation);
    } else {
      IEpoch compositeEpoch = compositeVersionAccessor.findCompositeEpoch(databaseId, epoch);
      compositeListener.transactionStarted(compositeEpoch, transactionInformation);
    }
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    // Asked at commit time, so the result depends on whether a composite transaction is open now,
    // not when the matching start arrived.
    final IOpenedTransaction<CompositeDatabaseVersion> currentTransaction =
        compositeDataTransactionManager.getCurrentTransaction();
    final IEpoch compositeEpoch;
    if (currentTransaction == null) {
      // No opened composite transaction: translate the epoch
      compositeEpoch = compositeVersionAccessor.findCompositeEpoch(databaseId, epoch);
    } else {
      // Keep the epoch of the opened transaction's new version
      compositeEpoch = currentTransaction.getNewVersion().getEpoch();
    }
    compositeListener.transactionCommitted(compositeEpoch);
  }

  @Override
  public void transactionRolledBack() {
    compositeListener.transactionRolledBack();
  }

  @Override
  public Exception onSelfFailure(Throwable error) {
    return compositeListener.onSelfFailure(error);
  }

  @Override
  public int getPriority() {
    return compositeListener.getPriority();
  }

  @Override
  public boolean isShadowAware() {
    // Returns false when the composite listener does not implement the shadow-aware interface,
    // avoiding a failing cast.
    return compositeListener instanceof IShadowAwareViewListener
        && ((IShadowAwareViewListener) compositeListener).isShadowAware();
  }

  /**
   * Stores all five arguments as given, with no null checks.
   */
  public CompositeAsyncViewListenerEpochTranslator(
      DatabaseId databaseId,
      CompositeVersionAccessor compositeVersionAccessor,
      IAsyncCompositeViewListener compositeListener,
      boolean keepInitialEpochOnTransactionStarted,
      CompositeDataTransactionManager compositeDataTransactionManager) {
    this.databaseId = databaseId;
    this.compositeVersionAccessor = compositeVersionAccessor;
    this.compositeListener = compositeListener;
    this.keepInitialEpochOnTransactionStarted = keepInitialEpochOnTransactionStarted;
    this.compositeDataTransactionManager = compositeDataTransactionManager;
  }
}
