package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;

/**
 * Default {@link IDrillthroughHeader}.
 */
public class DrillthroughHeader implements IDrillthroughHeader {

	private static final long serialVersionUID = 1L;

	/** The name. */
	protected final String name;
	/** The caption. */
	protected final String caption;
	/** Whether the column is shown. */
	protected final boolean visible;
	/** The type of the values. */
	protected final String type;
	/** The column. */
	protected final IDrillthroughColumn column;

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param visible whether the column is shown
	 * @param type the type of the values
	 * @param column the column
	 */
	public DrillthroughHeader(String name, String caption, boolean visible, String type, IDrillthroughColumn column) {
		this.name = name;
		this.caption = caption;
		this.visible = visible;
		this.type = type;
		this.column = column;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDrillthroughColumn getColumn() {
		return column;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "DrillthroughHeader [name=" + name + ", caption=" + caption + ", visible=" + visible + ", type=" + type + "]";
	}

}
