package com.selsaren.dic.impl;

import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

/**
 * Store coordinates in buckets of 16 entries. Each entry comprises
 * pointLength+1 consecutive integers, where the first one is
 * the hash code of the entry.
 */
public class FixedLengthIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary {

	/** Serial version UID */
	private static final long serialVersionUID = 56L;

	/** Order of the number of entries packed in one bucket */
	private static final int PACKING_ORDER = 4;

	/** Mask giving the position of an entry within its bucket */
	private static final int PACKING_MASK = (1 << PACKING_ORDER) - 1;

	/** The list of buckets where coordinates content is stored. */
	protected int[][] keys;

	/** Offset of the {@link #keys} property */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(FixedLengthIntegerArrayDictionary.class, "keys");
	
	/**
	 * Construct a dictionary with point length 0
	 */
	public FixedLengthIntegerArrayDictionary() {
		this(0);
	}
	
	/**
	 * Construct a dictionary storing point of length
	 * <i>pointLength</i>.
	 * 
	 * @param pointLength the length of one point
	 */
	public FixedLengthIntegerArrayDictionary(int pointLength){
		this(pointLength, 16);
	}
	
	/**
	 * Construct a dictionary storing point of length
	 * <i>pointLength</i> with initial capacity <i>initialCapacity</i>.
	 * 
	 * @param pointLength the length of one point
	 * @param initialCapacity initial capacity of the map at lowest level
	 */
	public FixedLengthIntegerArrayDictionary(int pointLength, int initialCapacity){
		super(pointLength, initialCapacity, false);
		// init key buckets
		final int capacity = (int) Math.min(1L << this.order, Integer.MAX_VALUE);
		// The bucket count rounds up to cover the capacity. Capacity is a power of two, so it is a
		// multiple of 16 unless it is below 16. For example, 8 slots still get one bucket of 16
		// entries.
		if ((capacity & PACKING_MASK) == 0) {
			this.keys = new int[capacity >>> PACKING_ORDER][];
		} else {
			this.keys = new int[1 + (capacity >>> PACKING_ORDER)][];
		}
	}
	
	@Override
	protected boolean equals(int[] buffer, int address) {
		assert buffer.length == this.pointLength;
		// The address must already hold a key, otherwise its bucket may be null.
		final int[] bucket = this.keys[this.getBucketIndex(address)];
		final int start = this.getStartIndex(address);
		for (int i = 0; i < this.pointLength; i++) {
			if (buffer[i] != bucket[i + start]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(int[] buffer, int address, int[] fillingMapping) {
		assert buffer.length == this.pointLength;
		final int[] bucket = this.keys[this.getBucketIndex(address)];
		final int start = this.getStartIndex(address);
		for (int i = 0; i < this.pointLength; i++) {
			if (buffer[fillingMapping[i]] != bucket[i + start]) {
				return false;
			}
		}
		return true;
	}
	

	@Override
	public int readHashCode(int position) {
		final int bucket[] = this.keys[this.getBucketIndex(position)];
		// The hash is the first int of an entry, one before getStartIndex. With pointLength 3, an
		// entry takes 4 ints. Position 18 is in bucket 1, slot 2, with the hash at 8 and the
		// coordinates at 9 to 11.
		final int start = (position & PACKING_MASK) * (this.pointLength + 1);
		return bucket[start];
	}

	@Override
	protected int[] readKey(int position, int[] keyFillingMapping) {
		final int[] coordinates = new int[this.pointLength];
		final int[] bucket = this.keys[this.getBucketIndex(position)];
		final int start = this.getStartIndex(position);
		for (int i = start, j=0; i < start + this.pointLength; i++, j++) {
			// This is the inverse of storeKey's mapping: storeKey stores buffer[m[i]] at i, and
			// here stored value j goes to m[j]. A round trip with the same mapping returns the
			// original buffer.
			coordinates[keyFillingMapping[j]] = bucket[i];
		}
		return coordinates;
	}
	
	@Override
	protected void storeKey(int position, int[] buffer, int hash) {
		assert buffer.length == this.pointLength;
		final int bucketIdx = this.getBucketIndex(position);
		int[] bucket = this.keys[bucketIdx];
		if (bucket == null) {
			// the master table backing the dic is always big enough to accommodate this position,
			// in particular this bucket exists within the master table, but individual buckets
			// may be null when not activated yet 
			bucket = new int[(this.pointLength + 1) << PACKING_ORDER];
			this.keys[bucketIdx] = bucket;
		}

		int idx = (position & PACKING_MASK) * (this.pointLength + 1);
		// The hash goes first, then the coordinates. This layout must match the +1 in
		// getStartIndex.
		bucket[idx++] = hash;
		for (int i = 0; i < this.pointLength; i++) {
			bucket[idx++] = buffer[i];
		}
	}

	@Override
	protected void storeKey(int position, int[] buffer, int hash, int[] fillingMapping) {
		assert buffer.length == this.pointLength;
		final int bucketIdx = this.getBucketIndex(position);
		int[] bucket = this.keys[bucketIdx];
		if (bucket == null) {
			// the master table backing the dic is always big enough to accommodate this position,
			// in particular this bucket exists within the master table, but individual buckets
			// may be null when not activated yet 
			bucket = new int[(this.pointLength + 1) << PACKING_ORDER];
			this.keys[bucketIdx] = bucket;
		}

		int idx = (position & PACKING_MASK) * (this.pointLength + 1);
		bucket[idx++] = hash;
		for (int i = 0; i < this.pointLength; i++) {
			bucket[idx++] = buffer[fillingMapping[i]];
		}
		
	}

	@Override
	public int keyCapacity() {
		// This counts whole buckets, so it can exceed 2^order when order is below 4. For example,
		// order 3 still reports 16.
		return this.keys.length << PACKING_ORDER;
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		final int[][] originalKeys = this.keys;
		int currentOrder = this.order;
		int capacity = originalKeys.length << PACKING_ORDER;
		if (capacity < targetCapacity) {
			while (capacity < targetCapacity) {
				currentOrder += 1;
				capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
			}
			// copy to double the size
			final int[][] newKeys = Arrays.copyOf(this.keys, capacity >>> PACKING_ORDER);
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);

			// update order
			this.order = currentOrder;
		}
	}

	/**
	 * @param pos
	 *            The index of a point stored somewhere in the dictionary (or a
	 *            position for a new key)
	 * @return A bucket where pointLength integers may be stored at a position
	 *         depending on <i>pos</i>
	 */
	protected int getBucketIndex(final int pos) {
		return pos >>> PACKING_ORDER;
	}

	/**
	 * @param pos
	 *            The index of a point stored somewhere in the dictionary (or a
	 *            position for a new key)
	 * @return The actual start index where <i>pos</i>'s serialization starts in
	 *         the returned bucket.
	 */
	protected int getStartIndex(final int pos) {
		// The +1 skips the hash stored at the head of the entry.
		return (pos & PACKING_MASK) * (this.pointLength + 1) + 1;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		final int[] bucket = this.keys[this.getBucketIndex(pointPosition)];
		final int start = this.getStartIndex(pointPosition);
		return bucket[start + coordinateIndex];
	}



	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] bucket = this.keys[this.getBucketIndex(pointPosition)];
		final int start = this.getStartIndex(pointPosition);
		// pointLength values are copied, so coordinates must hold at least that many.
		for (int i = start, j=0; i < start + this.pointLength; i++) {
			coordinates[j++] = bucket[i];
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final int[] bucket = this.keys[this.getBucketIndex(pointPosition)];
		final int start = this.getStartIndex(pointPosition);
		for (int i = 0; i < filter.length; i++) {
			coordinates[i] = bucket[start + filter[i]];
		}
	}



	public long getMemoryFootprint() {
		// The estimate counts 8 bytes per bucket reference, 20 plus 4 per int for each allocated
		// bucket, and 4 per hash table entry. For example, a 64-int bucket adds 276.
		long footprint = 16L;
		footprint += 32L;

		// Then the 2d array key which includes the bucket of points
		footprint += (long) (this.keys.length * 8);
		for (int b = 0; b < this.keys.length; b++) {
			if (this.keys[b] != null) {
				footprint += (long) (20 + 4 * this.keys[b].length);
			}
		}

		// Hash table
		footprint += 4L * this.hashTable.length();
		return footprint;
	}

	@Override
	public void destroy() {
		// Nothing to do
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// No compression done here: the returned (empty) list is never null
		return TasksPerNumaNode.empty();
	}

	@Override
	public FixedLengthIntegerArrayDictionary clone() {
		throw new UnsupportedOperationException();
	}

}
