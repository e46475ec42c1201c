package com.selsaren.store;

import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;

/**
 * Metadata of the query api of an {@link com.selsaren.desc.IDatastoreSchemaDescription}.
 *
 */
public interface IDatastoreSchemaQueryMetadata {

  /**
   * Return the structural metadata that represents the underlying datastore's schema
   *
   * @return the metadata of schema
   */
  IDatastoreSchemaMetadata getMetadata();

  /**
   * @return the dictionary provider for this datastore schema
   */
  ISchemaDictionaryProvider getDictionaries();

  /**
   * @return The query monitor
   */
  IDatastoreQueryMonitor getQueryMonitor();
}
