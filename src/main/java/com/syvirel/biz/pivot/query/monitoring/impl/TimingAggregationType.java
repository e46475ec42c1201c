package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * Aggregation type for the description of a timing.
 *
 */
public enum TimingAggregationType {
    /**
     * The latest measured duration.
     */
    LATEST,
    /**
     * The average duration.
     */
    AVG;

    @Override
    public String toString() {
        // These are the lower-case labels used when a timing is printed. The default branch cannot
        // be reached with the two current constants.
        switch (this) {
            case LATEST: return "latest";
            case AVG: return "avg";
            default: throw new IllegalArgumentException("Not supported enum: " + this);
        }
    }
}
