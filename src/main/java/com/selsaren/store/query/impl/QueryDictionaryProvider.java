package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Provide dictionaries for query results, according to the selected fields.
 *
 */
public class QueryDictionaryProvider implements IDictionaryProvider {

  /** Query. */
  protected final IRecordQuery query;

  /** Datastore query metadata. */
  protected final IDatastoreSchemaQueryMetadata metadata;

  /**
   * Constructor.
   *
   * @param query Query whose results produce data in cursors.
   * @param metadata Metadata.
   */
  public QueryDictionaryProvider(
      final IRecordQuery query, final IDatastoreSchemaQueryMetadata metadata) {
    this.query = query;
    this.metadata = metadata;
  }

  @Override
  public IDictionary<?> getDictionary(int fieldIndex) {
    // fieldIndex is a position in the query's selected fields. An index outside that list fails in
    // the list lookup. The dictionary is resolved again on every call.
    FieldPath path = query.getSelectedFields().get(fieldIndex).getFieldPath();
    return SchemaHelper.getDictionary(this.metadata, new ReachableField(query.getStoreName(), path));
  }
}
