package com.ixdaro.store.structure;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/** The datastore structure. */
public interface IDatastoreStructure {

  /**
   * Returns true if the given field has a dictionary associated to it.
   *
   * @param storeName The name of the containing store
   * @param fieldName The name of the field to check
   * @return true if the given field has a dictionary associated to it
   */
  boolean hasDictionary(String storeName, String fieldName);

  /**
   * Returns the stores names.
   *
   * @return The stores names
   */
  Collection<String> getStoreNames();

  /**
   * Applies the consumer to each store of the structure starting from the target.
   *
   * @param action The action to apply for each store
   */
  void forEachStoreFromTarget(Consumer<String> action);

  /**
   * Returns the {@link StoreField} pointed to by the given {@link ReachableField}.
   *
   * @param field The reachable field
   * @return The targeted field
   */
  StoreField getTargetField(ReachableField field);

  /**
   * Returns the undictionarized field type of the given field.
   *
   * @param field The target field
   * @return type of the undictionarized field
   */
  int getUndictionarizedFieldType(StoreField field);

  /**
   * Returns the undictionarized field type of the given field.
   *
   * @param storeName The name of the containing store
   * @param fieldName The name of the field to check
   * @return the undictionarized field type of the given field
   */
  default int getUndictionarizedFieldType(final String storeName, final String fieldName) {
    // Both overloads resolve through the same StoreField, so the string form gives the same result
    // as building the field yourself.
    return this.getUndictionarizedFieldType(new StoreField(storeName, fieldName));
  }

  /**
   * Returns the keys of a datastore store.
   *
   * @param storeName The name of the store
   * @return The store keys
   */
  List<String> getKeyFields(String storeName);

  /**
   * Returns the unordered fields of a datastore store.
   *
   * @param storeName The name of the store
   * @return The unordered fields
   */
  Collection<String> getUnorderedFields(String storeName);

  /**
   * Returns the NUMA selector description of the given store.
   *
   * @param storeName The name of the store
   * @return An optional containing the NUMA selector description of the store, or an empty optional
   *     if it is not set
   */
  Optional<INumaSelectorDescription> getNumaSelectorDescription(String storeName);

  /**
   * Returns the partitioning description of the given store.
   *
   * @param storeName The name of the store
   * @return An optional containing the partitioning description of the store, or an empty optional
   *     if it is not set
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String storeName);

  /**
   * Returns an editor allowing to modify the {@link datastore}.
   *
   * @return An editor for the schema.
   */
  IDatastoreSchemaUpdater edit();

  /**
   * Creates a {@link IDatastoreSchemaDescription} representing the current structure.
   *
   * <p>Can be used to create a new {@link datastore}.
   *
   * @return a data class describing the whole schema.
   */
  IDatastoreSchemaDescription toDescription();

  /** @return an immutable view of the schema as it was present at the latest epoch. */
  IDatastoreSchema asDatabaseSchema();
}
