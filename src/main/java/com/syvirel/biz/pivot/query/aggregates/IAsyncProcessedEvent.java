package com.syvirel.biz.pivot.query.aggregates;

import java.util.concurrent.ForkJoinTask;

/**
 * Interface that allows a more fined grained control over the completion of the processing of an stream event received.
 *
 */
public interface IAsyncProcessedEvent {

    /**
     * Set the processing task that is processing this event.
     *
     * @param processingTask the task responsible of processing this event.
     */
    void setProcessingTask(ForkJoinTask<?> processingTask);

    /**
     * Notify the completion of a processing task for the this event.
     *
     * @param processingTask The completed task processing.
     */
    void notifyProcessingTaskCompletion(ForkJoinTask<?> processingTask);
}
