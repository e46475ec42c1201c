package com.selsaren.chunk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.bitmap.impl.QFSBitmap;

import org.junit.jupiter.api.Test;

/**
 * Tests the searches on a {@link ChunkOffsetLong}, which stores its longs as ints shifted by an offset.
 */
public class ChunkOffsetLongTest {

	@Test
	public void testValueOutOfTheIntRangeFromTheOffsetMatchesNothing() {
		final ChunkOffsetLong chunk = new ChunkOffsetLong(new ChunkSingleInteger(4, 5), 1000L);
		// Its difference to the offset truncates to the stored 5.
		final long absent = 1005L + (1L << 32);

		assertTrue(chunk.equals(0, 1005L));
		assertFalse(chunk.equals(0, absent));

		final QFSBitmap found = new QFSBitmap();
		chunk.findRowsEqualTo(absent, 0, 4, null, 0, found);
		assertTrue(found.isEmpty());
		chunk.findRowsEqualTo(1005L, 0, 4, null, 0, found);
		assertEquals(4, found.cardinality());
	}

}
