package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * A {@link IDrillthroughColumn.INFO#FIELD field} column: its value is the field at its index in the
 * fetched tuple. An index of {@code -1} marks a field that is not fetched, whose value is
 * {@code null}.
 */
public class DrillthroughColumn implements IDrillthroughColumn {

	private static final long serialVersionUID = 1L;

	/** The name of the column, also the name of its field. */
	protected final String name;
	/** The index of the field in the tuples, {@code -1} if not fetched. */
	protected final int index;

	/**
	 * @param name the name of the column, also the name of its field
	 * @param index the index of the field in the tuples, {@code -1} if not fetched
	 */
	public DrillthroughColumn(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * @return the index of the field in the tuples, {@code -1} if not fetched
	 */
	public int getIndex() {
		return index;
	}

	@Override
	public INFO getInfo() {
		return INFO.FIELD;
	}

	@Override
	public Object compute(Object[] tuple) {
		return index < 0 ? null : tuple[index];
	}

	@Override
	public String getColumnName() {
		return name;
	}

	@Override
	public Collection<String> getUnderlyingFields() {
		return Collections.singletonList(name);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(name) + index;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DrillthroughColumn)) {
			return false;
		}
		final DrillthroughColumn other = (DrillthroughColumn) obj;
		return index == other.index && Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "DrillthroughColumn [name=" + name + ", index=" + index + "]";
	}

}
