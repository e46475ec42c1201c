package com.selsaren.desc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.desc.IStoreDescription;

import org.junit.jupiter.api.Test;

/**
 * Tests the block size of the vector fields of a store description.
 */
public class VectorFieldDescriptionTest {

	@Test
	public void testFixedSizeVectorOfStringsKeepsTheDefaultBlockSize() {
		final IStoreDescription store = StoreDescription.builder().withStoreName("Trades")
				.withField("id", "int").asKeyField()
				.withVectorField("tags", "string").ofSize(3)
				.build();
		// Only vectors of primitives get a block size; the others keep -1 for the default.
		assertEquals(-1, store.getField("tags").getAllocationSettings().getVectorBlockSize());
	}

}
