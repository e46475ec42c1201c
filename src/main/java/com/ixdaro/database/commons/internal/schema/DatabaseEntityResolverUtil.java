package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.JoinPath;

import java.util.List;

/** Utilities on the entities of a database schema. */
public final class DatabaseEntityResolverUtil {

  private DatabaseEntityResolverUtil() {}

  /**
   * Rewrites the path of a field reached from a table into the path from a table found along the
   * way: the longest start of the joins of the path that leads to the target table is dropped.
   *
   * @param resolver the resolver of the schema
   * @param startTable the table the path starts from
   * @param path the path of the field from the start table
   * @param targetTable the table the rewritten path starts from
   * @return the path of the same field from the target table
   * @throws IllegalArgumentException if the target table is not on the path
   */
  public static FieldPath rewritePath(
      final IDatabaseSchemaEntityResolver resolver,
      final String startTable,
      final FieldPath path,
      final String targetTable) {
    final List<String> joins = path.getPath().asList();
    for (int prefixLength = joins.size(); prefixLength >= 0; prefixLength--) {
      final JoinPath prefix = JoinPath.of(joins.subList(0, prefixLength));
      if (resolver.getTable(startTable, prefix).getName().equals(targetTable)) {
        return new FieldPath(JoinPath.of(joins.subList(prefixLength, joins.size())), path.getField());
      }
    }
    throw new IllegalArgumentException(
        "The table " + targetTable + " is not reached by the path " + path + " from the table " + startTable);
  }
}
