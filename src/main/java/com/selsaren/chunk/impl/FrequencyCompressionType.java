package com.selsaren.chunk.impl;

import java.util.stream.Stream;

/**
 * Types of columns that can differ between records populating a {@link ChunkComposite}.
 *
 */
public enum FrequencyCompressionType {

  /** Integer-type column */
  INTEGER(0),

  /** Long-type column */
  LONG(1),

  /** Float-type column */
  FLOAT(2),

  /** Double-type column */
  DOUBLE(3),

  /** Object-type column such as a {@link String}, {@link java.time.LocalDate}, ... */
  OBJECT(4);

  /**
   * allBut(INTEGER) is ~2, which is -3. Every bit is set except INTEGER's.
   */
  public static final int DEFAULT_COMPRESSIONS;

  static {
    // By default, every column type but integer is enabled for the
    // frequency-type compression
    DEFAULT_COMPRESSIONS = allBut(INTEGER);
  }

  /** Value to use as a mask in a control word, in order to identify flags for this column type */
  private final int bitMask;

  /** Create a new column type, with the appropriate bit mask to identify it */
  FrequencyCompressionType(int position) {
    // The masks are INTEGER 2, LONG 4, FLOAT 8, DOUBLE 16 and OBJECT 32. Bit 0 is never used by
    // any type.
    this.bitMask = 2 << position;
  }

  /**
   * Get the bit mask that corresponds to the column type.
   *
   * @return Bit mask for the current column type
   */
  private int bitMask() {
    return this.bitMask;
  }

  /**
   * Check whether the column corresponding to the current enum is allowed in a frequency-type
   * compression.
   *
   * @param controlWord Control word with one bit per {@link FrequencyCompressionType}. If the bit
   *     is set then it means the corresponding column type is enabled.
   * @return <code>true</code> if the column is enabled with the given controw word, <code>false
   *     </code> otherwise
   */
  public boolean isEnabled(int controlWord) {
    // The type is enabled only when its bit is set in the control word.
    return (controlWord & this.bitMask()) == this.bitMask();
  }

  /**
   * Combine an array of {@link FrequencyCompressionType}s into an integer where each bit indicates
   * the presence of the corresponding input value.
   *
   * @param types Array of chosen types
   * @return This value indicates a set of types: the presence of a bit indicates the presence of
   *     the {@link FrequencyCompressionType} that corresponds to this value in the given input
   *     array
   */
  public static int allOf(FrequencyCompressionType... types) {
    // An empty array gives 0, meaning no type is enabled. By contrast, allBut with an empty array
    // gives -1, meaning every type is enabled.
    return Stream.of(types)
        .mapToInt(FrequencyCompressionType::bitMask)
        .reduce(0, (r, f) -> r | f);
  }

  /**
   * Combine an array of {@link FrequencyCompressionType}s into an integer where each bit indicates
   * the absence of the corresponding input value.
   *
   * @param types Array of excluded types
   * @return This value indicates a set of types: the missing of a bit indicates the presence of the
   *     {@link FrequencyCompressionType} that corresponds to this value in the given input array
   */
  public static int allBut(FrequencyCompressionType... types) {
    // Start with a value where all bits are '1' and remove all bits in
    // the array
    return Stream.of(types)
        .mapToInt(t -> ~t.bitMask())
        .reduce(-1, (r, f) -> r & f);
  }
}
