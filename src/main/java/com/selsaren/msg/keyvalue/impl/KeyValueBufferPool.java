package com.selsaren.msg.keyvalue.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.keyvalue.IKeyValueBufferPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * This class creates ByteBuffers and keeps them (unless the buffer pool size is bigger than a certain size, in which case it empties
 * the pool)to be reused in the future.
 * 
 *
 */
public class KeyValueBufferPool implements IKeyValueBufferPool {

	protected static final Logger LOGGER = Logger.getLogger(KeyValueBufferPool.class.getName());

	/** Associate the capacity of a buffer with its buffer queue */
	protected Map<Integer, Queue<ByteBuffer>> buffers;
	/** The maximum size of the buffer pool */
	protected final long maxBufferPoolSize;
	/** The approximate size of this buffer pool */
	protected long bufferPoolDataSize;

	/**
	 * Constructor
	 * @param maxBufferPoolSize the maximum size of the buffer pool; if the size is exceeded the pool is emptied.
	 */
	public KeyValueBufferPool(long maxBufferPoolSize) {
		this.buffers = new ConcurrentHashMap<>();
		this.maxBufferPoolSize = maxBufferPoolSize;
		this.bufferPoolDataSize = 0;
	}

	/**
	 * Method to acquire a ByteBuffer from the pool or create a new one.
	 * @param size the required capacity of the ByteBuffer
	 * @return a ByteBuffer
	 */
	@Override
	public ByteBuffer acquireBuffer(int size) {
		// If this happens the client should know it beforehand: this case is invalid
		if (this.maxBufferPoolSize > 0 && size > this.maxBufferPoolSize) {
			// The check runs before locking. A buffer larger than the whole limit could never be
			// pooled. A limit of 0 or less disables both this check and the clearing.
			throw new IxdaRoRuntimeException("Asking for a ByteBuffer that is bigger than the maxBufferPoolSize");
		}
		// The lookup, poll and size update share the lock with releaseBuffer, so
		// bufferPoolDataSize matches the idle buffers.
		synchronized (this) {
			// First try to get the buffer from the pool
			Queue<ByteBuffer> queue = this.buffers.get(size);
			if (queue != null) {
				ByteBuffer bb = queue.poll();
				if (bb != null) {
					// Only idle buffers are counted, so a handed-out buffer is subtracted.
					this.bufferPoolDataSize -= (long) bb.capacity();
					return bb;
				}
			}
			// Before returning a new buffer, just check if the size of the pool becomes too great
			this.checkBufferPoolSize(size);
		}
		// Otherwise return a new buffer
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * Method to release a ByteBuffer to the pool of ByteBuffers (thread safe)
	 * @param b the ByteBuffer to release
	 */
	@Override
	public synchronized void releaseBuffer(ByteBuffer b) {
		// The buffer must be non-null. Releasing never checks the limit; only a later acquire miss
		// can clear the pool.
		Queue<ByteBuffer> queue = this.buffers.get(b.capacity());
		if (queue != null) {
			// the queue for that capacity already existed
			queue.add(b);
		} else {
			// There was not such a capacity key yet, so create the queue and add it
			this.buffers.put(b.capacity(), new ConcurrentLinkedQueue<>(Collections.singletonList(b)));
		}
		this.bufferPoolDataSize += b.capacity();
	}

	/**
	 * Method to clear the buffer pool if its data size would exceed the maximum when increased by the amount passed as argument
	 * @param size the amount to add to the current pool size
	 */
	public void checkBufferPoolSize(long size) {
		if(this.maxBufferPoolSize > 0) {
			if(this.bufferPoolDataSize + size > this.maxBufferPoolSize) {
				LOGGER.fine("[AKeyValueConnection]\u00a0cleared buffers");
				// Clear the buffers so that the GC can reclaim the memory used by the pooled buffers
				this.buffers.clear();
				this.bufferPoolDataSize = 0;
			}
		}
	}
}
