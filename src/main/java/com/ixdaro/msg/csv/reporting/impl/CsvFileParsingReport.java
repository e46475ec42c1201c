package com.ixdaro.msg.csv.reporting.impl;

import com.ixdaro.msg.reporting.ICsvAnomaly;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic {@link ICsvFileParsingReport}, safe for the concurrent parsing of the lines of a file.
 */
public class CsvFileParsingReport implements ICsvFileParsingReport {

	/** The full name of the parsed file */
	protected final String fileName;

	/** The anomalies */
	protected final List<ICsvAnomaly> anomalies = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Constructor.
	 *
	 * @param fileName the full name of the parsed file
	 */
	public CsvFileParsingReport(final String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void addAnomaly(final ICsvAnomaly anomaly) {
		this.anomalies.add(anomaly);
	}

	@Override
	public List<ICsvAnomaly> getAnomalies() {
		synchronized (this.anomalies) {
			return new ArrayList<>(this.anomalies);
		}
	}

	@Override
	public String toString() {
		return "CsvFileParsingReport [file=" + this.fileName + ", anomalies=" + this.anomalies.size() + "]";
	}

}
