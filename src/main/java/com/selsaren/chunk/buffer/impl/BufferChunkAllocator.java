/*
 * Picks a chunk implementation for each value type, backing most of them with buffers from the
 * configured buffer allocator. For double, float, int and long, the packNulls flag chooses between
 * a nullable variant and a plain one. Concurrent int and long chunks do not use buffers. A direct
 * buffer allocator gets chunks in native memory, and any other gets chunks on Java arrays. Vector
 * allocators are picked from the component type's content type, so only int, long, float and
 * double components are accepted.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.direct.allocator.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.direct.impl.DirectChunkInteger;
import com.selsaren.chunk.direct.impl.DirectChunkLong;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.buffer.impl.ABufferVectorAllocator;

import java.nio.Buffer;

/**
 * Allocator implementation for arrays of data allocated and managed using Buffer
 * objects.
 */
public class BufferChunkAllocator extends AChunkAllocator {

	/**
	 * Runnable that releases one buffer through Buffers.destroyBuffer when run, holding the
	 * reference so that release can happen later.
	 */
	static class BufferDeallocator implements Runnable {
		final Buffer buffer;

		public BufferDeallocator(Buffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public void run() {
			Buffers.destroyBuffer(buffer);
		}
	}

	/**
	 * Create an allocator backed by the given buffer allocator.
	 * @param bufferAllocator
	 */
	public BufferChunkAllocator(IBufferAllocator bufferAllocator) {
		// Both constructors pair the buffer allocator with a new UnsafeNativeMemoryAllocator,
		// which is what the concurrent chunks draw on when the buffer allocator is direct.
		super(bufferAllocator, new UnsafeNativeMemoryAllocator());
	}

	/**
	 * Create an allocator backed by the given buffer allocator.
	 * @param transientAllocator
	 * @param bufferAllocator
	 */
	public BufferChunkAllocator(IChunkAllocator transientAllocator, IBufferAllocator bufferAllocator) {
		super(transientAllocator, bufferAllocator, new UnsafeNativeMemoryAllocator());
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(int chunkSize) {
		// Object chunks ignore the buffer allocator, because buffers only hold primitives.
		return new ChunkObject<>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(int chunkSize) {
		return new BufferChunkBoolean(chunkSize, getBufferAllocator());
	}

	@Override
	public IChunkDouble allocateChunkDouble(int chunkSize, boolean packNulls) {
		// With packNulls set, the Nullable variant is returned. Otherwise the plain buffer chunk
		// is returned. The same pattern holds for the float, int and long methods below.
		return packNulls ? new BufferChunkDoubleNullable(chunkSize, getBufferAllocator()) : new BufferChunkDouble(chunkSize, getBufferAllocator());
	}

	@Override
	public IChunkFloat allocateChunkFloat(int chunkSize, boolean packNulls) {
		return packNulls ? new BufferChunkFloatNullable(chunkSize, getBufferAllocator()) : new BufferChunkFloat(chunkSize, getBufferAllocator());
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, boolean packNulls) {
		return packNulls ? new BufferChunkPrimitiveIntsNullable(chunkSize, getBufferAllocator()) : new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator());
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, int defaultValue) {
		// A default value always yields the plain, non-nullable int chunk, with the default handed
		// to its constructor rather than written afterwards.
		return new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator(), defaultValue);
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int defaultValue) {
		// The choice depends only on isDirect(): a heap buffer allocator gives ArrayChunkInteger,
		// and a direct one gives DirectChunkInteger backed by the native memory allocator.
		return getBufferAllocator().isDirect() ? new DirectChunkInteger(chunkSize, defaultValue, getNativeMemoryAllocator()) : new ArrayChunkInteger(chunkSize, defaultValue);
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, boolean packNulls) {
		return packNulls ? new BufferChunkLongNullable(chunkSize, getBufferAllocator()) : new BufferChunkLong(chunkSize, getBufferAllocator());
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, long defaultValue) {
		final BufferChunkLong chunk = new BufferChunkLong(chunkSize, getBufferAllocator());
		// Unlike the int version, the long default is written by a fill pass after construction. A
		// default of 0 skips that pass, so the chunk keeps what its constructor left.
		if (defaultValue != 0) {
			chunk.fill(defaultValue);
		}
		return chunk;
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long defaultValue) {
		// Same direct-or-array split as the concurrent int chunk, with the default passed to the
		// constructor.
		return getBufferAllocator().isDirect() ? new DirectChunkLong(chunkSize, defaultValue, getNativeMemoryAllocator()) : new ArrayChunkLong(chunkSize, defaultValue);
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int bitPrecision) {
		// The bit precision is passed through unchanged to the buffer chunk, which sizes its
		// storage from it.
		return new BufferChunkPositiveInteger(chunkSize, bitPrecision, getBufferAllocator());
	}

	@Override
	protected IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings) {
		// The component type is first reduced to a content type, so several component types can
		// share one vector allocator.
		switch (Types.getContentType(allocationSettings.getComponentType())) {
		case Types.CONTENT_INT:
			return new ABufferVectorAllocator.BufferIntegerVectorAllocator(allocationSettings);
		case Types.CONTENT_LONG:
			return new ABufferVectorAllocator.BufferLongVectorAllocator(allocationSettings);
		case Types.CONTENT_FLOAT:
			return new ABufferVectorAllocator.BufferFloatVectorAllocator(allocationSettings);
		case Types.CONTENT_DOUBLE:
			return new ABufferVectorAllocator.BufferDoubleVectorAllocator(allocationSettings);
		default:
			// Any content type other than the four above, such as an object type, fails here, and
			// the message names the component type through Types.toString.
			throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
		}
		
	}
}
