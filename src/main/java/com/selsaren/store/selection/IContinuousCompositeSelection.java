package com.selsaren.store.selection;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * Interface for a continuous composite selection, which represents a joining on groups of base
 * stores.
 */
public interface IContinuousCompositeSelection {

  int getPriority();

  ISelection getSelection(int selectionId);

  int getBaseStoreId(int selectionId);

  IRecordFormat getRecordFormat(int selectionId);

  IDictionaryProvider getDictionaries(int selectionId);

  int getSelectionCount();

  void transactionStarted(IEpoch epoch, ITransactionInformation info);

  void transactionCommitted(IEpoch epoch);

  void transactionRolledBack();

  /** Inform the underlying Composite listener that subscriptions are done. */
  void isReadyForListen();

  /**
   * Adds a {@link ISelectionListener listener} on the master branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @param selectionId Id of the selection to listen to
   */
  default void addListener(final ISelectionListener listener, final int selectionId) {
    // This overload listens on the master branch and replays existing points (true).
    addListener(listener, selectionId, true);
  }

  /**
   * When sendExistingPoints is false, only changes made after registration are sent.
   */
  void addListener(
      final ISelectionListener listener, final int selectionId, final boolean sendExistingPoints);

  /**
   * Adds a {@link ISelectionListener listener} on a branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @param selectionId the id of the selection to listen to
   * @param branchName the name of the branch on which to listen
   */
  default void addListener(
      final ISelectionListener listener, final int selectionId, final String branchName) {
    // Replays existing points (true) on the named branch.
    addListener(listener, selectionId, branchName, true);
  }

  void addListener(
      ISelectionListener listener,
      int selectionId,
      String branchName,
      boolean sendExistingPoints);

  /**
   * Adds a {@link ISelectionListener listener} on the master branch using a {@link ICondition
   * condition} to filter points on which the listener will be notified.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition The condition used to filter the points.
   * @param selectionId the id of the selection to listen to
   */
  void addListener(ISelectionListener listener, int selectionId, ICondition condition);

  /**
   * Adds a {@link ISelectionListener listener} on a branch using a {@link ICondition condition} to
   * filter points on which the listener will be notified.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition The condition used to filter the points.
   * @param branchName the name of the branch on which to listen
   * @param selectionId the id of the selection to listen to
   * @return Listener registered if not all (or no) listeners are inactive then the listener could
   *     do catch-up procedure
   */
  default CompletionStage<Void> addListener(
      final ISelectionListener listener,
      final int selectionId,
      final ICondition condition,
      final String branchName) {
    // Replays existing data (true) by default. The returned stage is how the caller learns when
    // registration, including any catch-up, finishes.
    return addListener(listener, selectionId, condition, branchName, true);
  }

  /**
   * Adds a {@link ISelectionListener listener} on a branch using a {@link ICondition condition} to
   * filter points on which the listener will be notified.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition The condition used to filter the points.
   * @param branchName the name of the branch on which to listen
   * @param includeExisting should we issue points for existing data
   * @param selectionId the id of the selection to listen to
   * @return Listener registered if not all (or no) listeners are inactive then the listener could
   *     do catch-up procedure
   */
  CompletionStage<Void> addListener(
      ISelectionListener listener,
      int selectionId,
      ICondition condition,
      String branchName,
      boolean includeExisting);

  /**
   * Register a new listener on given {@link IEpoch#MASTER_BRANCH_NAME master branch}.
   *
   * @param listener listener wishes to listen to a composite selection
   * @return Listener registered if not all (or no) listeners are inactive then the listener could
   *     do catch-up procedure
   */
  default CompletionStage<Void> addListener(IAsyncCompositeSelectionListener listener) {
    // Listens on the master branch with no segment conditions.
    return addListener(listener, IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Register a new listener on given branch.
   *
   * @param listener listener wishes to listen to a composite selection
   * @param branchName branch in which the listener wishes to listen for the data
   * @return Listener registered if non-MDB listeners are inactive then the listener could do
   *     catch-up procedure
   */
  CompletionStage<Void> addListener(IAsyncCompositeSelectionListener listener, String branchName);

  /**
   * No branch is given here; which branch is used depends on the implementation.
   */
  CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener, List<ICondition> conditions);

  /**
   * Register a new listener on given branch with conditions on segmented attributes.
   *
   * @param listener listener wishes to listen to a composite selection
   * @param conditions list of condition on the segment attributes following their segment order
   *     (multiple conditions on one attribute can be expressed using the OrCondition)
   * @param branchName branch in which the listener wishes to listen for the data
   * @return Listener registered if non-MDB listeners are inactive then the listener could do
   *     catch-up procedure
   */
  default CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener, List<ICondition> conditions, String branchName) {
    // Sends existing points (true) by default.
    return addListener(listener, conditions, branchName, true);
  }

  CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener,
      List<ICondition> conditions,
      String branchName,
      boolean sendExistingPoint);

  /**
   * Removes a {@link IAsyncCompositeSelectionListener listener}.
   *
   * @param listener the listener to remove
   */
  void removeListener(IAsyncCompositeSelectionListener listener) throws NullPointerException;

  /**
   * Removes a {@link ISelectionListener listener}.
   *
   * @param listener the listener to remove
   */
  void removeListener(ISelectionListener listener) throws NullPointerException;

  void stop();

  /**
   * spawn is the fork-join parent that publishing tasks are attached to.
   */
  void publishTransactionContent(ITransactionContent content, CountedCompleter<?> spawn);

  /**
   * Returns the id that identifies the added selection in the other methods.
   */
  int addSelection(ISelection selection);

  /**
   * A disabled selection keeps its id and can be turned back on with reenableSelection.
   */
  void disableSelection(int selectionId);

  void reenableSelection(int selectionId);

  boolean isEnabled(int selectionId);

  /**
   * Selection ids are taken as dense from 0 to getSelectionCount() - 1, so each id is also its
   * array index.
   */
  default ISelection[] getAllSelectionsIncludingDisabled() {
    final ISelection[] selections = new ISelection[getSelectionCount()];
    for (int selectionId = 0; selectionId < getSelectionCount(); selectionId++) {
      // Disabled selections are included because isEnabled is never checked here.
      selections[selectionId] = getSelection(selectionId);
    }

    return selections;
  }
}
