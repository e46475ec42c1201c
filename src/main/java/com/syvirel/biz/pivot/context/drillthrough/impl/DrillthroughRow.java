package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

/**
 * Default {@link IDrillthroughRow}: the values of a row and its position in the result.
 */
public class DrillthroughRow implements IDrillthroughRow {

	/** The values. */
	protected final Object[] content;
	/** The position in the result. */
	protected final int ordinal;

	/**
	 * @param content the values
	 * @param ordinal the position in the result
	 */
	public DrillthroughRow(Object[] content, int ordinal) {
		this.content = content;
		this.ordinal = ordinal;
	}

	/**
	 * A row out of a result, as a continuous drillthrough reads it.
	 *
	 * @param content the values
	 */
	public DrillthroughRow(Object... content) {
		this(content, -1);
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public Object[] getContent() {
		return content;
	}

}
