/*
 * Stores vectors in an object array and counts references to them unless the chunk is transient,
 * which is true only when its allocator is its own transient allocator. A non-transient chunk
 * acquires a reference on each vector it stores, releases the vector it replaces, and registers a
 * finalizer that releases whatever is left when the chunk is collected. Primitive arrays are
 * turned into vectors with the chunk's allocation settings before being stored. Compression yields
 * a single-value chunk when the sampled entries are all equal, and a sparse chunk otherwise.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.VectorFinalizer;

import java.util.Arrays;
import java.util.Objects;

/**
 * A one-dimension storage for {@link IVector}s, based on a simple Java {@link Object} array.
 *
 */
public class ChunkVector extends ChunkObject<IVector> implements IVectorChunk {

  private static final long serialVersionUID = 1L;

  protected final transient IAllocationSettings allocationSettings;

  protected final transient IChunkAllocator allocator;

  protected final transient Runnable destroyAction;

  public ChunkVector(int chunkSize, IAllocationSettings allocationSettings, IChunkAllocator allocator) {
    super(chunkSize);
    this.allocationSettings = allocationSettings;
    this.allocator = allocator;
    // isTransient() needs only the allocator, so the allocator field must be set before this
    // check.
    if (isTransient()) {
      destroyAction = null;
    } else {
      // Register a finalizer to release the vectors when collected.
      destroyAction = VectorFinalizer.register(this, destroyer(this.objects));
    }
  }

  @Override
  public IChunk<IVector> compress(
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<IVector> defaultChunkCreator) {
    boolean singleMode = true;
    // arrayMapping must hold at least one entry; only its even positions are compared with the
    // first one read.
    IVector value = read(arrayMapping[0]);
    for (int logicalIndex = 2; logicalIndex < arrayMapping.length; logicalIndex += 2) {
      if (!Objects.equals(value, read(arrayMapping[logicalIndex]))) {
        singleMode = false;
        break;
      }
    }

    // For example, if the entries at arrayMapping[0], [2] and [4] read as the same vector (or all
    // null), every row gets that one value.
    if (singleMode) {
      return new ChunkSingleVector(newChunkSize, value, isTransient());
    } else {
      return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }
  }

  @Override
  public Runnable destroy() {
    // Transient chunks have no registered action and use the parent's destroy instead.
    return destroyAction != null ? destroyAction : super.destroy();
  }

  // Takes the objects array rather than the chunk, as the chunk is still
  // being constructed when this is called.
  protected static Runnable destroyer(final Object[] objects) {
    return () -> {
      // Every stored value is cast to IReleasableVector, so all vectors written into a
      // non-transient chunk must implement it.
      for (final Object vector : objects) {
        if (vector != null) {
          ((IReleasableVector) vector).releaseReference();
        }
      }
      // Clearing the array means a second run finds only nulls and releases nothing.
      Arrays.fill(objects, null);
    };
  }

  @Override
  public boolean isTransient() {
    return this.allocator.getTransientAllocator() == this.allocator;
  }

  @Override
  public void write(final int position, final Object value) {
    // A null value goes to writeVector, which empties the position and releases the old vector.
    if (!(value instanceof IVector) && value != null) {
      writeNotVector(position, value);
    } else {
      writeVector(position, (IVector) value);
    }
  }

  /**
   * Create and return a clone of the given vector using this vector allocation settings.
   *
   * @param vector Vector to clone
   * @return Clone
   */
  protected IVector cloneVector(final IVector vector) {
    // The clone gets the chunk's component type and allocator, not those of the source vector.
    final IVector newVector = allocateVector(vector.size());
    newVector.copyFrom(vector);
    return newVector;
  }

  @Override
  public void writeVector(final int position, final IVector vector) {
    IVector vectorToWrite = vector;
    // Make sure the #destroyAction and the #writeVector take into account the fact that transient
    // chunks
    // do not perform the releasing/acquiring.
    if (!this.isTransient()) {
      // In case the vector does not correspond to the settings
      // We will then clone and put the clone into the chunk
      if (vectorToWrite != null) {
        // A vector that is not direct is copied only when no swap directory is set; otherwise the
        // caller's vector is stored as it is.
        if (!(vectorToWrite.getAllocation() == AllocationType.DIRECT)
            && this.allocationSettings.getSwapDirectory() == null) {
          vectorToWrite = cloneVector(vectorToWrite);
        }
        final IReleasableVector releasableVector = (IReleasableVector) vectorToWrite;
        // The new reference is acquired before the old one is released, so rewriting the same
        // vector at its own position never lets its count drop to zero in between.
        releasableVector.acquireReference();
      }

      final IVector oldValue = super.read(position);
      if (oldValue != null) {
        ((IReleasableVector) oldValue).releaseReference();
      }
    }
    // Transient chunks skip all reference counting and store the vector as given.
    super.write(position, vectorToWrite);
  }

  protected void writeNotVector(final int position, final Object value)
      throws IllegalArgumentException {

    IVector vector;

    // The array's element type must match the component type: a double[] written into a float
    // chunk falls through to the exception.
    if (value instanceof double[] && getComponentType() == Types.TYPE_DOUBLE) {
      final double[] v = (double[]) value;
      vector = allocateVector(v.length);
      vector.copyFrom(v);
    } else if (value instanceof float[] && getComponentType() == Types.TYPE_FLOAT) {
      final float[] v = (float[]) value;
      vector = allocateVector(v.length);
      vector.copyFrom(v);
    } else if (value instanceof long[] && getComponentType() == Types.TYPE_LONG) {
      final long[] v = (long[]) value;
      vector = allocateVector(v.length);
      vector.copyFrom(v);
    } else if (value instanceof int[] && getComponentType() == Types.TYPE_INT) {
      final int[] v = (int[]) value;
      vector = allocateVector(v.length);
      vector.copyFrom(v);
    } else {
      throw new IllegalArgumentException(
          "The object "
              + value
              + " is of an unexpected type, and cannot be converted to an IVector["
              + Types.toString(getComponentType())
              + "]."
              + (value.getClass().isArray()
                  ? " The given array is not a " + Types.toString(getComponentType()) + " array."
                  : "")
              + (value instanceof IVector
                  ? " The given vector is not a "
                      + Types.toString(getComponentType())
                      + " vector"
                  : ""));
    }

    // The freshly allocated vector still goes through writeVector, so it gets the same reference
    // handling as any other stored vector.
    writeVector(position, vector);
  }

  private IVector allocateVector(int size) {
    return allocator.getVectorAllocator(this.allocationSettings).allocateNewVector(size);
  }

  protected int getComponentType() {
    return this.allocationSettings.getComponentType();
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return this.allocationSettings;
  }
}
