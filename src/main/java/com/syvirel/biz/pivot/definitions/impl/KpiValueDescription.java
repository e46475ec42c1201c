/*
 * Holds the MDX expression and optional format string that give a KPI its value. Equality accepts
 * any IKpiValueDescription and compares it through its getters. validate is the only check that
 * the expression is present.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;

/**
 * Default implementation for KPI <em>value</em>.
 */
public class KpiValueDescription implements IKpiValueDescription {

	/** Serial UID */
	private static final long serialVersionUID = 56L;

	/** MDX expression of the value */
	protected String expression;

	/** Value format string of the value */
	protected String formatString;

	/** Default constructor */
	public KpiValueDescription() {
	}

	/**
	 * Constructor
	 * 
	 * @param expression The MDX expression of the value
	 */
	public KpiValueDescription(String expression) {
		// Leaves the format string null, so toString prints "format: null" and the null counts as
		// a distinct value in equals and hashCode.
		this(expression, null);
	}

	/**
	 * Constructor
	 * 
	 * @param expression The MDX expression of the value
	 * @param formatString Value format string
	 */
	public KpiValueDescription(String expression, String formatString) {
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

	/**
	 * Null fields contribute 0. For example, with both fields null the result is 31 * (31 * 1 + 0)
	 * + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		// The check is against the interface rather than this class, so another
		// IKpiValueDescription implementation with the same expression and format string is equal
		// to this one.
		if (!(obj instanceof IKpiValueDescription)) {
			return false;
		}
		IKpiValueDescription other = (IKpiValueDescription) obj;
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
		return String.format("'%s' (format: %s)", expression, formatString);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The parameters are ignored. An empty expression "" is rejected just like a null one,
		// while a null format string is accepted.
		if (expression == null || expression.isEmpty()) {
			throw new DescriptionException("Value is a required property of a KPI.");
		}
	}

}
