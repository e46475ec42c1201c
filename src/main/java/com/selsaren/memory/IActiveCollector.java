package com.selsaren.memory;

/**
 * Basic class for an active garbage collector.
 *
 * All the offheap batch jobs needs to be done under the Guardian.
 *
 */
public interface IActiveCollector {
    /**
     * Called after all the tasks to be done under the guard.
     */
    void start();

    /**
     * Called before all the tasks to be done under the guard.
     */
    void stop();

    /**
     * The Object returned by acquireFence is an opaque token. Pass that same object back to
     * releaseFence to end the guarded section.
     */
    void register(Runnable callback);

    /**
     * Acquire all currently registered fences.
     *
     * Usually done by the reading threads when starting a query.
     */
    Object acquireFence();

    /**
     * Release the fence for currently running threads.
     *
     * This will request memory blocks to be freed.
     */
    void releaseFence(Object fence);
}
