package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the formats of the results of queries on a SQL database.
 */
public class SqlSchemaHelper {

  private SqlSchemaHelper() {}

  /**
   * Builds the format of the result of a query, with the dictionaries of its dictionarized fields.
   *
   * @param fields the selected fields
   * @param baseTable the base table of the query
   * @param version the version the query reads, holding the dictionaries
   * @param entityResolver the resolver of the entities of the schema
   * @return the format of the result
   */
  public static QueryResultFormat getQueryResultFormat(
      final List<AliasedField> fields,
      final String baseTable,
      final ASqlDataVersion version,
      final SqlDatabaseEntityResolver entityResolver) {
    final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();
    for (final AliasedField field : fields) {
      final ReachableField reachableField = new ReachableField(baseTable, field.getFieldPath());
      if (entityResolver.getField(reachableField).isDictionarized()) {
        version.resolveDictionary(reachableField)
            .ifPresent(dictionary -> dictionaries.put(field.getAlias(), dictionary));
      }
    }
    return QueryResultFormat.fromPlainFormat(
        SchemaHelper.getRecordFormat(fields, baseTable, entityResolver), dictionaries);
  }

  /**
   * Builds the record format of the result of a SQL query, its fields named after the selected
   * fields of its model.
   *
   * @param fieldTypes the type of each selected field, in order
   * @param resultModel the model of the result
   * @return the record format
   */
  public static IRecordFormat getRecordFormat(
      final List<IFieldType> fieldTypes, final SqlResultModel resultModel) {
    return SchemaHelper.getRecordFormat(
        fieldTypes,
        resultModel.getSelectionFields()
            .stream()
            .map(SqlResolvedSelectionField::getFieldAlias)
            .collect(Collectors.toUnmodifiableList()));
  }
}
