/*
 * Checks that a MultiTypeCell converts what it holds to the type asked for, reads null as zero or
 * false, and copies its value into typed cells.
 */
package com.ixdaro.util.cells.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Tests the conversions of a {@link MultiTypeCell} and its copies into typed cells.
 */
public class MultiTypeCellTest {

	@Test
	public void testReadConvertsWrittenType() {
		final MultiTypeCell cell = MultiTypeCell.of(3.9d);
		// Reading 3.9 as an int truncates to 3 rather than rounding.
		assertEquals(3, cell.readInt());
		assertEquals(3L, cell.readLong());

		cell.write(Integer.valueOf(7));
		assertEquals(7, cell.read());
		assertEquals(7d, cell.readDouble());

		cell.write(" 12 ");
		// A text value is trimmed and parsed, so " 12 " reads as 12.
		assertEquals(12L, cell.readLong());

		cell.writeBoolean(true);
		assertThrows(ClassCastException.class, cell::readInt);
	}

	@Test
	public void testNullCell() {
		final MultiTypeCell cell = MultiTypeCell.of(5L);
		cell.writeNull();
		assertTrue(cell.isNull());
		assertNull(cell.read());
		// A null cell reads as the zero of the primitive getters instead of throwing.
		assertEquals(0, cell.readInt());
		assertFalse(cell.readBoolean());
	}

	@Test
	public void testCopyIntoTypedCells() {
		final IntegerCell integerCell = IntegerCell.of(1);
		MultiTypeCell.of(42.7d).copyInto(integerCell);
		assertEquals(42, integerCell.read());

		MultiTypeCell.empty().copyInto(integerCell);
		assertTrue(integerCell.isNull());

		final StringCell stringCell = StringCell.empty();
		stringCell.writeFromCell(MultiTypeCell.of(8));
		assertEquals("8", stringCell.read());
		// Equality is on the value held, whatever the class of the cell.
		assertEquals(MultiTypeCell.of("8"), stringCell);
		// A long 8 and an int 8 are different values, so these cells are not equal.
		assertFalse(MultiTypeCell.of(8L).equals(IntegerCell.of(8)));
	}
}
