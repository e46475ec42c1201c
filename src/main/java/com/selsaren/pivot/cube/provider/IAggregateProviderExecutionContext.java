package com.selsaren.pivot.cube.provider;

/**
 * Interface that supplies any context stored at the {@link IAggregateProvider} level
 */
public interface IAggregateProviderExecutionContext {

	/**
	 * Sets execution to an asynchronous mode where
	 * retrievals can be executed asynchronously.
	 */
	void asyncExec();
	
	/**
	 * Whether or not this execution is partitioned.
	 * 
	 * @return <code>true</code> if this execution is partitioned.
	 */
	default boolean isPartitioned() {
		// Executions count as non-partitioned unless an implementation overrides this method.
		return false;
	}
}
