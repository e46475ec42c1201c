package com.syvirel.biz.pivot.query.monitoring.impl;

import java.util.List;

/**
 * Formats the outputs of the monitoring of the continuous queries.
 */
public final class ContinuousQueryMonitoringUtil {

    /** The text of one level of indentation. */
    public static final String INDENTATION = "\t";

    private ContinuousQueryMonitoringUtil() {
    }

    /**
     * @param nbIndentation the number of levels
     * @return the indentation
     */
    public static String indent(int nbIndentation) {
        return INDENTATION.repeat(Math.max(0, nbIndentation));
    }

    /**
     * @param topK the number of ranked components
     * @param componentType the kind of components
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the processing step
     * @return the title line of a ranking, e.g. {@code Top 5 streams by latest event duration (ms):}
     */
    public static String makeTopKTitle(int topK, String componentType, TimingAggregationType aggregationType,
            ProcessingStepTiming processingStepTiming) {
        return "Top " + topK + " " + componentType + " by " + aggregationType + " " + processingStepTiming
                + " duration (ms):" + System.lineSeparator();
    }

    /**
     * @param nbIndentation the indentation of the lines
     * @param ranking the ranked components, the slowest first
     * @return one line per component, {@code id: duration}
     */
    public static String makeTopKString(int nbIndentation, List<TimingWithIdentifier> ranking) {
        final StringBuilder sb = new StringBuilder();
        for (final TimingWithIdentifier timing : ranking) {
            sb.append(indent(nbIndentation)).append(timing.getIdentifier()).append(": ").append(timing.getTiming())
                    .append(System.lineSeparator());
        }
        return sb.toString();
    }

}
