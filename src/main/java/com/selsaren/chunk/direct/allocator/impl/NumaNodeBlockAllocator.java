package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.heap.impl.MinHeapLongWithIndices;
import com.selsaren.jmx.JmxAttribute;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.map.TLongLongMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible to redirect the call to allocate native memory block to the appropriate {@link
 * IBlockAllocator}.
 *
 * <p>Native memory allocations of at least {@link MmapNativeMemoryAllocator#MMAP_THRESHOLD} are
 * redirected to a specific {@link BlockAllocatorManager}.
 *
 * <p>Below this threshold, the allocations are redirected to an {@link UnsafeAllocator}.
 *
 * <p>The {@link BlockAllocatorManager} crafts the native memory on demand from several
 * {@link BlockAllocator}.
 *
 * @see MmapNativeMemoryAllocator#MMAP_THRESHOLD the threshold used to decide which allocator will
 *     be in charge of the native memory block allocation
 * @see BlockAllocatorManager the allocator that crafts the native memory block
 */
@SuppressWarnings("javadoc")
public class NumaNodeBlockAllocator implements INativeMemoryAllocator {

  /** Logger */
  private static final Logger LOGGER =
      Logger.getLogger(NumaNodeBlockAllocator.class.getName());

  /**
   * The allocators, in the order of their creation, allowing to perform a fast look up through
   * {@link #allocatorIndex}.
   */
  protected volatile IBlockAllocator[] allocators;
  /**
   * A hash map recording for every distinct mapped size, its corresponding index in the
   * block allocator array {@link #allocators}. Not all (Numa node x mapped size) will have an entry
   * in this map.
   */
  protected final Map<Long, Integer> allocatorIndex;

  /** Default virtual block size */
  protected final long virtualBlockSize;

  protected final int nodeId;

  /**
   * The optional mapping between a chunk size and the minimal mmap the allocation mechanism will
   * use.
   */
  protected final TLongLongMap mapping;

  /**
   * Supplies the block allocator factory and the shared memory tracker to every
   * BlockAllocatorManager built here.
   */
  protected final ASlabMemoryAllocator parent;

  /**
   * Constructor.
   *
   * @param parent
   * @param virtualBlockSize
   * @param nodeId
   */
  public NumaNodeBlockAllocator(
      ASlabMemoryAllocator parent,
      long virtualBlockSize,
      int nodeId) {
    this.parent = parent;
    this.virtualBlockSize = virtualBlockSize;
    this.nodeId = nodeId;
    String mappingToParse = PropertyRegistry.getString(IxdaRoProperty.NATIVE_MMAPING_PROPERTY);
    this.mapping = mappingToParse != null ? NativeMemoryAllocatorUtil.parse(mappingToParse) : null;
    this.allocatorIndex = new ConcurrentHashMap<>();
    this.allocators = new IBlockAllocator[4];
  }

  /**
   * Return the effective size of a requested chunk size rounded to the next multiple of
   * {@link INativeMemoryAllocator#PAGE_SIZE}
   *
   * @param size the requested chunk size.
   * @return the effective asked size.
   */
  protected long getMappedSize(long size) {
    final long pageSize = INativeMemoryAllocator.PAGE_SIZE;
    if (pageSize >= size) {
      return size;
    }

    final long modulo = size % pageSize;
    return (size / pageSize + (modulo == 0 ? 0 : 1)) * pageSize;
  }

  protected IBlockAllocator createAllocator(long bytes, long mappedSize) {
    // A size that is not a page multiple still gets an allocator, keyed by its rounded-up size;
    // the message is only a warning.
    if (bytes > INativeMemoryAllocator.PAGE_SIZE
        && bytes % INativeMemoryAllocator.PAGE_SIZE != 0) {
      LOGGER.log(
          Level.WARNING,
          () ->
              "Trying to allocate a chunk of size "
                  + bytes
                  + " bytes (not a multiple of "
                  + PAGE_SIZE
                  + " bytes (memory page)).");
    }

    // If it is a big chunk, return a BlockAllocatorManager
    if (bytes >= MmapNativeMemoryAllocator.MMAP_THRESHOLD) {
      // A mapping entry keyed by the rounded size overrides the default block size. Trove returns
      // 0 for a missing key, so 0 means no override.
      final long blockSizeFromProperties = mapping != null ? mapping.get(mappedSize) : 0;
      final long blockSize =
          blockSizeFromProperties != 0 ? blockSizeFromProperties : virtualBlockSize;
      return new BlockAllocatorManager(
          parent.createBlockAllocatorFactory(nodeId),
          parent.tracker,
          mappedSize,
          blockSize);
    } else {
      return new UnsafeAllocator(bytes);
    }
  }

  /**
   * Allocators are keyed by the page-rounded size, so all requests that round to the same size
   * share one allocator.
   */
  protected IBlockAllocator getOrCreateAllocator(long bytes) {
    final long mappedSize = getMappedSize(bytes);

    // fast implicit lookup
    int allocatorPosition;
    // Lock-free path: an index is only visible in allocatorIndex after its allocator has been
    // stored in the array.
    if ((allocatorPosition = getAllocatorPosition(mappedSize)) != -1) {
      return allocators[allocatorPosition];
    }

    // slow synchronized lookup
    synchronized (allocatorIndex) {
      // double-checking
      if ((allocatorPosition = getAllocatorPosition(mappedSize)) != -1) {
        return allocators[allocatorPosition];
      }

      // effective creation
      final IBlockAllocator newAllocator = createAllocator(bytes, mappedSize);
      final IBlockAllocator[] elements = allocators;
      final int newPosition = allocatorIndex.size();
      // The allocator must be stored before its index is recorded. Otherwise a lock-free reader
      // could find the index and read an empty slot.
      setAllocatorAt(newAllocator, elements, newPosition);

      // effective register of the new allocator
      final int recordedPosition = recordNewAllocationSize(mappedSize);
      assert recordedPosition == newPosition;

      return newAllocator;
    }
  }

  /**
   * Set the new allocator inside {@link #allocators}.
   *
   * @param newAllocator the allocator to add
   * @param elements the current array of allocators
   * @param position where should be inserted in the backing list of allocators
   */
  private void setAllocatorAt(
      final IBlockAllocator newAllocator, final IBlockAllocator[] elements, final int position) {
    if (position == elements.length) {
      // increase the backing array size
      final IBlockAllocator[] newElements = Arrays.copyOf(elements, elements.length + 1);
      newElements[position] = newAllocator;
      this.allocators = newElements;
    } else {
      this.allocators[position] = newAllocator;
    }
  }
  /**
   * Return the position inside {@link #allocatorIndex} for the given mapped size.
   *
   * @param allocationSize is the mapped allocation size we are looking for
   * @return the position corresponding to the requested mapped size or -1 if such position doesn't
   *     exist
   */
  int getAllocatorPosition(long allocationSize) {
    // should be cc safe
    return allocatorIndex.getOrDefault(allocationSize, -1);
  }

  /**
   * Positions are handed out densely from 0 in creation order, matching the slots filled by
   * setAllocatorAt.
   */
  private int recordNewAllocationSize(long allocationSize) {
    int currentSize = allocatorIndex.size();
    // should be used only when synchronized inside #allocatorIndex
    final Integer previous = allocatorIndex.put(allocationSize, currentSize);
    assert previous == null;
    return currentSize;
  }

  @Override
  public long allocateMemory(long bytes, int nodeId) {
    return getOrCreateAllocator(bytes).allocate();
  }

  @Override
  public void freeMemory(long address, long bytes, int numaNodeId) {
    // The allocator is found from the size again, so the size must equal the one used at
    // allocation. An unknown size creates a new allocator just to free into it.
    getOrCreateAllocator(bytes).free(address);
  }

  @Override
  public int getNode() {
    return nodeId;
  }

  @JmxAttribute
  public String[] getAllocatorInfos() {
    // The array may hold more slots than registered allocators, because it starts with 4 slots.
    final int nbOfAllocators = allocators.length;
    final String[] infos = new String[nbOfAllocators];

    // order the result
    final MinHeapLongWithIndices h = new MinHeapLongWithIndices(infos.length);

    for (int j = 0; j < infos.length; j++) {
      StringBuilder sb = new StringBuilder();
      // the mapped size registered for the position j, or -1 if none
      long size = -1L;
      for (Map.Entry<Long, Integer> entry : allocatorIndex.entrySet()) {
        if (entry.getValue() == j) {
          size = entry.getKey();
          break;
        }
      }
      sb.append(MessageUtil.printDataSize(size))
          .append(": ")
          .append(ASlabMemoryAllocator.allocatorInfo(allocators[j]));
      infos[j] = sb.toString();
      h.add(size, j);
    }

    // Results come out in ascending mapped size because the min-heap is polled once per slot.
    final String[] infosSorted = new String[infos.length];
    for (int j = 0; j < infosSorted.length; j++) {
      infosSorted[j] = infos[h.peekIndex()];
      h.poll();
    }

    return infosSorted;
  }

  @JmxAttribute(desc = "Cache memory")
  public String getCacheMemoryMBean() {
    return MessageUtil.printDataSize(getCacheMemory());
  }

  protected long getCacheMemory() {
    long sum = 0L;
    // Only mmap-sized allocators hold cache memory; the Unsafe allocators add nothing.
    for (IBlockAllocator b : allocators) {
      if (b instanceof BlockAllocatorManager) sum += ((BlockAllocatorManager) b).getCacheMemory();
    }

    return sum;
  }

  @Override
  public String toString() {
    return Arrays.toString(getAllocatorInfos());
  }

}
