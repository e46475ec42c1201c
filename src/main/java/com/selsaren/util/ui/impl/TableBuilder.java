package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Default {@link ITableBuilder}: columns separated by {@code |}, separator lines made of
 * {@code -} and {@code +}.
 */
public class TableBuilder implements ITableBuilder {

	/** The widths of the columns. */
	protected int[] widths = new int[0];

	/** The lines of the table. */
	protected final List<String> lines = new ArrayList<>();

	@Override
	public void startTable(final int[] widths) {
		this.widths = widths.clone();
		lines.clear();
		addLineSeparator();
	}

	@Override
	public void addCells(final Orientation orientation, final Object... cells) {
		final StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < widths.length; i++) {
			final String content = cells != null && i < cells.length ? String.valueOf(cells[i]) : "";
			sb.append(' ').append(align(content, widths[i], orientation)).append(" |");
		}
		lines.add(sb.toString());
	}

	@Override
	public void addCenteredCell(final String content) {
		lines.add("| " + align(content, innerWidth(), Orientation.CENTER) + " |");
	}

	@Override
	public void addLineSeparator() {
		final StringBuilder sb = new StringBuilder("+");
		for (final int width : widths) {
			sb.append("-".repeat(width + 2)).append('+');
		}
		lines.add(sb.toString());
	}

	@Override
	public void endTableAndAppend(final StringBuilder sb) {
		for (final String line : lines) {
			sb.append(line).append(System.lineSeparator());
		}
		lines.clear();
	}

	/**
	 * Returns the width available to a cell spanning all the columns.
	 *
	 * @return the width
	 */
	protected int innerWidth() {
		int width = 0;
		for (final int w : widths) {
			width += w;
		}
		return width + 3 * Math.max(0, widths.length - 1);
	}

	/**
	 * Pads or cuts a content to a width.
	 *
	 * @param content the content
	 * @param width the width
	 * @param orientation the alignment
	 * @return the aligned content
	 */
	protected static String align(final String content, final int width, final Orientation orientation) {
		if (content.length() >= width) {
			return content.substring(0, width);
		}
		final int space = width - content.length();
		switch (orientation) {
		case RIGHT:
			return " ".repeat(space) + content;
		case CENTER:
			return " ".repeat(space / 2) + content + " ".repeat(space - space / 2);
		default:
			return content + " ".repeat(space);
		}
	}

}
