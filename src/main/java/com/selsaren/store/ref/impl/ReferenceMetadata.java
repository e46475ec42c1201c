/*
 * Holds the definition of one reference between an owner store and a target store: its name, both
 * store names, the field names and field positions on each side, and the target store metadata.
 * The constructor fills every field, and the getters hand back the same objects. equals and
 * hashCode compare the seven descriptive fields and leave the target store metadata out, so two
 * instances that differ only in that metadata are equal. The canEqual hook lets a subclass narrow
 * equality while keeping equals symmetric.
 */
package com.selsaren.store.ref.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link IReferenceMetadata}.
 */
public class ReferenceMetadata implements IReferenceMetadata {

  private static final long serialVersionUID = 1L;

  protected final String name;
  protected final String ownerStoreName;
  protected final String targetStoreName;
  protected final List<String> ownerFieldNames;
  protected final List<String> targetFieldNames;
  protected final int[] ownerFieldPositions;
  protected final int[] targetFieldPositions;
  /**
   * Only getTargetStoreMetadata reads this field; equals, hashCode and toString all ignore it.
   */
  protected final IStoreMetadata targetStore;

  /**
   * Constructor.
   *
   * @param name the unique name of the reference in the underlying database.
   * @param ownerStoreName the name of the owner store of the reference.
   * @param targetStoreName the name of the target store of the reference.
   * @param ownerFieldNames the names of the owner fields that are part of the reference.
   * @param targetFieldNames the names of the target fields that are part of the reference.
   * @param ownerFieldPositions the positions in the owner store of the fields that are part of the
   *     reference.
   * @param targetFieldPositions the positions in the target store of the fields that are part of
   *     the reference.
   * @param targetStore the metadata of the target store of the reference.
   */
  public ReferenceMetadata(
      String name,
      String ownerStoreName,
      String targetStoreName,
      List<String> ownerFieldNames,
      List<String> targetFieldNames,
      int[] ownerFieldPositions,
      int[] targetFieldPositions,
      IStoreMetadata targetStore) {
    // References are kept as given, with no copies or null checks, so a caller that later changes
    // a list or array passed in also changes this object's equality and hash.
    this.name = name;
    this.ownerStoreName = ownerStoreName;
    this.targetStoreName = targetStoreName;
    this.ownerFieldNames = ownerFieldNames;
    this.targetFieldNames = targetFieldNames;
    this.ownerFieldPositions = ownerFieldPositions;
    this.targetFieldPositions = targetFieldPositions;
    this.targetStore = targetStore;
  }

  @Override
  public IStoreMetadata getTargetStoreMetadata() {
    return this.targetStore;
  }

  @Override
  public String toString() {
    // Concatenating getClass() gives "class " plus the runtime class name, so a subclass shows its
    // own name; positions and target metadata are not printed.
    return ReferenceMetadata.this.getClass()
        + " [name="
        + this.name
        + ", ownerStore="
        + this.ownerStoreName
        + ", targetStore="
        + this.targetStoreName
        + ", ownerFields="
        + this.ownerFieldNames
        + ", targetFields="
        + this.targetFieldNames
        + "]";
  }

  @SuppressWarnings("all")
  public boolean equals(final Object o) {
    // Same instance is equal at once, which also skips the field comparisons.
    if (o == this) return true;
    if (!(o instanceof ReferenceMetadata)) return false;
    final ReferenceMetadata other = (ReferenceMetadata) o;
    // Asking the other side too keeps equals symmetric when a subclass overrides canEqual to
    // reject plain ReferenceMetadata instances.
    if (!other.canEqual((Object) this)) return false;
    final Object this$name = this.getName();
    final Object other$name = other.getName();
    // Two null names count as equal, and a null against a non-null name does not; the same
    // null-safe test is repeated for each field below.
    if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
    final Object this$ownerStoreName = this.getOwnerStoreName();
    final Object other$ownerStoreName = other.getOwnerStoreName();
    if (this$ownerStoreName == null
        ? other$ownerStoreName != null
        : !this$ownerStoreName.equals(other$ownerStoreName)) return false;
    final Object this$targetStoreName = this.getTargetStoreName();
    final Object other$targetStoreName = other.getTargetStoreName();
    if (this$targetStoreName == null
        ? other$targetStoreName != null
        : !this$targetStoreName.equals(other$targetStoreName)) return false;
    final Object this$ownerFieldNames = this.getOwnerFieldNames();
    final Object other$ownerFieldNames = other.getOwnerFieldNames();
    if (this$ownerFieldNames == null
        ? other$ownerFieldNames != null
        : !this$ownerFieldNames.equals(other$ownerFieldNames)) return false;
    final Object this$targetFieldNames = this.getTargetFieldNames();
    final Object other$targetFieldNames = other.getTargetFieldNames();
    if (this$targetFieldNames == null
        ? other$targetFieldNames != null
        : !this$targetFieldNames.equals(other$targetFieldNames)) return false;
    // Arrays.equals compares contents, so two arrays {1, 2} built separately match, two null
    // arrays match, and null against an empty array does not.
    if (!java.util.Arrays.equals(this.getOwnerFieldPositions(), other.getOwnerFieldPositions()))
      return false;
    if (!java.util.Arrays.equals(this.getTargetFieldPositions(), other.getTargetFieldPositions()))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ReferenceMetadata;
  }

  @SuppressWarnings("all")
  public int hashCode() {
    // Each field multiplies the running value by 59 before adding its hash, so the field order
    // matters.
    final int PRIME = 59;
    int result = 1;
    final Object $name = this.getName();
    // A null field adds 43; with a null name, result becomes 1 * 59 + 43 = 102.
    result = result * PRIME + ($name == null ? 43 : $name.hashCode());
    final Object $ownerStoreName = this.getOwnerStoreName();
    result = result * PRIME + ($ownerStoreName == null ? 43 : $ownerStoreName.hashCode());
    final Object $targetStoreName = this.getTargetStoreName();
    result = result * PRIME + ($targetStoreName == null ? 43 : $targetStoreName.hashCode());
    final Object $ownerFieldNames = this.getOwnerFieldNames();
    result = result * PRIME + ($ownerFieldNames == null ? 43 : $ownerFieldNames.hashCode());
    final Object $targetFieldNames = this.getTargetFieldNames();
    result = result * PRIME + ($targetFieldNames == null ? 43 : $targetFieldNames.hashCode());
    // Arrays.hashCode hashes contents, matching the Arrays.equals test in equals, and gives 0 for
    // a null array.
    result = result * PRIME + java.util.Arrays.hashCode(this.getOwnerFieldPositions());
    result = result * PRIME + java.util.Arrays.hashCode(this.getTargetFieldPositions());
    return result;
  }

  @Override
  @JmxAttribute
  public String getName() {
    return this.name;
  }

  @Override
  @JmxAttribute
  public String getOwnerStoreName() {
    return this.ownerStoreName;
  }

  @Override
  @JmxAttribute
  public String getTargetStoreName() {
    return this.targetStoreName;
  }

  @Override
  public List<String> getOwnerFieldNames() {
    return this.ownerFieldNames;
  }

  @Override
  public List<String> getTargetFieldNames() {
    return this.targetFieldNames;
  }

  @Override
  public int[] getOwnerFieldPositions() {
    // Returns the stored array itself, so writing into it changes this object's equality and hash.
    return this.ownerFieldPositions;
  }

  @Override
  public int[] getTargetFieldPositions() {
    return this.targetFieldPositions;
  }
}
