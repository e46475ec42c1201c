package com.selsaren.util.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.util.IRangeUnion.Range;

import org.junit.jupiter.api.Test;

/**
 * Tests the discarding of epochs from the ranges in which a member exists.
 */
public class RangeUtilTest {

	@Test
	public void testDiscard() {
		final Range[] ranges = { new Range(0, 4), new Range(10, Long.MAX_VALUE) };
		// Untouched ranges: the same array comes back, which callers use to skip their update.
		assertSame(ranges, RangeUtil.discard(ranges, new Range(5, 9)));
		// A discarded range inside an open range splits it.
		assertArrayEquals(new Range[] { new Range(0, 1), new Range(4, 4), new Range(10, Long.MAX_VALUE) },
				RangeUtil.discard(ranges, new Range(2, 3)));
		assertArrayEquals(new Range[] { new Range(0, 4), new Range(13, Long.MAX_VALUE) },
				RangeUtil.discard(ranges, new Range(8, 12)));
		// Nothing left.
		assertNull(RangeUtil.discard(ranges, new Range(0, Long.MAX_VALUE)));
	}

	@Test
	public void testBoundsAreIncluded() {
		final Range[] ranges = { new Range(3, 5), new Range(8, 8) };
		assertTrue(RangeUtil.contains(ranges, 5));
		assertTrue(RangeUtil.contains(ranges, 8));
		assertFalse(RangeUtil.contains(ranges, 6));
		assertTrue(RangeUtil.intersect(ranges, 6, 8));
		assertFalse(RangeUtil.intersect(ranges, 6, 7));
	}

}
