package com.selsaren.store.ref;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.store.IStorePartitionView;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Interface implemented by the concrete implementations of {@link IReferenceMetadata references}.<br>
 * Allows to find the values referenced by values in a record store.
 * <p>
 * Each concrete reference has an owner and a target store.<br>
 * From each values in the owner store that value targets exactly one value in the target store, and is therefore
 * mapped to that value via its position.
 *
 * @see com.selsaren.store.ref
 */
public interface IConcreteReference {

  /** No row found in the target store for a row in the owner store. */
  int NO_REFERENCE = ValueForNoReference.getValueForNoReference();

  /** Hide that methods that returns {@link Integer#MAX_VALUE} on purpose. */
  @Deprecated(forRemoval = true)
  class ValueForNoReference {
    /**
     * Callers compare looked-up rows against NO_REFERENCE, so every implementation must return
     * exactly this value for an owner row with no mapped target row.
     */
    private static int getValueForNoReference() {
      // Integer.MAX_VALUE is also the fill value passed to transferValuesInLimits for owner rows
      // past the end of the mapping.
      return Integer.MAX_VALUE;
    }
  }

  /**
   * @return The {@link IReferenceMetadata metadata} for this reference.
   */
  IReferenceMetadata getMetadata();

  /**
   * @return The id of the owner partition.
   * @see IReferenceMetadata#getOwnerStoreName()
   */
  int getOwnerPartitionId();

  /**
   * @return The id of the target partition.
   * @see IReferenceMetadata#getTargetStoreName()
   */
  int getTargetPartitionId();

  /**
   * Gets the referenced row in the target store for a row in the owner store.
   *
   * @param targetPartition The target partition. Must target the same partition as {@link #getTargetPartitionId()}.
   * @param ownerRow A row in the owner partition.
   * @return The row in the target store which is pointed to by <code>ownerRow</code>.
   */
  int getReferencedRow(IStorePartitionView targetPartition, int ownerRow);

  /**
   * Similar to {@link #getReferencedRow(IStorePartitionView, int)} but saves the result in a bitmap
   * to be more iteration friendly.
   *
   * @param targetPartition The target partition. Must target the same partition as {@link #getTargetPartitionId()}.
   * @param ownerRow A row in the owner partition.
   * @param result An object that will lazily get the result.
   */
  void fetchReferencedRow(IStorePartitionView targetPartition, int ownerRow, Supplier<IBitmap> result);

  /**
   * Gets multiple rows in the target store, {@link #NO_REFERENCE if no referenced row is found for a row in the owner
   * partition}.<br>
   * The number of rows transferred is inferred from the length of <code>ownerRows</code> and must be less that the
   * length of <code>targetRows</code>.
   *
   * @param targetPartition The target partition. Must target the same partition as {@link #getTargetPartitionId()}.
   * @param ownerRows Array of rows in the owner partition.
   * @param referencedRows In-out parameter receiving the array or rows in the target partition. The length of the array
   *     must be at least <code>numRows</code>.
   * @param numRows The number of rows to transfers.
   */
  void transferReferencedRows(IStorePartitionView targetPartition, int[] ownerRows, int[] referencedRows, int numRows);

  /**
   * Returns the rows in the owner store referencing rows in the target store.<br>
   * Each point is a tuple of coordinates matching the fields of the target unique index. Rows referencing those tuples
   * are returned in the result bitmap.
   *
   * @param ownerPartition The owner partition. Must target the same partition as {@link #getOwnerPartitionId()}.
   * @param points A list of points in the target store represented as a tuple of field values typed with the target
   *     field types. These fields must be part of the target unique index, and the order of the fields in the point
   *     must be the same as the order of field in the target index, e.g<br>
   *     <code>
   * Store A = {field1_1, field1_2, field1_3}<br>
   * Store B = {field2_1, field2_2}<br>
   * Store B: field2_1 -> Store A: field1_1<br>
   * Store B: field2_2 -> Store A: field1_2<br>
   * </code><br>
   *     <code>List.of(new int[] {3, 4}, new int[] {5, 6, 7})</code> matches the target index {field2_2, field2_1}
   *     whereas <code>List.of(new int[] {4, 3}, new int[] {5, 6, 7})</code> does not match the target index
   *     {field2_1, field2_2}<br>
   * @return the occurred rows in the owner partition.
   */
  IBitmap getReferencingRows(IStorePartitionView ownerPartition, List<int[]> points);

  /**
   * Returns the rows in the owner partition that do not reference a row in the target partition.<br>
   * If <code>targetRows</code> is not empty, the owner rows referencing a row in <code>targetRows</code> are returned
   * as well.
   *
   * @param ownerPartition The owner partition. Must target the same partition as {@link #getOwnerPartitionId()}.
   * @param targetPartition The target partition. Must target the same partition as {@link #getTargetPartitionId()}.
   * @param targetRows The target store rows sorted in ascending order.
   * @return The matching rows in the owner store.
   */
  IBitmap getOuterReferencingRows(
    IStorePartitionView ownerPartition,
    IStorePartitionView targetPartition,
    IBitmap targetRows);

  /**
   * Returns the {@link IUniqueRecordIndex} from the target partition.
   *
   * @param targetPartition The target partition. Must target the same partition as {@link #getTargetPartitionId()}.
   */
  IUniqueRecordIndex getTargetIndex(IStorePartitionView targetPartition);

  /**
   * Returns true iff <code>ownerPartition</code> is an owner partition for the given reference.
   */
  static boolean isCorrectOwnerPartition(IConcreteReference reference, IStorePartitionView ownerPartition) {

    // A matching partition id alone could accept a partition of another store that has the same
    // id, so the store name is compared as well. Objects.equals keeps a null name from throwing
    // here. In this code the check is only used inside assertions, so it runs only when assertions
    // are enabled.
    return ownerPartition.getPartitionId() == reference.getOwnerPartitionId()
        && Objects.equals(ownerPartition.getStoreMetadata().getName(), reference.getMetadata().getOwnerStoreName());
  }

  /**
   * Returns true iff <code>targetPartition</code> is a target partition for the given reference.
   */
  static boolean isCorrectTargetPartition(IConcreteReference reference, IStorePartitionView targetPartition) {

    // Same rule as for the owner side: both the target partition id and the target store name must
    // match.
    return targetPartition.getPartitionId() == reference.getTargetPartitionId()
        && Objects.equals(targetPartition.getStoreMetadata().getName(), reference.getMetadata().getTargetStoreName());
  }
}
