package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link INativeMemoryAllocator} based on Unsafe. It allows allocations larger
 * than a configurable threshold with "mmap".
 *
 */
public class MmapNativeMemoryAllocator implements INativeMemoryAllocator {

  /** Log */
  protected static final Logger LOGGER =
      Logger.getLogger(MmapNativeMemoryAllocator.class.getName());

  /**
   * Memory size from which the allocation is done with mmap. Defaults to the page size.
   */
  public static final long MMAP_THRESHOLD =
      PropertyRegistry.getLong(
          IxdaRoProperty.MMAP_THRESHOLD_PROPERTY, INativeMemoryAllocator.PAGE_SIZE);

  /**
   * Both paths reserve the size before the native call, and give it back if a failed mapping or
   * allocation throws.
   */
  @Override
  public long allocateMemory(long bytes, int nodeId) {
    PlatformOperations.reserveDirectMemory((int) bytes);
    try {

      long address;

      // Use mmap
      if (bytes >= MMAP_THRESHOLD) {
        address = IPlatform.CURRENT_PLATFORM.mmapAnon(bytes);
      }

      // Else use unsafe
      else {
        address = UnsafeUtil.allocateMemory(bytes);
      }

      return address;

    }

    // OutOfMemoryErrors might be thrown but we still need to update the amount of memory reserved.
    catch (OutOfMemoryError e) {
      PlatformOperations.unreserveDirectMemory((int) bytes);
      throw e;
    }
  }

  /**
   * The path is chosen by bytes alone, not by how the address was obtained.
   */
  @Override
  public void freeMemory(long address, long bytes, int numaNodeId) {

    // Use mmap
    if (bytes >= MMAP_THRESHOLD) {
      try {
        // If munmap throws OutOfMemoryError, the next line is skipped, so the size stays reserved
        // and the error is logged, not rethrown.
        IPlatform.CURRENT_PLATFORM.munmap(address, bytes);
        PlatformOperations.unreserveDirectMemory((int) bytes);
      } catch (OutOfMemoryError e) {
        LOGGER.log(
            Level.SEVERE,
            "Freeing memory threw an OutOfMemoryError! munmap was not able to free "
                + bytes
                + " bytes at address "
                + address
                + ". Unspecified behavior might happen, and the application might get killed by the OS. "
                + "Please make sure that max_map_count is set to a high enough number. Increase it via \"sudo sysctl vm.max_map_count=my_number_of_mappings\". "
                + "For a start you can try amount_of_memory/512KiB as number of mappings.",
            e);
      }
    }

    // Else use unsafe
    else {
      UnsafeUtil.freeMemory(address);
      PlatformOperations.unreserveDirectMemory((int) bytes);
    }
  }

  @Override
  public int getNode() {
    // This allocator is not NUMA-aware; every block reports node 0.
    return 0;
  }
}
