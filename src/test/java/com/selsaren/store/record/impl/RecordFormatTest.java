/*
 * Builds a five-field format of int, double, string, nullable long and boolean fields with
 * defaults, and checks how its records and blocks store values. New records take the defaults, or
 * given values where null falls back to the default unless the field is nullable. Blocks are
 * written row by row between writeStarted and writeComplete, then read back, and an offset view is
 * cleared to show what it drops.
 */
package com.selsaren.store.record.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.store.Types;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tests the {@link RecordFormat}: the default values and the byte layout of its records, and the
 * blocks of its records.
 */
public class RecordFormatTest {

	private static RecordFormat format() {
		return new RecordFormat(
				new String[] {"id", "amount", "label", "count", "flag"},
				new Object[] {-1, 0.5d, "N/A", null, false},
				new Class<?>[] {Integer.class, Double.class, String.class, Long.class, Boolean.class},
				new int[] {Types.TYPE_INT, Types.TYPE_DOUBLE, Types.TYPE_STRING, Types.TYPE_LONG_NULLABLE, Types.TYPE_BOOLEAN});
	}

	@Test
	public void testNewRecordTakesTheDefaults() {
		final RecordFormat format = format();
		final IRecord record = format.newRecord();
		assertEquals(-1, record.readInt(0));
		assertEquals(0.5d, record.readDouble(1));
		assertEquals("N/A", record.read(2));
		assertTrue(record.isNull(3));
		assertFalse(record.readBoolean(4));
	}

	@Test
	public void testNewRecordWithValues() {
		final RecordFormat format = format();
		// A null value of a field that is not nullable takes the default; a nullable field keeps it.
		final IRecord record = format.newRecord(7, null, "x", null, true);
		assertEquals(7, record.readInt(0));
		// Field 1 was given null but is a non-nullable double, so its 0.5 default comes back.
		assertEquals(0.5d, record.readDouble(1));
		assertNull(record.read(3));
		assertTrue(record.readBoolean(4));

		final IRecord other = format.newRecord(8, 2d, "y", 42L, false);
		assertEquals(42L, other.readLong(3));
		assertFalse(other.isNull(3));
		// The records do not share their storage.
		assertEquals(7, record.readInt(0));
		// Two values for a five-field format are rejected rather than padded with defaults.
		assertThrows(IllegalArgumentException.class, () -> format.newRecord(1, 2d));
	}

	@Test
	public void testToListKeepsNullFields() {
		assertEquals(Arrays.asList(7, 0.5d, "x", null, true), format().newRecord(7, null, "x", null, true).toList());
	}

	@Test
	public void testFieldsOfConsecutiveRowsDoNotOverlap() {
		final RecordFormat format = format();
		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(3, format);
		for (int row = 0; row < 3; row++) {
			block.writeStarted(row);
			block.writeInt(row, 0, row);
			block.writeDouble(row, 1, row * 1.5);
			block.write(row, 2, "l" + row);
			// Row 1 stores null in the nullable long field while rows 0 and 2 store 0 and 20, so
			// the null mark of one row must not spill into the next; the final read of 20 for row
			// 2 checks that.
			block.write(row, 3, row == 1 ? null : (long) row * 10);
			block.writeBoolean(row, 4, row % 2 == 0);
			block.writeComplete(row);
		}
		for (int row = 0; row < 3; row++) {
			assertEquals(row, block.readInt(row, 0));
			assertEquals(row * 1.5, block.readDouble(row, 1));
			assertEquals("l" + row, block.read(row, 2));
			assertEquals(row == 1, block.isNull(row, 3));
			assertEquals(row % 2 == 0, block.readBoolean(row, 4));
		}
		assertEquals(20L, block.read(2, 3));
	}

	@Test
	public void testFieldIndexes() {
		final RecordFormat format = format();
		assertEquals(2, format.getFieldIndex("label"));
		assertEquals(-1, format.getFieldIndex("unknown"));
		assertTrue(format.useDefault(0, null));
		// Field 0 is a non-nullable int, so null takes its default; field 3 is nullable, so null
		// is kept.
		assertFalse(format.useDefault(3, null));
		// Defaults and classes arrays shorter than the names array are rejected.
		assertThrows(IllegalArgumentException.class,
				() -> new RecordFormat(new String[] {"a"}, new Object[0], new Class<?>[0], new int[] {Types.TYPE_INT}));
	}

	@Test
	public void testClearingAnOffsetViewKeepsTheRowsBeforeIt() {
		final RecordBlock block = new RecordBlock(format());
		for (int row = 0; row < 3; row++) {
			block.writeStarted(row);
			block.writeInt(row, 0, row);
			block.writeComplete(row);
		}
		final OffsetRecordBlock<IRecordReader> view = new OffsetRecordBlock<>(block);
		// With offset 2 the view starts at the third row, so clearing it drops only row 2 and
		// leaves the block with rows 0 and 1.
		view.setOffset(2);
		view.clear();
		assertEquals(2, block.size());
		assertEquals(0, view.size());
	}

}
