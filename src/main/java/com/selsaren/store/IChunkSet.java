package com.selsaren.store;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.util.Set;

/**
 * A set of chunks of the same size, one per column, holding a page of the rows of a table.
 */
public interface IChunkSet extends IWritableTable, IMemoryMonitored {

	/**
	 * @return the unique id of this chunk set
	 */
	long getChunkSetId();

	/**
	 * @param columnIndex the index of a column
	 * @return the chunk of this column
	 */
	IChunk<?> getColumn(int columnIndex);

	/**
	 * @return the number of columns
	 */
	int getColumnCount();

	/**
	 * Destroys the chunks of this chunk set.
	 *
	 * @return the action releasing the resources of the chunks
	 */
	Runnable destroy();

	/**
	 * @return whether this chunk set has been destroyed
	 */
	default boolean isDead() {
		return getColumnCount() > 0 && getColumn(0).isDead();
	}

	/** Adds to the result the rows of the given version whose field equals the value. */
	void findRowsEqualTo(int fieldIndex, Object value, long epoch, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the rows whose field equals the value. */
	void findRowsEqualTo(int fieldIndex, Object value, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the filtered rows whose field equals the value. */
	void findRowsEqualTo(int fieldIndex, Object value, IIntIterator filter, int offset, int limit, IBitmap result);

	/** Adds to the result the rows of the given version whose field is one of the values. */
	void findRowsInSet(int fieldIndex, Set<Object> values, long epoch, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the rows whose field is one of the values. */
	void findRowsInSet(int fieldIndex, Set<Object> values, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the filtered rows whose field is one of the values. */
	void findRowsInSet(int fieldIndex, Set<Object> values, IIntIterator filter, int offset, int limit, IBitmap result);

	/** Adds to the result the rows written by the transaction whose field equals the value. */
	void findRowsInTransactionEqualTo(int fieldIndex, Object value, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the rows written by the transaction and not deleted whose field equals the value. */
	void findRowsInTransactionEqualTo(int fieldIndex, Object value, IChunkLong version, IBitmap deletions, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the filtered rows not deleted whose field equals the value. */
	void findRowsInTransactionEqualTo(int fieldIndex, Object value, IIntIterator filter, IBitmap deletions, int offset, int limit, IBitmap result);

	/** Adds to the result the rows written by the transaction whose field is one of the values. */
	void findRowsInTransactionInSet(int fieldIndex, Set<Object> values, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the rows written by the transaction and not deleted whose field is one of the values. */
	void findRowsInTransactionInSet(int fieldIndex, Set<Object> values, IChunkLong version, IBitmap deletions, int offset, int chunkLimit, int limit, IBitmap result);

	/** Adds to the result the filtered rows not deleted whose field is one of the values. */
	void findRowsInTransactionInSet(int fieldIndex, Set<Object> values, IIntIterator filter, IBitmap deletions, int offset, int limit, IBitmap result);

}
