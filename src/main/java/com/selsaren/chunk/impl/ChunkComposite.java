package com.selsaren.chunk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.ICanCollectVectors;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.column.IInternalCompositeColumnCursor;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkSet;
import com.selsaren.util.impl.EnvTest;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.impl.Vectors;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A {@link IChunkComposite} implementation based on a {@link ChunkSet}.
 */
public class ChunkComposite extends AChunk<IArrayReader> implements IChunkComposite {

	/**
	 * True if this chunk has the 'transient' lifecycle, false otherwise.
	 */
	private final boolean isTransient;

	/**
	 * Structure type concatenating each of the underlying columns' types.
	 */
	protected final int[] types;

	/**
	 * Capacity of the underlying {@link ChunkSet}.
	 */
	protected final int chunkSize;

	/**
	 * The underlying {@link ChunkSet} used to store the actual data.
	 */
	protected final ChunkSet chunkSet;

	/**
	 * Position of the vectors in the underlying {@link ChunkSet}.
	 */
	protected final int[] vectorChunkPositions;

	/**
	 * Constructor.
	 *
	 * @param inputDataTypes internal structure types
	 * @param chunkSize capacity in rows.
	 * @param isTransient true if this chunk has the 'transient' lifecycle.
	 */
	public ChunkComposite(
			final int[] inputDataTypes,
			final int chunkSize,
			final boolean isTransient) {
		this.isTransient = isTransient;
		this.types = inputDataTypes;
		this.chunkSize = chunkSize;
		// Must stay after the types and chunkSize assignments, because allocateChunkSet reads both
		// fields, even in an override.
		this.chunkSet = allocateChunkSet(isTransient);
		// Computed from the types, not read from the chunk set; one column is built per type, so
		// type indexes and column indexes match.
		this.vectorChunkPositions = findVectorIndexes(inputDataTypes);
	}

	/**
	 * Constructor. Allows to directly give an underlying {@link ChunkSet} instead of creating a new one.
	 *
	 * @param inputDataTypes internal structure types
	 * @param chunkSize capacity in rows.
	 * @param underlying underlying chunkset
	 * @param isTransient is the lifecycle of this chunk transient
	 */
	private ChunkComposite(
			final int[] inputDataTypes,
			final int chunkSize,
			final ChunkSet underlying,
			final boolean isTransient) {
		this.isTransient = isTransient;
		this.types = inputDataTypes;
		this.chunkSize = chunkSize;
		this.chunkSet = underlying;
		this.vectorChunkPositions = findVectorIndexes(inputDataTypes);
	}

	/**
	 * Finds the indexes of the vectors in the {@link ChunkSet}.
	 * @param inputDataTypes types of the underlying columns
	 * @return indexes of the vectors in the underlying {@link ChunkSet}
	 */
	private static int[] findVectorIndexes(final int[] inputDataTypes) {
		// Example: types {int, double[], string, long[]} give {1, 3}. With no array types the
		// result is empty and copy writes no markers.
		return IntStream.range(0, inputDataTypes.length).filter(index -> Types.isArray(inputDataTypes[index])).toArray();
	}

	@Override
	public int getBindingType() {
		return OBJECT_BINDING_TYPE;
	}

	@Override
	public IArrayReader read(final int row) {
		// Each call creates its own cursor, so readers returned by separate calls do not move each
		// other.
		final ITableCursor cursor = this.chunkSet.createCursor();
		cursor.moveToRow(row);
		return cursor;
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.write(this.read(position));
	}

	@Override
	public void writeFromCell(final int row, final IReadableCell cell) {
		write(row, cell.read());
	}

	@Override
	public void moveCursor(final IInternalCompositeColumnCursor cursor, final int row) {
		cursor.move(this.chunkSet, row);
	}

	@Override
	public void copy(final int row, final IArrayReader value) {
		// first, write all values
		final int columnCount = this.chunkSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			// The value must expose at least getColumnCount() entries, read by column index.
			this.chunkSet.write(row, i, value.read(i));
		}

		// then, write false at each vector position
		for (int i = 0; i < this.vectorChunkPositions.length; i++) {
			// This pass runs after the value pass, so the false flag is the last write to each
			// vector column for this row.
			this.chunkSet.writeBoolean(row, this.vectorChunkPositions[i], false);
		}
	}

	@Override
	public int getColumnCount() {
		return this.chunkSet.getColumnCount();
	}

	protected ChunkSet allocateChunkSet(final boolean isTransient) {
		// One factory per type, so the chunk set has exactly types.length columns.
		return new ChunkSet(createChunkFactories(isTransient), this.chunkSize, this.types.length);
	}

	protected IChunkFactory<?>[] createChunkFactories(final boolean isTransient) {
		final IChunkFactory<?>[] result = new IChunkFactory<?>[this.types.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = createChunkFactory(isTransient, this.types[i]);
		}
		return result;
	}

	protected static IChunkFactory<?> createChunkFactory(final boolean isTransient, final int type) {
		// Dictionary types are rejected before the switch, whatever their content type.
		if (Types.isDictionary(type)) {
			throw new IxdaRoRuntimeException("Composite Chunks do not support the following data type: " + Types.toString(type));
		}

		final boolean nullable = Types.isNullable(type);

		switch (ExtendedContentType.fromType(type)) {
		case DOUBLE_ARRAY:
		case FLOAT_ARRAY:
		case LONG_ARRAY:
		case INTEGER_ARRAY:
		case BOOLEAN_ARRAY:
		case OBJECT_ARRAY:
		case STRING_ARRAY:
			return ChunkFactories.chunkMarkedVectorFactory(type, isTransient, Vectors.getDefaultAllocationSettings(Types.getContentType(type)));
		case DOUBLE:
			return ChunkFactories.doubleChunkFactory(isTransient, null, nullable);
		case FLOAT:
			return ChunkFactories.floatChunkFactory(isTransient, null, nullable);
		case LONG:
			return ChunkFactories.longChunkFactory(isTransient, null, nullable);
		case INTEGER:
			return ChunkFactories.intChunkFactory(isTransient, null, nullable);
		case BOOLEAN:
			// The boolean factory takes no nullable flag, so a nullable boolean column is stored
			// as objects instead.
			return nullable ? ChunkFactories.objectChunkFactory(isTransient, null) : ChunkFactories.booleanChunkFactory(isTransient, null);
		case OBJECT:
		case STRING:
			return ChunkFactories.objectChunkFactory(isTransient, null);
		default:
			throw new IxdaRoRuntimeException("Composite Chunks do not support the following data type: " + Types.toString(type));
		}
	}

	protected IxdaRoRuntimeException unsupportedInputDataType(final int type) {
		return new IxdaRoRuntimeException(this + " does not support the following data type: " + Types.toString(type));
	}

	@Override
	public boolean isNull(final int position) {
		// A row counts as null only if every column is null there. With zero columns this returns
		// true.
		for (int i = 0; i < this.chunkSet.getColumnCount(); i++) {
			if (!this.chunkSet.isNull(position, i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object[] readRow(int position) {
		// Restricted by EnvTest to test runs.
		EnvTest.ensureCalledWithinTests();
		final int width = this.chunkSet.getColumnCount();
		final Object[] result = new Object[width];
		for (int i = 0; i < width; i++) {
			result[i] = this.chunkSet.read(position, i);
		}
		return result;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOnHeap();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOffHeap();
	}

	/**
	 * Creates a new {@link ChunkComposite} based on the current one, where only the rows denoted by the given row mapping
	 * are kept.
	 * {@link ChunkCompositeSparse} is only used if one of the compressed underlying chunks is sparse.
	 *
	 * @param rowMapping     the mapping from old row numbers to new ones
	 * @param arrayMapping   the array view of the given rowMapping
	 * @param newChunkSize   the size of the new chunks
	 * @param defaultChunkCreator  the creator of the chunks
	 *
	 * @return a new object that contains only the rows specified in the row mapping.
	 */
	@Override
	public IChunk<IArrayReader> compress(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<IArrayReader> defaultChunkCreator) {
		// The given chunk creator is ignored; column factories are rebuilt from the types.
		return compressCompositeChunk(rowMapping, arrayMapping, newChunkSize, this);
	}

	/**
	 * Compresses a {@link ChunkComposite} and returns the compressed {@link ChunkComposite}, or a
	 * {@link ChunkCompositeSparse} wrapping it if any compressed underlying chunk is sparse.
	 */
	protected static IChunk<IArrayReader> compressCompositeChunk(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final ChunkComposite chunkToCompress) {
		// Factories are rebuilt from the same types and lifecycle, so each column compresses into
		// the kind of chunk it was allocated with.
		final IChunkFactory[] factories = chunkToCompress.createChunkFactories(chunkToCompress.isTransient);
		final IChunk<?>[] underlyings = chunkToCompress.chunkSet.getChunks();

		final int nbChunks = underlyings.length;
		final IChunk<?>[] compressedUnderlyings = new IChunk[nbChunks];

		boolean hasChanged = false;
		boolean compressContainsSparse = false;
		for (int i = 0; i < nbChunks; i++) {
			compressedUnderlyings[i] = underlyings[i].compress(rowMapping, arrayMapping, newChunkSize, factories[i]);
			// Identity comparison: a column counts as changed only if its compress returned a
			// different instance.
			hasChanged |= compressedUnderlyings[i] != underlyings[i];
		}

		// If nothing has really changed, return this
		if (!hasChanged) {
			// The same instance is returned when no column changed, so callers cannot assume
			// compress yields a new object.
			return chunkToCompress;
		}

		// Sparse wrappers are stripped so the chunk set holds only dense chunks. The row mapping
		// is applied once, for the whole row, by the ChunkCompositeSparse built below.
		for (int i = 0; i < compressedUnderlyings.length; i++) {
			if (compressedUnderlyings[i] instanceof SparseChunk) {
				compressContainsSparse = true;
				compressedUnderlyings[i] = ((SparseChunk<?, ?>) compressedUnderlyings[i]).getUnderlying();
			}
		}

		// The types array is passed on as is, so the compressed chunk shares it with this one.
		final ChunkComposite compressedCompositeChunk =
				new ChunkComposite(
						chunkToCompress.types,
						newChunkSize,
						new ChunkSet(factories, compressedUnderlyings, newChunkSize),
						chunkToCompress.isTransient);

		if (compressContainsSparse) {
			return new ChunkCompositeSparse(compressedCompositeChunk, rowMapping);
		}
		return compressedCompositeChunk;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// Always throws; writes go through the chunk set or the composite column.
		throw new IllegalStateException(
				"Write operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	public void reset() {
		for (final IChunk<?> chunk : this.chunkSet.getChunks()) {
			chunk.reset();
		}
	}

	@Override
	public void freeRow(int row) {
		this.chunkSet.freeRow(row);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	protected static Runnable destroyer(ChunkComposite chunkComposite) {
		// Nothing is released until the returned Runnable runs.
		return chunkComposite.chunkSet::destroy;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return chunkSet.isDead();
	}

	@Override
	public boolean canCollectVectors() {
		return true;
	}

	@Override
	public void collectVectors(IntPredicate notPredicate, IRowMapping rowMapping, int maxRowId) {
		// Always true in this class; the check only matters for subclasses that override
		// canCollectVectors.
		if (!this.canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + getClass().getName());
		}
		final IntStream rows = getRowsToCollect(notPredicate, rowMapping, maxRowId);
		doCollectVectors(this.chunkSet, rows);
	}

	/** Computes the rows to collect from the provided predicate and row mapping. */
	protected static IntStream getRowsToCollect(IntPredicate notPredicate, IRowMapping rowMapping, int maxRowId) {
		// Keeps rows in [0, maxRowId) where notPredicate is false. Example: maxRowId 4 and
		// notPredicate true only for 1 give rows 0, 2, 3, then each is passed through rowMapping
		// when one is given.
		final IntStream rows = IntStream.range(0, maxRowId).filter(notPredicate.negate());
		if (null == rowMapping) {
			return rows;
		} else {
			return rows.map(rowMapping::get);
		}
	}

	/** Performs the collection of the vectors contained in the provided ChunkSet on the provided rows. */
	protected static void doCollectVectors(ChunkSet chunkset, IntStream rows) {
		final ICanCollectVectors<?>[] collectableChunks =
				Stream.of(chunkset.getChunks())
				.filter(ICanCollectVectors.class::isInstance)
				.map(ICanCollectVectors.class::cast)
				.toArray(ICanCollectVectors[]::new);
		// With no collectable column the row stream is never consumed.
		if (collectableChunks.length == 0) {
			return;
		}
		rows.forEach(row -> {
			for (int i = 0; i < collectableChunks.length; i++) {
				if (collectableChunks[i].canCollectVectors()) {
					// Only chunks reporting canCollectVectors() are read; they must return
					// IReleasableVector or null, and null rows are skipped.
					final IReleasableVector v = (IReleasableVector) collectableChunks[i].read(row);
					if (v != null) {
						v.collect();
					}
				}
			}
		});
	}

	/**
	 * @return An object which is in charge of (de)serializing this object.
	 */
	Object writeReplace() throws ObjectStreamException {
		// Serialization goes through Serializer, and its readResolve turns the stream back into a
		// ChunkComposite.
		return new Serializer(this);
	}

	/** Serializes the current {@link ChunkComposite}. */
	private static class Serializer implements Externalizable {
		/** Object being serialized/deserialized. */
		ChunkComposite chunk;

		/**
		 * Empty constructor required for {@link Externalizable} implementation.
		 */
		public Serializer() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param chunk Object being serialized.
		 */
		Serializer(ChunkComposite chunk) {
			super();
			this.chunk = chunk;
		}

		/**
		 * Returns the chunk that has been serialized.
		 *
		 * @return the deserialized chunk.
		 *
		 * @throws ObjectStreamException If there is an issue with the stream.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final ChunkComposite chunk = this.chunk;

			// Field order here must match readExternal exactly: lifecycle flag, capacity, type
			// count, types, then the chunk set.
			out.writeBoolean(chunk.isTransient);
			out.writeInt(chunk.chunkSize);

			out.writeInt(chunk.types.length);
			for (int i = 0; i < chunk.types.length; i++) {
				out.writeInt(chunk.types[i]);
			}

			out.writeObject(chunk.chunkSet);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final boolean isTransient = in.readBoolean();
			final int size = in.readInt();

			final int nbTypes = in.readInt();
			final int[] types = new int[nbTypes];
			for (int i = 0; i < nbTypes; ++i) {
				types[i] = in.readInt();
			}

			final ChunkSet underlying = (ChunkSet) in.readObject();

			// vectorChunkPositions is not serialized; the constructor recomputes it from the
			// types. The deserialized chunk set is reused rather than reallocated.
			this.chunk = new ChunkComposite(types, size, underlying, isTransient);
		}
	}
}
