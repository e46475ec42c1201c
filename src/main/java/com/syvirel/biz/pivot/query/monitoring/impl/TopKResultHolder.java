/*
 * Collects already-sorted top-K timing lists in a three-level map keyed by aggregation type,
 * processing step and a string qualifier, then renders them as indented text. Callers contribute
 * each list through contributeResult; the form without a qualifier files it under DEFAULT_KEY. A
 * later contribution for the same triple replaces the earlier list. The lookup methods return null
 * when a level is absent, and getNbResult counts stored lists rather than timings.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a number of sorted list of elements (in descending order of duration), indexed by 
 * (1) aggregation type (LATEST, AVG)
 * (2) processing step timing (EVENT, ...)
 * (3) optional qualifier
 */
public class TopKResultHolder {
    public static final String DEFAULT_KEY = "default";
    /**
     * A HashMap at every level, so the order of sections in buildOutput is not fixed.
     */
    protected final Map<TimingAggregationType, Map<ProcessingStepTiming, Map<String, List<TimingWithIdentifier>>>> topKResult = new HashMap<>();
    protected final String componentType;
    protected final int topK;

    public TopKResultHolder(String componentType, int topK) {
        this.componentType = componentType;
        this.topK = topK;
    }

    public void contributeResult(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming, List<TimingWithIdentifier> topKComponents) {
        contributeResult(aggregationType, processingStepTiming, DEFAULT_KEY, topKComponents);
    }

    public void contributeResult(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming, String key, List<TimingWithIdentifier> topKComponents) {
        // The inner maps are created on first use; put overwrites any list already stored under
        // the same key.
        topKResult
                .computeIfAbsent(aggregationType, k -> new HashMap<>())
                .computeIfAbsent(processingStepTiming, k -> new HashMap<>())
                .put(key, topKComponents);
    }

    @Override
    public String toString() {
        // Renders with no base indentation.
        return buildOutput(0);
    }

    public Map<ProcessingStepTiming, Map<String, List<TimingWithIdentifier>>> getByAggregationType(TimingAggregationType aggregationType) {
        return topKResult.get(aggregationType);
    }

    public Map<String, List<TimingWithIdentifier>> getByProcessingStep(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final Map<ProcessingStepTiming, Map<String, List<TimingWithIdentifier>>> byAggregationType = getByAggregationType(aggregationType);
        // Returns null when either the aggregation type or the step has never been contributed.
        return byAggregationType == null ? null : byAggregationType.get(processingStepTiming);
    }

    public String buildOutput(int nbBaseIndentation) {
        final StringBuilder sb = new StringBuilder();

        topKResult.forEach((aggregationType, byAggregationType) -> {
            byAggregationType.forEach((processingStepTiming, byProcessingStep) -> {
                sb
                        .append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation))
                        .append(ContinuousQueryMonitoringUtil.makeTopKTitle(topK, componentType, aggregationType, processingStepTiming));

                // With only "default", the lists sit one level under the title; with "default" and
                // "q1", each key line sits at +1 and its list at +2.
                final boolean includeKey = byProcessingStep.size() > 1; // Don't include the key if there is only the default one.

                byProcessingStep.forEach((key, result) -> {
                    if (includeKey) {
                        sb
                                .append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation + 1))
                                .append(key)
                                .append(System.lineSeparator());

                        sb.append(ContinuousQueryMonitoringUtil.makeTopKString(nbBaseIndentation + 2, result));
                    } else {
                        sb.append(ContinuousQueryMonitoringUtil.makeTopKString(nbBaseIndentation + 1, result));
                    }
                });
            });
        });

        return sb.toString();
    }

    public int getNbResult() {
        // Counts lists, not timings: two keys under LATEST/EVENT plus one under AVG/EVENT give 3,
        // however long each list is.
        long count = topKResult
                .values()
                .stream()
                .map(Map::values) // For each TimingAggregationType, we have a Map<ProcessingStepTiming, Map<String, VALUE>
                .flatMap(Collection::stream) // For each ProcessingStepTiming, we have a Map<String, VALUE>
                .map(Map::values) // For each processing step, then we have one or more VALUE
                .mapToLong(Collection::size) // The number of VALUE found
                .sum();

        // Throws ArithmeticException if the count exceeds the int range.
        return Math.toIntExact(count);
    }
}
