package com.ixdaro.msg.reporting;

import java.util.List;

/**
 * The report of the parsing of a CSV file: the anomalies met on its lines.
 */
public interface ICsvFileParsingReport extends ITopicParsingReport {

	/**
	 * Records an anomaly.
	 *
	 * @param anomaly the anomaly
	 */
	void addAnomaly(ICsvAnomaly anomaly);

	/**
	 * @return the anomalies, in the order they were met
	 */
	List<ICsvAnomaly> getAnomalies();

}
