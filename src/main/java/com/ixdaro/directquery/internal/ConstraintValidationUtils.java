package com.ixdaro.directquery.internal;

import static java.lang.String.format;
import static java.util.stream.Collectors.toUnmodifiableList;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.type.FieldType;
import com.ixdaro.util.function.TriFunction;

import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Builds the SQL statements used to validate table constraints, depending on the operators
 * supported by the database and on its quoting type.
 *
 */
public class ConstraintValidationUtils {

  private ConstraintValidationUtils() {}

  // Validate multi-rows vectors

  /**
   * Query returning the keys of the vectors which have missing indexes or which do not start at
   * index 0 or 1.
   *
   * <p>{@code SELECT $keys FROM ( SELECT $keys, MIN($index) AS min_index, MAX($index) AS max_index,
   * COUNT(*) AS n_indexes FROM $table GROUP BY $keys ) AS metrics WHERE (metrics.n_indexes - 1) !=
   * (metrics.max_index - metrics.min_index) OR (metrics.min_index != 0 AND metrics.min_index != 1)
   * ;}
   */
  public static String buildSqlToCheckMissingIndex(
      SqlUnnestedVectorDataTable unnestedVectorDataTable,
      UnaryOperator<String> formatter,
      UnaryOperator<String> quoter) {
    // A vector of n rows with no gap spans max - min = n - 1: indexes 0,1,3 give n = 3 and a span
    // of 3, so the vector is flagged. A repeated index also breaks the equality (0,1,1 gives n = 3
    // and a span of 1). Vectors whose first index is neither 0 nor 1 are flagged as well.
    final String query =
        String.format(
            "SELECT %1$s FROM ( SELECT %1$s, MIN(%2$s) AS min_index, MAX(%2$s) AS max_index, COUNT(*) AS n_indexes FROM %3$s GROUP BY %1$s ) AS metrics WHERE (metrics.n_indexes - 1) != (metrics.max_index - metrics.min_index) OR (metrics.min_index != 0 AND metrics.min_index != 1) ;",
            concatenateAndQuoteColumnNames(getExternalKeyFieldNames(unnestedVectorDataTable), quoter),
            quoter.apply(unnestedVectorDataTable.getIndexColumn().getExternalColumn().getName()),
            unnestedVectorDataTable.getExternalTable().resolveQueryExpression());
    // The formatter gets the whole statement, so it must leave the placeholders already filled in
    // untouched.
    return formatter.apply(query);
  }

  /**
   * Functional interface to create the CASE operator of sql. E.g. the {@code
   * caseOperator.apply(a,b,c)} will return {@code "CASE WHEN a THEN b ELSE c END".}
   */
  public static TriFunction<String, String, String, String> caseOperator() {
    // The three parts are inserted verbatim, with no quoting or parentheses, so callers must pass
    // complete SQL expressions.
    return (condition, trueBranch, falseBranch) ->
        String.format("CASE WHEN %s THEN %s ELSE %s END", condition, trueBranch, falseBranch);
  }

  /**
   * Functional interface to create an IFF like operator with the given function name. E.g. the
   * {@code iffOperation("IFF").apply(a,b,c)} will return {@code "IFF(a, b, c)".}
   */
  public static TriFunction<String, String, String, String> iffOperation(final String functionName) {
    // As with the CASE form, the arguments are inserted verbatim, in the order condition, true
    // branch, false branch.
    return (condition, trueBranch, falseBranch) ->
        String.format("%s(%s, %s, %s)", functionName, condition, trueBranch, falseBranch);
  }

  /**
   * Builds one query per primitive vector column, checking that all null values of each vector are
   * contiguous and at its end. On the query below, we compute the following:
   *
   * <ul>
   *   <li>{@code the min_null_idx}: minimum index on which a column is null in a vector.
   *   <li>{@code the max_val_idx}: maximum index on which a column is valued in a vector.
   * </ul>
   *
   * <p>When both are set, the vector is valid only if the difference between the two is 1.
   *
   * <p>{@code SELECT $keys, min_null_idx, max_val_idx FROM ( SELECT $keys, MIN(IFF($column IS NULL,
   * $index, NULL)) AS min_null_idx, MAX(IFF($column IS NULL, NULL, $index)) AS max_val_idx FROM
   * $table GROUP BY $keys ) AS details WHERE min_null_idx IS NOT NULL AND max_val_idx IS NOT NULL
   * AND min_null_idx - max_val_idx <> 1;}
   */
  public static List<String> buildSqlToCheckNullValuesInMultiRowVectors(
      final SqlUnnestedVectorDataTable unnestedVectorDataTable,
      final UnaryOperator<String> formatter,
      final TriFunction<String, String, String, String> iffOperator,
      final UnaryOperator<String> notNullOperator,
      final UnaryOperator<String> quoter) {
    // Only primitive unnested columns are checked; with none of them no query is built at all.
    final List<String> fieldNames = getExternalPrimitiveFieldNames(unnestedVectorDataTable);
    if (fieldNames.isEmpty()) {
      return List.of();
    }

    final String tableName = unnestedVectorDataTable.getExternalTable().resolveQueryExpression();
    final String indexName =
        unnestedVectorDataTable.getIndexColumn().getExternalColumn().getName();

    // One query per column. MIN and MAX ignore NULL, so min_null_idx is the first null index and
    // max_val_idx the last valued one. Values at 0,1 with nulls at 2,3 give 2 - 1 = 1 and pass; a
    // null at 1 before a value at 2 gives -1 and is flagged. Vectors that are all null or all
    // valued leave one side NULL and are filtered out by the two not-null conditions.
    return fieldNames.stream()
        .map(
            fieldName ->
                format(
                    "SELECT %1$s, min_null_idx, max_val_idx  FROM ( SELECT %1$s, MIN(%3$s) as min_null_idx, MAX(%4$s) as max_val_idx  FROM %2$s  GROUP BY %1$s ) AS details  WHERE  %5$s AND  %6$s AND  min_null_idx - max_val_idx <> 1;",
                    concatenateAndQuoteColumnNames(
                        getExternalKeyFieldNames(unnestedVectorDataTable), quoter),
                    tableName,
                    iffOperator.apply(
                        quoter.apply(fieldName) + " IS NULL", quoter.apply(indexName), "NULL"),
                    iffOperator.apply(
                        quoter.apply(fieldName) + " IS NULL", "NULL", quoter.apply(indexName)),
                    notNullOperator.apply("min_null_idx"),
                    notNullOperator.apply("max_val_idx")))
        .map(formatter)
        .collect(toUnmodifiableList());
  }

  /**
   * Query to check if some keys of the vectors are mapped to more than 1 row for the same index.
   *
   * <p>{@code SELECT $keys, $index AS duplicated_index FROM $table GROUP BY $keys, $index HAVING
   * COUNT($index) > 1 ;}
   */
  public static String buildSqlToCheckDuplicatedKeys(
      final SqlUnnestedVectorDataTable unnestedVectorDataTable,
      final UnaryOperator<String> formatter,
      final UnaryOperator<String> quoter) {
    // COUNT of a column skips NULLs, so rows with a null index never count as duplicates.
    final String query =
        format(
            "SELECT %1$s, %2$s AS duplicated_index FROM %3$s GROUP BY %1$s, %2$s HAVING COUNT(%2$s) > 1 ;",
            concatenateAndQuoteColumnNames(getExternalKeyFieldNames(unnestedVectorDataTable), quoter),
            quoter.apply(unnestedVectorDataTable.getIndexColumn().getExternalColumn().getName()),
            unnestedVectorDataTable.getExternalTable().resolveQueryExpression());
    return formatter.apply(query);
  }

  /**
   * Query returning each distinct start index of the vectors, with the number of vectors starting
   * at it. More than one resulting row means that the vectors do not all start at the same
   * position.
   *
   * <p>{@code SELECT min_index AS distinct_start_index, COUNT(*) AS
   * count_vectors_with_such_starting_index FROM ( SELECT $keys, min_index FROM ( SELECT $keys,
   * MIN($index) AS min_index FROM $table GROUP BY $keys ) AS metrics ) AS DUMMY GROUP BY min_index ;
   * }
   */
  public static String buildSqlToCheckAllVectorsStartAtSamePosition(
      final SqlUnnestedVectorDataTable unnestedVectorDataTable,
      final UnaryOperator<String> formatter,
      final UnaryOperator<String> quoter) {
    // A valid table yields exactly one row, and an empty table yields none; callers must read
    // several rows as the error.
    final String query =
        format(
            "SELECT min_index AS distinct_start_index, COUNT(*) AS count_vectors_with_such_starting_index FROM ( SELECT %1$s, min_index FROM ( SELECT %1$s, MIN(%2$s) AS min_index FROM %3$s GROUP BY %1$s ) AS metrics ) AS DUMMY GROUP BY min_index ;",
            concatenateAndQuoteColumnNames(getExternalKeyFieldNames(unnestedVectorDataTable), quoter),
            quoter.apply(unnestedVectorDataTable.getIndexColumn().getExternalColumn().getName()),
            unnestedVectorDataTable.getExternalTable().resolveQueryExpression());
    return formatter.apply(query);
  }

  // Validate single-rows vectors

  /**
   * Query to check there are no null values in multi-columns vectors of the given table.
   *
   * <p>{@code SELECT $keys FROM $table WHERE $column_1 IS NULL OR $column_2 IS NULL ;}
   */
  public static Optional<String> buildSqlToCheckNullValuesInMultiColumnsVectors(
      final ISqlDataTable table, final UnaryOperator<String> formatter, final UnaryOperator<String> quoter) {
    final List<String> quotedFieldNames =
        getMultiColumnsVectorFieldNames(table).stream().map(quoter).collect(toUnmodifiableList());
    // The separator only goes between names: columns a and b give "a IS NULL OR b", and the
    // trailing " IS NULL" is added below. An empty list yields an empty string.
    final String condition = String.join(" IS NULL OR ", quotedFieldNames);
    if (condition.equals("")) {
      // If the table does not have array columns, no query is sent. The error report will
      // automatically be valid.
      return Optional.empty();
    }
    final String query =
        format(
            "SELECT %1$s FROM %2$s WHERE %3$s ;",
            concatenateAndQuoteColumnNames(getExternalKeyFieldNames(table), quoter),
            table.getExternalTable().resolveQueryExpression(),
            // The join only puts the check between the columns, so it is added for the last one.
            condition + " IS NULL");
    return Optional.of(formatter.apply(query));
  }

  /** Retrieves the field names of the keys, but as named in external table. */
  private static List<String> getExternalKeyFieldNames(final ISqlDataTable sqlTable) {
    // Keys are listed under their external names, in the order returned by getKeyFieldNames.
    return getExternalNames(sqlTable, sqlTable.getKeyFieldNames());
  }

  /**
   * Get all external column names out of an {@link ISqlDataTable} the table and an input list of
   * column names. We get out the corresponding field from the table, we get the associated external
   * column for each field, then we get the name of the external column.
   */
  private static List<String> getExternalNames(
      final ISqlDataTable table, final List<String> columnsNames) {
    // Only the first external column of each field is taken, so for a field mapped to several
    // columns the others are ignored.
    return columnsNames.stream()
        .map(table::getField)
        .map(field -> field.getExternalColumns().get(0))
        .map(IExternalColumn::getName)
        .collect(toUnmodifiableList());
  }

  /**
   * Get the list of column names we must check data on for non-null multi-columns vector fields. It
   * return the column names used in database for each field.
   */
  private static List<String> getMultiColumnsVectorFieldNames(ISqlDataTable table) {
    // Only multi-column vector fields with a primitive inner type are kept, and each contributes
    // all of its external columns.
    return table.getFields().stream()
        .filter(IMultiColumnVectorFieldDescription.class::isInstance)
        .filter(col -> FieldType.resolveArrayInnerType(col.getType()).isPrimitive())
        .flatMap(col -> col.getExternalColumns().stream())
        .map(IExternalColumn::getName)
        .collect(toUnmodifiableList());
  }

  /**
   * Gets all the external names of a primitive column in a unnested vector table. It allows to run
   * all validations tests on these columns for primitives.
   */
  private static List<String> getExternalPrimitiveFieldNames(
      final SqlUnnestedVectorDataTable unnestedVectorDataTable) {
    // The filter uses the unnested column's type, not the vector field's type.
    return unnestedVectorDataTable.getVectorColumns().stream()
        .filter(col -> col.getUnnestedColumn().getType().isPrimitive())
        .map(col -> col.getUnnestedColumn().getExternalColumn().getName())
        .collect(toUnmodifiableList());
  }

  /**
   * Quotes each of the given column names with the provided quoter, and concatenates them into a
   * comma-separated list.
   *
   * <p>E.g. with a quoter surrounding names with ", the names {@code keys} and {@code values} give
   * {@code "keys", "values"}.
   */
  public static String concatenateAndQuoteColumnNames(
      final List<String> columnNames, UnaryOperator<String> quoter) {
    // Names are quoted one by one before joining; an empty list gives an empty string, which would
    // leave a bare SELECT list in the queries above.
    final List<String> quotedColumnNames =
        columnNames.stream().map(quoter).collect(toUnmodifiableList());
    return concatenateSql(quotedColumnNames);
  }

  /**
   * Concatenate all provided column names into one comma-separated list. If there are no fields,
   * returns an empty string.
   *
   * <p>Example: 'keys1, keys2, keys3, keys4'
   */
  private static String concatenateSql(final List<String> toConcatenate) {
    return String.join(", ", toConcatenate);
  }
}
