package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.fwk.ordering.IComparator;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Default {@link IDrillthroughProperties}. An unset ({@code null}) property falls back on its
 * default.
 */
public class DrillthroughProperties extends AContextValue implements IDrillthroughProperties {

	private static final long serialVersionUID = 1L;

	/** The hidden columns. */
	protected List<String> hiddenColumns;
	/** The order of the headers. */
	protected IComparator<String> headersComparator;
	/** The calculated columns. */
	protected List<ICalculatedDrillthroughColumnDescription> calculatedColumns;
	/** The calculated column sets. */
	protected List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets;
	/** The maximum number of rows. */
	protected Integer maxRows;
	/** The behavior on errors. */
	protected DrillthroughBehavior behavior;
	/** The behavior on unknown underlying columns. */
	protected DrillthroughBehavior unknownColumnBehavior;
	/** Whether the measure of the previous query is ignored. */
	protected Boolean ignoreQueriedMeasure;

	/**
	 * @param properties the properties, may be {@code null}
	 * @return their maximum number of rows, {@code -1} (no limit) when unset
	 */
	public static int getMaxRowsWithDefault(final IDrillthroughProperties properties) {
		return properties == null || properties.getMaxRows() == null ? -1 : properties.getMaxRows();
	}

	/**
	 * @param properties the properties, may be {@code null}
	 * @return their behavior on errors, {@link IDrillthroughProperties#DEFAULT_BEHAVIOR} when unset
	 */
	public static DrillthroughBehavior getBehaviorWithDefault(final IDrillthroughProperties properties) {
		return properties == null || properties.getBehavior() == null ? DEFAULT_BEHAVIOR : properties.getBehavior();
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IDrillthroughProperties.class;
	}

	@Override
	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	/**
	 * @param hiddenColumns the hidden columns
	 */
	public void setHiddenColumns(final List<String> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

	@Override
	public IComparator<String> getHeadersComparator() {
		return headersComparator;
	}

	/**
	 * @param headersComparator the order of the headers
	 */
	public void setHeadersComparator(final IComparator<String> headersComparator) {
		this.headersComparator = headersComparator;
	}

	@Override
	public List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns() {
		return calculatedColumns;
	}

	/**
	 * @param calculatedColumns the calculated columns
	 */
	public void setCalculatedColumns(final List<ICalculatedDrillthroughColumnDescription> calculatedColumns) {
		this.calculatedColumns = calculatedColumns;
	}

	@Override
	public List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets() {
		return calculatedColumnSets;
	}

	/**
	 * @param calculatedColumnSets the calculated column sets
	 */
	public void setCalculatedColumnSets(final List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets) {
		this.calculatedColumnSets = calculatedColumnSets;
	}

	@Override
	public Integer getMaxRows() {
		return maxRows;
	}

	/**
	 * @param maxRows the maximum number of rows
	 */
	public void setMaxRows(final Integer maxRows) {
		this.maxRows = maxRows;
	}

	@Override
	public DrillthroughBehavior getBehavior() {
		return behavior;
	}

	/**
	 * @param behavior the behavior on errors
	 */
	public void setBehavior(final DrillthroughBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public DrillthroughBehavior getUnknownColumnBehavior() {
		return unknownColumnBehavior == null ? DEFAULT_UNKOWN_COLUMN_BEHAVIOR : unknownColumnBehavior;
	}

	/**
	 * @param unknownColumnBehavior the behavior on unknown underlying columns
	 */
	public void setUnknownColumnBehavior(final DrillthroughBehavior unknownColumnBehavior) {
		this.unknownColumnBehavior = unknownColumnBehavior;
	}

	@Override
	public Boolean getIgnoreQueriedMeasure() {
		return ignoreQueriedMeasure;
	}

	/**
	 * @param ignoreQueriedMeasure whether the measure of the previous query is ignored
	 */
	public void setIgnoreQueriedMeasure(final Boolean ignoreQueriedMeasure) {
		this.ignoreQueriedMeasure = ignoreQueriedMeasure;
	}

	/**
	 * Intersects with other properties: the hidden columns of both are hidden, the smaller maximum
	 * number of rows applies, and for the other properties the value of this one wins when set.
	 */
	@Override
	public IDrillthroughProperties intersect(final IDrillthroughProperties other) {
		if (other == null) {
			return clone();
		}
		final DrillthroughProperties result = new DrillthroughProperties();
		if (hiddenColumns == null || other.getHiddenColumns() == null) {
			result.hiddenColumns = hiddenColumns != null ? hiddenColumns : other.getHiddenColumns();
		} else {
			final LinkedHashSet<String> hidden = new LinkedHashSet<>(hiddenColumns);
			hidden.addAll(other.getHiddenColumns());
			result.hiddenColumns = new ArrayList<>(hidden);
		}
		result.maxRows = maxRows == null ? other.getMaxRows()
				: other.getMaxRows() == null ? maxRows : Integer.valueOf(Math.min(maxRows, other.getMaxRows()));
		result.headersComparator = headersComparator != null ? headersComparator : other.getHeadersComparator();
		result.calculatedColumns = calculatedColumns != null ? calculatedColumns : other.getCalculatedColumns();
		result.calculatedColumnSets = calculatedColumnSets != null ? calculatedColumnSets : other.getCalculatedColumnSets();
		result.behavior = behavior != null ? behavior : other.getBehavior();
		result.unknownColumnBehavior = unknownColumnBehavior != null ? unknownColumnBehavior : other.getUnknownColumnBehavior();
		result.ignoreQueriedMeasure = ignoreQueriedMeasure != null ? ignoreQueriedMeasure : other.getIgnoreQueriedMeasure();
		return result;
	}

	/**
	 * @return a copy with its own lists
	 */
	@Override
	public IDrillthroughProperties clone() {
		final DrillthroughProperties clone = (DrillthroughProperties) super.clone();
		clone.hiddenColumns = hiddenColumns == null ? null : new ArrayList<>(hiddenColumns);
		clone.calculatedColumns = calculatedColumns == null ? null : new ArrayList<>(calculatedColumns);
		clone.calculatedColumnSets = calculatedColumnSets == null ? null : new ArrayList<>(calculatedColumnSets);
		return clone;
	}

	@Override
	public int hashCode() {
		return Objects.hash(hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, maxRows,
				behavior, unknownColumnBehavior, ignoreQueriedMeasure);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DrillthroughProperties other = (DrillthroughProperties) obj;
		return Objects.equals(hiddenColumns, other.hiddenColumns)
				&& Objects.equals(headersComparator, other.headersComparator)
				&& Objects.equals(calculatedColumns, other.calculatedColumns)
				&& Objects.equals(calculatedColumnSets, other.calculatedColumnSets)
				&& Objects.equals(maxRows, other.maxRows)
				&& behavior == other.behavior
				&& unknownColumnBehavior == other.unknownColumnBehavior
				&& Objects.equals(ignoreQueriedMeasure, other.ignoreQueriedMeasure);
	}

	@Override
	public String toString() {
		return "DrillthroughProperties [hiddenColumns=" + hiddenColumns + ", maxRows=" + maxRows + ", behavior=" + behavior
				+ ", calculatedColumns=" + calculatedColumns + ", calculatedColumnSets=" + calculatedColumnSets + "]";
	}

}
