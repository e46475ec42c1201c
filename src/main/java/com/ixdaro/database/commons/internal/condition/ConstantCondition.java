package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A condition for which one of the operands is a constant value computed before the evaluation of
 * the condition.
 *
 */
public class ConstantCondition extends BaseCondition implements IConstantCondition {

  /** Serial Version UID. */
  private static final long serialVersionUID = 1L;

  /** Object against which the field will be compared with using the operator associated. */
  protected final Object operand;

  /** Conditions list to successively apply. */
  protected final List<ICondition> subConditions;

  /**
   * Constructor.
   *
   * @param evaluationFields Fields on which the evaluation is performed
   * @param subConditions SubConditions to successively apply
   * @param operand Object against which the field will be compared with
   * @param implementationCode Code of the implementation constant condition implementation
   */
  public ConstantCondition(
      List<FieldPath> evaluationFields,
      ICondition[] subConditions,
      Object operand,
      ImplementationCode implementationCode) {
    // Both constructors keep the sub-conditions in an unmodifiable list, so getSubConditionsAsList
    // can hand it out directly.
    super(evaluationFields, implementationCode);
    this.operand = operand;
    // List.of copies the array and throws NullPointerException on a null array or a null element.
    this.subConditions = List.of(subConditions);
  }

  public ConstantCondition(
      List<FieldPath> evaluationFields,
      List<ICondition> subConditions,
      Object operand,
      ImplementationCode implementationCode) {
    super(evaluationFields, implementationCode);
    this.operand = operand;
    // Copying before wrapping keeps later changes to the caller's list out of this condition;
    // unlike List.of, this keeps null elements.
    this.subConditions = Collections.unmodifiableList(new ArrayList<>(subConditions));
  }

  @Override
  public Object getOperand() {
    return operand;
  }

  @Override
  public boolean hasConstantOperand() {
    return true;
  }

  @Override
  @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "#682")
  @Deprecated(since = "6.0.0")
  public ICondition[] getSubConditions() {
    // A new array is built on every call, so writing to it never changes this condition.
    return subConditions.toArray(new ICondition[0]);
  }

  public List<ICondition> getSubConditionsAsList() {
    return subConditions;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    ConstantCondition other = (ConstantCondition) obj;

    if (implementationCode != other.implementationCode) {
      return false;
    }

    // Fields are compared as sets, so order and duplicates do not matter: [a, b] equals [b, a, a].
    if (!new HashSet<>(evaluationFields).equals(new HashSet<>(other.evaluationFields))) {
      return false;
    }

    // Sub-conditions are also compared as sets, so their order and repeats do not affect equality.
    if (!new HashSet<>(subConditions).equals(new HashSet<>(other.subConditions))) {
      return false;
    }

    if (operand == null) {
      if (other.operand != null) {
        return false;
      }
    } else if (operand instanceof Object[]) {
      if (!(other.operand instanceof Object[])
          || !Arrays.equals(((Object[]) operand), ((Object[]) other.operand))) {
        return false;
      }
    } else if (!operand.equals(other.operand)) {
      return false;
    }

    return true;
  }

  @Override
  public String operandToString() {
    // Array operands print their elements rather than the default type and identity hash.
    if (operand instanceof Object[]) {
      return Arrays.toString((Object[]) operand);
    } else {
      return String.valueOf(operand);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result =
        prime * result
            + ((this.operand == null)
                ? 0
                : (this.operand instanceof Object[]
                    ? Arrays.hashCode((Object[]) this.operand)
                    : this.operand.hashCode()));
    // The sub-conditions are hashed as a set, matching the order-insensitive comparison in equals.
    result = prime * result + new HashSet<>(subConditions).hashCode();
    return result;
  }
}
