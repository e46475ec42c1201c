/*
 * Covers the int-to-int map through the trove map interface and the int sets through static
 * helpers: zero keys, a map built with -1, inversion, mismatched arrays, the shared empty map and
 * a set's maximum.
 */
package com.selsaren.trove.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gnu.trove.map.TIntIntMap;

import org.junit.jupiter.api.Test;

/**
 * Tests the no-entry rules of the trove collections: 0 is a real key and value, absence reads -1.
 */
public class QIntIntHashMapTest {

	@Test
	public void testAbsentKeyIsNotRowZero() {
		final TIntIntMap map = new QIntIntHashMap();
		map.put(0, 0);
		assertEquals(0, map.get(0));
		assertEquals(-1, map.get(1));
		assertEquals(-1, new QIntIntHashMap(-1).get(0));
	}

	@Test
	public void testInvertAndEmptyMap() {
		// Keys 3 and 4 map to 0 and 7, so the inverse maps 0 to 3 and 7 to 4, and 3, no longer a
		// key, reads -1.
		final TIntIntMap inverse = QIntIntHashMap.invert(new QIntIntHashMap(new int[] { 3, 4 }, new int[] { 0, 7 }));
		assertEquals(3, inverse.get(0));
		assertEquals(4, inverse.get(7));
		assertEquals(-1, inverse.get(3));
		assertThrows(IllegalArgumentException.class, () -> new QIntIntHashMap(new int[] { 1 }, new int[0]));
		assertThrows(UnsupportedOperationException.class, () -> QIntIntHashMap.EMPTY_MAP.put(1, 1));
	}

	@Test
	public void testSetMaximum() {
		assertEquals(-1, QIntSet.findMaximum(QIntEmptySet.INSTANCE));
		// The maximum of {4, 9, 0} is 9 whatever the order; the empty set gives -1.
		assertEquals(9, QIntSet.findMaximum(new QIntSet(new int[] { 4, 9, 0 }, -1)));
	}

}
