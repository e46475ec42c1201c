package com.selsaren.index.impl;

import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Chunked integer array that {@link #set(int, int) writes} or {@link #read(int) reads} integers at a given index.
 * <p>
 * Implementation details:
 * <ul>
 *     <li>The values are stored by a {@link ColumnInteger}.</li>
 * </ul>
 */
public class ChunkedIntegerArray extends AIntegerArray implements IDiscardableChunkComponent {
	protected final ColumnInteger values;

	/**
	 * @param chunkSize   Size of a chunk
	 * @param isTransient True to specifies the array is transient.
	 * @see AIntegerArray#AIntegerArray(int)
	 * @see #ChunkedIntegerArray(int, int, boolean)
	 */
	public ChunkedIntegerArray(int chunkSize, boolean isTransient) {
		// By default Integer.MAX_VALUE marks a key with no value.
		this(chunkSize, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * @param chunkSize       Size of a chunk
	 * @param noKeySentinelValue Specifies the default value ("no key")
	 * @param isTransient        True to specifies the array is transient.
	 * @see AIntegerArray#AIntegerArray(int)
	 * @see #ChunkedIntegerArray(int, int, boolean)
	 */
	public ChunkedIntegerArray(int chunkSize, int noKeySentinelValue, boolean isTransient) {
		super(noKeySentinelValue);
		// A chunk size of 0 or less is raised to 1.
		this.values = new ColumnInteger(Math.max(chunkSize, 1), -1, isTransient);
		// Every slot in the initial capacity reads as the sentinel until written.
		this.fill(0, this.values.getCapacity(), noKeySentinelValue);
	}

	@Override
	protected void quickSet(int key, int value) {
		// Negative keys are rejected before any growth.
		if (key < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + key);
		}

		// Ensure capacity
		this.ensureCapacity(key + 1);

		// Assign value
		this.values.writeInt(key, value);
	}

	@Override
	protected void fill(int from, int to, int value) {
		// Ensure cap
		assert to <= this.getCapacity() : to;

		// Fills the half-open range [from, to).
		for (int key = from; key < to; key++) {
			// Assign value
			this.values.writeInt(key, value);
		}
	}

	@Override
	public void transferValuesInLimits(int[] indices, int[] bufferValues, int numValues, int maxRow) {
		// transferValuesInLimits checks what can be transferred in-limits
		this.values.transferValuesInLimits(
				indices,
				bufferValues,
				numValues,
				maxRow,
				this.emptyValue
		);
	}

	@Override
	public int readInLimits(final int key, final int maxRow) {
		// Keys outside [0, maxRow) read as the empty value without touching the column. With
		// maxRow 10, key 10 returns the empty value.
		return key >= 0 && key < maxRow ? this.values.readInt(key) : this.emptyValue;
	}

	@Override
	protected int getCapacity() {
		return this.values.getCapacity();
	}

	@Override
	protected int ensureCapacity(final int targetCapacity) {
		int currentCapacity = this.getCapacity();

		// Ensure capacity of the values array
		int newCap = this.values.ensureCapacity(targetCapacity);

		// Only the added range is filled, so existing values are kept. Growing from 256 to 512
		// fills 256..511.
		if (currentCapacity < newCap) {
			// Fill new area
			this.fill(currentCapacity, newCap, this.emptyValue);
		}

		return newCap;
	}

	@Override
	public boolean isEmptyValue(int key) {
		// Get chunk id
		int chunkId = this.values.chunkId(key);

		// A discarded chunk counts as empty without reading its storage.
		if (this.isChunkDiscarded(chunkId)) {
			return true;
		}

		return this.values.readInt(key) == this.emptyValue;
	}

	@Override
	public Runnable destroy() {
		List<Runnable> destroyers = new ArrayList<>();
		// Every chunk is discarded, and all the destroyers are merged into one Runnable.
		for (int chunkId = 0; chunkId < this.values.getChunkCount(); chunkId++) {
			destroyers.add(this.discardChunk(chunkId));
		}
		return ActiveCollector.merge(destroyers);
	}

	@Override
	public boolean isTransient() {
		return this.values.isTransient();
	}

	@Override
	public AIntegerArray spawnEmpty() {
		// Same chunk size, sentinel and transience, with no values copied.
		return new ChunkedIntegerArray(
				this.values.getChunkSize(),
				this.emptyValue,
				this.isTransient()
		);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		return this.values.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return this.values.isChunkDiscarded(chunkId);
	}

	@Override
	protected IMemoryStatistic getBaseMemoryStatistic(IntegerArrayVersion version) {
		// A null version passes -1 as the size limit.
		int versionSize = null != version ? version.size : -1;
		return new DefaultMemoryStatistic.Builder()
				.withChild(this.values.getMemoryStatisticWithLimit(0, versionSize))
				.withAttribute("fields", new int[]{this.size, this.largestSize})
				.withAttribute("emptyValue", this.emptyValue)
				.withAttribute("transient", this.isTransient())
				.withCreatorClasses(this.getClass())
				.build();
	}
}
