package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Support of the deprecated way of designating a field by a single expression: the joins then the
 * field name, separated by {@link #PATH_SEPARATOR}.
 */
public final class DeprecatedDatabaseApi {

  /** Separator of the elements of a field expression. */
  public static final String PATH_SEPARATOR = "/";

  /** Regular expression matching {@link #PATH_SEPARATOR}. */
  public static final String PATH_SPLIT_PATTERN = Pattern.quote(PATH_SEPARATOR);

  private DeprecatedDatabaseApi() {}

  /**
   * Returns the expression of a field path.
   *
   * @param path the field path
   * @return the joins then the field name, separated by {@link #PATH_SEPARATOR}
   */
  public static String getExpression(final FieldPath path) {
    return String.join(PATH_SEPARATOR, path.toList());
  }

  /**
   * Returns the expression of the path of a selected field.
   *
   * @param field the selected field
   * @return the expression of its field path
   */
  public static String getExpression(final AliasedField field) {
    return getExpression(field.getFieldPath());
  }

  /**
   * Parses a field expression.
   *
   * @param expression the expression
   * @return the field path
   */
  public static FieldPath toPath(final String expression) {
    return FieldPath.of(expression.split(PATH_SPLIT_PATTERN, -1));
  }

  /**
   * Converts field expressions into selected fields, each aliased by its expression.
   *
   * @param expressions the field expressions
   * @return the selected fields
   */
  public static List<AliasedField> convert(final List<String> expressions) {
    return expressions.stream()
        .map(expression -> AliasedField.create(expression, toPath(expression)))
        .collect(Collectors.toList());
  }

  /**
   * Creates the field reached from a base table through a field expression.
   *
   * @param baseTable the base table
   * @param expression the field expression
   * @return the reachable field
   */
  public static ReachableField createReachableFieldFrom(final String baseTable, final String expression) {
    return new ReachableField(baseTable, toPath(expression));
  }
}
