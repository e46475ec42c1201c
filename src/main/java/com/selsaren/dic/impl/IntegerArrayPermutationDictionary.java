package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

/**
 * A view of a dictionary of points whose coordinates are permuted: the point {@code p} of this view is the
 * point {@code s} of the underlying dictionary with {@code s[i] = p[mapping[i]]}.
 */
public class IntegerArrayPermutationDictionary implements IWritableDictionary<int[]> {

	private static final long serialVersionUID = 1L;

	/** The underlying dictionary */
	protected final AFixedLengthIntegerArrayDictionary underlying;

	/** The permutation of the coordinates */
	protected final int[] mapping;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying dictionary
	 * @param mapping the permutation of the coordinates
	 */
	public IntegerArrayPermutationDictionary(final AFixedLengthIntegerArrayDictionary underlying, final int[] mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/**
	 * Permutes the view of another permutation.
	 *
	 * @param permuted the permuted view
	 * @param mapping the permutation of the coordinates of the view
	 */
	public IntegerArrayPermutationDictionary(final IntegerArrayPermutationDictionary permuted, final int[] mapping) {
		this(permuted.underlying, compose(permuted.mapping, mapping));
	}

	/**
	 * @param inner the permutation applied by the underlying view
	 * @param outer the permutation of the coordinates of the underlying view
	 * @return the permutation applying both
	 */
	protected static int[] compose(final int[] inner, final int[] outer) {
		final int[] composed = new int[inner.length];
		for (int i = 0; i < inner.length; i++) {
			composed[i] = outer[inner[i]];
		}
		return composed;
	}

	@Override
	public long getDictionaryId() {
		return this.underlying.getDictionaryId();
	}

	@Override
	public boolean supportConcurrentReads() {
		return this.underlying.supportConcurrentReads();
	}

	@Override
	public boolean supportConcurrentWrites() {
		return this.underlying.supportConcurrentWrites();
	}

	@Override
	public int[] read(final int position) {
		return this.underlying.readKey(position, this.mapping);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.write(read(position));
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(position);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getPosition(final int[] key) {
		return this.underlying.getPosition(key, this.mapping);
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getIntPosition(final int value) {
		return this.underlying.getIntPosition(value);
	}

	@Override
	public int getLongPosition(final long value) {
		return this.underlying.getLongPosition(value);
	}

	@Override
	public int getFloatPosition(final float value) {
		return this.underlying.getFloatPosition(value);
	}

	@Override
	public int getDoublePosition(final double value) {
		return this.underlying.getDoublePosition(value);
	}

	@Override
	public int map(final int[] key) {
		return this.underlying.map(key, this.mapping);
	}

	@Override
	public int mapInt(final int key) {
		return this.underlying.mapInt(key);
	}

	@Override
	public int mapLong(final long key) {
		return this.underlying.mapLong(key);
	}

	@Override
	public int mapFloat(final float key) {
		return this.underlying.mapFloat(key);
	}

	@Override
	public int mapDouble(final double key) {
		return this.underlying.mapDouble(key);
	}

	@Override
	public int mapFromCell(final IReadableCell cell) {
		return map((int[]) cell.read());
	}

	@Override
	public void clear() {
		this.underlying.clear();
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.underlying.getMemoryStatistic();
	}

}
