package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * Contain a timing and an identifier.
 */
public class TimingWithIdentifier {
    /**
     * the default value, containing a {@link #timing} of -1.
     */
    public static final TimingWithIdentifier DEFAULT_VALUE = new TimingWithIdentifier("", -1);

    /**
     * Identifier.
     */
    protected String id;
    /**
     * Timing in milliseconds.
     */
    protected long timing;

    public TimingWithIdentifier(String id, long timing) {
        this.id = id;
        this.timing = timing;
    }

    public long getTiming() {
        return timing;
    }

    public String getIdentifier() {
        return id;
    }

    /**
     * Instances are mutable, including the shared DEFAULT_VALUE, so calling a setter on that
     * instance changes it for every holder of it.
     */
    public void setTiming(long timing) {
        this.timing = timing;
    }

    public void setIdentifier(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Formats as, for example, "s1: 12 ms".
        return String.format("%s: %d ms", id, timing);
    }
}
