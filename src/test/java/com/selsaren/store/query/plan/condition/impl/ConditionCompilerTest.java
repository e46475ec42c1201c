/*
 * Compiles an OR condition that has no sub-conditions against a one-field record format, makes an
 * instance with no parameters and evaluates it on a record holding "a", expecting no match.
 */
package com.selsaren.store.query.plan.condition.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.condition.ICondition;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ArrayRecordReader;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Tests the simplification of the conditions by the {@link ConditionCompiler}.
 */
public class ConditionCompilerTest {

	private static final IRecordFormat FORMAT = new RecordFormat(new String[] {"name"}, new int[] {Types.TYPE_OBJECT});

	@Test
	public void testOrWithoutSubConditionMatchesNothing() {
		// The OR gets an empty list and an empty array of sub-conditions, so no branch can hold
		// and the result must be false whatever the record holds.
		final ICondition or = new ConstantCondition(Collections.emptyList(), new ICondition[0], null, ImplementationCode.OR);
		final boolean matches = ConditionCompiler.compile(or, Collections.emptyMap(), FORMAT, Collections.emptyMap())
				.createInstance(0, new Object[0])
				.evaluate(new ArrayRecordReader(new Object[] {"a"}, FORMAT));
		assertFalse(matches);
	}

}
