package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

/**
 * The chunk put in place of a discarded chunk. It is dead: it holds no value and any access to its
 * values fails.
 *
 * @param <K> the type of the values of the discarded chunk
 */
public abstract class TombStoneChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** Identifier of the tomb stones, which are not allocated chunks */
	protected static final long TOMB_STONE_ID = -1L;

	/** The tomb stone of the integer chunks */
	public static final IChunkInteger INTEGER_INSTANCE = new TombStoneChunkInteger();

	/** The tomb stone of the long chunks */
	public static final IChunkLong LONG_INSTANCE = new TombStoneChunkLong();

	/**
	 * Constructor.
	 */
	protected TombStoneChunk() {
		super(TOMB_STONE_ID);
	}

	/**
	 * @return the failure of an access to a discarded chunk
	 */
	protected static IllegalStateException discarded() {
		return new IllegalStateException("The chunk was discarded.");
	}

	@Override
	public boolean isDead() {
		return true;
	}

	@Override
	public int capacity() {
		return 0;
	}

	@Override
	public boolean isNull(final int position) {
		throw discarded();
	}

	@Override
	public K read(final int position) {
		throw discarded();
	}

	@Override
	public void write(final int position, final Object value) {
		throw discarded();
	}

	@Override
	public void reset() {
		// Nothing is held.
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<K> defaultChunkCreator) {
		throw discarded();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 0L;
	}

	/**
	 * Tomb stone of the integer chunks.
	 */
	protected static class TombStoneChunkInteger extends TombStoneChunk<Integer> implements IChunkInteger {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(final int position, final int value) {
			throw discarded();
		}

		@Override
		public void fill(final int value) {
			throw discarded();
		}

	}

	/**
	 * Tomb stone of the long chunks.
	 */
	protected static class TombStoneChunkLong extends TombStoneChunk<Long> implements IChunkLong {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(final int position, final long value) {
			throw discarded();
		}

		@Override
		public void fill(final long value) {
			throw discarded();
		}

	}

}
