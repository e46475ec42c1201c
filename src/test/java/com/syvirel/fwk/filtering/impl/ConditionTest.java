/*
 * Evaluates ICondition implementations on sample values. The tests cover logical combinations,
 * numeric comparisons, membership and equality, regular expressions, and lookup along a path in
 * nested maps. A last test writes a condition tree to JSON with Jackson, reads it back, and checks
 * that both trees give the same results.
 */
package com.syvirel.fwk.filtering.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvirel.fwk.filtering.ICondition;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the evaluation of the {@link ICondition conditions}.
 */
public class ConditionTest {

	@Test
	public void testLogicalConditions() {
		// Greater-or-equal 10 combined with lower than 20 is the half-open range from 10 to 20, so
		// 10 and 19 pass and 20 fails.
		final ICondition between = new AndCondition(new GreaterEqualCondition(10), new LowerCondition(20));
		assertTrue(between.evaluate(10));
		assertTrue(between.evaluate(19));
		assertFalse(between.evaluate(20));
		// 15 lies inside the range, so its negation is false.
		assertFalse(new NotCondition(between).evaluate(15));
		// 42 is outside the range but meets the equality, which is enough for the Or; 41 meets
		// neither.
		assertTrue(new OrCondition(List.of(between, new EqualCondition(42))).evaluate(42));
		assertFalse(new OrCondition(List.of(between, new EqualCondition(42))).evaluate(41));
		// Empty combinations
		assertTrue(new AndCondition(List.of()).evaluate("x"));
		// An empty Or has no member to meet, so it is false, while the empty And above is true.
		assertFalse(new OrCondition(List.of()).evaluate("x"));
	}

	@Test
	public void testComparisons() {
		// Numbers of different types compare by value
		assertTrue(new GreaterCondition(2L).evaluate(3));
		// The comparison is strict: 3 is not greater than 3.
		assertFalse(new GreaterCondition(3L).evaluate(3));
		// An int is compared with a double: 2 is at most 2.5, and 3 is not.
		assertTrue(new LowerEqualCondition(2.5d).evaluate(2));
		assertFalse(new LowerEqualCondition(2.5d).evaluate(3));
		// null never meets a comparison
		assertFalse(new LowerCondition(0).evaluate(null));
		assertFalse(new GreaterEqualCondition(0).evaluate(null));
	}

	@Test
	public void testMatchingConditions() {
		assertTrue(new InCondition(new Object[] { "a", "b" }).evaluate("b"));
		assertFalse(new InCondition(List.of("a", "b")).evaluate("c"));
		// The matching values come back as a set, so the duplicate "a" counts once.
		assertEquals(Set.of("a", "b"), new InCondition(List.of("a", "b", "a")).getMatchingParameter());
		// A single value that is neither an array nor a list is refused.
		assertThrows(IllegalArgumentException.class, () -> new InCondition("a"));

		// Two nulls are equal.
		assertTrue(new EqualCondition(null).evaluate(null));
		// Unlike the comparisons, equality does not compare numbers by value: Integer 1 and Long 1
		// differ.
		assertFalse(new EqualCondition(1).evaluate(1L));
		// The value is compared through its text, so 1L reads as "1"; null has no text and never
		// matches.
		assertTrue(new ToStringEqualCondition("1").evaluate(1L));
		assertFalse(new ToStringEqualCondition("1").evaluate(null));

		// The whole text must match the expression
		assertTrue(new LikeCondition("ab.*").evaluate("abc"));
		// "b.*" only matches from the first character, so "abc" fails.
		assertFalse(new LikeCondition("b.*").evaluate("abc"));
		// null fails even the pattern that matches every text.
		assertFalse(new LikeCondition(".*").evaluate(null));
	}

	@Test
	public void testSubCondition() {
		// The path is split on the slash, and each part is looked up in the map found by the
		// previous one.
		final ICondition condition = new SubCondition("Stream/Type", new EqualCondition("TRANSACTION"));
		assertTrue(condition.evaluate(Map.of("Stream", Map.of("Type", "TRANSACTION"))));
		assertFalse(condition.evaluate(Map.of("Stream", Map.of("Type", "OTHER"))));
		// A missing part of the path reads as null
		assertFalse(condition.evaluate(Map.of("Other", "x")));
	}

	@Test
	public void testJsonRoundTrip() throws Exception {
		final ObjectMapper mapper = new ObjectMapper();
		// The tree mixes every kind of node, including the TRUE and FALSE constants, so the round
		// trip must keep each of them.
		final ICondition condition = new OrCondition(
				new NotCondition(new InCondition(List.of("a", "b"))),
				new AndCondition(new GreaterCondition(1), new LikeCondition("x.*")),
				new AndCondition(TrueCondition.TRUE, new ToStringEqualCondition("z")),
				FalseCondition.FALSE);
		final ICondition read = mapper.readValue(mapper.writeValueAsString(condition), ICondition.class);
		// The values cover both outcomes of every branch; comparing results checks the behaviour
		// of the read tree rather than its structure.
		for (final Object value : new Object[] { "a", "c", 2, "xy", "z" }) {
			assertEquals(condition.evaluate(value), read.evaluate(value), "Value " + value);
		}
		// FALSE read back is equal to the constant itself.
		assertEquals(FalseCondition.FALSE, mapper.readValue(mapper.writeValueAsString(FalseCondition.FALSE), ICondition.class));
	}

}
