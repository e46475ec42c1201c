package com.ixdaro.msg.csv.reporting.anomaly.impl;

/**
 * A value of a column that could not be parsed into the type of the column.
 */
public class CsvParseValueError extends ACsvAnomaly {

    /** The index of the column */
    protected final int columnIndex;

    /** The name of the column */
    protected final String columnName;

    /** The value that could not be parsed */
    protected final String value;

    /** The expected type */
    protected final String type;

    /**
     * Constructor.
     *
     * @param line the index of the line
     * @param columnIndex the index of the column
     * @param columnName the name of the column
     * @param value the value that could not be parsed
     * @param type the expected type
     */
    public CsvParseValueError(final long line, final int columnIndex, final String columnName, final CharSequence value, final String type) {
        super(line);
        this.columnIndex = columnIndex;
        this.columnName = columnName;
        this.value = value == null ? null : value.toString();
        this.type = type;
    }

    @Override
    public String toString() {
        return "Line " + this.line + ", column " + this.columnIndex + " (" + this.columnName + "): cannot parse '" + this.value + "' as " + this.type;
    }

}
