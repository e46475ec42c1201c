package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Dictionary of ints whose keys are stored in a direct buffer, so that they stay off the heap.
 */
public class BufferIntegerDictionary extends AbstractDictionary<Integer> implements IWritableDictionary.IIntegerDictionary {

	private static final long serialVersionUID = 1L;

	/** The keys, by position */
	protected transient volatile IntBuffer keys;

	/**
	 * Constructor.
	 *
	 * @param capacity the number of keys the buffer holds before it grows
	 */
	public BufferIntegerDictionary(final int capacity) {
		super(capacity, false);
		this.keys = allocate(Math.max(1, capacity));
	}

	/**
	 * @param capacity a number of keys
	 * @return a direct buffer holding them
	 */
	protected static IntBuffer allocate(final int capacity) {
		return ByteBuffer.allocateDirect(capacity * Integer.BYTES).asIntBuffer();
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		return this.keys.get(position);
	}

	@Override
	protected int hashCode(final Integer key) {
		return IntegerDictionary.intHashCode(key);
	}

	@Override
	public int readHashCode(final int position) {
		return IntegerDictionary.intHashCode(readInt(position));
	}

	@Override
	protected boolean equals(final Integer key, final int recordedAddress) {
		return key == readInt(recordedAddress);
	}

	@Override
	protected void storeKey(final int address, final Integer key, final int hash) {
		this.keys.put(address, key);
	}

	@Override
	public int mapInt(final int key) {
		return map(key);
	}

	@Override
	public int getIntPosition(final int key) {
		return getPosition(key);
	}

	@Override
	public int keyCapacity() {
		return this.keys.capacity();
	}

	@Override
	protected void expandKeys(final int capacity) {
		final IntBuffer current = this.keys;
		if (capacity > current.capacity()) {
			int newCapacity = current.capacity();
			while (newCapacity < capacity) {
				newCapacity = (int) Math.min(2L * newCapacity, Integer.MAX_VALUE);
			}
			final IntBuffer expanded = allocate(newCapacity);
			for (int i = 0; i < current.capacity(); i++) {
				expanded.put(i, current.get(i));
			}
			this.keys = expanded;
			this.order = computeOrder(newCapacity);
		}
	}

	@Override
	public void destroy() {
		// The direct buffer is freed with the dictionary by the garbage collector.
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

}
