/*
 * Checks the keys mapped in Christmas dictionaries: positions that survive many resizes, repeated
 * mappings of one key, and integer and double keys with their edge values.
 */
package com.selsaren.dic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.dic.IConcurrentDictionary;

import org.junit.jupiter.api.Test;

/**
 * Tests the mapping of keys in Christmas dictionaries, across the sequential and the parallel resizes.
 */
public class ChristmasDictionaryTest {

	@Test
	public void testPositionsSurviveResizes() {
		// A capacity of 4 means 10,000 keys force many resizes.
		final ChristmasDictionary<String> dictionary = new ChristmasDictionary<>(4, true);
		final int count = 10_000;
		for (int i = 0; i < count; i++) {
			// Positions are handed out in insertion order, starting at 0.
			assertEquals(i, dictionary.map("key" + i));
		}
		assertEquals(count, dictionary.size());
		for (int i = 0; i < count; i++) {
			assertEquals(i, dictionary.getPosition("key" + i));
			assertEquals("key" + i, dictionary.read(i));
		}
		assertEquals(-1, dictionary.getPosition("absent"));
		// An absent key and null both give -1.
		assertEquals(-1, dictionary.getPosition(null));
	}

	@Test
	public void testMappingAnExistingKey() {
		final ChristmasDictionary<String> dictionary = new ChristmasDictionary<>(true);
		final long first = dictionary.map("a", null, null);
		final long again = dictionary.map("a", null, null);
		// The flag bit of the returned long tells a new mapping from an existing one, while its
		// low int holds the position in both cases.
		assertEquals(IConcurrentDictionary.NEW_MAPPING, first & IConcurrentDictionary.NEW_MAPPING);
		assertEquals(0L, again & IConcurrentDictionary.NEW_MAPPING);
		assertEquals((int) first, (int) again);
		assertEquals(1, dictionary.size());
	}

	@Test
	public void testPrimitiveKeys() {
		final ChristmasDictionaryInteger integers = new ChristmasDictionaryInteger(2);
		for (int i = 0; i < 100; i++) {
			// Keys run from -300 up by 7, so negative keys are included.
			assertEquals(i, integers.mapInt(i * 7 - 300));
		}
		assertEquals(42, integers.getIntPosition(42 * 7 - 300));
		assertEquals(42 * 7 - 300, integers.readInt(42));
		// The null value of the integer dictionary cannot be mapped as a key.
		assertThrows(IllegalArgumentException.class, () -> integers.mapInt(ChristmasDictionaryInteger.DEFAULT_NULL_VALUE));

		final ChristmasDictionaryDouble doubles = new ChristmasDictionaryDouble();
		doubles.mapDouble(0.5);
		doubles.mapDouble(-0.0);
		// -0.0 is a key of its own at position 1, so 0.0 is not found; NaN was never mapped and is
		// not found either.
		assertEquals(1, doubles.getDoublePosition(-0.0));
		assertEquals(-1, doubles.getDoublePosition(0.0));
		assertEquals(-1, doubles.getDoublePosition(Double.NaN));
	}

}
