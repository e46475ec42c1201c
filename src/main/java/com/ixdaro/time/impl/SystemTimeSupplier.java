package com.ixdaro.time.impl;

import com.ixdaro.time.ITimeSupplier;

/**
 * The {@link ITimeSupplier} of the system clock.
 */
public final class SystemTimeSupplier implements ITimeSupplier {

	/** The single instance */
	public static final SystemTimeSupplier INSTANCE = new SystemTimeSupplier();

	private SystemTimeSupplier() {
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
