/*
 * Checks chunks allocated in native memory: nullable ints, concurrent longs with an initial value,
 * positive ints that widen their bits, and equality searches that filter rows by version at an
 * epoch. Each test releases its chunks by running the action returned by destroy, since native
 * memory is not freed by the garbage collector.
 */
package com.selsaren.chunk.direct.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.direct.allocator.impl.DirectChunkAllocator;

import org.junit.jupiter.api.Test;

/**
 * Tests the chunks allocated in native memory by a {@link DirectChunkAllocator}.
 */
public class DirectChunkTest {

	/** The allocator under test */
	private final DirectChunkAllocator allocator = new DirectChunkAllocator();

	@Test
	public void testNullableChunk() {
		// A nullable chunk starts with all 100 positions null.
		final IChunkInteger chunk = this.allocator.allocateChunkInteger(100, true);
		for (int i = 0; i < chunk.capacity(); i++) {
			assertTrue(chunk.isNull(i));
		}
		chunk.writeInt(70, -5);
		// Adding to a null position treats it as 0, so 71 ends at 3.
		chunk.addInt(71, 3);
		assertEquals(-5, chunk.read(70));
		assertEquals(3, chunk.readInt(71));
		assertFalse(chunk.isNull(70));
		chunk.write(70, null);
		assertNull(chunk.read(70));
		chunk.destroy().run();
	}

	@Test
	public void testInitialValueAndConcurrentAccess() {
		final IConcurrentChunkLong chunk = this.allocator.allocateConcurrentChunkLong(8, 7L);
		assertEquals(7L, chunk.readLong(7));
		// The swap succeeds only while the slot still holds the expected 7; after it the slot
		// holds 9, so the second swap fails.
		assertTrue(chunk.compareAndSet(3, 7L, 9L));
		assertFalse(chunk.compareAndSet(3, 7L, 10L));
		assertEquals(9L, chunk.readLongVolatile(3));
		// Slot 2 still holds the initial 7, so adding 5 gives 12.
		chunk.addLong(2, 5L);
		assertEquals(12L, chunk.readLong(2));
		chunk.destroy().run();
	}

	@Test
	public void testPositiveIntegerUpgradeKeepsValues() {
		// The chunk starts with 4-bit values, enough for 15 and 7.
		final IChunkPositiveInteger chunk = this.allocator.allocateChunkPositiveInteger(16, 4);
		chunk.writeInt(0, 15);
		chunk.writeInt(1, 7);
		// 300 needs 9 bits, so the chunk moves to wider values.
		chunk.writeInt(2, 300);
		assertEquals(9, chunk.getOrder());
		// Widening to 9 bits must carry over the values already written.
		assertArrayEquals(new int[] { 15, 7, 300 }, new int[] { chunk.readInt(0), chunk.readInt(1), chunk.readInt(2) });
		chunk.destroy().run();
	}

	@Test
	public void testSearchesSkipRowsNotVisibleAtTheEpoch() {
		final IChunkInteger values = this.allocator.allocateChunkInteger(4, false);
		final IChunkLong versions = this.allocator.allocateChunkLong(4, false);
		for (int row = 0; row < 4; row++) {
			values.writeInt(row, 42);
		}
		versions.writeLong(0, 3L); // created at epoch 3
		versions.writeLong(1, 9L); // created after the epoch
		versions.writeLong(2, -8L); // deleted at epoch 7
		versions.writeLong(3, -5L); // deleted at epoch 4
		final ChunkedBitmap result = new ChunkedBitmap(200);
		// At epoch 5, row 0 is kept (created at 3), row 1 is dropped (created at 9), row 2 is kept
		// (deleted only at 7) and row 3 is dropped (deleted at 4); matches are reported offset by
		// 100.
		values.findRowsEqualTo(42, 5L, versions, 100, 4, null, 0, result);
		assertArrayEquals(new int[] { 100, 102 }, result.stream().toArray());
		values.destroy().run();
		versions.destroy().run();
	}

}
