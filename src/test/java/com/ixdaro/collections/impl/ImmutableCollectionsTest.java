/*
 * Checks that each addition to an immutable list, set or map returns a new collection and leaves
 * the receiver as it was, and that a set keeps each value at its first position.
 */
package com.ixdaro.collections.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests that the immutable collections leave the original untouched on every addition.
 */
public class ImmutableCollectionsTest {

	@Test
	public void testListAdditionsCopy() {
		final ImmutableList<String> empty = Empty.list();
		final ImmutableList<String> one = empty.add("a");
		// Unlike a set, the list keeps duplicates: appending b and a to a gives a, b, a.
		final ImmutableList<String> three = one.addAll(List.of("b", "a"));

		assertTrue(empty.isEmpty());
		assertEquals(List.of("a"), one.toList());
		assertEquals(List.of("a", "b", "a"), three.toList());
		// Dropping every a leaves only b.
		assertEquals(List.of("b"), three.filter(s -> !s.equals("a")).toList());
		// The list returned by toList refuses changes as well.
		assertThrows(UnsupportedOperationException.class, () -> three.toList().add("c"));
	}

	@Test
	public void testSetKeepsFirstOccurrences() {
		final ImmutableSet<String> set = Empty.<String>set().add("b");
		// b is already present and the second a repeats the first, so only one a is appended,
		// giving b, a.
		final ImmutableSet<String> merged = set.addAll(Immutable.list("a", "b", "a"));

		assertEquals(List.of("b"), set.toList().toList());
		assertEquals(List.of("b", "a"), merged.toList().toList());
		// Flattening the set b and the set b, a, c keeps each value once, giving b, a, c.
		assertEquals(List.of("b", "a", "c"),
				Immutable.list(set, merged.add("c")).flatMapSet(s -> s).toList().toList());
	}

	@Test
	public void testMapPutReplacesInCopy() {
		final ImmutableMap<String, Integer> map = Immutable.map("k", 1);
		// Each put returns a changed copy, so map still holds k = 1.
		final ImmutableMap<String, Integer> replaced = map.put("k", 2).put("j", 3);

		assertEquals(Map.of("k", 1), map.toMap());
		assertEquals(Map.of("k", 2, "j", 3), replaced.toMap());
		// mapValues gets both the key and the value; here 2 becomes the string 2.
		assertEquals("2", replaced.mapValues((k, v) -> String.valueOf(v)).get("k"));
	}
}
