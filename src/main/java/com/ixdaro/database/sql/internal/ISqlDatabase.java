package com.ixdaro.database.sql.internal;

import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryDomainObserver;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.ImpactType;
import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Set;

/**
 * A database whose data lies in an external SQL database.
 */
public interface ISqlDatabase
    extends IAlterableDatabase, IDatabaseWithSqlGenerator, IDictionaryDomainObserver {

  @Override
  ISqlVersionAccessor<?> getVersionAccessor();

  @Override
  ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater> schemaTransactionManager();

  /**
   * @return the streamer of the data of the database
   */
  SqlDataStreamer getDataStreamer();

  /**
   * @return the provider of the dictionaries of the dictionarized fields
   */
  IDomainDictionaryProvider getDictionaryProvider();

  /**
   * @return the resolver of the entities of the schema of the head of the master branch
   */
  default SqlDatabaseEntityResolver getEntityResolver() {
    return getVersionAccessor().getMasterHead().getEntityResolver();
  }

  /**
   * Checks a change of the dictionaries of the domain of a database against its schema: the
   * dictionary of a dictionarized field of the schema cannot be deleted.
   *
   * @param localResult the change of the dictionaries
   * @param schema the schema of the database
   * @param dictionaryProvider the provider of the dictionaries of the database
   * @throws IxdaRoRuntimeException if the dictionary of a field was deleted
   */
  static void onDictionaryUpdate(
      final LocalDictionaryTransactionResult localResult,
      final SqlDataSchema schema,
      final IDomainDictionaryProvider dictionaryProvider) {
    for (final ISqlDataTable table : schema.getTables().values()) {
      for (final ISqlFieldDescription field : table.getFields()) {
        final IApplicationDictionaryProvider.IDomainDictionaryKey key = field.getDictionaryKey();
        final Set<ImpactType> impacts = key == null ? null : localResult.getImpactData().get(key);
        if (impacts != null
            && impacts.contains(ImpactType.DELETED)
            && dictionaryProvider.getDictionary(key).isEmpty()) {
          throw new IxdaRoRuntimeException(
              "The dictionary of the field " + field.getName() + " of " + table.getName() + " was deleted");
        }
      }
    }
  }
}
