/*
 * Checks AggregateStore, a column store of SUM measures plus a count column. The store helper
 * builds one SingleFieldAggregatedElement per measure name, taking the field from the text before
 * the dot. The write helper grows the store up to the row, then writes a measure and the count.
 * The tests cover combining stores through a row mapping, filtering columns by name, counting
 * freed rows per chunk, and summing double-array vectors read from a bound chunk.
 */
package com.selsaren.pivot.agg.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.array.impl.ChunkArray;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.Vectors;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Tests the layout, combination and freed rows of {@link AggregateStore}.
 */
public class AggregateStoreTest {

	private static AggregateStore store(String... measures) {
		final SingleFieldAggregatedElement[] elements = new SingleFieldAggregatedElement[measures.length];
		for (int i = 0; i < measures.length; i++) {
			// For a.SUM the field is a. A name without a dot makes indexOf return -1, and
			// substring then throws.
			elements[i] = new SingleFieldAggregatedElement(measures[i], measures[i].substring(0, measures[i].indexOf('.')),
					Types.TYPE_DOUBLE, new SumFunction());
		}
		return new AggregateStore(List.of(elements), 4, true, 4, true);
	}

	private static void write(IAggregateStore store, int row, String measure, double value, long count) {
		// Capacity is ensured first so the row exists before it is written. The count is written
		// with the measure because combining and count read it.
		store.ensureCapacity(row + 1);
		store.writeDouble(row, store.getMeasureColumnIndex(measure), value);
		store.writeLong(row, store.getCountColumnIndex(), count);
	}

	@Test
	public void testCombineAggregatesOrCopiesDuplicateRows() {
		final AggregateStore mine = store("a.SUM");
		write(mine, 0, "a.SUM", 1d, 1);
		final AggregateStore other = store("a.SUM", "b.SUM");
		write(other, 0, "a.SUM", 10d, 2);
		other.writeDouble(0, other.getMeasureColumnIndex("b.SUM"), 5d);
		write(other, 1, "a.SUM", 20d, 1);

		// Row 0 of the other store lands on row 0, row 1 on row 2
		final int[][] mapping = new int[][] { { 0, 2 } };
		// The result has 3 rows. With aggregation on, row 0 sums 1 and 10 into 11 and the counts 1
		// and 2 into 3. Row 0 takes b.SUM as 5 from the other store, since this store has no such
		// measure. Row 1, which nothing maps to, has count 0, and row 2 receives 20.
		final IAggregateStore aggregated = mine.combineWith(new IAggregateStore[] { other }, mapping, List.of("a.SUM", "b.SUM"), 3, true);
		assertEquals(11d, aggregated.readDouble(0, aggregated.getMeasureColumnIndex("a.SUM")));
		assertEquals(3L, aggregated.count(0));
		assertEquals(5d, aggregated.readDouble(0, aggregated.getMeasureColumnIndex("b.SUM")));
		assertEquals(0L, aggregated.count(1));
		assertEquals(20d, aggregated.readDouble(2, aggregated.getMeasureColumnIndex("a.SUM")));

		// With the last flag false, the mapped row replaces row 0 instead of being summed into it:
		// a.SUM is 10 and the count 2.
		final IAggregateStore copied = mine.combineWith(new IAggregateStore[] { other }, mapping, List.of("a.SUM"), 3, false);
		assertEquals(10d, copied.readDouble(0, copied.getMeasureColumnIndex("a.SUM")));
		assertEquals(2L, copied.count(0));
	}

	@Test
	public void testFilterSharesTheColumnsAndRejectsUnknownMeasures() {
		final AggregateStore store = store("a.SUM", "b.SUM");
		write(store, 1, "b.SUM", 7d, 1);
		// The filtered store keeps only b.SUM and the count column, and reads the value written
		// before filtering. An unknown measure is rejected.
		final IAggregateStore filtered = store.filterByName(List.of("b.SUM"));
		assertEquals(List.of("b.SUM", AggregateStore.COUNT_COLUMN_NAME), filtered.getColumnNames());
		assertEquals(7d, filtered.readDouble(1, filtered.getMeasureColumnIndex("b.SUM")));
		assertThrows(IllegalArgumentException.class, () -> store.filterByName(List.of("c.SUM")));
	}

	@Test
	public void testFreedRowsAreCountedPerChunkUntilCompressed() {
		final AggregateStore store = store("a.SUM");
		write(store, 5, "a.SUM", 1d, 4);
		// Row 1 was never written but still counts as freed. Freeing row 5 resets its count from 4
		// to 0, and each of the two rows is counted in its own chunk.
		store.freeRow(1);
		store.freeRow(5);
		assertEquals(0L, store.count(5));
		assertArrayEquals(new int[] { 1, 1 }, store.getNumFreedRows());

		// Compressing to 4 rows clears the freed count of the chunk holding row 5, leaving only
		// the one for row 1.
		store.compress(4, true);
		assertArrayEquals(new int[] { 1, 0 }, store.getNumFreedRows());
	}

	@Test
	public void testVectorsAreSummedIntoNewVectors() {
		// As the SQL connector re-aggregates a vector column of an aggregate table
		final AggregateStore store = new AggregateStore(
				List.of(AggregationUtil.createAggregation("v.SUM", List.of(FieldPath.of("v")), Types.TYPE_DOUBLE_ARRAY, "SUM")), 4, false, 4, true);
		store.ensureCapacity(1);
		final IChunk<Object> vectors = Chunks.allocator(false).allocateChunk(Types.TYPE_DOUBLE_ARRAY, 4,
				Vectors.getDefaultAllocationSettings(Types.CONTENT_DOUBLE));
		vectors.write(0, new double[] { 1d, 2d });
		vectors.write(2, new double[] { 10d, 20d });
		final IAggregateStoreBinding binding = store.bindSource(ChunkArray.singleColumn(vectors, "v"));
		final int sum = store.getMeasureColumnIndex("v.SUM");

		// The null vector of row 1 is skipped
		binding.aggregate(new int[] { 0, 0, 1, 0, 2, 0 }, 3);
		assertEquals(new ArrayDoubleVector(new double[] { 11d, 22d }), store.read(0, sum));
		// Source row 0 still reads {1, 2}, so the sum was built in a new vector rather than added
		// into the first source vector.
		assertEquals(new ArrayDoubleVector(new double[] { 1d, 2d }), vectors.read(0));
		// Disaggregating source row 0 from destination 0 takes {1, 2} back out, leaving {10, 20}.
		binding.disaggregate(0, 0);
		assertEquals(new ArrayDoubleVector(new double[] { 10d, 20d }), store.read(0, sum));
	}

}
