/*
 * Prepares aggregate queries over a datastore: from the base store's metadata it derives the
 * result format of the group-by fields, the partitioning those fields can carry and the store's
 * NUMA selector, then wraps the adjusted query with that format and the column mapping from the
 * partitioning translation.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.query.AAggregateQueryBuilder;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.record.IRecordFormat;

/**
 * Compiler for aggregate queries targeting datastores.
 */
public class DatastoreAggregateQueryCompiler extends AAggregateQueryBuilder {

  /** The datastore metadata used to compile the queries. */
  protected final IDatastoreSchemaQueryMetadata datastoreMetadata;

  public DatastoreAggregateQueryCompiler(
      IDatabaseSchemaEntityResolver database,
      IDatastoreSchemaQueryMetadata datastoreMetadata
  ) {
    super(database);
    this.datastoreMetadata = datastoreMetadata;
  }

  @Override
  protected IPreparedAggregateQuery compileQuery(AggregateQuery query) {
    final String baseTableName = query.getBaseTable();
    final IRecordFormat recordFormat = SchemaHelper.getFormat(
        query.getGroupByFields(),
        datastoreMetadata.getMetadata().getStoreMetadata(query.getBaseTable())
    );

    // The result format pairs the plain record format with the dictionaries the base store uses
    // for the same group-by fields.
    final QueryResultFormat queryResultFormat = QueryResultFormat
        .fromPlainFormat(
            recordFormat,
            StoreUtils.collectDictionaries(baseTableName, query.getGroupByFields(), datastoreMetadata)
        );

    final IStoreMetadata baseTableMetadata = datastoreMetadata.getMetadata().getStoreMetadata(baseTableName);

    // Translates the base store's partitioning onto the group-by fields; its mapping is kept and
    // handed to the prepared query below.
    final StoreUtils.TranslationResult translationResult = StoreUtils.translatePartitioning(
        baseTableMetadata,
        query.getGroupByFields()
    );
    // The query is rebuilt from its own builder so its other settings carry over, with
    // partitioning and NUMA selection taken from the base store.
    final AggregateQuery newQuery = query.toBuilder()
        .partitioning(translationResult.getPartitioning())
        .numaNodeSelector(baseTableMetadata.getNumaSelector())
        .build();
    return new PreparedAggregateQuery(newQuery, queryResultFormat, translationResult.getMapping());
  }
}
