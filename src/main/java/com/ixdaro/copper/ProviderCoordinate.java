/*
 * Identifies a calculation provider by pivot id and provider name, with one reserved name marking
 * a pivot's global provider. The constructor is private, so global is the only way to build that
 * reserved coordinate and at rejects it. As a result, isGlobal holds only for coordinates made by
 * global.
 */
package com.ixdaro.copper;

import lombok.Value;

/**
 * Unique identifier of a calculation provider in a pivot.
 */
@Value
public class ProviderCoordinate {

	private static final String GLOBAL_PROVIDER_NAME = "GLOBAL_PROVIDER";

	private String pivotId;

	private String providerName;

	public static ProviderCoordinate global(final String pivotId) {
		return new ProviderCoordinate(pivotId, GLOBAL_PROVIDER_NAME);
	}

	public static ProviderCoordinate at(final String pivotId, final String providerName) {
		if (GLOBAL_PROVIDER_NAME.equals(providerName)) {
			throw new IllegalArgumentException(
					"The global provider name: " + providerName + " is reserved");
		}
		return new ProviderCoordinate(pivotId, providerName);
	}

	public static boolean isGlobal(final ProviderCoordinate coordinate) {
		return GLOBAL_PROVIDER_NAME.equals(coordinate.getProviderName());
	}

	private ProviderCoordinate(final String pivotId, final String providerName) {
		super();
		this.pivotId = pivotId;
		this.providerName = providerName;
	}

}
