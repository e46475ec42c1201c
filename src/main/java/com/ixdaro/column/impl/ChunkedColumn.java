package com.ixdaro.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.column.impl.AChunkedColumn;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;
import com.selsaren.util.impl.QfsArrays;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A column of values of one data type, stored in chunks allocated for this type.
 *
 * @param <K> the type of the values
 */
public class ChunkedColumn<K> extends AChunkedColumn<K, IChunk<K>> {

	/** Shared by every instance, since a zero-length array has no slots to modify. */
	protected static final IChunk<?>[] EMPTY_CHUNKS = (IChunk<?>[]) QfsArrays.genericArray(IChunk.class, 0);

	/** The data type of the values, one of {@link Types} */
	protected int dataType;

	/** Settings of the vectors, when the values are vectors */
	protected transient IAllocationSettings allocationSettings;

	/**
	 * Factory of the chunks, created when first needed. It is raw, as subclasses take it from
	 * aggregations creating factories of any type.
	 */
	@SuppressWarnings("rawtypes")
	protected transient IChunkFactory chunkFactory;

	/**
	 * Needed to be serializable.
	 */
	public ChunkedColumn() {
		super();
	}

	/**
	 * Creates a column of objects.
	 *
	 * @param chunkSize the size of the chunks, a power of 2
	 * @param isTransient whether the column is transient
	 * @param allocationSettings settings of the vectors, when the values are vectors
	 */
	public ChunkedColumn(final int chunkSize, final boolean isTransient, final IAllocationSettings allocationSettings) {
		this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * Constructor.
	 *
	 * @param dataType the data type of the values, one of {@link Types}
	 * @param chunkSize the size of the chunks, a power of 2
	 * @param isTransient whether the column is transient
	 * @param allocationSettings settings of the vectors, when the values are vectors
	 */
	public ChunkedColumn(final int dataType, final int chunkSize, final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		super(chunkSize, isTransient);
		this.dataType = dataType;
		this.allocationSettings = allocationSettings;
	}

	/**
	 * @return the factory of the chunks, created if needed
	 */
	@SuppressWarnings("unchecked")
	protected IChunkFactory<K> getOrCreateChunkFactory() {
		if (this.chunkFactory == null) {
			final int type = this.dataType;
			this.chunkFactory = new ChunkFactory<>(this.isTransient, this.allocationSettings,
					(allocator, settings, size) -> allocator.allocateChunk(type, size, settings));
		}
		return this.chunkFactory;
	}

	@Override
	protected IChunk<K> allocateChunk() {
		return getOrCreateChunkFactory().createChunk(getChunkSize());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IChunk<K>[] createChunkArray(final int numberOfSlices) {
		return (IChunk<K>[]) QfsArrays.genericArray(IChunk.class, numberOfSlices);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IChunk<K>[] getEmptyChunkArray() {
		return (IChunk<K>[]) EMPTY_CHUNKS;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(this.dataType);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.dataType = in.readInt();
	}

}
