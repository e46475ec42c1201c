/*
 * Builds a mapper over two dynamic conditions that use the same parameter name p with indexes 0
 * and 1, and checks that the name is listed once and fills one slot.
 */
package com.ixdaro.database.commons.internal.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests how {@link ConditionParameterMapper} gives an index to each parameter of a condition. */
public class ConditionParameterMapperTest {

	@Test
	public void testNameGivenSeveralIndexesKeepsTheFirst() {
		// The parameter p appears twice, with index 0 and then 1.
		final ConditionParameterMapper mapper = new ConditionParameterMapper(BaseConditions.and(
				new DynamicCondition(List.of(FieldPath.of("desk")), ImplementationCode.EQ, "p", 0),
				new DynamicCondition(List.of(FieldPath.of("book")), ImplementationCode.EQ, "p", 1)));

		assertEquals(List.of("p"), mapper.getParameterNames());
		// Only the first index is kept, so the value X for p fills a single slot.
		assertEquals(List.of("X"), mapper.toParametersByIndex(Map.of("p", "X")));
	}
}
