package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.util.function.IntFunction;

/**
 * Prints histograms as text tables.
 */
public class HistogramBuilder {

	/** The width of the longest bar. */
	protected static final int BAR_WIDTH = 40;

	private HistogramBuilder() {}

	/**
	 * Prints a histogram: one row per non-empty bucket, with its label, its value and a bar
	 * proportional to the value.
	 *
	 * @param values the value of each bucket
	 * @param bucketTitle the title of the bucket column
	 * @param valueTitle the title of the value column
	 * @param bucketLabel gives the label of a bucket from its index
	 * @return the histogram
	 */
	public static String getStringHistogram(
			final int[] values,
			final String bucketTitle,
			final String valueTitle,
			final IntFunction<String> bucketLabel) {
		int max = 0;
		int labelWidth = bucketTitle.length();
		for (int i = 0; i < values.length; i++) {
			max = Math.max(max, values[i]);
			if (values[i] != 0) {
				labelWidth = Math.max(labelWidth, bucketLabel.apply(i).length());
			}
		}
		final ITableBuilder table = new TableBuilder();
		table.startTable(new int[] { labelWidth, Math.max(valueTitle.length(), 10), BAR_WIDTH });
		table.addCells(ITableBuilder.Orientation.CENTER, bucketTitle, valueTitle, "");
		table.addLineSeparator();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0) {
				final int bar = max == 0 ? 0 : (int) ((long) values[i] * BAR_WIDTH / max);
				table.addCells(ITableBuilder.Orientation.LEFT, bucketLabel.apply(i), values[i], "#".repeat(Math.max(bar, 1)));
			}
		}
		table.addLineSeparator();
		final StringBuilder sb = new StringBuilder();
		table.endTableAndAppend(sb);
		return sb.toString();
	}

}
