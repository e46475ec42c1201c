package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.IDatastore;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.transaction.DatastoreTransactionException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A publisher to share data to a {@link IDatastore}, default implementation from {@link ITuplePublisher}.
 *
 * @param <I> Identifier type
 */
public class TuplePublisher<I> implements ITuplePublisher<I> {

  /** The {@link IDatastore} to communicate with */
  protected final IDatastore datastore;
  /** The target store(s) */
  protected final Collection<String> stores;
  /** True to remove all tuples, false to add them */
  protected final boolean removal;

  /**
   * Creates a new {@link TuplePublisher}.
   *
   * @param datastore The datastore
   * @param stores The store(s)
   */
  public TuplePublisher(IDatastore datastore, Collection<String> stores) {
    // Without a removal flag the publisher adds tuples.
    this(datastore, stores, false);
  }

  /**
   * Creates a new {@link TuplePublisher}.
   *
   * @param datastore The datastore
   * @param store The store
   */
  public TuplePublisher(IDatastore datastore, String store) {
    this(datastore, Collections.singleton(store), false);
  }

  /**
   * Creates a new {@link TuplePublisher}.
   *
   * @param datastore The datastore
   * @param store The store
   * @param removal Whether to remove or to add the tuples
   */
  public TuplePublisher(IDatastore datastore, String store, boolean removal) {
    this.datastore = datastore;
    // A single store is wrapped in an immutable singleton collection.
    this.stores = Collections.singleton(store);
    this.removal = removal;
  }

  /**
   * Creates a new {@link TuplePublisher}.
   *
   * @param datastore The datastore
   * @param stores The store(s)
   * @param removal Whether to remove or to add the tuples
   */
  public TuplePublisher(IDatastore datastore, Collection<String> stores, boolean removal) {
    this.datastore = datastore;
    // The collection is kept as given, not copied; later changes by the caller change the target
    // stores.
    this.stores = stores;
    this.removal = removal;
  }

  @Override
  public Collection<String> getTargetStores() {
    // Read-only view, but it still reflects changes made to the underlying collection.
    return Collections.unmodifiableCollection(this.stores);
  }

  @Override
  public void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
    // process runs once per publish, and its result is sent to every target store.
    final Collection<Object[]> processedTuples = process(message, tuples);
    if (this.removal) {
      for (final String store : this.stores) {
        // Key fields are extracted per store because each store has its own key fields.
        final List<Object[]> extractedKeyFields = StoreUtils
            .extractKeyFields(this.datastore.getQueryMetadata().getMetadata(), store, processedTuples);
        try {
          // The checked exception is rethrown unchecked; a failure stops the loop, so later stores
          // are not touched.
          this.datastore.getTransactionManager().removeAll(store, extractedKeyFields);
        } catch (final DatastoreTransactionException ex) {
          throw new IxdaRoRuntimeException(ex);
        }
      }
    } else {
      for (final String store : this.stores) {
        // Stores are fed in the collection's iteration order, all with the same processed tuples.
        this.datastore.getTransactionManager().addAll(store, processedTuples);
      }
    }
  }

  /**
   * @return The backed datastore
   */
  public IDatastore getDatastore() {
    return this.datastore;
  }

  /**
   * @return Whether this publisher purpose is to remove tuples
   */
  public boolean isRemoval() {
    return this.removal;
  }

  /**
   * Applies some processing on tuples stored in messages before they're published. Does nothing by default.
   * <p>
   * It can be overridden.
   * <p>
   * When creating pruning tuples, use {@link StoreUtils#extractKeyFields}.
   *
   * @param message The message containing the tuples.
   * @param tuples Tuples.
   * @return Processed tuples.
   */
  public List<Object[]> process(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
    // Return tuples by default, subclasses override to implement pruning or other tuple data processing features.
    return tuples;
  }
}
