package com.ixdaro.column.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.store.IChunkFactory;

/**
 * A chunk without storage: every position reads as null, and it cannot be written.
 *
 * @param <K> the type of the values
 */
public class EmptyChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The shared instance */
	protected static final EmptyChunk<?> SINGLETON = new EmptyChunk<>();

	/**
	 * Constructor.
	 */
	protected EmptyChunk() {
		// Not an allocated chunk, so it gets no allocated id.
		super(-1L);
	}

	/**
	 * @return the shared empty chunk
	 */
	@SuppressWarnings("unchecked")
	public static <K> EmptyChunk<K> getSingleton() {
		return (EmptyChunk<K>) SINGLETON;
	}

	@Override
	public int capacity() {
		return 0;
	}

	@Override
	public boolean isNull(final int position) {
		return true;
	}

	@Override
	public K read(final int position) {
		return null;
	}

	@Override
	public void write(final int position, final Object value) {
		throw new UnsupportedOperationException("The empty chunk cannot be written.");
	}

	@Override
	public void reset() {
		// Nothing is held.
	}

	@Override
	public Runnable destroy() {
		return () -> {};
	}

	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<K> defaultChunkCreator) {
		return this;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 0L;
	}

}
