package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;

/**
 *
 * Interface for header of a drillthrough query result.
 *
 */
public interface IDrillthroughHeader extends Serializable {

	/**
	 * The header name.
	 *
	 * @return the header name
	 */
	String getName();

	/**
	 * The column of this header.
	 * 
	 * @return the {@link IDrillthroughColumn} of the header
	 */
	IDrillthroughColumn getColumn();

	/**
	 * Header title
	 *
	 */
	String getCaption();

	/**
	 * Visibility of the column.
	 *
	 * @return true if column is visible, false otherwise.
	 */
	boolean isVisible();

	/**
	 *
	 * @return The user defined type of the column.
	 */
	String getType();
}
