package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Utility class that simplifies the management of {@link ICondition ICondition} s
 * generated for the {@link JustInTimeAggregateProviderBase JIT provider}.
 */
public class JustInTimeConditions {

  private JustInTimeConditions() {

  }

  /**
   * @param condition The condition to be checked.
   * @return <code>true</code> if the argument is a {@link ICondition} representing the constant
   * {@link Boolean#FALSE}; <code>false</code> otherwise.
   */
  public static boolean isFalse(ICondition condition) {
    // Only IBaseCondition instances can be recognised as the constant. Any other implementation
    // reports false here, even if it can never match.
    return condition instanceof IBaseCondition
        && ((IBaseCondition) condition).getImplementationCode() == ImplementationCode.FALSE;
  }

  /**
   * @param condition The condition to be checked.
   * @return <code>true</code> if the argument is a {@link ICondition} representing the constant
   * {@link Boolean#TRUE}; <code>false</code> otherwise.
   */
  public static boolean isTrue(ICondition condition) {
    return condition instanceof IBaseCondition
        && ((IBaseCondition) condition).getImplementationCode() == ImplementationCode.TRUE;
  }

  /**
   * Compiles a {@link ICondition} object representing the cube filter into a {@link ICondition}
   * compatible with database queries.
   *
   * @param condition The cube filter to be compiled.
   * @param selectedFields A list of fields defining the universe of the database query: all fields
   *                       used in the condition must be present in this list, or an exception will
   *                       be thrown.
   * @return The compiled version of the cube filter.
   */
  public static ICondition compileCondition(
      final com.syvirel.fwk.filtering.ICondition condition,
      final List<AliasedField> selectedFields) {
    // Aliases must be unique: toUnmodifiableMap throws IllegalStateException on a duplicate alias.
    final Map<String, FieldPath> fieldExpressions = selectedFields
        .stream()
        .collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, AliasedField::getFieldPath));
    // The top-level condition has no field yet; a sub-condition must supply one before any
    // matching condition is reached.
    return compileCondition(null, condition, fieldExpressions);

  }

  private static ICondition compileCondition(
      final FieldPath field,
      final com.syvirel.fwk.filtering.ICondition condition,
      final Map<String, FieldPath> aliasToPath) {
    // A null condition means no filter and becomes TRUE.
    if (condition == null) {
      return BaseConditions.TRUE;
    } else if (condition instanceof ILogicalCondition) {
      return compileLogicalCondition(field, (ILogicalCondition) condition, aliasToPath);
    } else if (condition instanceof ISubCondition) {
      return compileSubCondition((ISubCondition) condition, aliasToPath);
    } else if (condition instanceof IMatchingCondition) {
      return compileMatchingCondition(field, (IMatchingCondition) condition);
    } else {
      throw new IxdaRoRuntimeException("Unexpected condition: " + condition);
    }
  }

  /**
   * The alias is the first property of the accessor chain. An alias missing from the map gives a
   * null field, which the matching step rejects.
   */
  private static ICondition compileSubCondition(
      final ISubCondition condition,
      final  Map<String, FieldPath> aliasToPath) {

    // Get field name
    final IAccessor accessor = condition.getAccessor();
    if (accessor instanceof ISingleAccessor) {
      final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
      final String alias = ((IProperty) singleAccessor.getProperty().getPropertyChain().get(0)).getName();
      final FieldPath fieldPath = aliasToPath.get(alias);

      // The resolved field is passed down, so nested logical and matching conditions all apply to
      // this field.
      return compileCondition(fieldPath, condition.getCondition(), aliasToPath);
    } else {
      throw new UnsupportedOperationException(
          "JIT conditions do not support MultipleAccessors: " + condition
      );
    }
  }

  /**
   * The field is forwarded unchanged, so every operand refers to the same field as the enclosing
   * sub-condition.
   */
  private static ICondition compileLogicalCondition(
      final FieldPath field,
      final ILogicalCondition condition,
      final  Map<String, FieldPath> aliasToPath) {

    // Get sub-conditions
    final com.syvirel.fwk.filtering.ICondition[] subConditions = condition.getConditions();
    // Null operands mean the condition does not restrict anything, so it becomes TRUE.
    if (subConditions == null) {
      return BaseConditions.TRUE;
    }

    // Compile all sub-conditions
    final int numSubConditions = subConditions.length;
    final ICondition[] compiledSubConditions = new ICondition[numSubConditions];
    for (int i = 0; i < numSubConditions; i++) {
      compiledSubConditions[i] = compileCondition(field, subConditions[i], aliasToPath);
    }

    // Get type
    String pluginKey = condition.getType();
    switch (pluginKey) {
      case "AND":
        return BaseConditions.and(compiledSubConditions);
      case "OR":
        return BaseConditions.or(compiledSubConditions);
      // NOT takes the first compiled operand only.
      case "NOT":
        return BaseConditions.not(compiledSubConditions[0]);
      default:
        throw new IllegalArgumentException("Unknown logical condition: " + pluginKey);
    }
  }

  private static ICondition compileMatchingCondition(
      final FieldPath field,
      final IMatchingCondition condition) {
    // A matching condition is meaningful only below a sub-condition that resolved its field; at
    // top level, or with an unknown alias, this throws.
    if (field == null) {
      throw new NullPointerException("Field cannot be null");
    }

    // Get type
    String pluginKey = condition.getType();
    switch (pluginKey) {
      case "EQUAL":
        return BaseConditions.equal(field, condition.getMatchingParameter());
      case "IN":
        // IN expects a Collection parameter and LIKE expects a Pattern, whose source string is
        // passed on. Another type throws ClassCastException.
        return BaseConditions.in(field, (Collection<?>) condition.getMatchingParameter());
      case "LIKE":
        return BaseConditions.like(
            field,
            ((Pattern) condition.getMatchingParameter()).pattern()
        );
      case "GREATER":
        return BaseConditions.greater(field, condition.getMatchingParameter());
      case "GREATEREQUAL":
        return BaseConditions.greaterOrEqual(field, condition.getMatchingParameter());
      case "LOWER":
        return BaseConditions.less(field, condition.getMatchingParameter());
      case "LOWEREQUAL":
        return BaseConditions.lessOrEqual(field, condition.getMatchingParameter());
      default:
        throw new IllegalArgumentException("Unknown matching condition: " + pluginKey);
    }
  }
}
