package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.database.commons.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Compiles condition trees into SQL WHERE fragments for fields reached from the base table.
 * Subclasses supply literal rendering and the string cast for a dialect. Every leaf on a field
 * that can be null is rendered so that SQL's unknown result never leaks out. It becomes FALSE, or
 * TRUE when the value check allows nulls.
 */
public abstract class ASqlConditionCompiler {

  private final static String TRUE = "TRUE";
  private final static String FALSE = "FALSE";

  protected final static String IFNULL = "IFNULL";

  public final void appendConditions(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      SqlQuery query,
      Function<ISqlField, String> fieldSqlWriter) {
    // An always-true condition emits no WHERE clause at all, so the query text is left untouched.
    if (BaseConditions.isTrueCondition(query.getCondition())) {
      return;
    }
    // Leading and trailing spaces let the fragment sit between other clauses without extra
    // separators.
    builder.append(" ")
        .append("WHERE")
        .append(" ");
    appendCondition(builder, query.getCondition(), fieldSqlWriter);
    builder.append(" ");
  }

  protected abstract void addLiteral(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final Object operand);

  public void appendCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final ICondition condition,
      Function<ISqlField, String> fieldSqlWriter
  ) {

    // Only constant conditions are compiled; any other ICondition fails here with a
    // ClassCastException.
    final IConstantCondition constantCondition = (IConstantCondition) condition;
    this.appendConstantCondition(
        builder,
        constantCondition,
        constantCondition.getOperand(),
        fieldSqlWriter
    );

  }

  protected final void appendConstantCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final IBaseCondition condition,
      final Object operand,
      Function<ISqlField, String> fieldSqlWriter) {
    final ImplementationCode code = condition.getImplementationCode();
    switch (code) {
      case TRUE -> {
        // TRUE and FALSE take no fields; ensureFieldsSize rejects a condition that carries any.
        ConditionCompilerUtils.ensureFieldsSize(condition, 0);
        this.appendTrueCondition(builder);
      }
      case FALSE -> {
        ConditionCompilerUtils.ensureFieldsSize(condition, 0);
        this.appendFalseCondition(builder);
      }
      case EQ -> this.appendEqualCondition(builder, condition, operand, fieldSqlWriter);
      case NOT -> {
        ConditionCompilerUtils.ensureSubConditionsSize(condition, 1);
        // NOT wraps exactly one sub-condition, and that is enforced before index 0 is read.
        this.appendNegatedCondition(builder, condition.getSubConditions()[0], fieldSqlWriter);
      }
      case AND -> this.appendChildren(builder, condition.getSubConditions(), "AND", fieldSqlWriter);
      case OR -> this.appendChildren(builder, condition.getSubConditions(), "OR", fieldSqlWriter);
      case IN -> this.appendInCondition(builder, condition, operand, fieldSqlWriter);
      case CONTAINS_IGNORE_CASE -> this.appendContainsIgnoreCaseCondition(
          builder,
          condition,
          operand, fieldSqlWriter
      );
      default -> throw new UnsupportedOperationException("Condition operation not supported: " + code);
    }
  }

  /**
   * Appends a {@link QFS#TRUE} condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   */
  protected void appendTrueCondition(final IExecutableQueryBuilder<? extends IExecutableQuery> builder) {
    builder.append(TRUE);
  }

  /**
   * Appends a {@link QFS#FALSE} condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   */
  protected void appendFalseCondition(final IExecutableQueryBuilder<? extends IExecutableQuery> builder) {
    builder.append(FALSE);
  }

  /**
   * Appends a {@link QFS#EQ} condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   * @param condition The condition to apply.
   * @param operand The operand to match.
   */
  protected void appendEqualCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final IBaseCondition condition,
      final Object operand,
      Function<ISqlField, String> fieldSqlWriter) {
    final FieldPath testedField = this.getTestedField(condition);
    final ISingleColumnFieldDescription field = this.resolveField(testedField);
    final SqlQueryTableField sqlField = this.getSqlField(testedField);
    // A null operand cannot use "=" because "x = NULL" is never true in SQL. It becomes "x IS
    // NULL", or a plain FALSE when the field can never hold null.
    if (operand == null) {
      if (this.canFieldBeNull(field, testedField)) {
        this.appendNullEquality(builder, sqlField, fieldSqlWriter);
      } else {
        this.appendFalseCondition(builder);
      }
    } else if (this.canFieldBeNull(field, testedField)) {
      if (ConditionCompilerUtils.needNullCheck(field, operand)) {
        this.appendEqualityWithNullCheck(builder, sqlField, operand, fieldSqlWriter);
      } else {
        this.appendEqualityWithFalseWrap(builder, sqlField, operand, fieldSqlWriter);
      }
    } else {
      // Only a field that can never be null gets the bare comparison.
      this.appendEquality(builder, sqlField, operand, fieldSqlWriter);
    }
  }

  /**
   * Appends a {@link QFS#CONTAINS_IGNORE_CASE} condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   * @param condition The condition to apply.
   * @param operand The operand to match.
   */
  protected void appendContainsIgnoreCaseCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final IBaseCondition condition,
      final Object operand,
      Function<ISqlField, String> fieldSqlWriter) {
    final FieldPath testedField = this.getTestedField(condition);
    final ISingleColumnFieldDescription fieldDescription = this.resolveField(testedField);
    final SqlQueryTableField sqlField = this.getSqlField(testedField);
    // Same null handling as the equality case, applied to the LIKE comparison.
    if (operand == null) {
      if (this.canFieldBeNull(fieldDescription, testedField)) {
        this.appendNullEquality(builder, sqlField, fieldSqlWriter);
      } else {
        this.appendFalseCondition(builder);
      }
    } else if (this.canFieldBeNull(fieldDescription, testedField)) {
      if (ConditionCompilerUtils.needNullCheck(fieldDescription, operand)) {
        this.appendContainsIgnoreCaseWithNullCheck(builder, sqlField, operand, fieldDescription, fieldSqlWriter);
      } else {
        this.appendContainsIgnoreCaseWithFalseWrap(builder, sqlField, operand, fieldDescription, fieldSqlWriter);
      }
    } else {
      this.appendContainsIgnoreCase(builder, sqlField, operand, fieldDescription, fieldSqlWriter);
    }
  }

  private FieldPath getTestedField(final ICondition condition) {
    // Leaf conditions must name exactly one field, and only that first path is used.
    ConditionCompilerUtils.ensureFieldsSize(condition, 1);
    return condition.getFieldPaths().get(0);
  }

  /**
   * Appends an equality ({@code =}) condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The value to compare.
   */
  protected final void appendEquality(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                      final SqlQueryTableField sqlField,
                                      final Object operand,
                                      Function<ISqlField, String> fieldSqlWriter) {
    builder.append(fieldSqlWriter.apply(sqlField))
        .append(" ")
        .append("=")
        .append(" ");
    // Literal formatting and quoting are left to the dialect-specific addLiteral.
    this.addLiteral(builder, operand);
  }

  /**
   * Appends an equality ({@code =}) condition to the SQL statement, wrapped so that a null result becomes false.
   *
   * @param builder The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The value to compare.
   */
  protected void appendEqualityWithFalseWrap(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                             final SqlQueryTableField sqlField,
                                             final Object operand,
                                             Function<ISqlField, String> fieldSqlWriter) {
    // Renders IFNULL(x = v, FALSE), so a null field yields FALSE instead of unknown. The function
    // name comes from ifNullFunction so dialects can swap it.
    builder.append(this.ifNullFunction())
        .append("(");
    this.appendEquality(builder, sqlField, operand, fieldSqlWriter);
    builder.append(", ");
    this.appendFalseCondition(builder);
    builder.append(")");
  }

  /**
   * Appends an equality ({@code =}) condition to the SQL statement, combined with a null check.
   *
   * @param builder The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The value to compare.
   */
  protected void appendEqualityWithNullCheck(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                             final SqlQueryTableField sqlField,
                                             final Object operand,
                                             Function<ISqlField, String> fieldSqlWriter) {
    // The parentheses keep the OR from mixing with a surrounding AND. Example: (x = 5 OR x IS
    // NULL).
    builder.append("(");
    this.appendEquality(builder, sqlField, operand, fieldSqlWriter);
    builder.append(" ").append("OR").append(" ");
    this.appendNullEquality(builder, sqlField, fieldSqlWriter);
    builder.append(")");
  }


  /**
   * Appends a null check equality ({@code IS NULL}) condition to the SQL statement.
   *
   * @param builder   The SQL query builder.
   * @param sqlField The name of the field to test against.
   */
  protected final void appendNullEquality(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                          final SqlQueryTableField sqlField,
                                          Function<ISqlField, String> fieldSqlWriter) {
    builder.append(fieldSqlWriter.apply(sqlField))
        .append(" ")
        .append("IS NULL");
  }

  /**
   * Appends a {@link QFS#CONTAINS_IGNORE_CASE} condition to the SQL statement.
   *
   * @param builder   The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The operand to match.
   * @param fieldDescription The field to test against.
   */
  protected void appendContainsIgnoreCase(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                          final ISqlField sqlField,
                                          final Object operand,
                                          final ISingleColumnFieldDescription fieldDescription,
                                          Function<ISqlField, String> fieldSqlWriter) {

    //Numeric fields are explicitly cast to String
    final String wrappedField = switch (fieldDescription.getType().getContentType()) {
      // String columns are compared as they are; LONG and INTEGER are cast to text first so LIKE
      // can run on them. Any other content type is rejected.
      case STRING -> fieldSqlWriter.apply(sqlField);
      case LONG, INTEGER -> this.wrapFieldWithExplicitCastToString(fieldSqlWriter.apply(sqlField));
      default -> throw ConditionCompilerUtils.getContainsConditionNotAllowed(fieldDescription.getName(),
          fieldDescription.getType().getContentType()
      );
    };

    // UPPER is applied to both the column and the pattern, so the match ignores case on both
    // sides. Example: UPPER(x) LIKE UPPER('%ab%').
    builder.append("UPPER")
        .append("(")
        .append(wrappedField)
        .append(")")
        .append(" ")
        .append("LIKE")
        .append(" ")
        .append("UPPER") //for each value not just for the field
        .append("(");
    this.appendLiteralForContainsIgnoreCase(builder, operand);
    builder.append(")");
  }

  protected void appendLiteralForContainsIgnoreCase(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      Object operand) {
    // The operand is escaped before the surrounding % are added, so only those two act as
    // wildcards. This turns the comparison into a substring match.
    this.addLiteral(builder, "%" + escapeOperandForLikeOperator(operand) + "%");
  }

  /**
   * Each character returned by getLikeWildcardCharacters is prefixed with a backslash. For a
   * wildcard w, the operand "awb" becomes "a\wb". The operand must be non-null; callers only reach
   * here after the null branch.
   */
  protected String escapeOperandForLikeOperator(final Object operand) {
    String operandAsString = operand.toString();
    for (final String c : this.getLikeWildcardCharacters()) {
      operandAsString = operandAsString.replace(c, "\\" + c);
    }
    return operandAsString;
  }

  /**
   * Overridable so a dialect can escape a different set of LIKE wildcards.
   */
  protected List<String> getLikeWildcardCharacters() {
    return SqlGenerationUtil.WILDCARD_CHARACTERS;
  }

  /**
   * Wraps a field with an explicit cast to String.
   *
   * @param fieldSql The field content.
   * @return The field
   */
  protected abstract String wrapFieldWithExplicitCastToString(String fieldSql);

  /**
   * Appends a {@link QFS#CONTAINS_IGNORE_CASE} condition to the SQL statement, wrapped so that a null result
   * becomes false.
   *
   * @param builder    The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The operand to match.
   * @param fieldDescription The field to test against.
   */
  protected void appendContainsIgnoreCaseWithFalseWrap(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                                       final ISqlField sqlField,
                                                       final Object operand,
                                                       final ISingleColumnFieldDescription fieldDescription,
                                                       Function<ISqlField, String> fieldSqlWriter) {
    builder.append(this.ifNullFunction()).append("(");
    this.appendContainsIgnoreCase(builder, sqlField, operand, fieldDescription, fieldSqlWriter);
    builder.append(", ");
    this.appendFalseCondition(builder);
    builder.append(")");
  }

  /**
   * Appends a {@link QFS#CONTAINS_IGNORE_CASE} condition to the SQL statement, combined with a null check.
   *
   * @param builder   The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param operand The operand to match.
   * @param fieldDescription The field to test against.
   */
  protected void appendContainsIgnoreCaseWithNullCheck(final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
                                                       final SqlQueryTableField sqlField,
                                                       final Object operand,
                                                       final ISingleColumnFieldDescription fieldDescription,
                                                       Function<ISqlField, String> fieldSqlWriter) {
    builder.append("(");
    this.appendContainsIgnoreCase(builder, sqlField, operand, fieldDescription, fieldSqlWriter);
    builder.append(" ").append("OR").append(" ");
    this.appendNullEquality(builder, sqlField, fieldSqlWriter);
    builder.append(")");
  }

  /**
   * Appends a {@link QFS#NOT} condition to the SQL statement.
   *
   * @param builder   The SQL query builder.
   * @param condition The sub condition to negate.
   */
  protected final void appendNegatedCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final ICondition condition,
      Function<ISqlField, String> fieldSqlWriter) {
    // The parentheses keep the whole sub-condition under the NOT, whatever operators it contains.
    builder.append("NOT ")
        .append("(");
    this.appendCondition(builder, condition, fieldSqlWriter);
    builder.append(")");
  }

  /**
   * Appends a {@link QFS#IN} condition to the SQL statement.
   *
   * @param builder The SQL query builder.
   * @param condition The tested field.
   * @param operand The tested values.
   */
  protected final void appendInCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final IBaseCondition condition,
      final Object operand,
      Function<ISqlField, String> fieldSqlWriter) {
    final Collection<?> values = ConditionCompilerUtils.ensureInOperandIsCollection(operand);
    // Nulls are dropped from the IN list because "x IN (NULL)" never matches. Null matching is
    // expressed separately with IS NULL.
    final Collection<?> nonNullCollection = values.stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableList());
    final FieldPath testedField = getTestedField(condition);
    final ISingleColumnFieldDescription field = this.resolveField(testedField);
    final SqlQueryTableField sqlField = this.getSqlField(testedField);
    // An empty value list matches nothing, so it compiles to FALSE rather than an empty "IN ()".
    if (values.isEmpty()) {
      this.appendFalseCondition(builder);
    } else if (nonNullCollection.isEmpty()) {
      // There were only null values
      if (canFieldBeNull(field, testedField)) {
        this.appendNullEquality(builder, sqlField, fieldSqlWriter);
      } else {
        this.appendFalseCondition(builder);
      }
    } else if (canFieldBeNull(field, testedField)) {
      // needNullCheck is given the full list, including nulls. The IN list itself only receives
      // the non-null values.
      if (ConditionCompilerUtils.needNullCheck(field, values)) {
        this.appendInConditionWithNullCheck(builder, sqlField, nonNullCollection, fieldSqlWriter);
      } else {
        this.appendInConditionWithFalseWrap(builder, sqlField, nonNullCollection, fieldSqlWriter);
      }
    } else {
      this.appendStandardInCondition(builder, sqlField, nonNullCollection, fieldSqlWriter);
    }
  }

  /**
   * Appends a {@link QFS#IN} condition to the SQL statement.
   *
   * @param builder   The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param values The tested values.
   */
  protected void appendStandardInCondition(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final ISqlField sqlField,
      final Collection<?> values,
      Function<ISqlField, String> fieldSqlWriter) {
    builder.append(fieldSqlWriter.apply(sqlField))
        .append(" IN ")
        .append("(");
    // Copied to a list for indexed access. List.copyOf rejects null elements, which is one reason
    // nulls are filtered out before this call.
    final List<?> v = List.copyOf(values);
    for (int i = 0; i < v.size(); i++) {
      // A comma separates values; none goes before the first. Example: x IN (1,2,3).
      if (i > 0) {
        builder.append(",");
      }
      this.addLiteral(builder, v.get(i));
    }
    builder.append(")");
  }

  /**
   * Appends a {@link QFS#IN} condition to the SQL statement, wrapped so that a null result becomes false.
   *
   * @param builder The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param values The tested values.
   */
  protected void appendInConditionWithFalseWrap(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final ISqlField sqlField,
      final Collection<?> values,
      Function<ISqlField, String> fieldSqlWriter) {
    builder.append(this.ifNullFunction()).append("(");
    this.appendStandardInCondition(builder, sqlField, values, fieldSqlWriter);
    builder.append(", ");
    this.appendFalseCondition(builder);
    builder.append(")");
  }

  /**
   * Appends a {@link QFS#IN} condition to the SQL statement, combined with a null check.
   *
   * @param builder The SQL query builder.
   * @param sqlField The name of the field to test against.
   * @param values The tested values.
   */
  protected void appendInConditionWithNullCheck(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final SqlQueryTableField sqlField,
      final Collection<?> values,
      Function<ISqlField, String> fieldSqlWriter) {
    builder.append("(");
    this.appendStandardInCondition(builder, sqlField, values, fieldSqlWriter);
    builder.append(" ").append("OR").append(" ");
    this.appendNullEquality(builder, sqlField, fieldSqlWriter);
    builder.append(")");
  }

  /**
   * Defines the function used to replace a null result with a default value.
   *
   * @return The name of the null handling method of the SQL database
   */
  protected String ifNullFunction() {
    // Default null-replacement function; subclasses override it for dialects that name it
    // differently.
    return IFNULL;
  }

  /**
   * Appends a {@link QFS#AND} or {@link QFS#OR} condition to the SQL statement.
   *
   * @param builder     The SQL query builder.
   * @param children The sub conditions to apply.
   * @param separator The separator to use between the sub conditions.
   */
  protected final void appendChildren(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
      final ICondition[] children,
      final String separator,
      Function<ISqlField, String> fieldSqlWriter) {
    // Children are always parenthesized so nested AND/OR keep their grouping. Example: (a = 1 OR
    // (b = 2 AND c = 3)).
    builder.append("(");
    for (int i = 0; i < children.length; i++) {
      this.appendCondition(builder, children[i], fieldSqlWriter);
      if (i != children.length - 1) {
        builder.append(" ")
            .append(separator)
            .append(" ");
      }
    }
    builder.append(")");
  }

  /**
   * Determines whether a field can be {@code null} or not.
   *
   * @param fieldDescription The description of the field.
   * @param fieldPath The path of the field.
   * @return {@code true} if it can be {@code null}, {@code false} otherwise.
   */
  protected final boolean canFieldBeNull(final ISqlFieldDescription fieldDescription, final FieldPath fieldPath) {
    // A field reached through a non-empty path is treated as nullable, whatever its column
    // declares. A base-table field is nullable only if its column is.
    return this.isExternalTypeNullable(fieldDescription) || !this.isFieldInBaseTable(fieldPath);
  }

  /**
   * Determines whether a field path is relative to the base table.
   *
   * @param fieldPath The path of the field.
   * @return {@code true} if the field belongs to the base table, {@code false} otherwise.
   */
  protected final boolean isFieldInBaseTable(final FieldPath fieldPath) {
    // An empty path means the field belongs directly to the base table.
    return fieldPath.getPath().isEmpty();
  }

  /**
   * Determines whether an external type is nullable or not.
   *
   * @param fieldDescription The field to get the external column from.
   * @return {@code true} if it is nullable, {@code false} otherwise.
   */
  protected final boolean isExternalTypeNullable(ISqlFieldDescription fieldDescription) {
    // Only the first external column is consulted, matching the single-column fields used by the
    // compiler.
    return fieldDescription.getExternalColumns().get(0).isNullable();
  }

  /**
   * Resolves a field against the active schema.
   *
   * @param field The field path to resolve.
   * @return The resolved field.
   */
  protected final ISingleColumnFieldDescription resolveField(final FieldPath field) {
    // Paths are resolved relative to the base table; composite fields are rejected because a
    // condition needs one column.
    final ReachableField reachableField = new ReachableField(this.baseTableName, field);
    final ISqlFieldDescription tableField = this.entityResolver.getField(reachableField);
    if (tableField instanceof ISingleColumnFieldDescription singleColumnFieldDescription) {
      return singleColumnFieldDescription;
    }
    else {
      throw new IllegalStateException("Cannot apply condition on a composite field");
    }
  }

  protected final SqlQueryTableField getSqlField(final FieldPath field) {
    ReachableField reachableField = new ReachableField(this.baseTableName, field);
    List<SqlQueryTableField> sqlFields = SqlGenerationUtil.getSqlField(reachableField, entityResolver);
    // A condition field must map to exactly one SQL field; zero or several is an error that lists
    // what was found.
    if (sqlFields.size() == 1) {
      return sqlFields.get(0);
    }
    else {
      throw new IllegalStateException("Error resolving " + field + " to SQL: got " + sqlFields);
    }
  }

  /**
   * This methods retrieves a map from SQL fields to their related necessary conditions. A necessary condition is
   * a condition on a single field that is the only one on this field among the top-level conjunction.
   *
   * @param condition the initial condition
   * @return a map of the necessary conditions
   */
  public Map<SqlQueryTableField, IConstantCondition> retrieveNecessaryConditions(
      ICondition condition) {

    // A null value marks a field constrained more than once. Those entries must be filtered out
    // before Collectors.toMap, which throws on null values.
    Map<SqlQueryTableField, IConstantCondition> result = new HashMap<>();
    addNecessaryConditions(condition, result);

    // remove fields with no filters
    return result.entrySet().stream()
        .filter(e -> e.getValue() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * This method adds conditions from the given condition to the conditions, if they are unique,
   * or transforms their value in the conditions to null if a new conditions has the same
   * field.
   *
   * @param condition the condition to add to the current conditions
   * @param necessaryConditions the conditions to add the new conditions to
   */
  private void addNecessaryConditions(
      ICondition condition,
      Map<SqlQueryTableField, IConstantCondition> necessaryConditions
  ) {

    // Only top-level ANDs are descended into, since every conjunct there must hold. Anything under
    // OR or NOT is treated as a whole leaf. Conditions that are not constant conditions are
    // ignored.
    if (condition instanceof IConstantCondition constantCondition) {
      if (constantCondition.getImplementationCode().equals(ImplementationCode.AND)) {
        // Nested conditions are relevant so let's add them to the necessary conditions map
        for (ICondition subCondition : constantCondition.getSubConditions()) {
          addNecessaryConditions(subCondition, necessaryConditions);
        }
      } else {
        addConditionIfNecessary(constantCondition, necessaryConditions);
      }
    }
  }

  private void addConditionIfNecessary(
      ICondition subCondition, Map<SqlQueryTableField, IConstantCondition> currentConditions
  ) {
    // Only conditions on exactly one field can be keyed by that field.
    if (subCondition instanceof IConstantCondition constantCondition
        && subCondition.getFieldPaths().size() == 1) {
      // The condition is pertinent
      SqlQueryTableField sqlField = this.getSqlField(getTestedField(constantCondition));
      // A second condition on the same field sets the entry to null, and later ones keep it null.
      // Example: a = 1 AND a = 2 AND b = 3 yields only the entry for b.
      if (currentConditions.containsKey(sqlField)) {
        currentConditions.put(sqlField, null);
      } else {
        currentConditions.put(sqlField, constantCondition);
      }
    }
  }

  /**
   * Name of the table from which every FieldPath in a condition is resolved.
   */
  private final String baseTableName;

  protected final SqlDatabaseEntityResolver entityResolver;

  protected ASqlConditionCompiler(
      final String baseTableName, SqlDatabaseEntityResolver entityResolver) {
    this.baseTableName = baseTableName;
    this.entityResolver = entityResolver;
  }

  /**
   * Return the name of the table considered as the "base" of the condition.
   *
   * @return The name of the base table.
   */
  public String getBaseTableName() {
    return this.baseTableName;
  }

}
