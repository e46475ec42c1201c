package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ChunkCursor;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.store.IChunkFactory;

import java.util.Set;

/**
 * A chunk is a fixed-size block of values, the unit in which columns are stored.
 *
 * @param <K> the type of the values
 */
public interface IChunk<K> extends IWritableArray {

	/** Binding type of a chunk holding objects, the content code of objects. */
	int OBJECT_BINDING_TYPE = 0x80;

	/**
	 * @return the unique identifier of this chunk
	 */
	long getChunkId();

	/**
	 * @return whether this chunk was destroyed and must not be used anymore
	 */
	boolean isDead();

	/**
	 * The type through which the values of this chunk are copied: the content code of the primitive
	 * type it holds (0 boolean, 48 int, 64 long, 80 float, 96 double), or 128 for objects.
	 *
	 * @return the binding type of this chunk
	 */
	default int getBindingType() {
		return OBJECT_BINDING_TYPE;
	}

	/**
	 * @return whether this chunk stores primitive values
	 */
	default boolean isPrimitive() {
		return getBindingType() != OBJECT_BINDING_TYPE;
	}

	/**
	 * @return the name of the implementation of this chunk, shown in the descriptions of the chunk sets
	 */
	default String getChunkType() {
		return getClass().getSimpleName();
	}

	/**
	 * Frees a row, so that it can be written again. Nothing is held for a row by default.
	 *
	 * @param row the row to free
	 */
	default void freeRow(int row) {
		// The value stays until the row is written again.
	}

	@Override
	K read(int position);

	/**
	 * Copies the value at a position into a cell.
	 *
	 * @param position the position to read
	 * @param cell the cell receiving the value
	 */
	void copyInto(int position, IWritableCell cell);

	/**
	 * Writes the value held by a cell at a position.
	 *
	 * @param position the position to write
	 * @param cell the cell holding the value
	 */
	void writeFromCell(int position, IReadableCell cell);

	/**
	 * @return the number of values this chunk can hold
	 */
	int capacity();

	/**
	 * Copies values of this chunk into a column of a table.
	 *
	 * @param destination the destination table
	 * @param destinationColumn the column of the table to write
	 * @param rowsMapping {@code numRows} pairs of (source position, destination row)
	 * @param numRows the number of pairs
	 */
	void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows);

	/**
	 * Resets the content of this chunk.
	 */
	void reset();

	/**
	 * Destroys this chunk.
	 *
	 * @return the action releasing the memory of this chunk
	 */
	Runnable destroy();

	/**
	 * Destroys this chunk once replaced by another chunk.
	 *
	 * @param replacement the chunk replacing this one
	 * @return the action releasing what the replacement does not reuse
	 */
	default Runnable replaceBy(IChunk<?> replacement) {
		return destroy();
	}

	/**
	 * Compresses this chunk into a chunk holding only the mapped rows.
	 *
	 * @param mapping the mapping of the kept rows
	 * @param arrayMapping the positions of the kept rows
	 * @param newChunkSize the size of the new chunk
	 * @param defaultChunkCreator the factory of the new chunk
	 * @return the compressed chunk
	 */
	IChunk<K> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<K> defaultChunkCreator);

	/**
	 * Copies the kept rows into a new chunk of the factory, and reads it through the row mapping.
	 *
	 * @param mapping the mapping of the former rows to the rows of the new chunk
	 * @param arrayMapping pairs of (former row, new row) of the kept rows
	 * @param newChunkSize the size of the new chunk
	 * @param chunkFactory the factory of the new chunk
	 * @return the new chunk, wrapped in a {@link SparseChunk} unless the mapping is the identity
	 */
	default IChunk<K> sparseChunkCompression(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
			IChunkFactory<K> chunkFactory) {
		final IChunk<K> compressed = chunkFactory.createChunk(newChunkSize);
		for (int i = 0; i + 1 < arrayMapping.length; i += 2) {
			compressed.write(arrayMapping[i + 1], read(arrayMapping[i]));
		}
		if (mapping == IdentityRowMapping.INSTANCE) {
			return compressed;
		}
		return new SparseChunk<>(compressed, mapping);
	}

	@Override
	default IArrayCursor createArrayCursor() {
		return new ChunkCursor(this);
	}

	/**
	 * Finds the rows holding a value among the rows existing at an epoch.
	 *
	 * @param value the searched value
	 * @param epoch the epoch of the search
	 * @param version the versions of the rows of this chunk
	 * @param chunkBase the row of the first position of this chunk
	 * @param chunkLimit the number of positions to scan
	 * @param mapping the mapping of rows to positions, null for the identity
	 * @param limit the maximum number of results, 0 for no limit
	 * @param result the bitmap receiving the found rows
	 */
	void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Finds the rows holding a value among the first positions of this chunk.
	 *
	 * @param value the searched value
	 * @param chunkBase the row of the first position of this chunk
	 * @param chunkLimit the number of positions to scan
	 * @param mapping the mapping of rows to positions, null for the identity
	 * @param limit the maximum number of results, 0 for no limit
	 * @param result the bitmap receiving the found rows
	 */
	void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Finds the rows holding a value among the rows of a filter that fall in this chunk.
	 *
	 * @param value the searched value
	 * @param filter the candidate rows
	 * @param chunkBase the row of the first position of this chunk
	 * @param mapping the mapping of rows to positions, null for the identity
	 * @param limit the maximum number of results, 0 for no limit
	 * @param result the bitmap receiving the found rows
	 */
	void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result);

	/**
	 * Same as {@link #findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for a set
	 * of values.
	 */
	void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Same as {@link #findRowsEqualTo(Object, int, int, IRowMapping, int, IBitmap)} for a set of values.
	 */
	void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result);

	/**
	 * Same as {@link #findRowsEqualTo(Object, IIntIterator, int, IRowMapping, int, IBitmap)} for a set of values.
	 */
	void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result);

	/**
	 * Finds the rows holding a value among the rows not deleted in a transaction.
	 */
	void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Finds the rows holding a value among the rows not deleted in a transaction nor in the deletions.
	 */
	void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Finds the rows holding a value among the rows of a filter that are not in the deletions.
	 */
	void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Same as {@link #findRowsInTransactionEqualTo(Object, IChunkLong, int, int, IRowMapping, int, IBitmap)} for
	 * a set of values.
	 */
	void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Same as
	 * {@link #findRowsInTransactionEqualTo(Object, IChunkLong, IBitmap, int, int, IRowMapping, int, IBitmap)} for
	 * a set of values.
	 */
	void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	/**
	 * Same as
	 * {@link #findRowsInTransactionEqualTo(Object, IIntIterator, IBitmap, int, IRowMapping, int, IBitmap)} for a
	 * set of values.
	 */
	void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result);

}
