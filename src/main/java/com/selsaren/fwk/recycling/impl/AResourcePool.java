package com.selsaren.fwk.recycling.impl;

import com.syvirel.fwk.types.IFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe pool of reusable resources: a resource is acquired from the pool, or created by a
 * factory when the pool is empty, and released back into the pool after use. The pool keeps at most
 * its target size of resources: a resource released to a full pool is discarded.
 *
 * @param <T> The type of the resources
 */
public abstract class AResourcePool<T> {

	/** The maximum number of resources kept in the pool */
	protected final int targetSize;

	/** Creates the resources */
	protected final IFactory<T> factory;

	/** The resources ready to be acquired */
	protected final Queue<T> available = new ConcurrentLinkedQueue<>();

	/** The number of resources in {@link #available} */
	protected final AtomicInteger availableCount = new AtomicInteger();

	/**
	 * @param targetSize The maximum number of resources kept in the pool
	 * @param factory Creates the resources
	 */
	protected AResourcePool(int targetSize, IFactory<T> factory) {
		this.targetSize = targetSize;
		this.factory = factory;
	}

	/**
	 * @return A resource of the pool, or a new one if the pool is empty
	 */
	public T acquire() {
		final T resource = this.available.poll();
		if (resource == null) {
			return this.factory.create();
		}
		this.availableCount.decrementAndGet();
		return resource;
	}

	/**
	 * Gives a resource back to the pool, or discards it if the pool is full.
	 *
	 * @param resource A resource acquired from this pool, no longer used
	 */
	public void release(T resource) {
		if (this.availableCount.incrementAndGet() <= this.targetSize) {
			this.available.add(resource);
		} else {
			this.availableCount.decrementAndGet();
			discard(resource);
		}
	}

	/**
	 * Disposes of a resource that the pool does not keep.
	 *
	 * @param resource The resource
	 */
	public abstract void discard(T resource);

}
