package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * The processing steps of the continuous queries whose durations are monitored.
 */
public enum ProcessingStepTiming {

    /** The whole processing of an event. */
    EVENT,
    /** The computation of the impacts of an event. */
    IMPACT,
    /** The retrieval of the new aggregates. */
    RETRIEVAL,
    /** The notification of the listeners. */
    NOTIFICATION;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

}
