package com.selsaren.dic.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import sun.misc.Unsafe;

/**
 * Base of the hash structures storing their keys by position: an open-addressing hash table with
 * linear probing maps each slot to the position of a key, or to -1 for an empty slot. The table is
 * kept at most half full by {@link #expandHashTable(HashTable)}.
 */
public abstract class AbstractHash implements Externalizable {

	private static final long serialVersionUID = 1L;

	/** Unsafe used by the subclasses to publish their storage */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Value of an empty slot */
	protected static final int EMPTY = -1;

	/** Whether the memory of the structure is transient */
	protected final boolean isTransient;

	/** The hash table */
	protected volatile HashTable hashTable;

	/** The number of keys */
	protected volatile int size;

	/**
	 * Creates a structure of the default capacity on the heap, the state that the
	 * {@link Externalizable} deserialization starts from.
	 */
	protected AbstractHash() {
		this(false);
	}

	/**
	 * Creates a structure of the default capacity.
	 *
	 * @param isTransient whether the memory of the structure is transient
	 */
	protected AbstractHash(final boolean isTransient) {
		this(16, isTransient);
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity the number of keys held before the table grows
	 * @param isTransient whether the memory of the structure is transient
	 */
	protected AbstractHash(final long initialCapacity, final boolean isTransient) {
		this.isTransient = isTransient;
		this.hashTable = createHashTable(2L << computeOrder(initialCapacity));
	}

	/**
	 * @param capacity a capacity
	 * @return the smallest order, at least 1, whose power of 2 holds the capacity
	 */
	protected static int computeOrder(final long capacity) {
		int order = 1;
		while ((1L << order) < capacity) {
			order++;
		}
		return order;
	}

	/**
	 * @return the number of keys
	 */
	public int size() {
		return this.size;
	}

	/**
	 * @param size the new number of keys
	 */
	protected void setSize(final int size) {
		this.size = size;
	}

	/**
	 * Removes all the keys: the table is emptied, and the stored keys are no longer reachable.
	 */
	public void clear() {
		this.hashTable = createHashTable(this.hashTable.length());
		setSize(0);
	}

	/**
	 * @return the number of keys the storage holds before it must grow
	 */
	public abstract int keyCapacity();

	/**
	 * Grows the storage of the keys.
	 *
	 * @param capacity the number of keys it must hold
	 */
	protected abstract void expandKeys(int capacity);

	/**
	 * @param position the position of a key
	 * @return the hash code of the key
	 */
	public abstract int readHashCode(int position);

	/**
	 * Creates an empty hash table on the heap.
	 *
	 * @param length the number of slots, a power of 2
	 * @return the table
	 */
	public HashTable createHashTable(final long length) {
		return new ArrayHashTable((int) length);
	}

	/**
	 * Creates an empty hash table in native memory.
	 *
	 * @param length the number of slots, a power of 2
	 * @return the table
	 */
	public HashTable createBufferHashTable(final long length) {
		return new DirectHashTable(length);
	}

	/**
	 * Creates a table twice as large and puts the positions of a table into it.
	 *
	 * @param oldTable the table
	 * @return the larger table
	 */
	protected HashTable expandHashTable(final HashTable oldTable) {
		final HashTable newTable = createHashTable(oldTable.length() << 1);
		final ParallelRehash rehash = new ParallelRehash(this, oldTable, newTable);
		if (rehash.getSize() > 1) {
			// Blocks of slots are rehashed in parallel, each claiming its new slots by compare-and-set.
			final BoundedTask.IBoundedTaskExecutor<Integer> executor = new BoundedTask.IBoundedTaskExecutor<Integer>() {

				@Override
				public ForkJoinTask<Integer> createTask(final BoundedTask<Integer> action, final int from, final int to) {
					return ForkJoinTask.adapt(() -> action.computeRange(this, from, to));
				}

			};
			ForkJoinPool.commonPool().invoke(ForkJoinTask.adapt(() -> rehash.computeRange(executor, 0, rehash.getSize())));
		} else {
			final int mask = newTable.mask();
			for (int slot = 0; slot < oldTable.length(); slot++) {
				final int address = oldTable.read(slot);
				if (address != EMPTY) {
					int h = readHashCode(address) & mask;
					while (newTable.read(h) != EMPTY) {
						h = (h + 1) & mask;
					}
					newTable.write(h, address);
				}
			}
		}
		return newTable;
	}

	/**
	 * The table is not written: the subclasses map their keys again when they are read.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeLong(this.hashTable.length());
	}

	/**
	 * Starts from an empty table of the written length, in which the keys are mapped again.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.hashTable = createHashTable(in.readLong());
		setSize(0);
	}

	/**
	 * @return the memory used by the hash table
	 */
	public IMemoryStatistic getMemoryStatistic() {
		return this.hashTable.getMemoryStatistic();
	}

	/**
	 * A table of int slots, whose length is a power of 2.
	 */
	public abstract static class HashTable implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * @param slot a slot
		 * @return the value of the slot, {@link AbstractHash#EMPTY} if empty
		 */
		public abstract int read(int slot);

		/**
		 * @param slot a slot
		 * @param value its new value
		 */
		public abstract void write(int slot, int value);

		/**
		 * @param slot a slot
		 * @param expected the expected value of the slot
		 * @param value its new value
		 * @return whether the slot held the expected value and was set
		 */
		public abstract boolean compareAndSet(int slot, int expected, int value);

		/**
		 * @return the number of slots
		 */
		public abstract long length();

		/**
		 * @return the mask of the slots
		 */
		public int mask() {
			return (int) (length() - 1);
		}

		/**
		 * @return the memory used by the table
		 */
		public abstract IMemoryStatistic getMemoryStatistic();

	}

	/**
	 * A hash table on the heap.
	 */
	protected static class ArrayHashTable extends HashTable {

		private static final long serialVersionUID = 1L;

		/** Offset of the first element of an int array */
		protected static final long BASE = UNSAFE.arrayBaseOffset(int[].class);
		/** Scale of the elements of an int array */
		protected static final long SCALE = UNSAFE.arrayIndexScale(int[].class);

		/** The slots */
		protected final int[] slots;

		/**
		 * Creates an empty table.
		 *
		 * @param length the number of slots
		 */
		protected ArrayHashTable(final int length) {
			this.slots = new int[length];
			Arrays.fill(this.slots, EMPTY);
		}

		@Override
		public int read(final int slot) {
			return UNSAFE.getIntVolatile(this.slots, BASE + slot * SCALE);
		}

		@Override
		public void write(final int slot, final int value) {
			UNSAFE.putIntVolatile(this.slots, BASE + slot * SCALE, value);
		}

		@Override
		public boolean compareAndSet(final int slot, final int expected, final int value) {
			return UNSAFE.compareAndSwapInt(this.slots, BASE + slot * SCALE, expected, value);
		}

		@Override
		public long length() {
			return this.slots.length;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
					.withCreatorClasses(getClass())
					.withMemoryFootPrint(0L, 16L + (long) Integer.BYTES * this.slots.length)
					.withAttribute("length", this.slots.length)
					.build();
		}

	}

	/**
	 * A hash table in native memory, freed once unreachable.
	 */
	protected static class DirectHashTable extends HashTable {

		private static final long serialVersionUID = 1L;

		/** Cleaner freeing the memory of the unreachable tables */
		protected static final Cleaner CLEANER = Cleaner.create();

		/** Address of the slots */
		protected final transient long address;

		/** The number of slots */
		protected final long length;

		/**
		 * Creates an empty table.
		 *
		 * @param length the number of slots
		 */
		protected DirectHashTable(final long length) {
			this.length = length;
			final long bytes = length * Integer.BYTES;
			final long a = UnsafeUtil.allocateMemory(bytes);
			this.address = a;
			UnsafeUtil.setMemory(a, bytes, (byte) 0xFF);
			CLEANER.register(this, () -> UnsafeUtil.freeMemory(a));
		}

		@Override
		public int read(final int slot) {
			return UNSAFE.getIntVolatile(null, this.address + (long) slot * Integer.BYTES);
		}

		@Override
		public void write(final int slot, final int value) {
			UNSAFE.putIntVolatile(null, this.address + (long) slot * Integer.BYTES, value);
		}

		@Override
		public boolean compareAndSet(final int slot, final int expected, final int value) {
			return UNSAFE.compareAndSwapInt(null, this.address + (long) slot * Integer.BYTES, expected, value);
		}

		@Override
		public long length() {
			return this.length;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new DefaultMemoryStatistic.Builder()
					.withCreatorClasses(getClass())
					.withMemoryFootPrint(this.length * Integer.BYTES, 3L * Long.BYTES)
					.withAttribute("length", this.length)
					.build();
		}

	}

}
