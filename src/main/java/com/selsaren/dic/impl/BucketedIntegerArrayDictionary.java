package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import java.util.Arrays;

/**
 * Dictionary of points of a fixed length, stored off-heap in chunks of integers, each holding a bucket of
 * points. Each point takes pointLength + 1 consecutive integers of its bucket, the first one being its
 * hash code.
 */
public class BucketedIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** The number of points of a bucket */
	protected final int bucketSize;

	/** The buckets, allocated when a first point is stored in them */
	protected volatile IChunkInteger[] buckets;

	/**
	 * Constructor.
	 *
	 * @param pointLength the length of the points
	 * @param bucketSize the number of points of a bucket
	 */
	public BucketedIntegerArrayDictionary(final int pointLength, final int bucketSize) {
		this(pointLength, bucketSize, 16);
	}

	/**
	 * Constructor.
	 *
	 * @param pointLength the length of the points
	 * @param bucketSize the number of points of a bucket
	 * @param initialCapacity the number of points held before the storage grows
	 */
	public BucketedIntegerArrayDictionary(final int pointLength, final int bucketSize, final int initialCapacity) {
		super(pointLength, initialCapacity, false);
		this.bucketSize = bucketSize;
		this.buckets = new IChunkInteger[Math.max(1, (initialCapacity + bucketSize - 1) / bucketSize)];
		this.capacity = this.buckets.length * bucketSize;
	}

	/**
	 * @param position the position of a point
	 * @return the bucket of the point
	 */
	protected IChunkInteger bucket(final int position) {
		return this.buckets[position / this.bucketSize];
	}

	/**
	 * @param position the position of a point
	 * @return the index in its bucket of the hash code of the point, followed by its coordinates
	 */
	protected int start(final int position) {
		return (position % this.bucketSize) * (this.pointLength + 1);
	}

	/**
	 * @param position the position of a point
	 * @return the bucket of the point, allocated if needed
	 */
	protected IChunkInteger bucketForWrite(final int position) {
		final int index = position / this.bucketSize;
		IChunkInteger bucket = this.buckets[index];
		if (bucket == null) {
			bucket = Chunks.allocator().allocateChunkInteger(this.bucketSize * (this.pointLength + 1), false);
			this.buckets[index] = bucket;
		}
		return bucket;
	}

	@Override
	protected boolean equals(final int[] key, final int address) {
		final IChunkInteger bucket = bucket(address);
		final int start = start(address) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			if (key[i] != bucket.readInt(start + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(final int[] key, final int address, final int[] mapping) {
		final IChunkInteger bucket = bucket(address);
		final int start = start(address) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			if (key[mapping[i]] != bucket.readInt(start + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int readHashCode(final int position) {
		return bucket(position).readInt(start(position));
	}

	@Override
	protected int[] readKey(final int address, final int[] mapping) {
		final int[] coordinates = new int[this.pointLength];
		final IChunkInteger bucket = bucket(address);
		final int start = start(address) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			// Inverse of the mapping given to storeKey.
			coordinates[mapping[i]] = bucket.readInt(start + i);
		}
		return coordinates;
	}

	@Override
	protected void storeKey(final int address, final int[] key, final int hash) {
		final IChunkInteger bucket = bucketForWrite(address);
		int index = start(address);
		bucket.writeInt(index++, hash);
		for (int i = 0; i < this.pointLength; i++) {
			bucket.writeInt(index++, key[i]);
		}
	}

	@Override
	protected void storeKey(final int address, final int[] key, final int hash, final int[] mapping) {
		final IChunkInteger bucket = bucketForWrite(address);
		int index = start(address);
		bucket.writeInt(index++, hash);
		for (int i = 0; i < this.pointLength; i++) {
			bucket.writeInt(index++, key[mapping[i]]);
		}
	}

	@Override
	public int keyCapacity() {
		return this.capacity;
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		if (targetCapacity > this.capacity) {
			int count = this.buckets.length;
			while ((long) count * this.bucketSize < targetCapacity) {
				count <<= 1;
			}
			this.buckets = Arrays.copyOf(this.buckets, count);
			this.capacity = (int) Math.min((long) count * this.bucketSize, Integer.MAX_VALUE);
			this.order = computeOrder(this.capacity);
		}
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		return bucket(pointPosition).readInt(start(pointPosition) + 1 + coordinateIndex);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		final IChunkInteger bucket = bucket(pointPosition);
		final int start = start(pointPosition) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			coordinates[i] = bucket.readInt(start + i);
		}
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		final IChunkInteger bucket = bucket(pointPosition);
		final int start = start(pointPosition) + 1;
		for (int i = 0; i < filter.length; i++) {
			coordinates[i] = bucket.readInt(start + filter[i]);
		}
	}

	@Override
	public void destroy() {
		for (final IChunkInteger bucket : this.buckets) {
			if (bucket != null) {
				bucket.destroy().run();
			}
		}
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// The buckets are filled one after the other, so there is nothing to compact.
		return TasksPerNumaNode.empty();
	}

	@Override
	public BucketedIntegerArrayDictionary clone() {
		final int size = size();
		final BucketedIntegerArrayDictionary clone = new BucketedIntegerArrayDictionary(this.pointLength,
				this.bucketSize, Math.max(size, 1));
		final int[] point = new int[this.pointLength];
		for (int p = 0; p < size; p++) {
			transferCoordinates(p, point);
			clone.map(point);
		}
		return clone;
	}

}
