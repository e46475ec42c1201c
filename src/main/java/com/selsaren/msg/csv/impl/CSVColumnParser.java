package com.selsaren.msg.csv.impl;

import com.ixdaro.msg.csv.reporting.anomaly.impl.ACsvAnomaly;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.csv.ILineReader;
import com.syvirel.fwk.format.IParser;

/**
 * Parses a column of the lines of CSV files. When the parsing of the file is reported, a value that
 * cannot be parsed is reported as an anomaly and gives null; otherwise the failure is thrown.
 */
public class CSVColumnParser implements IIndexedColumnCalculator<ILineReader> {

	/** The name of the computed column */
	protected final String columnName;

	/** The parser of the values */
	protected final IParser<?> parser;

	/** The position of the column in the lines, -1 until set */
	protected int sourcePosition = -1;

	/**
	 * Constructor.
	 *
	 * @param columnName the name of the computed column
	 * @param parser the parser of the values
	 */
	public CSVColumnParser(final String columnName, final IParser<?> parser) {
		this.columnName = columnName;
		this.parser = parser;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public Object compute(final IColumnCalculationContext<ILineReader> context) {
		final ILineReader line = context.getContext();
		try {
			return line.parse(this.sourcePosition, this.parser);
		} catch (RuntimeException e) {
			final ICsvFileParsingReport report = line.getParsingReport();
			if (report == null) {
				throw e;
			}
			report.addAnomaly(ACsvAnomaly.createFromException(e, line.getLineIndex(), this.sourcePosition, this.columnName,
					line.readSequence(this.sourcePosition)));
			return null;
		}
	}

	@Override
	public int getSourcePosition() {
		return this.sourcePosition;
	}

	@Override
	public void setSourcePosition(final int sourcePosition) {
		this.sourcePosition = sourcePosition;
	}

}
