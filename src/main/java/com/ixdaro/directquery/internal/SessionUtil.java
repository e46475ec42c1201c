/*
 * Registers a user-defined SQL aggregation function as a plugin value, so later queries can turn
 * it into SQL aggregation elements. `registerSqlAggregationFunction` wraps the caller's key, input
 * count, expression providers and output type codes in an anonymous `ASqlAggregationFunction`,
 * then adds it to the plugin that `Registry` returns for the given class. When that function
 * creates an aggregation, it checks the number of input fields and delegates to
 * `createSqlAggregation`. That aggregation emits one SQL element per expression provider and
 * combines the resulting columns into one reader. Providers and output types are matched by index,
 * so both lists must share length and order.
 */
package com.ixdaro.directquery.internal;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.ASqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.impl.ASqlAggregation;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Static utility methods for sessions. */
public final class SessionUtil {

  private SessionUtil() {
    // Utility class, should not be instantiated
  }

  /**
   * Each provider receives the SQL text of all aggregated fields and returns one SQL expression.
   * The entry at the same index in `outputTypes` is the type code of that expression's result.
   * Nothing is validated here: the field count and the list sizes are only checked when an
   * aggregation is created.
   */
  public static <T extends IPluginValue & ISqlAggregationFunction>
      void registerSqlAggregationFunction(
          Class<T> pluginClass,
          String pluginKey,
          int numberInputs,
          List<Function<List<String>, String>> sqlExpressionProviders,
          List<Integer> outputTypes) {

    T aggregationFunction =
        (T)
            new ASqlAggregationFunction() {

              @Override
              public ISqlAggregation createAggregation(
                  List<ISqlFieldDescription> fields, IFieldType outputType) {
                // The count is checked on each creation; for example, with `numberInputs` 2 and
                // three fields the message ends with "must have 2 fields, but found 3.".
                if (fields.size() != numberInputs) {
                  throw new IllegalArgumentException(
                      "UDAF with key "
                          + pluginKey
                          + " must have "
                          + numberInputs
                          + " fields, but found "
                          + fields.size()
                          + ".");
                }
                // The field descriptions are only counted, not forwarded; the actual SQL fields
                // arrive later through `getSqlAggregationElements`. The requested `outputType`
                // becomes the aggregation's overall type, while each element's type comes from
                // `outputTypes`.
                return SessionUtil.createSqlAggregation(
                    outputType, sqlExpressionProviders, outputTypes);
              }

              @Override
              public String key() {
                return pluginKey;
              }
            };

    Registry.getPlugin(pluginClass).add(aggregationFunction);
  }

  private static ISqlAggregation createSqlAggregation(
      IFieldType outputType,
      List<Function<List<String>, String>> sqlExpressionProviders,
      List<Integer> outputTypes) {
    // The conversion is done once per aggregation, and the resulting unmodifiable list is shared
    // by every element and by the result reader.
    final List<IFieldType> fieldTypes =
        outputTypes.stream()
            .map(FieldType::getEquivalentFieldType)
            .collect(Collectors.toUnmodifiableList());

    // A size mismatch is therefore reported when a query creates the aggregation, not at
    // registration.
    if (sqlExpressionProviders.size() != outputTypes.size()) {
      throw new IllegalArgumentException(
          "The number of sql expression providers and output types should match");
    }

    return new ASqlAggregation(outputType) {
      @Override
      public List<SqlAggregationElement> getSqlAggregationElements(
          List<SqlQueryTableField> sqlFields) {
        // Element i pairs `fieldTypes` i with provider i, and every element receives all SQL
        // fields. For example, with providers p0 and p1 over fields a and b, element 1 appends p1
        // applied to the SQL of a and b, rendered by the appender's generator, in field order.
        return IntStream.range(0, sqlExpressionProviders.size())
            .mapToObj(
                i ->
                    new SqlAggregationElement(
                        fieldTypes.get(i),
                        sqlFields,
                        (fields, appender) ->
                            appender.appendSql(
                                sqlExpressionProviders
                                    .get(i)
                                    .apply(
                                        fields.stream()
                                            .map(appender.getSqlGenerator()::toSql)
                                            .collect(Collectors.toUnmodifiableList())))))
            .collect(Collectors.toUnmodifiableList());
      }

      @Override
      public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
        // The query must return one column per provider, in provider order; the count is checked
        // before the columns are combined into one reader typed by `fieldTypes`.
        AggregationUtil.ensureResultingColumnCount(columns, sqlExpressionProviders.size());
        return AggregationUdafUtil.createUdafReader(columns, fieldTypes);
      }
    };
  }
}
