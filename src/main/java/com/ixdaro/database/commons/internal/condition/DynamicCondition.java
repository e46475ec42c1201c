package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** A condition whose operand is the value of a named parameter of the query. */
public class DynamicCondition extends BaseCondition implements IDynamicCondition {

  private static final long serialVersionUID = 1L;

  /** Name of the parameter. */
  protected final String parameterName;

  /** Index of the parameter, -1 if not yet given. */
  protected final int parameterIndex;

  /**
   * Constructor.
   *
   * @param evaluationFields the fields on which the evaluation is performed
   * @param implementationCode the kind of the condition
   * @param parameterName the name of the parameter
   * @param parameterIndex the index of the parameter, -1 if not yet given
   */
  public DynamicCondition(
      final List<FieldPath> evaluationFields,
      final ImplementationCode implementationCode,
      final String parameterName,
      final int parameterIndex) {
    super(evaluationFields, implementationCode);
    this.parameterName = parameterName;
    this.parameterIndex = parameterIndex;
  }

  @Override
  public int getParameterIndex() {
    return this.parameterIndex;
  }

  @Override
  public String getParameterName() {
    return this.parameterName;
  }

  @Override
  public boolean hasConstantOperand() {
    return false;
  }

  @Override
  public ICondition[] getSubConditions() {
    return new ICondition[0];
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final DynamicCondition other = (DynamicCondition) obj;
    return this.implementationCode == other.implementationCode
        && this.parameterIndex == other.parameterIndex
        && Objects.equals(this.parameterName, other.parameterName)
        && new HashSet<>(this.evaluationFields).equals(new HashSet<>(other.evaluationFields));
  }

  @Override
  public int hashCode() {
    return 31 * (31 * super.hashCode() + Objects.hashCode(this.parameterName)) + this.parameterIndex;
  }

  @Override
  public String operandToString() {
    return "?" + this.parameterName;
  }
}
