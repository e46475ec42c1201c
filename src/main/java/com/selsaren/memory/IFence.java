package com.selsaren.memory;

/**
 * A fence holds tasks that run only when release() is called.
 */
public interface IFence {
    /**
     * register a task to be run on release()
     *
     * @param runnableAfterClosed - the task to be run
     */
    void register(Runnable runnableAfterClosed);

    /**
     * run all registered tasks needing to free places
     */
    void release();

    /**
     * Pairs with release(), which runs the registered tasks.
     */
    void acquire();
}
