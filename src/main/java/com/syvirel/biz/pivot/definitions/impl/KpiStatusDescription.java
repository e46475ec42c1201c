package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import java.util.Objects;

/**
 * Default {@link IKpiStatusDescription}: the MDX expression of the status of a KPI and the graphic
 * displaying it.
 */
public class KpiStatusDescription implements IKpiStatusDescription {

	private static final long serialVersionUID = 56L;

	/** The expression. */
	protected String expression;
	/** The graphic. */
	protected String graphic;

	/**
	 * Creates an empty description.
	 */
	public KpiStatusDescription() {
	}

	/**
	 * @param expression the expression
	 * @param graphic the graphic, may be {@code null}
	 */
	public KpiStatusDescription(String expression, String graphic) {
		this.expression = expression;
		this.graphic = graphic;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	/**
	 * @param expression the expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getGraphic() {
		return graphic;
	}

	/**
	 * @param graphic the graphic
	 */
	public void setGraphic(String graphic) {
		this.graphic = graphic;
	}

	@Override
	public int hashCode() {
		return Objects.hash(expression, graphic);
	}

	/**
	 * Equal to any {@link IKpiStatusDescription} with the same expression and graphic.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IKpiStatusDescription)) {
			return false;
		}
		final IKpiStatusDescription other = (IKpiStatusDescription) obj;
		return Objects.equals(expression, other.getExpression()) && Objects.equals(graphic, other.getGraphic());
	}

	@Override
	public String toString() {
		return String.format("'%s' (graphic: %s)", expression, graphic);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Nothing to validate for the status of a KPI
	}

}
