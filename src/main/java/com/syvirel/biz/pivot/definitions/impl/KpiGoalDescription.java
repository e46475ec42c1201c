package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;

/**
 * Default implementation for KPI <em>goal</em>.
 */
public class KpiGoalDescription implements IKpiGoalDescription {
	/** Serial UID */
	private static final long serialVersionUID = 56L;

	/** MDX expression of the goal value */
	protected String expression;

	/** Value format string of the goal value */
	protected String formatString;

	/** Default constructor */
	public KpiGoalDescription() {
	}

	/**
	 * Constructor
	 * 
	 * @param expression MDX expression of the goal
	 */
	public KpiGoalDescription(String expression) {
		// The format string stays null.
		this(expression, null);
	}

	/**
	 * Constructor
	 * 
	 * @param expression MDX expression of the goal
	 * @param formatString Value format string
	 */
	public KpiGoalDescription(String expression, String formatString) {
		this.expression = expression;
		this.formatString = formatString;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field hashes to 0, matching equals, which treats two nulls as equal.
		result = prime * result + ((expression == null) ? 0 : expression.hashCode());
		result = prime * result + ((formatString == null) ? 0 : formatString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Equality accepts any IKpiGoalDescription, not only this class, and compares through the
		// interface getters, so two implementations holding the same strings are equal.
		if (!(obj instanceof IKpiGoalDescription)) {
			return false;
		}
		IKpiGoalDescription other = (IKpiGoalDescription) obj;
		if (expression == null) {
			if (other.getExpression() != null) {
				return false;
			}
		} else if (!expression.equals(other.getExpression())) {
			return false;
		}
		if (formatString == null) {
			if (other.getFormatString() != null) {
				return false;
			}
		} else if (!formatString.equals(other.getFormatString())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Null fields print literally, e.g. 'null' (format: null).
		return String.format("'%s' (format: %s)", expression, formatString);
	}

	/**
	 * Unlike the KPI value, a null or empty expression is accepted here.
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Nothing to validate for the goal of a KPI
	}

}
