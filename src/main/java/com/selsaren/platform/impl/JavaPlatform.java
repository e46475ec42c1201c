package com.selsaren.platform.impl;

import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * The {@link IPlatform} of a plain JVM, without native library: a single NUMA node, and memory
 * "mappings" allocated off-heap through {@link UnsafeUtil}.
 */
public class JavaPlatform implements IPlatform {

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public boolean isNumaAvailable() {
		return false;
	}

	@Override
	public int getCurrentNumaNode() {
		return 0;
	}

	@Override
	public long mmapAnon(long bytes) {
		final long address = UnsafeUtil.allocateMemory(bytes);
		UnsafeUtil.setMemory(address, bytes, (byte) 0);
		return address;
	}

	@Override
	public void munmap(long address, long bytes) {
		UnsafeUtil.freeMemory(address);
	}

}
