package com.ixdaro.msg.csv.reporting.anomaly.impl;

/**
 * An unexpected error while parsing a line.
 */
public class CsvUnknownError extends ACsvAnomaly {

    /** The error */
    protected final Exception error;

    /**
     * Constructor.
     *
     * @param line the index of the line
     * @param error the error
     */
    public CsvUnknownError(final long line, final Exception error) {
        super(line);
        this.error = error;
    }

    @Override
    public String toString() {
        return "Line " + this.line + ": unexpected error " + this.error;
    }

}
