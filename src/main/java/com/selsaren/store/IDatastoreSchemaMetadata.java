package com.selsaren.store;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

/**
 * Metadata of an {@link com.selsaren.desc.IDatastoreSchemaDescription}.
 *
 */
public interface IDatastoreSchemaMetadata {

  /**
   * @return Number of stores in the datastore
   */
  int getStoreCount();

  /**
   * @return Max id of any store or {@code OptionalInt.empty()} if there are no stores
   */
  OptionalInt getMaxStoreId();

  /**
   * @return All store names
   */
  Collection<String> getStoreNames();

  /***
   * Retrieve the store ID (int used internally by the datastore) of the provided store.
   *
   * @param storeName The name of the store in question.
   * @return The ID of the store.
   * @throws IllegalArgumentException if the store name is unknown.
   * @throws NullPointerException if the store name is null.
   */
  int getStoreId(String storeName) throws IllegalArgumentException, NullPointerException;

  /**
   * Same metadata as the name-based lookup, addressed by the internal store id.
   */
  IStoreMetadata getStoreMetadata(int storeId);

  IStoreMetadata getStoreMetadata(String storeName);


  /**
   * Vertices are keyed by store name and carry store metadata; edges carry reference metadata.
   */
  IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph();

  /**
   * Returns the index of the field in the format of the given store
   *
   * @param storeName The name of the store to access
   * @param fieldName The name of the field
   * @return The index of the field
   */
  default int getFieldIndex(String storeName, String fieldName) {
    // The index comes from the store format, not from the order of getFields, which reads the
    // store metadata instead.
    return getStoreMetadata(storeName).getStoreFormat().getFieldIndex(fieldName);
  }

  /**
   * Returns a list of field names in the store.
   *
   * @param storeName The name of the store to access
   * @return The list of fields
   */
  default List<String> getFields(String storeName) {
    // Any failure for an unknown store comes from getStoreMetadata.
    return getStoreMetadata(storeName).getFieldNames();
  }

  /**
   * Returns the list of name of key fields.
   *
   * @param storeName The store name
   * @return The list of name of key fields
   */
  default List<String> getKeyFields(String storeName){
    // Key field names come from the store format, the same source as getFieldIndex.
    return getStoreMetadata(storeName).getStoreFormat().getKeyFieldNames();
  }

  /**
   * @return a database description equivalent to this datastore description
   */
  IDatabaseSchema asDatabaseSchema();
}
