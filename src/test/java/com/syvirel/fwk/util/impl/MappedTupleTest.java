package com.syvirel.fwk.util.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests that removing the fields of a tuple, through it or its views, sets them to <code>null</code>.
 */
public class MappedTupleTest {

	@Test
	public void testRemovalThroughViewsNullsTheFields() {
		final MappedTuple tuple = new MappedTupleFactory(List.of("id", "desk")).create();
		tuple.put("id", 1);
		tuple.put("desk", "A");

		tuple.keySet().remove("id");
		assertNull(tuple.get("id"));
		assertEquals("A", tuple.get("desk"));

		tuple.clear();
		assertNull(tuple.get("desk"));
		assertTrue(tuple.containsKey("desk"));
	}

}
