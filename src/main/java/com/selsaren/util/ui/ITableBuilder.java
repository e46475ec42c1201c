package com.selsaren.util.ui;

/**
 * Builds a text table with fixed column widths.
 */
public interface ITableBuilder {

	/** Alignment of the content of a cell. */
	enum Orientation {
		/** Aligned on the left. */
		LEFT,
		/** Centered. */
		CENTER,
		/** Aligned on the right. */
		RIGHT
	}

	/**
	 * Starts a table, with a separator line.
	 *
	 * @param widths the width of each column, in characters
	 */
	void startTable(int[] widths);

	/**
	 * Adds a row. Missing cells are blank, and content longer than its column is cut.
	 *
	 * @param orientation the alignment of the cells
	 * @param cells the cells, printed with {@link String#valueOf(Object)}
	 */
	void addCells(Orientation orientation, Object... cells);

	/**
	 * Adds a row made of one cell spanning all the columns, centered.
	 *
	 * @param content the content
	 */
	void addCenteredCell(String content);

	/** Adds a separator line. */
	void addLineSeparator();

	/**
	 * Ends the table and appends its lines.
	 *
	 * @param sb the target
	 */
	void endTableAndAppend(StringBuilder sb);

}
