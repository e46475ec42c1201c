package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.list.TIntList;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

/**
 * Base of the tables stored in columns, split in pages of rows: each page is a {@link ChunkSet} holding
 * one chunk per column. The pages all have the same size, a power of two, so that a row is found with
 * shifts and masks: the page of row <code>r</code> is <code>r >>> chunkOrder</code>, and its position in
 * the page is <code>r & chunkMask</code>.
 */
public abstract class AColumnChunkSet implements IMemoryMonitored {

	/** The pages of rows */
	protected ChunkSet[] chunks;

	/** The log in base 2 of the size of the pages */
	protected int chunkOrder;

	/** The mask giving the position of a row in its page */
	protected int chunkMask;

	/**
	 * Constructor for deserialization, the fields are set when read.
	 */
	protected AColumnChunkSet() {
		this.chunks = new ChunkSet[0];
	}

	/**
	 * Constructor.
	 *
	 * @param chunkSize the size of the pages, rounded up to a power of two
	 */
	protected AColumnChunkSet(final int chunkSize) {
		this(UnsafeUtil.getOrder(chunkSize), (1 << UnsafeUtil.getOrder(chunkSize)) - 1, new ChunkSet[0]);
	}

	/**
	 * Constructor.
	 *
	 * @param chunkOrder the log in base 2 of the size of the pages
	 * @param chunkMask the mask giving the position of a row in its page
	 * @param chunks the pages
	 */
	protected AColumnChunkSet(final int chunkOrder, final int chunkMask, final ChunkSet[] chunks) {
		this.chunkOrder = chunkOrder;
		this.chunkMask = chunkMask;
		this.chunks = chunks;
	}

	/**
	 * @return a new page of rows
	 */
	protected abstract ChunkSet allocateChunkSet();

	/**
	 * @return the factories of the chunks of a page, one per column
	 */
	protected abstract IChunkFactory<?>[] createChunkFactories();

	/**
	 * Called when a page is destroyed.
	 *
	 * @param chunkId the id of the destroyed page
	 * @return the action releasing the resources associated with the page
	 */
	protected abstract Runnable onDestroyCallback(int chunkId);

	/**
	 * @return the columns holding off-heap vectors
	 */
	protected abstract TIntList getOffHeapVectorFields();

	/**
	 * @param chunkId the id of a page
	 * @return the predicate telling whether a row of the page is free
	 */
	protected abstract IntPredicate freeRowPredicate(int chunkId);

	/**
	 * @param index the index of a column
	 * @return the name of the column
	 */
	protected abstract String getColumnName(int index);

	/**
	 * @return the size of the pages
	 */
	public int getChunkSize() {
		return 1 << this.chunkOrder;
	}

	/**
	 * @return the number of rows the allocated pages can hold
	 */
	public int capacity() {
		return this.chunks.length << this.chunkOrder;
	}

	/**
	 * Allocates the pages needed to hold the given number of rows.
	 *
	 * @param capacity the number of rows to hold
	 * @return the new capacity
	 */
	public int ensureCapacity(final int capacity) {
		final int numChunks = (int) ((capacity + (long) this.chunkMask) >>> this.chunkOrder);
		if (numChunks > this.chunks.length) {
			unsafeSetChunkCount(numChunks);
		}
		return capacity();
	}

	/**
	 * @return the number of pages
	 */
	public int getNumChunks() {
		return this.chunks.length;
	}

	/**
	 * @return the log in base 2 of the size of the pages
	 */
	public int getChunkOrder() {
		return this.chunkOrder;
	}

	/**
	 * @return the number of freed rows of each page, 0 for the destroyed pages
	 */
	public int[] getNumFreedRows() {
		final ChunkSet[] chunks = this.chunks;
		final int[] result = new int[chunks.length];
		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			if (chunks[chunkId] != null && !chunks[chunkId].isDead()) {
				result[chunkId] = chunks[chunkId].getFreeRows();
			}
		}
		return result;
	}

	/**
	 * Destroys the pages that are not needed to hold the given number of rows.
	 *
	 * @param size the number of rows to keep
	 */
	protected void reduceCapacity(final int size) {
		final int numChunks = (int) ((size + (long) this.chunkMask) >>> this.chunkOrder);
		if (numChunks >= this.chunks.length) {
			return;
		}
		for (int chunkId = numChunks; chunkId < this.chunks.length; chunkId++) {
			if (!this.chunks[chunkId].isDead()) {
				destroyChunk(chunkId, false);
			}
		}
		unsafeSetChunkCount(numChunks);
	}

	/**
	 * Sets the number of pages, allocating the new ones or dropping the last ones.
	 *
	 * @param numChunks the number of pages
	 */
	protected void unsafeSetChunkCount(final int numChunks) {
		final int numOldChunks = this.chunks.length;
		final ChunkSet[] chunks = Arrays.copyOf(this.chunks, numChunks);
		for (int c = numOldChunks; c < numChunks; c++) {
			chunks[c] = allocateChunkSet();
		}
		this.chunks = chunks;
	}

	/**
	 * Destroys a page.
	 *
	 * @param chunkId the id of the page
	 * @param immediately <code>true</code> to release its resources now, <code>false</code> to let the
	 *        collector release them once no reader uses them
	 */
	public void destroyChunk(final int chunkId, final boolean immediately) {
		final Runnable destroyer = ActiveCollector.merge(this.chunks[chunkId].destroy(), onDestroyCallback(chunkId));
		if (immediately) {
			destroyer.run();
		} else {
			ActiveCollector.INSTANCE.register(destroyer);
		}
	}

	/**
	 * Collects the free rows and compresses the chunks of the pages holding the given rows.
	 *
	 * @param size the number of rows to compress
	 * @param destroyOnly <code>true</code> to only destroy the pages whose rows are all free
	 */
	public void compress(final int size, final boolean destroyOnly) {
		final int numChunks = Math.min(this.chunks.length, (int) ((size + (long) this.chunkMask) >>> this.chunkOrder));
		final int chunkSize = getChunkSize();
		for (int chunkId = 0; chunkId < numChunks; chunkId++) {
			final ChunkSet chunkSet = this.chunks[chunkId];
			if (chunkSet.isDead()) {
				continue;
			}
			final IntPredicate isFree = freeRowPredicate(chunkId);
			if (allRowsFree(isFree, chunkSize)) {
				destroyChunk(chunkId, false);
			} else if (!destroyOnly) {
				chunkSet.collectVectors(chunkSize, isFree, getOffHeapVectorFields());
				final ChunkSet compressed = chunkSet.collectGarbageAndCompress(chunkSize, isFree);
				if (compressed != chunkSet) {
					this.chunks[chunkId] = compressed;
					// The compressed chunk set may keep some chunks of the old one: each old chunk
					// releases its resources only if it was replaced.
					final Runnable[] releases = new Runnable[chunkSet.getColumnCount()];
					for (int column = 0; column < releases.length; column++) {
						releases[column] = chunkSet.getColumn(column).replaceBy(compressed.getColumn(column));
					}
					ActiveCollector.INSTANCE.register(ActiveCollector.merge(releases));
				}
			}
		}
	}

	private static boolean allRowsFree(final IntPredicate isFree, final int chunkSize) {
		for (int row = 0; row < chunkSize; row++) {
			if (!isFree.test(row)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds to the result the filtered rows whose column holds the given int.
	 *
	 * @param column the column
	 * @param value the searched value
	 * @param filter the rows to test
	 * @param result the bitmap the matching rows are added to
	 */
	public void findRowsEqualToInColumn(final int column, final int value, final IIntIterator filter, final IBitmap result) {
		while (filter.hasNext()) {
			final int row = filter.next();
			if (this.chunks[row >>> this.chunkOrder].readInt(row & this.chunkMask, column) == value) {
				result.set(row);
			}
		}
	}

	/**
	 * Adds to the result the rows, among the first ones, whose column holds the given value.
	 *
	 * @param column the column
	 * @param value the searched value
	 * @param size the number of rows to search in
	 * @param result the bitmap the matching rows are added to
	 */
	public void findRowsEqualToInColumn(final int column, final Object value, final int size, final IBitmap result) {
		final int chunkSize = getChunkSize();
		for (int chunkId = 0; chunkId < this.chunks.length; chunkId++) {
			final int offset = chunkId << this.chunkOrder;
			if (offset >= size) {
				break;
			}
			final ChunkSet chunkSet = this.chunks[chunkId];
			if (!chunkSet.isDead()) {
				chunkSet.findRowsEqualTo(column, value, offset, Math.min(chunkSize, size - offset), Integer.MAX_VALUE, result);
			}
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return computeMemoryStatistics((stat, chunkId) -> enrichChunkStatistic(stat, chunkId), chunkId -> true);
	}

	/**
	 * Computes the statistic of the pages.
	 *
	 * @param enricher called on the statistic of each reported page, with its id
	 * @param filter tells which pages to report
	 * @return the statistic of the reported pages
	 */
	protected IMemoryStatistic computeMemoryStatistics(final BiConsumer<IMemoryStatistic, Integer> enricher, final IntPredicate filter) {
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withName("Chunks")
				.withCreatorClasses(getClass());
		final ChunkSet[] chunks = this.chunks;
		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			if (chunks[chunkId] != null && !chunks[chunkId].isDead() && filter.test(chunkId)) {
				final IMemoryStatistic stat = chunks[chunkId].getMemoryStatistic();
				enricher.accept(stat, chunkId);
				builder.withChild(stat);
			}
		}
		return builder.build();
	}

	/**
	 * Adds the id of the page to its statistic, and names the statistics of its columns.
	 *
	 * @param statistic the statistic of a page
	 * @param chunkId the id of the page
	 */
	protected void enrichChunkStatistic(final IMemoryStatistic statistic, final int chunkId) {
		statistic.getAttributes().put("chunkId", new IntegerStatisticAttribute(chunkId));
		final List<IMemoryStatistic> columns = statistic.getChildren();
		if (columns != null) {
			for (int column = 0; column < columns.size(); column++) {
				columns.get(column).setName(getColumnName(column));
			}
		}
	}

}
