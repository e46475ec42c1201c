package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Groups monitored components of one kind, and ranks them by the durations of their processing
 * steps.
 *
 * @param <T> the type of the grouped components
 */
public abstract class AMonitorsGrouper<T extends IMonitoredComponent> implements IMonitoredComponent {

    /**
     * @return the grouped components, by name
     */
    @Override
    public abstract Map<String, T> getMonitoredChildren();

    /**
     * @param child a grouped component
     * @param aggregationType how its durations are aggregated
     * @param processingStepTiming the processing step
     * @return its duration of the step, negative if unknown
     */
    protected abstract long getChildDuration(T child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming);

    /**
     * @return the name of the kind of grouped components, for the outputs
     */
    protected abstract String getComponentType();

    /**
     * @return the processing steps the components time
     */
    protected abstract ProcessingStepTiming[] getAvailableProcessingStepTiming();

    /**
     * Ranks the components by their duration of a processing step.
     *
     * @param topK the number of components kept
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the processing step
     * @return the {@code topK} slowest components
     */
    public TopKResultHolder getTopK(int topK, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final TopKResultHolder holder = new TopKResultHolder(getComponentType(), topK);
        holder.contributeResult(aggregationType, processingStepTiming, rank(topK, aggregationType, processingStepTiming));
        return holder;
    }

    /**
     * Ranks the components by their duration of a processing step, latest and average.
     *
     * @param topK the number of components kept
     * @param processingStepTiming the processing step
     * @return the output of the ranking
     */
    public String getTopK(int topK, ProcessingStepTiming processingStepTiming) {
        final TopKResultHolder holder = new TopKResultHolder(getComponentType(), topK);
        for (final TimingAggregationType aggregationType : TimingAggregationType.values()) {
            holder.contributeResult(aggregationType, processingStepTiming, rank(topK, aggregationType, processingStepTiming));
        }
        return holder.buildOutput(1);
    }

    private List<TimingWithIdentifier> rank(int topK, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final TopKSorter sorter = new TopKSorter(topK);
        final Map<String, T> children = getMonitoredChildren();
        if (children != null) {
            for (final Map.Entry<String, T> child : children.entrySet()) {
                final long duration = getChildDuration(child.getValue(), aggregationType, processingStepTiming);
                if (duration >= 0) {
                    sorter.add(child.getKey(), duration);
                }
            }
        }
        return sorter.getSortedList();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return Collections.emptyList();
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Collections.emptyList();
    }

    @Override
    public IStatistics getStatistics() {
        return null;
    }

}
