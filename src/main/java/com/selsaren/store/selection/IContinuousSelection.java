package com.selsaren.store.selection;

import com.selsaren.condition.ICondition;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Interface for a continuous selection, which is an always up-to-date view of a specific query.
 */
public interface IContinuousSelection {

  /**
   * Each continuous selection wraps exactly one selection, so listeners here take no selection id.
   */
  ISelection getSelection();

  IRecordFormat getRecordFormat();

  int getBaseStoreId();

  /**
   * Makes ready for listen operations. No listeners can be added before this call.
   */
  void isReadyForListen();

  /**
   * Adds a {@link ISelectionListener listener} on the master branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @throws NullPointerException Thrown if listener is null
   */
  default void addListener(final ISelectionListener listener) throws NullPointerException {
    // Listens on the master branch and replays existing records (true).
    addListener(listener, true);
  }

  /**
   * Adds a {@link ISelectionListener listener} on the master branch, filtered by the specific
   * condition.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition Filtering condition.
   * @throws NullPointerException Thrown if listener is null
   */
  default void addListener(final ISelectionListener listener, final ICondition condition)
      throws NullPointerException {
    // Replays matching existing records (true) on the master branch.
    addListener(listener, condition, true);
  }

  /**
   * Adds a {@link ISelectionListener listener} on the given branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition Filtering condition.
   * @param branch branch on which the listener should be added
   * @throws NullPointerException Thrown if listener is null
   */
  default void addListener(
      final ISelectionListener listener, final ICondition condition, final String branch)
      throws NullPointerException {
    // Replays existing records (true) on the given branch.
    addListener(listener, condition, branch, true);
  }

  /**
   * Adds a {@link ISelectionListener listener} on the master branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @param sendExistingPoints should we issue "add" events for already existing records (only for
   *     the whole selection listener, conditional listener catch up is always active and should be
   *     deactivating using the {@link #addListener(ISelectionListener, ICondition, String, boolean
   *     )} method)
   * @throws NullPointerException Thrown if listener is null
   */
  void addListener(ISelectionListener listener, boolean sendExistingPoints)
      throws NullPointerException;

  /**
   * Adds a {@link ISelectionListener listener} on the master branch, filtered by the specific
   * condition.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition Filtering condition.
   * @param sendExistingPoints should we issue "add" events for already existing records
   * @throws NullPointerException Thrown if listener is null
   */
  void addListener(ISelectionListener listener, ICondition condition, boolean sendExistingPoints)
      throws NullPointerException;

  /**
   * Adds a {@link ISelectionListener listener} on the given branch.
   *
   * @param listener The listener to add, should not be already listening.
   * @param condition Filtering condition.
   * @param branch branch on which the listener should be added
   * @param sendExistingPoints should we issue "add" events for already existing records
   * @throws NullPointerException Thrown if listener is null
   */
  void addListener(
      ISelectionListener listener,
      ICondition condition,
      String branch,
      boolean sendExistingPoints)
      throws NullPointerException;

  /**
   * Removes a {@link ISelectionListener listener}.
   *
   * @param listener The listener to remove
   * @throws NullPointerException Thrown if listener is null
   */
  void removeListener(ISelectionListener listener) throws NullPointerException;

  /**
   * Dictionaries for the values in this selection's records.
   */
  IDictionaryProvider getDictionaries();

  /** Releases all resources.  */
  void stop();
}
