package com.selsaren.store;

import com.ixdaro.store.IDatastoreView;

import java.util.List;

/**
 * View of the datastore during a transaction, giving access to multi-version stores.
 */
public interface IDatastoreTransactionContext extends IDatastoreView {

  int getMaxStoreId();

  /**
   * Retrieve the {@link IMultiVersionStore} with the provided name.
   *
   * @param storeName The name of the {@link IMultiVersionStore} in question.
   * @return The store with the provided store name.
   */
  IMultiVersionStore getStore(String storeName);

  /**
   * Retrieve the {@link IMultiVersionStore} with the provided id.
   *
   * @param storeId The id of the {@link IMultiVersionStore} in question.
   * @return The store with the provided store id.
   */
  IMultiVersionStore getStore(int storeId);

  /**
   * Returns the list of stores that reference a given store.
   *
   * @param storeName The referenced store.
   * @return The referencing stores or an empty collection if no  reference to the store was found.
   * @throws IllegalArgumentException if the referenced store does not exist.
   * @throws NullPointerException if the referenced store name is null.
   */
  List<IMultiVersionStore> getReferencingStores(String storeName);


  /**
   * The default delegates to getPartitions, so it avoids creating transactions only if
   * getPartitions does.
   */
  default List<? extends IStorePartitionView> getPartitionsWithoutCreatingTransactions(String storeName) {
    return getPartitions(storeName);
  }
}
