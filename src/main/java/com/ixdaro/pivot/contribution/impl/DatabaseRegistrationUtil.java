package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Utility class to manage registrations.
 */
public class DatabaseRegistrationUtil {

  /** Do not instantiate. */
  private DatabaseRegistrationUtil() {
    // Block instantiation.
  }

  /**
   * Creates an {@link IStreamListenerRegistration} and sets an {@link AtomicReference} to it.
   * If this reference was already set, an error is raised, and the registration is cancelled.
   *
   * @param reference Atomic reference to the registration
   * @param supplier Supplier of the registration
   * @return the supplied registration
   */
  public static IStreamListenerRegistration createRegistration(final AtomicReference<? super IStreamListenerRegistration> reference, Supplier<? extends IStreamListenerRegistration> supplier) {
    // The supplier runs before the reference is checked. A registration is therefore always
    // created, even when one is already set.
    final IStreamListenerRegistration newRegistration = supplier.get();
    // compareAndSet(null, …) lets only one registration win, even under concurrent calls.
    final boolean set = reference.compareAndSet(null, newRegistration);
    if (set) {
      return newRegistration;
    } else {
      final IllegalStateException error = new IllegalStateException("Registration already registered");
      try {
        // The losing registration is closed. A failure to close is attached as suppressed, so the
        // original error is still the one thrown.
        newRegistration.close();
      } catch (RuntimeException e) {
        error.addSuppressed(e);
      }
      throw error;
    }
  }

  /**
   * Registers input listener.
   *
   * @param sessionHolder the session
   * @param listener the listener
   * @param listenBranches whether the listener receives the updates of all branches instead of
   *     only the master branch
   * @return the resulting registration
   *
   * @deprecated Use {@link #registerDatabaseSession(ISchemaSelectionSessionHolder, IAsyncCompositeViewListener, boolean, boolean)}
   *     instead
   */
  @Deprecated
  @DeprecatedApi(forRemoval = "6.1.0")
  public static IStreamListenerRegistration registerDatabaseSession(ISchemaSelectionSessionHolder sessionHolder,
      IAsyncCompositeViewListener listener, boolean listenBranches) {
    // The deprecated overload always requests the initial data.
    return DatabaseRegistrationUtil.registerDatabaseSession(sessionHolder, listener, true, listenBranches);
  }

  /**
   * Registers input listener.
   *
   * @param sessionHolder the session
   * @param listener the listener
   * @param sendInitialData Whether the listener should receive the initial data of the views
   * @param listenBranches whether the listener receives the updates of all branches instead of
   *     only the master branch
   * @return the resulting registration
   */
  public static IStreamListenerRegistration registerDatabaseSession(ISchemaSelectionSessionHolder sessionHolder,
      IAsyncCompositeViewListener listener, boolean sendInitialData, boolean listenBranches) {
    // Feeding views are inverted into a view-to-id map. Two ids sharing one view would make toMap
    // throw IllegalStateException.
    final Map<IStreamedView, StreamingViewId> mapping = sessionHolder.getSchemaSelectionSession()
        .getFeedingViews()
        .entrySet()
        .stream()
        .collect(Collectors
            .toMap(Map.Entry::getValue, Map.Entry::getKey));
    IInternalDatabase database = sessionHolder.getSchemaSelectionSession().getInternalDatabase();
    IInternalDataStreamer dataStreamer = database.getDataStreamer();
    // A null branch means all branches. Otherwise only the master branch is streamed.
    return dataStreamer.registerListener(mapping, listener, sendInitialData, listenBranches ? null : IEpoch.MASTER_BRANCH_NAME);
  }
}
