/*
 * Holds the process-wide chunk settings, read from the property registry once during class
 * initialization, and the shared chunk allocator created lazily on first use. The default chunk
 * size comes from a property or, if none is set, from the larger of maximum heap and direct
 * memory. The garbage collection factor and the frequency compression ratio are checked on every
 * set, and the factor is also rounded. Binding and string helpers sit on top of these.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.health.monitor.impl.JvmHealthCheck;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.direct.allocator.impl.SlabDirectChunkAllocator;

import java.lang.management.ManagementFactory;

/**
 * The Chunks class provides static methods to allow the implementors of this package to have
 * flexibility in the way Chunks are handled.
 *
 */
public class Chunks {

  static {
    // The static block comes before the field declarations, which have no initializers; adding one
    // would overwrite the value set here, because initializers run in textual order.
    try {
      final String defaultChunkSizeProperty =
          PropertyRegistry.getString(IxdaRoProperty.DEFAULT_CHUNK_SIZE_PROPERTY);

      if (defaultChunkSizeProperty == null || defaultChunkSizeProperty.isEmpty()) {
        // The larger of the two memory limits decides, so a small heap with a large direct memory
        // still gets bigger chunks.
        final long maxMemory =
            Math.max(
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(),
                JvmHealthCheck.getDirectMemorySize());

        // Pick the chunk size according to the available memory
        final long gigaByte = 1024 * 1024 * 1024;
        // For example, 8 GB gives 128 * 256 = 32768 rows, 16 GB or more gives 65536, and anything
        // under 4 GB gives 16384.
        if (maxMemory >= 16 * gigaByte) {
          DEFAULT_CHUNK_SIZE = 256 * 256;
        } else if (maxMemory >= 4 * gigaByte) {
          DEFAULT_CHUNK_SIZE = 128 * 256;
        } else {
          DEFAULT_CHUNK_SIZE = 128 * 128;
        }
      } else {
        // A value that is not a number throws NumberFormatException here, which is printed and
        // rethrown, so the class fails to initialize.
        DEFAULT_CHUNK_SIZE = Integer.parseInt(defaultChunkSizeProperty);
      }
    } catch (final Throwable t) {
      t.printStackTrace();
      throw t;
    }

    setMinimalChunkSize(
        PropertyRegistry.getInteger(IxdaRoProperty.MINIMAL_CHUNK_SIZE_PROPERTY, 128));

    // use 0.5 if nothing is defined.
    final double factor =
        PropertyRegistry.getDouble(
            IxdaRoProperty.CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY, 0.5);
    // Goes through the setter so that the default and any configured value are checked and rounded
    // the same way.
    setChunkGarbageCollectionFactor(factor);

    // use 0.75 if nothing is defined
    final double compressionRatio =
        PropertyRegistry.getDouble(
            IxdaRoProperty.CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY, 0.75);
    // Same bounds as setValueFrequencyCompressionFactor, checked inline at startup.
    if (compressionRatio <= 0.5 || compressionRatio >= 1) {
      throw new IllegalArgumentException(
          "The ratio for frequent-value chunks should be "
              + "between 0.5 (exclusive) and 1 (exclusive).");
    }
    FREQUENCY_COMPRESSION_RATIO = compressionRatio;
  }

  /** Size of chunks */
  public static int DEFAULT_CHUNK_SIZE;

  public static volatile int MINIMAL_CHUNK_SIZE;

  public static volatile double CHUNK_GARBAGE_COLLECTION_FACTOR;

  /**
   * When compressing a chunk, if a value appears more than the given ratio then all values are
   * categorized according to their value. If no value reaches the ratio then standard compression
   * is applied.
   *
   * <p>The threshold must be greater than 0.5 for the supremum to compute correctly, otherwise
   * there could be two values that reach the threshold.
   */
  public static volatile double FREQUENCY_COMPRESSION_RATIO;

  protected static volatile IChunkAllocator chunkAllocator;

  public static void setMinimalChunkSize(final int minimalChunkSize) {
    MINIMAL_CHUNK_SIZE = minimalChunkSize;
  }

  public static void setChunkGarbageCollectionFactor(final double chunkGarbageCollectionFactor) {
    if (chunkGarbageCollectionFactor <= 0 || chunkGarbageCollectionFactor > 1) {
      throw new IllegalArgumentException(
          "The garbage collection factor should be between 0 (exclusive) and 1 (inclusive).");
    }

    // The stored factor may therefore differ from the argument, for example 0.7 is stored as 0.75.
    CHUNK_GARBAGE_COLLECTION_FACTOR = Chunks.roundGarbageCollectionFactor(chunkGarbageCollectionFactor);
  }

  public static void setValueFrequencyCompressionFactor(final double valueFrequencyFactor) {
    if (valueFrequencyFactor <= 0.5 || valueFrequencyFactor >= 1) {
      throw new IllegalArgumentException(
          "The ratio for frequent-value chunks should be "
              + "between 0.5 (exclusive) and 1 (exclusive).");
    }
    FREQUENCY_COMPRESSION_RATIO = valueFrequencyFactor;
  }

  public static IChunkAllocator allocator(final boolean allocateTransient) {
    return allocateTransient ? allocator().getTransientAllocator() : allocator();
  }

  public static IChunkAllocator allocator() {

    // Double-checked locking: the field is volatile, so a thread that sees it non-null also sees a
    // fully built allocator.
    if (chunkAllocator == null) {
      synchronized (Chunks.class) {
        if (chunkAllocator == null) {
          final String className =
              PropertyRegistry.getString(IxdaRoProperty.CHUNK_ALLOCATOR_CLASS_PROPERTY);

          if (className != null) {
            try {
              final Class<?> allocatorClass = Class.forName(className);
              // This exception is thrown inside the try, so it reaches the caller wrapped by the
              // catch below.
              if (!IChunkAllocator.class.isAssignableFrom(allocatorClass)) {
                throw new IllegalArgumentException(
                    className + " does not implement " + IChunkAllocator.class);
              }
              // The configured class needs a no-argument constructor; any reflection failure
              // becomes an IllegalArgumentException.
              chunkAllocator =
                  (IChunkAllocator) allocatorClass.getDeclaredConstructor().newInstance();
            } catch (final Exception e) {
              throw new IllegalArgumentException(
                  className + " is not a valid chunk allocator class.", e);
            }
          } else {
            chunkAllocator = new SlabDirectChunkAllocator();
          }
        }
      }
    }

    return Chunks.chunkAllocator;
  }

  public static double roundGarbageCollectionFactor(final double x) {
    // n is the smallest integer with 1 - 2^-n >= x, so x is rounded up to 1/2, 3/4, 7/8 and so on.
    // For x = 0.7, log2(0.3) is about -1.74, floor gives -2, n = 2 and the result is 0.75. For x =
    // 1, log(0) is negative infinity, n is infinite and the result is exactly 1.
    final double n = -Math.floor(Math.log(1 - x) / Math.log(2));

    return 1 - Math.pow(2, -n);
  }

  public static IChunkAllocator transientAllocator() {
    return allocator(true);
  }

  public static IChunkBinding bind(final IChunk<?> from, final IChunk<?> to) {
    // The check applies to both ends of the binding, before any unwrapping.
    if (from instanceof ChunkComposite || to instanceof ChunkComposite) {
      throw new IllegalStateException("Composite Chunks does not support chunk binding");
    }

    IChunk<?> source = from;

    // Chunks holding positive integers are bound through the chunk they wrap rather than through
    // the wrapper itself.
    if (source instanceof IChunkPositiveInteger) {
      source = ((IChunkPositiveInteger) source).getInternalChunk();
      return ChunkBindingCompiler.getBinding(source, to);
    }

    return ChunkBindingCompiler.getBinding(source, to);
  }

  public static String toString(final IChunk<?> chunk) {
    final StringBuilder sb = new StringBuilder();
    sb.append(chunk.getClass().getSimpleName() + " : {");
    final int capa = chunk.capacity();
    // Reads every position up to capacity, whether or not it was written, and prints each value
    // with its null flag.
    for (int i = 0; i < capa; i++) {
      sb.append("value: " + chunk.read(i) + " -- isNull: " + chunk.isNull(i) + " ");
      if (i < capa - 1) {
        sb.append(" | ");
      }
    }
    sb.append("}");

    return sb.toString();
  }
}
