package com.ixdaro.store.impl;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartiallyKnownPartitioning;
import com.selsaren.store.transaction.ITransactionListener;

import gnu.trove.map.TIntIntMap;

/**
 * Listens to transaction starts and aligns the {@link IPartitioning} of the streamed views with the
 * partitioning of their base stores, so that views know about partitions added to the stores.
 *
 */
class ViewPartitioningSynchronizer implements ITransactionListener {

  private final DatastoreDataStreamer streamer;

  @Override
  public void transactionStarted(final long transactionId, final TransactionInformation transactionInfo) {
    // Alignment happens at every transaction start, which is why commit and rollback have nothing
    // to do.
    synchronizePartitioningsWithDatastore();
  }

  @Override
  public void transactionCommitted(final long transactionId, final IEpoch newVersionEpoch) {
    // Does nothing
  }

  @Override
  public void transactionRolledBack(final long transactionId) {
    // Does nothing
  }

  public void synchronizePartitioningsWithDatastore() {
    this.streamer.getListViews().getTrackedItems().forEach(this::synchronizePartitioning);
    this.streamer.getAggregateViews().getTrackedItems().forEach(this::synchronizePartitioning);
  }

  private void synchronizePartitioning(final DatastoreListStreamedView view) {
    synchronizePartitioning(
        view.getPartitioning(),
        getBaseStorePartitioning(view.getUnderlyingQuery().getOriginatingQuery().getStoreName()),
        view.getFieldMapping());
  }

  private void synchronizePartitioning(final DatastoreAggStreamedView view) {
    synchronizePartitioning(
        view.getPartitioning(),
        getBaseStorePartitioning(view.getUnderlyingQuery().getQuery().getBaseTable()),
        view.getFieldMapping());
  }

  private void synchronizePartitioning(
      final IPartitioning viewPartitioning,
      final IPartitioning baseStorePartitioning,
      final TIntIntMap fieldMapping) {

    // A maximum partition id of 3 means 4 partitions, ids 0 to 3.
    final int targetPartitionCount = baseStorePartitioning.getMaxPartitionId() + 1;

    // Only views that know fewer partitions than their base store are touched. For example, view
    // maximum 1 and base maximum 3 resolve ids 1 to 3; a negative view maximum starts the loop at
    // 0.
    if (viewPartitioning.getMaxPartitionId() < targetPartitionCount - 1) {
      if (viewPartitioning instanceof PartiallyKnownPartitioning) {
        final PartiallyKnownPartitioning partialPartitioning =
            (PartiallyKnownPartitioning) viewPartitioning;
        // A partially known partitioning brings itself up to date from its original, so no per-id
        // loop is needed.
        partialPartitioning.synchronizeWithOriginal();
      } else {
        // Resolve every partition of the base store that the view does not know yet.
        for (int partId = Math.max(0, viewPartitioning.getMaxPartitionId());
            partId < targetPartitionCount;
            partId++) {
          // The view partition ids are expected to match the base store ones.
          final int resultId = viewPartitioning.getPartitionId(baseStorePartitioning, fieldMapping, partId);
          // Checked only when assertions are enabled; otherwise a mismatched id passes without
          // notice.
          assert resultId == partId
              : "Partitioning not aligned with its underlying for partition " + partId + " -> " + resultId;
        }
      }
    }
  }

  private IPartitioning getBaseStorePartitioning(final String baseStoreName) {
    // Read from the datastore's current metadata at each call, so partitions added since the last
    // transaction are seen.
    return this.streamer.getDatastore().getQueryMetadata().getMetadata()
        .getStoreMetadata(baseStoreName)
        .getPartitioning();
  }

  /**
   * Constructor
   * @param streamer the streamer to listen to.
   */
  public ViewPartitioningSynchronizer(final DatastoreDataStreamer streamer) {
    this.streamer = streamer;
  }
}
