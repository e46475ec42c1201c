package com.selsaren.msg.csv;

/**
 * The configuration of the parsing of CSV files.
 */
public interface ICSVParserConfiguration {

	/**
	 * @return the number of columns of the lines
	 */
	int getColumnCount();

}
