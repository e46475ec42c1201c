package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;

import java.util.Arrays;
import java.util.Objects;

/**
 * A chunk of objects, based on a Java {@link Object} array.
 *
 * @param <K> the type of the values
 */
public class ChunkObject<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The values */
	protected final Object[] objects;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the number of values
	 */
	public ChunkObject(final int chunkSize) {
		this.objects = new Object[chunkSize];
	}

	@Override
	public int capacity() {
		return this.objects.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public K read(final int position) {
		return (K) this.objects[position];
	}

	@Override
	public void write(final int position, final Object value) {
		this.objects[position] = value;
	}

	@Override
	public void reset() {
		Arrays.fill(this.objects, null);
	}

	@Override
	public Runnable destroy() {
		// Only heap memory is held, which the garbage collector frees.
		return this::reset;
	}

	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<K> defaultChunkCreator) {
		// A chunk holding one value on all its kept rows becomes a single value chunk.
		if (arrayMapping.length > 0) {
			final Object value = read(arrayMapping[0]);
			boolean single = true;
			for (int i = 2; i < arrayMapping.length; i += 2) {
				if (!Objects.equals(value, read(arrayMapping[i]))) {
					single = false;
					break;
				}
			}
			if (single) {
				return new ChunkSingleObject<>(newChunkSize, read(arrayMapping[0]));
			}
		}
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The chunk id, the array reference and header, and one reference per value.
		return Long.BYTES + 2L * Long.BYTES + (long) Long.BYTES * this.objects.length;
	}

}
