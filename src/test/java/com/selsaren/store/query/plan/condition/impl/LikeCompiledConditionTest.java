/*
 * Checks a like condition on field 0 whose pattern is the first query parameter. The helper builds
 * the condition, creates an instance with the pattern as the only parameter and evaluates it on a
 * one-field record. The pattern behaves as a regular expression over the whole value, and null
 * patterns and values pair only with each other.
 */
package com.selsaren.store.query.plan.condition.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.store.Types;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ArrayRecordReader;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the matching of the {@link LikeCompiledCondition}.
 */
public class LikeCompiledConditionTest {

	private static final IRecordFormat FORMAT = new RecordFormat(new String[] {"name"}, new int[] {Types.TYPE_OBJECT});

	/** An operand giving the first parameter of the query. */
	private static final IOperand PARAMETER = new IOperand() {
		@Override
		public boolean hasAtMostOneValue() {
			return true;
		}

		@Override
		public boolean canMatch(final Object[] parameters) {
			return true;
		}

		@Override
		public Set<Object> getValue(final Object[] parameters) {
			// Wraps the first parameter in a one-element set; with a null pattern that set holds
			// null, which the null-pattern cases rely on.
			return Collections.singleton(parameters[0]);
		}
	};

	private static boolean matches(final Object pattern, final Object value) {
		final ICompiledConditionInstance instance = new LikeCompiledCondition(0, null, PARAMETER).createInstance(0, new Object[] {pattern});
		return instance.evaluate(new ArrayRecordReader(new Object[] {value}, FORMAT));
	}

	@Test
	public void testTheWholeValueMustMatch() {
		assertTrue(matches("ab.*", "abc"));
		// "xabc" fails although it contains "abc", so the pattern is anchored at the start as well
		// as at the end.
		assertFalse(matches("ab.*", "xabc"));
		assertFalse(matches("ab", "abc"));
		// The value is matched as a string.
		assertTrue(matches("1[0-9]", 12));
	}

	@Test
	public void testNullValues() {
		assertFalse(matches("a.*", null));
		assertTrue(matches(null, null));
		assertFalse(matches(null, "a"));
	}

}
