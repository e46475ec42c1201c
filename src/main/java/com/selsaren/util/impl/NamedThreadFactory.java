package com.selsaren.util.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named after a prefix and a counter: {@code prefix-1}, {@code prefix-2}...
 */
public class NamedThreadFactory implements ThreadFactory {

	/** The prefix of the names. */
	protected final String prefix;

	/** The number of created threads. */
	protected final AtomicInteger count = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param prefix the prefix of the names
	 */
	public NamedThreadFactory(final String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}

}
