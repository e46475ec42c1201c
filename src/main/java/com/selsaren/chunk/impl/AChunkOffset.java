/*
 * Wraps another chunk and presents its values in a shifted form. Capacity, null checks, binding
 * type, reset and destroy go straight to the wrapped chunk, with positions unchanged. Every search
 * first converts the searched value, or each value of a searched set, into the form stored in the
 * wrapped chunk through the subclass's offsetObject, then runs the search there. The wrapped chunk
 * therefore does all the matching and writes straight into the caller's result bitmap. Memory
 * statistics list the wrapped chunk as a child and count only the wrapper's own small footprint.
 */
package com.selsaren.chunk.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;

import gnu.trove.set.TIntSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Read-only wrapper of a chunk shifting its values by an offset. Searches are run on the wrapped
 * chunk, with the searched values shifted back by the offset.
 *
 * @param <K> the type of the values
 * @param <U> the type of the wrapped chunk
 */
public abstract class AChunkOffset<K, U extends IChunk<?>> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The wrapped chunk */
	protected final U underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the wrapped chunk
	 */
	protected AChunkOffset(final U underlying) {
		// The wrapper keeps no values of its own, so every read, search and lifecycle call below
		// goes to this chunk.
		this.underlying = underlying;
	}

	/**
	 * @param value a searched value
	 * @return the value as stored in the wrapped chunk
	 */
	protected abstract Object offsetObject(Object value);

	/**
	 * @param values searched values
	 * @return the values as stored in the wrapped chunk
	 */
	protected abstract TIntSet offsetObjects(TIntSet values);

	/**
	 * @param values searched values
	 * @return the values as stored in the wrapped chunk
	 */
	protected Set<Object> offsetSet(final Set<Object> values) {
		// A new set is built on each call, so the caller's set is never modified. It is presized
		// to the input size, since it can hold at most that many elements.
		final Set<Object> result = new HashSet<>(values.size());
		for (final Object value : values) {
			// If two searched values convert to the same stored value, the set keeps it once,
			// which does not change the outcome of a membership search.
			result.add(offsetObject(value));
		}
		return result;
	}

	@Override
	public int getBindingType() {
		return this.underlying.getBindingType();
	}

	@Override
	public boolean isDead() {
		return this.underlying.isDead();
	}

	@Override
	public boolean isNull(final int position) {
		// Only values are shifted, never positions: row p of this chunk is row p of the wrapped
		// chunk.
		return this.underlying.isNull(position);
	}

	@Override
	public int capacity() {
		return this.underlying.capacity();
	}

	@Override
	public void reset() {
		this.underlying.reset();
	}

	@Override
	public Runnable destroy() {
		// Holding no memory itself, the wrapper hands back the wrapped chunk's cleanup task, so
		// running it frees the wrapped chunk.
		return this.underlying.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapped chunk's statistic is attached as a child, so its memory is counted there and
		// not again in this node's footprint.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withChildren(new IMemoryStatistic[] { this.underlying.getMemoryStatistic() })
				.withAttribute("chunkId", getChunkId())
				.build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// All off-heap memory belongs to the wrapped chunk and is reported by its child statistic.
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The chunk id, the reference to the wrapped chunk and the offset.
		return 3L * Long.BYTES;
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Only the value is converted; epoch, version, bounds, mapping, limit and result pass
		// through unchanged, so matching rows are reported at the positions the wrapped chunk
		// finds.
		this.underlying.findRowsEqualTo(offsetObject(value), epoch, version, chunkBase, chunkLimit, mapping, limit,
				result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsEqualTo(offsetObject(value), chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsEqualTo(offsetObject(value), filter, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		// offsetSet converts every element before the wrapped chunk's set search, which costs one
		// new set per call.
		this.underlying.findRowsInSet(offsetSet(values), epoch, version, chunkBase, chunkLimit, mapping, limit,
				result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInSet(offsetSet(values), chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInSet(offsetSet(values), filter, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// The transaction searches follow the same rule as the plain searches: convert the value,
		// keep every other argument as given.
		this.underlying.findRowsInTransactionEqualTo(offsetObject(value), version, chunkBase, chunkLimit, mapping,
				limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		this.underlying.findRowsInTransactionEqualTo(offsetObject(value), version, deletions, chunkBase, chunkLimit,
				mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions,
			final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		// The deletions bitmap and the filter are passed through untouched, since they refer to
		// rows, not values.
		this.underlying.findRowsInTransactionEqualTo(offsetObject(value), filter, deletions, chunkBase, mapping,
				limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInTransactionInSet(offsetSet(values), version, chunkBase, chunkLimit, mapping,
				limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		// As with the other set searches, the converted set is rebuilt here for this single call
		// and is not kept.
		this.underlying.findRowsInTransactionInSet(offsetSet(values), version, deletions, chunkBase, chunkLimit,
				mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		this.underlying.findRowsInTransactionInSet(offsetSet(values), filter, deletions, chunkBase, mapping, limit,
				result);
	}

}
