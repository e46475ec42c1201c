package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.msg.reporting.ICsvAnomaly;

/**
 * Internal base implementation class for {@link ICsvAnomaly}.
 *
 *
 */
public abstract class ACsvAnomaly implements ICsvAnomaly {

	/**
	 * Index of the line where the anomaly was discovered.
	 */
	protected final long line;
	
	/**
	 * Create an instance based on the given exception.
	 *
	 * @param e An exception from fwk reflection utilities.
	 * @param line The line of the csv read.
	 * @param columnIndex The index of the column with the value.
	 * @param columnName The name of the column with the value.
	 * @param value The value itself.
	 * @return The anomaly describing the exception.
	 */
	public static ICsvAnomaly createFromException(
	    final Exception e,
	    final long line,
	    final int columnIndex,
	    final String columnName,
	    final CharSequence value) {

        // Anything other than a parsing exception becomes an unknown error that carries the
        // original exception.
        if (!(e instanceof IxdaRoParsingException)) {
            return new CsvUnknownError(line, e);
        }

        IxdaRoParsingException parsingException = (IxdaRoParsingException) e;
        switch (parsingException.getType()) {
        case DATE_FORMAT:
        case FORMAT:
            // FORMAT and DATE_FORMAT share this branch, and the first annotation is read as the
            // name of the expected type.
            String type = (String) parsingException.getAnnotations()[0];
            return new CsvParseValueError(line, columnIndex, columnName, value, type);
        case VECTOR_FORMAT:
            type = (String) parsingException.getAnnotations()[0];
            // The annotations hold the type, the element index and the element text. The reported
            // column is the column of the vector itself, whatever the element index.
            final int index = (Integer) parsingException.getAnnotations()[1];
            String subValue = (String) parsingException.getAnnotations()[2];
            return new CsvParseValueError(
                line,
                columnIndex,
                columnName,
                subValue,
                type);
        case VECTOR_SIZE:
            // The annotations hold the expected size first, then the size found.
            final int expectedSize = (Integer) parsingException.getAnnotations()[0];
            final int sizeFound = (Integer) parsingException.getAnnotations()[1];
            return new CsvIllegalVectorSizeError(
                line,
                columnIndex,
                columnName,
                expectedSize,
                sizeFound);
        // Other parsing error types also become unknown errors.
        default:
            return new CsvUnknownError(line, e);
        }
	}
	
	/**
	 * Constructor.
	 *
	 * @param line The index of the line where the anomaly was discovered.
	 */
	public ACsvAnomaly(final long line) {
		this.line = line;
	}

	@Override
	public long getLine() {
		return line;
	}
	
}
