package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import java.util.Objects;

/**
 * Default {@link IKpiTrendDescription}: the MDX expression of the trend of a KPI and the graphic
 * displaying it.
 */
public class KpiTrendDescription implements IKpiTrendDescription {

	private static final long serialVersionUID = 56L;

	/** The expression. */
	protected String expression;
	/** The graphic. */
	protected String graphic;

	/**
	 * Creates an empty description.
	 */
	public KpiTrendDescription() {
	}

	/**
	 * @param expression the expression
	 * @param graphic the graphic, may be {@code null}
	 */
	public KpiTrendDescription(String expression, String graphic) {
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
	 * Equal to any {@link IKpiTrendDescription} with the same expression and graphic.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IKpiTrendDescription)) {
			return false;
		}
		final IKpiTrendDescription other = (IKpiTrendDescription) obj;
		return Objects.equals(expression, other.getExpression()) && Objects.equals(graphic, other.getGraphic());
	}

	@Override
	public String toString() {
		return String.format("'%s' (graphic: %s)", expression, graphic);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Nothing to validate for the trend of a KPI
	}

}
