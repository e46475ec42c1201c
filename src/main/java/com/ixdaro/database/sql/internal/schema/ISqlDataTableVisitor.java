package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

import java.util.function.Function;

/**
 * Visitor of the kinds of {@link ISqlDataTable}.
 *
 * @param <R> the type of the result of a visit
 */
public interface ISqlDataTableVisitor<R> {

  /**
   * Visits a plain table.
   *
   * @param sqlDataTable the table
   * @return the result
   */
  R visit(SqlDataTable sqlDataTable);

  /**
   * Visits an unnested vector table.
   *
   * @param sqlDataTable the table
   * @return the result
   */
  R visit(SqlUnnestedVectorDataTable sqlDataTable);

  /**
   * Applies the function that matches the kind of the given table.
   *
   * @param table the table
   * @param onTable applied to a plain table
   * @param onUnnestedVectorTable applied to an unnested vector table
   * @return the result of the applied function
   */
  static <R> R switchOnType(
      final ISqlDataTable table,
      final Function<? super SqlDataTable, ? extends R> onTable,
      final Function<? super SqlUnnestedVectorDataTable, ? extends R> onUnnestedVectorTable) {
    return table.accept(new ISqlDataTableVisitor<R>() {
      @Override
      public R visit(final SqlDataTable sqlDataTable) {
        return onTable.apply(sqlDataTable);
      }

      @Override
      public R visit(final SqlUnnestedVectorDataTable sqlDataTable) {
        return onUnnestedVectorTable.apply(sqlDataTable);
      }
    });
  }
}
