/*
 * Adapts a composite view listener to selection events: each selection id is turned into its
 * streaming view id through the selectionInfo map, and record events go to the list listener
 * registered for that stream. Transaction start, commit, rollback and failure calls are passed to
 * the wrapped listener unchanged. Partition drops also translate their drop-condition fields from
 * store columns to stream columns, falling back to a plain deletion of the records when no
 * condition survives the translation.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

import lombok.Data;

class AdaptingListOnlyListener implements IShadowAwareCompositeSelectionListener {

  private final IAsyncCompositeViewListener listener;
  private final boolean isShadowAware;
  private final Map<Integer, StreamInfo> selectionInfo;

  public AdaptingListOnlyListener(
      final IAsyncCompositeViewListener listener,
      final Map<Integer, StreamInfo> selectionInfo
  ) {
    this.listener = listener;
    // Shadow awareness is read once at construction, so a later change in the wrapped listener is
    // not seen; listeners not implementing IShadowAwareViewListener count as not shadow aware.
    this.isShadowAware =
        listener instanceof IShadowAwareViewListener && ((IShadowAwareViewListener) listener).isShadowAware();
    this.selectionInfo = selectionInfo;
  }

  private StreamingViewId toViewId(int selectionId) {
    // A selection id missing from the map fails at once with a NullPointerException whose message
    // names the id, before any listener is looked up.
    final StreamInfo info = Objects.requireNonNull(
        selectionInfo.get(selectionId),
        () -> "No matching streaming id for selection " + selectionId
    );
    return info.getId();
  }

  @Override
  public boolean isShadowAware() {
    return isShadowAware;
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation info) {
    listener.transactionStarted(epoch, info);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    listener.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    listener.transactionRolledBack();
  }

  private IAsyncCompositeViewListener.IAsyncListViewListener getListListener(final StreamingViewId streamId) {
    return listener.getListListener(streamId);
  }

  @Override
  public void recordsAddedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId).recordsAddedAsync(streamingViewId, partitionId, records, parent);
  }

  @Override
  public void recordsDeletedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId).recordsDeletedAsync(streamingViewId, partitionId, records, parent);
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    final IAsyncCompositeViewListener.IAsyncListViewListener selectionListener = getListListener(streamingViewId);
    // Each field set is translated separately; a set naming any column that has no stream position
    // comes back null and is removed, so only conditions fully expressible on stream columns
    // remain.
    final List<int[]> reorderedDropConditions = dropConditionsFields.stream()
        .map(fields -> reorderFields(selectionId, fields))
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableList());
    if (reorderedDropConditions.isEmpty()) {
      // The dropped columns do not impact the stream store so we send a deletion of all records
      selectionListener.recordsDeletedAsync(streamingViewId, partitionId, records, parent);
    } else {
      selectionListener.partitionDroppedAsync(streamingViewId, partitionId, reorderedDropConditions, records, parent);
    }
  }

  private int[] reorderFields(final int selectionId, final int[] fields) {
    // No null check is needed on this lookup because partitionDroppedAsync has already resolved
    // the same id through toViewId, which throws when it is missing.
    final TIntIntMap storeToStreamFieldMapping = selectionInfo.get(selectionId).getFieldMapping();
    return reorderFields(storeToStreamFieldMapping, fields);
  }

  /**
   * Maps each store column index to its stream position, keeping the order of the fields. Example:
   * with mapping 3→1 and 5→0, fields [5, 3] become [0, 1]; if field 7 maps to a negative value,
   * [3, 7] yields null. An empty array passes allMatch and comes back as an empty array, not null.
   */
  static int[] reorderFields(final TIntIntMap mapping, final int[] fields) {
    final int[] reorderedFields = new int[fields.length];
    for (int i = 0; i < fields.length; i++) {
      reorderedFields[i] = mapping.get(fields[i]);
    }
    // We do not reorder fields that are not in the stream
    if (Arrays.stream(reorderedFields).allMatch(v -> v >= 0)) {
      return reorderedFields;
    } else {
      return null;
    }
  }

  @Override
  public void recordsUpdatedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> parent
  ) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId).recordsUpdatedAsync(streamingViewId, partitionId, oldValues, newValues, parent);
  }

  @Override
  public Exception onSelfFailure(final Throwable error) {
    return listener.onSelfFailure(error);
  }

  @Data
  public static class StreamInfo {

    /**
     * The stream ID associated to the selection.
     */
    private final StreamingViewId id;
    /**
     * Mapping from store column indices to stream column indices.
     * For example, {@code mapping.get(3) == 1} means the fourth column in the store is the second column in the stream.
     */
    private final TIntIntMap fieldMapping;
  }
}
