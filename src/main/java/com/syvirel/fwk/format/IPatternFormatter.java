package com.syvirel.fwk.format;

/**
 * A formatter configured by a pattern.
 */
public interface IPatternFormatter extends IFormatter {

	/**
	 * @return The pattern of the formatter, may be <code>null</code>
	 */
	public String getPattern();

}
