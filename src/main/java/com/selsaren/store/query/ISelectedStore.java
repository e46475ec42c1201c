package com.selsaren.store.query;

import com.selsaren.store.IStoreMetadata;

/**
 * A store whose fields are selected by a query, each selected field being copied to a field of the
 * result.
 */
public interface ISelectedStore {

  /**
   * @return the metadata of the store
   */
  IStoreMetadata getStore();

  /**
   * Selects a field of the store.
   *
   * @param fieldName the name of the field
   * @param targetIndex the index of the field of the result it is copied to
   */
  void addSelectedField(String fieldName, int targetIndex);

  /**
   * @return the indexes of the selected fields in the store
   */
  int[] getStoreFields();

  /**
   * @return the indexes of the fields of the result the selected fields are copied to
   */
  int[] getTargetFields();

  /**
   * Marks this store, during a visit of the stores of a query.
   */
  void mark();

  /**
   * @return whether this store is marked
   */
  boolean isMarked();

}
