package com.selsaren.store.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Tests the casting of the operands of the conditions to the types of the fields.
 */
public class OperandCasterTest {

	@Test
	public void testIntOperandOfAFloatField() {
		assertEquals(16_777_216f, OperandCaster.castFloat(16_777_216));
		// 16 777 217 has no float: it would be compared as 16 777 216.
		assertThrows(IllegalArgumentException.class, () -> OperandCaster.castFloat(16_777_217));
	}

	@Test
	public void testLongOperandOfADoubleField() {
		assertEquals(0x1p60, OperandCaster.castDouble(1L << 60));
		// 2^53 + 1 has no double: it would be compared as 2^53.
		assertThrows(IllegalArgumentException.class, () -> OperandCaster.castDouble((1L << 53) + 1));
	}

}
