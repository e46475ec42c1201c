package com.ixdaro.desc.build;

/**
 * Builder adding a formatter to a measure.
 *
 * @param <BuilderT> type of the builder after adding the formatter
 */
public interface ICanHaveFormatter<BuilderT> {

	/**
	 * @param formatter Formatter for both server and client interfaces to format this measure values. <p>
	 *                  Examples: "#,###", "0.00%", "#,###.00;(#,###.00)"
	 */
	BuilderT withFormatter(String formatter);
}
