/*
 * Checks the compressed QFSBitmap: setting rows in and out of order across zero fills, sparse
 * words and dense words, reading them back, and the and, or, andNot and not operations, also
 * against a ChunkedBitmap operand. It also checks the multi-bitmap or and and of
 * FastLogicalQFSBitmap and the intersection procedure of QFSBitmapIndex. Each test builds small
 * bitmaps with set or ones and compares the result with rows computed by hand.
 */
package com.selsaren.bitmap.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.bitmap.IBitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the compressed encoding of {@link QFSBitmap}: fills, sparse literals and literals, set in and out
 * of order, and the logical operations.
 */
public class QFSBitmapTest {

	/**
	 * @param bitmap a bitmap
	 * @return its set rows, in order
	 */
	private static int[] rows(final IBitmap bitmap) {
		// Streams the set rows in ascending order, which the array comparisons depend on.
		return bitmap.stream().toArray();
	}

	@Test
	public void testSetInAndOutOfOrder() {
		final QFSBitmap bitmap = new QFSBitmap();
		// A long zero fill, a sparse word, a dense word, then rows set back into earlier words.
		final int[] rows = { 3, 5000, 5001, 5002, 5003, 5010, 5020, 200_000, 64, 4999, 1 };
		for (final int row : rows) {
			bitmap.set(row);
		}
		final int[] expected = rows.clone();
		Arrays.sort(expected);
		assertArrayEquals(expected, rows(bitmap));
		assertEquals(expected.length, bitmap.cardinality());
		// getLast is the largest set row, not the last one set.
		assertEquals(200_000, bitmap.getLast());
		for (final int row : expected) {
			assertTrue(bitmap.get(row), "row " + row);
		}
		assertFalse(bitmap.get(2));
		assertFalse(bitmap.get(5004));
		assertFalse(bitmap.get(300_000));
	}

	@Test
	public void testAndOrNot() {
		final QFSBitmap left = new QFSBitmap();
		final ChunkedBitmap right = new ChunkedBitmap(1000);
		for (int row = 0; row < 1000; row += 2) {
			left.set(row);
		}
		for (int row = 0; row < 1000; row += 3) {
			right.set(row);
		}

		// With evens on the left and multiples of 3 on the right, and keeps multiples of 6 and or
		// keeps rows divisible by 2 or 3.
		final QFSBitmap and = left.and(right);
		final QFSBitmap or = left.or(right);
		for (int row = 0; row < 1000; row++) {
			assertEquals(row % 6 == 0, and.get(row), "and " + row);
			assertEquals(row % 2 == 0 || row % 3 == 0, or.get(row), "or " + row);
		}
		// The operands are left unchanged.
		assertEquals(500, left.cardinality());

		final QFSBitmap allButOne = QFSBitmap.ones(130);
		// and.andNot(and) is empty, and the two-operand and writes its result into the receiver,
		// so the 130 ones are cleared.
		allButOne.and(allButOne, and.andNot(and));
		assertTrue(allButOne.isEmpty());

		final QFSBitmap complement = new QFSBitmap();
		complement.set(70);
		// Inverting over 130 rows flips rows 0 to 129: 130 rows minus row 70 gives 129, and row
		// 130 lies outside the range.
		complement.not(130);
		assertEquals(129, complement.cardinality());
		assertFalse(complement.get(70));
		assertFalse(complement.get(130));
	}

	@Test
	public void testOrOfSeveralBitmaps() {
		final QFSBitmap a = new QFSBitmap();
		a.set(1);
		final QFSBitmap b = QFSBitmap.ones(128);
		final QFSBitmap c = new QFSBitmap();
		c.set(1000);
		// Rows 0 to 127 plus row 1000 give 129, with row 1 already among the ones; and of {1} with
		// the ones keeps only 1.
		assertEquals(129, FastLogicalQFSBitmap.or(Arrays.asList(a, b, c)).cardinality());
		assertArrayEquals(new int[] { 1 }, rows(FastLogicalQFSBitmap.and(a, b)));
	}

	@Test
	public void testIndexRunsProcedureOnTheIntersectionOfAnIBitmapArray() {
		final QFSBitmap a = new QFSBitmap();
		a.set(1);
		a.set(5);
		a.set(9);
		final QFSBitmap b = new QFSBitmap();
		b.set(5);
		b.set(9);
		b.set(12);
		final List<Integer> matched = new ArrayList<>();
		// The procedure gets each row common to every bitmap in the array, here 5 and 9, in order.
		new QFSBitmapIndex(1).and(row -> matched.add(row), new IBitmap[] { a, b });
		assertEquals(Arrays.asList(5, 9), matched);
	}

}
