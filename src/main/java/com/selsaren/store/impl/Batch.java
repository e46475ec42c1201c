package com.selsaren.store.impl;

import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

/**
 * Thread safe bounded array of records.
 *
 * <pre>
 * usage :
 * {@code
 *  private ByteBuffer buffer() {
 *    return ByteBuffer.allocate(SIZE);
 *  }
 *
 *  // Create a batch for size elements
 *  Batch<ByteBuffer> batch = new Batch<>(SIZE,
 *      ByteBuffer.class);
 *
 *  // Loop on add while add returns true
 *  while (batch.add(buffer()));
 *
 *  // Set batch to read-only once the task is over
 *  batch.readOnly();
 * }
 * </pre>
 */
public class Batch<T> {

  // Reserved : Next available slot.
  // If at least READ_ONLY_DELTA, indicate that the batch is now Read-Only
  private volatile int reserved;

  // Published : Number of published elements
  private volatile int published;

  // Stored data
  protected final T[] elements;

  // Maximum number of elements
  protected final int batchSize;

  // Number of elements, set once the batch is read-only
  private volatile int length = -1;

  /**
   * 2^30. Adding it to the reservation counter marks the batch read-only while keeping the count
   * of reservations in the low part.
   */
  protected static final int READ_ONLY_DELTA = 1073741824;

  public Batch(final int size, final Class<T> clazz) {
    // Requires 0 < 100 * size < 2^30, so size must be between 1 and 10,737,418.
    assert (100 * size < READ_ONLY_DELTA) && (100 * size > 0) : "The size is too big: " + size;
    reserved = 0;
    published = 0;
    batchSize = size;
    elements = QfsArrays.<T>genericArray(clazz, size);
  }

  /**
   * Add a record to the batch.
   *
   * @param record A record of type clazz
   *
   * @return false if the array is full.
   */
  public boolean add(final T record) {
    return doAddRecord(record) < batchSize;
  }

  /**
   * WARNING, the reserved slot is taken even if the batch is full
   *
   * @param record A record of type clazz
   *
   * @return indexToWorkOn
   */
  protected int doAddRecord(final T record) {
    // The reservation is taken atomically even when the batch is full. reserved can therefore grow
    // past batchSize.
    final int pos = UnsafeUtil.getAndAddInt(this, RESERVED_OFFSET, 1);

    if (pos < batchSize) {
      elements[pos] = record;
      // Published is bumped only after the element is stored, so it may lag reserved while adders
      // are mid-write.
      UnsafeUtil.getAndAddInt(this, PUBLISHED_OFFSET, 1);
    }

    return pos;
  }

  /**
   * @return number of elements. If the batch is read-only, it corresponds to the exact number of elements.
   * Otherwise, it is still possible that some elements have not been committed
   * yet.
   */
  public int getLength() {
    // Reports published elements, not the length set by readOnly.
    return getPublished();
  }

  /**
   * Returns the batch size.
   *
   * @return the maximum number of elements
   */
  public int getBatchSize() {
    return batchSize;
  }

  /**
   * @return true if the array is empty
   */
  public boolean isEmpty() {
    return 0 == getPublished();
  }

  /**
   * Set readOnly to true. No more thread will be able to add a record.
   *
   * @return true if the batch was already read-only.
   */
  public boolean readOnly() {
    int current;
    int next;

    do {

      current = reserved;

      // After the delta is added, every later reservation is at least READ_ONLY_DELTA, which is
      // above batchSize, so add stores nothing and returns false.
      if (current >= READ_ONLY_DELTA) {
        // The Batch is already in readonly : nothing to do
        return true;
      }

      // Add the delta to keep track of the threads still active
      next = (current + READ_ONLY_DELTA);

    } while (!UnsafeUtil.compareAndSwapInt(this, RESERVED_OFFSET, current, next));

    // Reservations may overshoot through failed adds. For example, batchSize 4 with six add calls
    // leaves reserved at 6 and length at 4.
    if (current > batchSize) {
      length = batchSize;
    } else {
      length = current;
    }

    return false;
  }

  /**
   * @return true if no more elements can be added to the batch
   */
  public boolean isReadOnly() {
    // length stays -1 until readOnly runs. Since published never goes negative, this is false
    // before then and becomes true once pending adds have published.
    return published == length;
  }

  /**
   * Field names must match the volatile fields, which are updated through these offsets.
   */
  static final long RESERVED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class, "reserved");

  static final long PUBLISHED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class, "published");

  protected int getReserved() {
    return (reserved);
  }

  protected int getPublished() {
    return (published);
  }

  @Override
  public String toString() {
    return "Batch [reserved=" + reserved + ", published=" + published + ", elements=" + Arrays.toString(this.elements) + ", batchSize=" + batchSize + ", size=" + getLength() + "]";
  }
}
