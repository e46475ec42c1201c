/*
 * Abstract chunk allocator whose chunks and vectors are built on a native memory allocator rather
 * than on Java arrays. The constructor hands the superclass an array chunk allocator, a direct
 * buffer allocator and the native memory allocator, wrapping the latter in a tracker when mmap
 * tracking is switched on. Each allocation method then passes the inherited memoryAllocator field
 * into a direct chunk or vector class. The nullable flag picks between a plain and a Nullable
 * variant, and vector allocators are picked by the component type's content type.
 */
package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.array.allocator.impl.ArrayChunkAllocator;
import com.selsaren.chunk.direct.impl.DirectChunkBoolean;
import com.selsaren.chunk.direct.impl.DirectChunkDouble;
import com.selsaren.chunk.direct.impl.DirectChunkDoubleNullable;
import com.selsaren.chunk.direct.impl.DirectChunkFloat;
import com.selsaren.chunk.direct.impl.DirectChunkFloatNullable;
import com.selsaren.chunk.direct.impl.DirectChunkInteger;
import com.selsaren.chunk.direct.impl.DirectChunkIntegerNullable;
import com.selsaren.chunk.direct.impl.DirectChunkLong;
import com.selsaren.chunk.direct.impl.DirectChunkLongNullable;
import com.selsaren.chunk.direct.impl.DirectChunkPositiveInteger;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.direct.impl.ADirectVectorAllocator;

/**
 * {@link IChunkAllocator} implementations allocating in native memory.
 */
public abstract class ADirectChunkAllocator extends AChunkAllocator {

  /**
   * Whether the mmap tracking is enabled in the {@link INativeMemoryAllocator}.
   */
  public static final boolean ENABLE_MMAP_TRACKING =
      PropertyRegistry.getBoolean(IxdaRoProperty.ENABLE_MMAP_TRACKING_PROPERTY, false);

  /**
   * ENABLE_MMAP_TRACKING is a static final read once when the class loads, so changing the
   * property afterwards does not affect which allocator later instances wrap.
   */
  protected ADirectChunkAllocator(INativeMemoryAllocator nativeMemoryAllocator) {
    super(
        new ArrayChunkAllocator(),
        new DirectBufferAllocator(),
        ENABLE_MMAP_TRACKING ? new TrackerNativeMemoryAllocator(nativeMemoryAllocator) : nativeMemoryAllocator
    );
  }

  /**
   * Object chunks are the one kind built here without the memory allocator; ChunkObject receives
   * only the chunk size.
   */
  @Override
  public <K> IChunk<K> allocateChunkObject(int chunkSize) {
    return new ChunkObject<>(chunkSize);
  }

  @Override
  public IChunkBoolean allocateChunkBoolean(int chunkSize) {
    return new DirectChunkBoolean(chunkSize, this.memoryAllocator);
  }

  /**
   * When nullable is true, the Nullable variant is built; otherwise the plain class is. Both
   * receive the same memory allocator.
   */
  @Override
  public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable) {
    return nullable
        ? new DirectChunkDoubleNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkDouble(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable) {
    return nullable
        ? new DirectChunkFloatNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkFloat(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable) {
    return nullable
        ? new DirectChunkIntegerNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkInteger(chunkSize, this.memoryAllocator);
  }

  /**
   * This initial-value overload has no nullable flag and always builds the non-nullable
   * DirectChunkInteger.
   */
  @Override
  public IChunkInteger allocateChunkInteger(int chunkSize, int initialValue) {
    return new DirectChunkInteger(chunkSize, initialValue, this.memoryAllocator);
  }

  /**
   * DirectChunkInteger is returned as an IConcurrentChunkInteger here, so the one class serves
   * both the plain and the concurrent integer chunk methods.
   */
  @Override
  public IConcurrentChunkInteger allocateConcurrentChunkInteger(final int chunkSize, final int initialValue) {
    return new DirectChunkInteger(chunkSize, initialValue, this.memoryAllocator);
  }

  @Override
  public IChunkLong allocateChunkLong(int chunkSize, boolean nullable) {
    return nullable
        ? new DirectChunkLongNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkLong(chunkSize, this.memoryAllocator);
  }

  /**
   * Like the integer overload, an initial value always yields the non-nullable DirectChunkLong.
   */
  @Override
  public IChunkLong allocateChunkLong(int chunkSize, long initialValue) {
    return new DirectChunkLong(chunkSize, initialValue, this.memoryAllocator);
  }

  /**
   * DirectChunkLong is returned as an IConcurrentChunkLong, mirroring the concurrent integer
   * method.
   */
  @Override
  public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue) {
    return new DirectChunkLong(chunkSize, initialValue, this.memoryAllocator);
  }

  /**
   * The order argument is passed to DirectChunkPositiveInteger unchanged; this method adds no
   * check on it.
   */
  @Override
  public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order) {
    return new DirectChunkPositiveInteger(chunkSize, order, this.memoryAllocator);
  }

  /**
   * The component type is first reduced to a content type by Types.getContentType. Only int, long,
   * float and double content types get a direct vector allocator.
   */
  @Override
  protected IVectorAllocator createInMemoryVectorAllocator(final IAllocationSettings allocationSettings) {
    switch (Types.getContentType(allocationSettings.getComponentType())) {
    case Types.CONTENT_INT:
      return new ADirectVectorAllocator.DirectIntegerVectorAllocator(allocationSettings, this.memoryAllocator);
    case Types.CONTENT_LONG:
      return new ADirectVectorAllocator.DirectLongVectorAllocator(allocationSettings, this.memoryAllocator);
    case Types.CONTENT_FLOAT:
      return new ADirectVectorAllocator.DirectFloatVectorAllocator(allocationSettings, this.memoryAllocator);
    case Types.CONTENT_DOUBLE:
      return new ADirectVectorAllocator.DirectDoubleVectorAllocator(allocationSettings, this.memoryAllocator);
    // Any other content type throws an IllegalStateException whose message shows the component
    // type through Types.toString, so no vector allocator is created for it.
    default:
      throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
    }
  }
}
