package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The kinds of {@link IBaseCondition}. */
public enum ImplementationCode {
  /** All the sub-conditions hold. */
  AND,
  /** One of the sub-conditions holds. */
  OR,
  /** The sub-condition does not hold. */
  NOT,
  /** The field equals the operand. */
  EQ,
  /** The field is greater than the operand. */
  G,
  /** The field is greater than or equal to the operand. */
  GE,
  /** The field is less than the operand. */
  L,
  /** The field is less than or equal to the operand. */
  LE,
  /** The field is one of the values of the operand. */
  IN,
  /** The field matches the pattern of the operand. */
  LIKE,
  /** The field contains the operand, ignoring the case. */
  CONTAINS_IGNORE_CASE,
  /** Always holds. */
  TRUE,
  /** Never holds. */
  FALSE;

  /**
   * Tells whether a condition of this kind and a condition of the given kind, on the same field,
   * can be replaced by a single condition holding when both hold: equalities and memberships can.
   *
   * @param other the kind of the other condition
   * @return true if they can be merged by {@link #mergeForAnd(IConstantCondition, IConstantCondition)}
   */
  public boolean canMergeForAnd(final ImplementationCode other) {
    return isValueSet() && other.isValueSet();
  }

  /**
   * Tells whether a condition of this kind and a condition of the given kind, on the same field,
   * can be replaced by a single condition holding when one of them holds: equalities and
   * memberships can.
   *
   * @param other the kind of the other condition
   * @return true if they can be merged by {@link #mergeForOr(IConstantCondition, IConstantCondition)}
   */
  public boolean canMergeForOr(final ImplementationCode other) {
    return isValueSet() && other.isValueSet();
  }

  /**
   * Merges two conditions on the same field into the condition holding when both hold: the field
   * must be one of the values accepted by both.
   *
   * @param condition a condition of this kind
   * @param other a condition whose kind can be merged with this one
   * @return the merged condition, {@link BaseConditions#FALSE} if no value is accepted by both
   */
  public IConstantCondition mergeForAnd(final IConstantCondition condition, final IConstantCondition other) {
    final Set<Object> values = acceptedValues(condition);
    values.retainAll(acceptedValues(other));
    return toCondition(condition.getFieldPaths().get(0), values);
  }

  /**
   * Merges two conditions on the same field into the condition holding when one of them holds:
   * the field must be one of the values accepted by either.
   *
   * @param condition a condition of this kind
   * @param other a condition whose kind can be merged with this one
   * @return the merged condition
   */
  public IConstantCondition mergeForOr(final IConstantCondition condition, final IConstantCondition other) {
    final Set<Object> values = acceptedValues(condition);
    values.addAll(acceptedValues(other));
    return toCondition(condition.getFieldPaths().get(0), values);
  }

  /** Whether a condition of this kind accepts a set of values of its field. */
  private boolean isValueSet() {
    return this == EQ || this == IN;
  }

  /** The values of the field accepted by an equality or a membership, in a new set. */
  private static Set<Object> acceptedValues(final IConstantCondition condition) {
    final Set<Object> values = new LinkedHashSet<>();
    if (condition.getImplementationCode() == IN) {
      values.addAll((Collection<?>) condition.getOperand());
    } else {
      values.add(condition.getOperand());
    }
    return values;
  }

  /** The condition accepting the given values of a field. */
  private static IConstantCondition toCondition(final FieldPath field, final Set<Object> values) {
    if (values.isEmpty()) {
      return BaseConditions.FALSE;
    } else if (values.size() == 1) {
      return BaseConditions.equal(field, values.iterator().next());
    }
    return BaseConditions.in(field, values);
  }
}
