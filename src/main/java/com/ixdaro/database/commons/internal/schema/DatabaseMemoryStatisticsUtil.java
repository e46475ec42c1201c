package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/** Utilities building the memory statistics of the databases. */
public final class DatabaseMemoryStatisticsUtil {

  private DatabaseMemoryStatisticsUtil() {}

  /**
   * Builds the memory statistics of a database: one child per table of its current schema.
   *
   * @param database the database
   * @param name the name of the statistics
   * @return the statistics
   */
  public static IMemoryStatistic getMemoryStatisticsForDatabase(
      final IInternalDatabase database, final String name) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
        .withName(name)
        .withCreatorClasses(database.getClass())
        .withAttribute("databaseId", database.getId().getId());
    database.getEntityResolver().getSchema().getTables().keySet()
        .forEach(table -> builder.withChild(database.getMemoryStatisticForTable(table)));
    return builder.build();
  }

  /**
   * Adds the memory statistics of the dictionary of a field, tagged with the field.
   *
   * @param builder the builder receiving the statistics
   * @param field the field
   * @param dictionary the dictionary of the field
   */
  public static void appendFieldDictionaryStatistics(
      final IMemoryStatisticBuilder builder, final StoreField field, final IDictionary<?> dictionary) {
    builder.withChild(new DefaultMemoryStatistic.Builder()
        .withName("FieldDictionary")
        .withCreatorClasses(dictionary.getClass())
        .withAttribute("store", field.getStore())
        .withAttribute("field", field.getName())
        .withChild(dictionary.getMemoryStatistic())
        .build());
  }
}
