package com.selsaren.store.part.impl;

import com.selsaren.store.part.IFieldNameSupplier;

/**
 * Names the fields by their position, for partitionings printed without a store to name their fields.
 */
public class PositionToStringFieldSupplier implements IFieldNameSupplier {

	/** The instance */
	public static final PositionToStringFieldSupplier INSTANCE = new PositionToStringFieldSupplier();

	private PositionToStringFieldSupplier() {
		// singleton
	}

	@Override
	public String apply(final int fieldIndex) {
		return String.valueOf(fieldIndex);
	}

}
