package com.selsaren.memory.impl;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounting of the direct memory that the application allocates by itself, against the limit of
 * the platform ({@code -XX:MaxDirectMemorySize}, or the maximum heap size when it is not set, like
 * the JVM does).
 */
public class PlatformOperations {

	/** The platform limit of direct memory. */
	private static final long MAX_DIRECT_MEMORY = computeMaxDirectMemory();

	/** The memory reserved through this class. */
	private static final AtomicLong RESERVED = new AtomicLong();

	private PlatformOperations() {}

	/**
	 * Returns the maximum direct memory the platform allows.
	 *
	 * @return the limit, in bytes
	 */
	public static long getMaxDirectMemory() {
		return MAX_DIRECT_MEMORY;
	}

	/**
	 * Reserves direct memory before allocating it. The reservation counts with the direct buffers
	 * that the JVM holds.
	 *
	 * @param size the size, in bytes
	 * @throws OutOfMemoryError if the reservation would exceed the limit
	 */
	public static void reserveDirectMemory(final int size) {
		final long total = RESERVED.addAndGet(size);
		if (total + jvmDirectMemory() > MAX_DIRECT_MEMORY) {
			RESERVED.addAndGet(-size);
			throw new OutOfMemoryError("Direct memory exhausted: cannot reserve " + size + " bytes, "
					+ (total - size) + " bytes already reserved out of " + MAX_DIRECT_MEMORY);
		}
	}

	/**
	 * Gives back a reservation made by {@link #reserveDirectMemory(int)}.
	 *
	 * @param size the size, in bytes
	 */
	public static void unreserveDirectMemory(final int size) {
		RESERVED.addAndGet(-size);
	}

	private static long jvmDirectMemory() {
		long used = 0L;
		for (final BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if ("direct".equals(pool.getName())) {
				used += pool.getMemoryUsed();
			}
		}
		return used;
	}

	private static long computeMaxDirectMemory() {
		for (final String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-XX:MaxDirectMemorySize=")) {
				return parseSize(arg.substring("-XX:MaxDirectMemorySize=".length()));
			}
		}
		return Runtime.getRuntime().maxMemory();
	}

	private static long parseSize(final String value) {
		final char unit = Character.toLowerCase(value.charAt(value.length() - 1));
		final int shift = unit == 'k' ? 10 : unit == 'm' ? 20 : unit == 'g' ? 30 : unit == 't' ? 40 : 0;
		final String digits = shift == 0 ? value : value.substring(0, value.length() - 1);
		return Long.parseLong(digits) << shift;
	}

}
