package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * A dictionary shared between threads: it delegates to a dictionary that is not concurrent, reading under
 * a read lock and writing under a write lock.
 *
 * @param <K> the type of the keys
 */
public class SharedDelegateDictionary<K> implements IConcurrentDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The underlying dictionary */
	protected final IWritableDictionary<K> underlying;

	/** The lock of the underlying dictionary */
	protected final ReadWriteLock lock;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying dictionary
	 * @param lock the lock of the underlying dictionary, shared by all the views on it
	 */
	public SharedDelegateDictionary(final IWritableDictionary<K> underlying, final ReadWriteLock lock) {
		this.underlying = underlying;
		this.lock = lock;
	}

	/**
	 * @param dictionary a dictionary only the caller holds
	 * @return the dictionary, shared with a new lock
	 */
	public static <K> SharedDelegateDictionary<K> share(final IWritableDictionary<K> dictionary) {
		return new SharedDelegateDictionary<>(dictionary, new ReentrantReadWriteLock());
	}

	/**
	 * @return the underlying dictionary
	 */
	public IWritableDictionary<K> getUnderlying() {
		return this.underlying;
	}

	/**
	 * @return the lock of the underlying dictionary
	 */
	public ReadWriteLock getLock() {
		return this.lock;
	}

	/**
	 * @param lock a lock
	 * @param action an action
	 * @return the result of the action, run under the lock
	 */
	protected static <T> T locked(final Lock lock, final Supplier<T> action) {
		lock.lock();
		try {
			return action.get();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param action a reading action
	 * @return its result, read under the read lock
	 */
	protected <T> T read(final Supplier<T> action) {
		return locked(this.lock.readLock(), action);
	}

	/**
	 * @param action a writing action
	 * @return its result, written under the write lock
	 */
	protected <T> T write(final Supplier<T> action) {
		return locked(this.lock.writeLock(), action);
	}

	@Override
	public long map(final K key, final IDictionaryAction<K> onOp, final IDictionaryAction<K> onGetOp) {
		return write(() -> {
			final int existing = this.underlying.getPosition(key);
			if (existing >= 0) {
				if (onGetOp != null) {
					onGetOp.execute(key, existing, 0);
				}
				return (long) existing;
			}
			final int position = this.underlying.map(key);
			if (onOp != null) {
				onOp.execute(key, position, 1);
			}
			return NEW_MAPPING | position;
		});
	}

	@Override
	public int map(final K key) {
		// Looked up under the read lock first, as most keys are already mapped.
		final int position = getPosition(key);
		return position >= 0 ? position : write(() -> this.underlying.map(key));
	}

	@Override
	public int mapInt(final int key) {
		return write(() -> this.underlying.mapInt(key));
	}

	@Override
	public int mapLong(final long key) {
		return write(() -> this.underlying.mapLong(key));
	}

	@Override
	public int mapFloat(final float key) {
		return write(() -> this.underlying.mapFloat(key));
	}

	@Override
	public int mapDouble(final double key) {
		return write(() -> this.underlying.mapDouble(key));
	}

	@Override
	public int mapFromCell(final IReadableCell cell) {
		return write(() -> this.underlying.mapFromCell(cell));
	}

	@Override
	public void clear() {
		write(() -> {
			this.underlying.clear();
			return null;
		});
	}

	@Override
	public void destroy() {
		write(() -> {
			this.underlying.destroy();
			return null;
		});
	}

	@Override
	public long getDictionaryId() {
		return this.underlying.getDictionaryId();
	}

	@Override
	public K read(final int position) {
		return read(() -> this.underlying.read(position));
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		read(() -> {
			this.underlying.copyInto(position, cell);
			return null;
		});
	}

	@Override
	public int readInt(final int position) {
		return read(() -> this.underlying.readInt(position));
	}

	@Override
	public long readLong(final int position) {
		return read(() -> this.underlying.readLong(position));
	}

	@Override
	public float readFloat(final int position) {
		return read(() -> this.underlying.readFloat(position));
	}

	@Override
	public double readDouble(final int position) {
		return read(() -> this.underlying.readDouble(position));
	}

	@Override
	public int size() {
		return read(this.underlying::size);
	}

	@Override
	public int getPosition(final K key) {
		return read(() -> this.underlying.getPosition(key));
	}

	@Override
	public int getOrder() {
		return read(this.underlying::getOrder);
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getIntPosition(final int value) {
		return read(() -> this.underlying.getIntPosition(value));
	}

	@Override
	public int getLongPosition(final long value) {
		return read(() -> this.underlying.getLongPosition(value));
	}

	@Override
	public int getFloatPosition(final float value) {
		return read(() -> this.underlying.getFloatPosition(value));
	}

	@Override
	public int getDoublePosition(final double value) {
		return read(() -> this.underlying.getDoublePosition(value));
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return write(() -> this.underlying.compress(destroyOnly));
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return read(this.underlying::getMemoryStatistic);
	}

}
