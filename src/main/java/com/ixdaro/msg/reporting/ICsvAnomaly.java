package com.ixdaro.msg.reporting;

/**
 * An anomaly met while parsing a line of a CSV file.
 */
public interface ICsvAnomaly {

	/**
	 * @return the index of the line of the anomaly in its file
	 */
	long getLine();

}
