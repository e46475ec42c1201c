package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base {@link ICondition} implementation.
 *
 * @see IBaseCondition
 */
public abstract class BaseCondition implements IBaseCondition {

  /** Generated serial version UID. */
  private static final long serialVersionUID = 3540015747255079838L;

  /** The field path(s) of this condition. */
  protected final List<FieldPath> evaluationFields;

  /** The implementation code of this condition (e.g. {@link ImplementationCode#AND}). */
  protected final ImplementationCode implementationCode;

  /**
   * Constructor.
   *
   * @param evaluationFields The field path(s) of this condition.
   * @param implementationCode The implementation code of this condition (e.g. {@link
   *     ImplementationCode#AND}).
   */
  protected BaseCondition(final List<FieldPath> evaluationFields,
      final ImplementationCode implementationCode) {
    // List.copyOf throws NullPointerException on a null list or a null element. It returns an
    // unmodifiable list, so getFieldPaths can hand it out directly.
    this.evaluationFields = List.copyOf(evaluationFields);
    this.implementationCode = implementationCode;
  }

  @Override
  public List<FieldPath> getFieldPaths() {
    return this.evaluationFields;
  }

  @Override
  public ImplementationCode getImplementationCode() {
    return implementationCode;
  }

  /**
   * Merges the field paths of a set of conditions.
   *
   * @param conditions The conditions to merge.
   *
   * @return The field paths of the merged conditions.
   */
  public static List<FieldPath> mergeFields(ICondition[] conditions) {
    // Duplicates across conditions collapse and the result order is unspecified. An empty array
    // gives an empty list.
    final var all = new HashSet<FieldPath>();
    for (final var condition : conditions) {
      all.addAll(condition.getFieldPaths());
    }
    return new ArrayList<>(all);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (this.implementationCode == null ? 0 : this.implementationCode.hashCode());
    // The hash is built from a set, so field order and duplicate field paths never change it.
    // Subclass equals must never call two conditions equal when their sets of field paths differ.
    result = prime * result + Set.copyOf(this.evaluationFields).hashCode();
    return result;
  }
  
  @Override
  public abstract boolean equals(Object obj);

  /**
   * @return a readable description of this condition's operand.
   * 
   * <p> Too specific to be built in an abstract way in {@link #toString()}, 
   * so implemented by each child class.</p>
   */
  public abstract String operandToString();
  
  /**
   * {@inheritDoc}
   * <p/>
   * Human-readable string of a BaseCondition.
   */
  @Override
  public String toString() {
    // A null implementation code makes this switch throw NullPointerException, although hashCode
    // accepts null.
    switch (this.implementationCode) {
      case AND:
        return parentHumanString("AND", this);
      case EQ:
        // Comparison codes print only the first field path. NOT prints only its first
        // sub-condition.
        return this.evaluationFields.get(0) + " = " + operandToString();
      case FALSE: // "false" constant.
        return "FALSE";
      case G:
        return this.evaluationFields.get(0) + " > " + operandToString();
      case GE:
        return this.evaluationFields.get(0) + " >= " + operandToString();
      case IN:
        return this.evaluationFields.get(0) + " IN(" + operandToString() + ")";
      case L:
        return this.evaluationFields.get(0) + " < " + operandToString();
      case LE:
        return this.evaluationFields.get(0) + " <= " + operandToString();
      case LIKE:
        return this.evaluationFields.get(0) + " LIKE " + operandToString();
      case CONTAINS_IGNORE_CASE:
        return this.evaluationFields.get(0) + " LIKE_CASE_INSENSITIVE " + operandToString();
      case NOT:
        return "NOT(" + this.getSubConditions()[0] + ")";
      case OR:
        return parentHumanString("OR", this);
      case TRUE: // "true" constant.
        return "TRUE";
      default:
        throw new IxdaRoRuntimeException("Unhandled type: " + this.implementationCode);
    }
  }

  /**
   * Turns a parent's children into a formatted string:
   *
   * {@code <prefix>(<child1>, <child2>, <child3>)}
   *
   * @param prefix Prefix
   * @param ec Condition of which the sub-conditions will get to string
   *
   * @return Formatted representation of parent's subConditions
   */
  public static String parentHumanString(final String prefix, final IBaseCondition ec) {
    final StringBuilder sb = new StringBuilder();

    // For example, AND with children a and b gives "AND(a, b)". With no children it gives "AND()".
    sb.append(prefix);
    sb.append("(");

    boolean first = true;

    for (final var condition : ec.getSubConditions()) {
      if (!first) {
        sb.append(", ");
      }

      sb.append(condition);
      first = false;
    }

    sb.append(")");
    return sb.toString();
  }
}
