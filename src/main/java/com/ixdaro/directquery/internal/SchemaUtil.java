package com.ixdaro.directquery.internal;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.sql.internal.schema.impl.TableTransformationUtil;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Utility class with methods that perform some common tasks on schema components.
 *
 */
public class SchemaUtil {

  private SchemaUtil() {}

  /**
   * Returns the debug representation of a collection of data tables containing only the fields
   * that should not change over time. Useful for building constant output in tests.
   *
   * @param values The values of the data tables to convert to string
   */
  public static String schemaToString(final Collection<IDataTable> values) {
    // The list is printed with List.toString inside the quotes, in the collection's iteration
    // order; only the stable table text is shown.
    return "Schema{"
        + "tables='"
        + values.stream()
            .map(TableTransformationUtil::tableToString)
            .collect(Collectors.toUnmodifiableList())
        + "'}";
  }
}
