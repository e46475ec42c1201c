package com.selsaren.store;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IHasDeletableRows;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.LongSupplier;

/**
 * Representation of the ground truth of a record set.
 */
public interface IRecordSetBase extends IRecordSet, IHasDeletableRows {

	/**
	 * An ID generator for record set base ids, counting up from 1.
	 */
	LongSupplier ID_GENERATOR = new LongSupplier() {
		// Static and shared by every implementation, since fields of an interface are static.
		// AtomicLong keeps ids unique across threads.
		final AtomicLong al = new AtomicLong();

		@Override
		public long getAsLong() {
			// Increment before reading, so the first id is 1 and 0 is not returned until the
			// counter wraps.
			return al.incrementAndGet();
		}
	};

	/** @return The list of fields available in this record */
	public int[] getAllFields();

	/**
	 * Appends the given record at the end of this record set.
	 *
	 * @param record the record to add
	 * @return The id of the appended record.
	 */
	int append(IRecordReader record);

	/**
	 *
	 * Commit a composite version representing the passed bitmap
	 *
	 * @param chunkIndex the chunk index
	 * @param epoch id of the committed version
	 * @param bitmaps a bitmap selection per chunk
	 *
	 */
	void commit(int chunkIndex, IEpoch epoch, ChunkedBitmap bitmaps);

	/**
	 * Reduces the record set to its first rowCount rows.
	 */
	void truncate(int rowCount);

	/**
	 * Creates a reader over this base.
	 */
	IRecordSetReader createRecordSetReader();

	/**
	 * Builds a new base in the given format. Cells can be computed per field position by
	 * recipeByPosition, and the predicate decides which components are dropped. This base is left
	 * as the source.
	 */
	IRecordSetBase spawnToNewFormat(
			IRecordFormat format,
			IAllocationSettings[] chunkSizes,
			Map<Integer, ICellFunction> recipeByPosition,
			IntPredicate dropComponent);

	/**
	 * Fills a field that has no column yet, from the rows given by the cursor and through the
	 * procedure.
	 */
	void initializeColumn(
			int fieldIdWithNoColumn,
			ICursor cursor,
			IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure, Function<IChunk<?>, IArrayCursor> cellCursorFactory);

	/**
	 * Returns a base whose version column is rewritten through the epoch mapper.
	 */
	IRecordSetBase rewriteVersionColumn(IEpochMapper mapper);

	/**
	 * Whether this record set base can be dropped.
	 *
	 * @return whether this record set base can be dropped
	 */
	boolean canBeDropped();

}
