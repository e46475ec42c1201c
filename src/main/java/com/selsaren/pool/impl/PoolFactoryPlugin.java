package com.selsaren.pool.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

/**
 * Registry of the factories of named thread pools.
 */
public class PoolFactoryPlugin {

	/** The key of the factory of pools whose workers are named after the pool. */
	public static final String MONITORED_POOL = "MONITORED_POOL";

	/** The factories by key. */
	private static final Map<String, IPoolFactory> FACTORIES = new ConcurrentHashMap<>();

	static {
		FACTORIES.put(MONITORED_POOL, PoolUtil::namedExecutorService);
	}

	private PoolFactoryPlugin() {}

	/**
	 * @param key the key of the factory
	 * @return the factory
	 * @throws IllegalArgumentException if no factory is registered under the key
	 */
	public static IPoolFactory getFactory(final String key) {
		final IPoolFactory factory = FACTORIES.get(key);
		if (factory == null) {
			throw new IllegalArgumentException("No pool factory is registered for " + key + ". Known: " + FACTORIES.keySet());
		}
		return factory;
	}

	/**
	 * Registers a factory.
	 *
	 * @param key the key of the factory
	 * @param factory the factory
	 */
	public static void register(final String key, final IPoolFactory factory) {
		FACTORIES.put(key, factory);
	}

	/**
	 * Factory of named thread pools.
	 */
	@FunctionalInterface
	public interface IPoolFactory {

		/**
		 * Creates a pool.
		 *
		 * @param name the name of the pool
		 * @param nbOfThreads the number of threads, or a value below 1 for one per processor
		 * @return the pool
		 */
		ForkJoinPool create(String name, int nbOfThreads);
	}

}
