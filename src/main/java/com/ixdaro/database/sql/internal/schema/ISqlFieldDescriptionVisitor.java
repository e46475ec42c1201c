package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;

import java.util.function.Function;

/**
 * Visitor of the kinds of {@link ISqlFieldDescription}.
 *
 * @param <R> the type of the result of a visit
 */
public interface ISqlFieldDescriptionVisitor<R> {

  /**
   * Visits a field read from a single column.
   *
   * @param description the field
   * @return the result
   */
  R visit(SingleColumnFieldDescription description);

  /**
   * Visits a vector field read from several columns.
   *
   * @param description the field
   * @return the result
   */
  R visit(MultiColumnVectorSqlFieldDescription description);

  /**
   * Visits the column of an unnested vector table.
   *
   * @param column the field
   * @return the result
   */
  R visit(UnnestedVectorColumnFieldDescription column);

  /**
   * Applies the function that matches the kind of the given field.
   *
   * @param field the field
   * @param onSingleColumn applied to a field read from a single column
   * @param onMultiColumn applied to a vector field read from several columns
   * @param onUnnestedVector applied to the column of an unnested vector table
   * @return the result of the applied function
   */
  static <R> R switchOnType(
      final ISqlFieldDescription field,
      final Function<? super SingleColumnFieldDescription, ? extends R> onSingleColumn,
      final Function<? super MultiColumnVectorSqlFieldDescription, ? extends R> onMultiColumn,
      final Function<? super UnnestedVectorColumnFieldDescription, ? extends R> onUnnestedVector) {
    return field.accept(new ISqlFieldDescriptionVisitor<R>() {
      @Override
      public R visit(final SingleColumnFieldDescription description) {
        return onSingleColumn.apply(description);
      }

      @Override
      public R visit(final MultiColumnVectorSqlFieldDescription description) {
        return onMultiColumn.apply(description);
      }

      @Override
      public R visit(final UnnestedVectorColumnFieldDescription column) {
        return onUnnestedVector.apply(column);
      }
    });
  }
}
