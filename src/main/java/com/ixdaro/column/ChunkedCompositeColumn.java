package com.ixdaro.column;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.impl.AChunkedColumn;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.AColumnStore;
import com.selsaren.store.impl.CompositeColumnCursor;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.impl.Vectors;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base implementation of a multi-buffer {@link ICompositeColumn}, that stores read-only
 * {@link com.selsaren.chunk.IChunkComposite}.
 * <p>
 * Note: the {@link #getChunk(int)} and {@link #copy(int, IArrayReader)} methods are implemented with fast <code>>></code>
 * (right shift) and <code>&</code> (and) operators, so the chunk size <strong>must</strong> be a power of two.
 *
 * @param <K>
 */
public class ChunkedCompositeColumn<K> extends AChunkedColumn<K, IChunk<K>> implements ICompositeColumn {

	/**
	 * Shared by every instance, since a zero-length array has no slots to modify.
	 */
	protected final static IChunk<?>[] EMPTY_CHUNKS = (IChunk<?>[]) QfsArrays.genericArray(IChunk.class, 0);

	/**
	 * Aggregation which created the underlying chunks.
	 */
	protected IUserDefinedAggregation aggregation;

	/** The data type of what this column stores. */
	protected int dataType;

	/** The function used to extract the result of the aggregation. */
	protected SerializableFunction<IArrayReader, ?> evaluator;

	/**
	 * A read-only version of the default values for all aggregation buffers, obtained by calling
	 * {@link AColumnStore#createDefaultValues(int[])}.
	 */
	protected IArrayReader defaultValues;

	/** Settings of the memory allocator. */
	protected transient IAllocationSettings allocationSettings;

	/** Factory for chunk creation. */
	protected transient IChunkFactory<K> chunkFactory;

	/** Settings of the vectors of the buffers. */
	protected transient IAllocationSettings[] vectorSettings;

	/**
	 * Needed to be serializable.
	 */
	public ChunkedCompositeColumn() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param aggregation The {@link IUserDefinedAggregation} used to create chunks and compute the final values.
	 * @param chunkSize The size of the chunks to create, must be a power of 2.
	 * @param isTransient Transient state of the column.
	 * @param allocationSettings Buffer allocator properties.
	 */
	public ChunkedCompositeColumn(
			final IUserDefinedAggregation aggregation,
			final int chunkSize,
			final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		super(chunkSize, isTransient);
		// The aggregation must be assigned before createChunkFactory and createVectorSettings,
		// because both read it.
		this.aggregation = aggregation;
		this.evaluator = aggregation.getTerminateFunction();
		this.allocationSettings = allocationSettings;
		this.dataType = aggregation.getAggregatedDataType();
		// Default buffer values, derived from the buffer types and handed to every cursor.
		this.defaultValues = AColumnStore.createDefaultValues(aggregation.getBufferTypes());
		createChunkFactory();
		createVectorSettings();
	}

	protected void createChunkFactory() {
		// This triggers the creation of the buffer bounds and the buffer types which will then be serialized!
		this.chunkFactory =
				(IChunkFactory<K>) this.aggregation.createChunkFactory(this.isTransient, this.allocationSettings);
	}

	protected void createVectorSettings() {
		final int[] bufferTypes = this.aggregation.getBufferTypes();
		// One slot per buffer. Only array-typed buffers get settings; the other slots stay null.
		this.vectorSettings = new IAllocationSettings[bufferTypes.length];
		for (int i = 0; i < bufferTypes.length; i++) {
			final int type = bufferTypes[i];
			if (Types.isArray(type)) {
				final int bufferContentType = Types.getContentType(type);
				this.vectorSettings[i] =
						Vectors.getDefaultAllocationSettings(bufferContentType);
			}
		}
	}

	@Override
	protected IChunk<K> allocateChunk() {
		return this.chunkFactory.createChunk(getChunkSize());
	}

	@Override
	protected IChunk<K>[] createChunkArray(int numChunks) {
		return (IChunk<K>[]) QfsArrays.genericArray(IChunk.class, numChunks);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IChunk<K>[] getEmptyChunkArray() {
		return (IChunk<K>[]) EMPTY_CHUNKS;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Only the aggregation, dataType and evaluator are written, in this order. readExternal
		// reads them in the same order and rebuilds defaultValues, the chunk factory and the
		// vector settings from the aggregation.
		out.writeObject(this.aggregation);
		out.writeInt(this.dataType);
		out.writeObject(this.evaluator);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.aggregation = (IUserDefinedAggregation) in.readObject();
		this.dataType = in.readInt();
		this.evaluator = (SerializableFunction<IArrayReader, ?>) in.readObject();
		this.defaultValues = AColumnStore.createDefaultValues(this.aggregation.getBufferTypes());
		createChunkFactory();
		createVectorSettings();
	}

	/**
	 * @return The aggregation that created underlying chunks.
	 */
	public IUserDefinedAggregation getAggregation() {
		return this.aggregation;
	}

	@Override
	public K read(int row) {
		// The chunk index is row >> chunkOrder and the offset is row & chunkMask, which is valid
		// only for a power-of-two chunk size. With a chunk size of 256, row 1000 is chunk 3,
		// offset 232.
		final IArrayReader reader = getChunk(row).read(row & this.chunkMask);
		// Allowed due to SerializableFunction
		@SuppressWarnings("unchecked")
		final K r = (K) this.evaluator.apply(reader);
		assert r != reader : "The final result of an UDAF cannot be the aggregation buffer";
		return r;
	}

	@Override
	public int readInt(int row) {
		// Unboxing cast: throws ClassCastException if the evaluator returns another type, and
		// NullPointerException if it returns null.
		final Integer value = (Integer) read(row);
		return value;
	}

	@Override
	public long readLong(int row) {
		final Long value = (Long) read(row);
		return value;
	}

	@Override
	public float readFloat(int row) {
		final Float value = (Float) read(row);
		return value;
	}

	@Override
	public double readDouble(int row) {
		final Double value = (Double) read(row);
		return value;
	}

	@Override
	public boolean readBoolean(int row) {
		final Boolean value = (Boolean) read(row);
		return value;
	}

	@Override
	public boolean isNull(int row) {
		// Runs the full evaluation, so a null check costs as much as a read.
		return read(row) == null;
	}

	@Override
	public ICompositeColumnCursor createCursor() {
		return new CompositeColumnCursor(this, this.isTransient, this.vectorSettings, this.chunkMask, this.defaultValues);
	}


	@Override
	public IChunkComposite getChunk(final int row) {
		// Returns the stored slot as it is. No chunk is allocated, and the cast fails unless the
		// chunk is an IChunkComposite.
		return (IChunkComposite) this.chunks[row >> this.chunkOrder];
	}

	@Override
	public void copy(int row, IArrayReader value) {
		final IChunkComposite chunk = (IChunkComposite) this.chunks[row >> this.chunkOrder];
		// Writes the whole buffer set at the offset inside the chunk. The row's chunk must already
		// be allocated.
		chunk.copy(row & this.chunkMask, value);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// Reads through this column, so every read on the cursor runs the evaluator.
		return new ObjectArrayCursor(this);
	}

}
