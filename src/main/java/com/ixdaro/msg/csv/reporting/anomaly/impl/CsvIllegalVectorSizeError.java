package com.ixdaro.msg.csv.reporting.anomaly.impl;

/**
 * A vector of a column whose size is not the expected one.
 */
public class CsvIllegalVectorSizeError extends ACsvAnomaly {

    /** The index of the column */
    protected final int columnIndex;

    /** The name of the column */
    protected final String columnName;

    /** The expected size */
    protected final int expectedSize;

    /** The size found */
    protected final int sizeFound;

    /**
     * Constructor.
     *
     * @param line the index of the line
     * @param columnIndex the index of the column
     * @param columnName the name of the column
     * @param expectedSize the expected size
     * @param sizeFound the size found
     */
    public CsvIllegalVectorSizeError(final long line, final int columnIndex, final String columnName, final int expectedSize, final int sizeFound) {
        super(line);
        this.columnIndex = columnIndex;
        this.columnName = columnName;
        this.expectedSize = expectedSize;
        this.sizeFound = sizeFound;
    }

    @Override
    public String toString() {
        return "Line " + this.line + ", column " + this.columnIndex + " (" + this.columnName + "): expected a vector of size "
                + this.expectedSize + " but found " + this.sizeFound;
    }

}
