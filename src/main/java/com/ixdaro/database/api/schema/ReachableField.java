/*
 * Immutable value that names a field by three parts: the base store where resolution starts, the
 * JoinPath of join names to follow, and the field name in the table reached.
 * DatabaseEntityResolver.getField walks the join path from the base store's table and then looks
 * the field up there. FieldPath carries the same path and field name without the base store.
 */
package com.ixdaro.database.api.schema;

import java.io.Serializable;

/**
 * Reference to a contribution field that is not part of the base table itself.
 */
public final class ReachableField implements Serializable {

    private static final long serialVersionUID = 60_000L;

    private final String baseStore;
    private final JoinPath joinPath;
    private final String fieldName;

    /**
     * Not to be confused with {@link #ReachableField(String, JoinPath, String)}.
     */
    public ReachableField(final String baseStore, final FieldPath fieldPath) {
        // Splits the FieldPath into its path and field name; a null fieldPath throws
        // NullPointerException here, while the three-argument constructor stores whatever it gets,
        // nulls included.
        this(baseStore, fieldPath.getPath(), fieldPath.getField());
    }

    /**
     * Not to be confused with {@link #getJoinPath()}.
     */
    public FieldPath toFieldPath() {
        // The base store is not carried over; only the join path and field name go into the new
        // FieldPath.
        return new FieldPath(joinPath, fieldName);
    }

    public ReachableField(final String baseStore, final JoinPath joinPath, final String fieldName) {
        this.baseStore = baseStore;
        this.joinPath = joinPath;
        this.fieldName = fieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReachableField)) return false;
        final ReachableField other = (ReachableField) o;
        // Equality needs all three parts to match, with null matching only null. The join path
        // compares through JoinPath.equals, which compares its ordered list of names, so the paths
        // [a, b] and [b, a] differ.
        final Object this$baseStore = this.getBaseStore();
        final Object other$baseStore = other.getBaseStore();
        if (this$baseStore == null ? other$baseStore != null : !this$baseStore.equals(other$baseStore)) return false;
        final Object this$joinPath = this.getJoinPath();
        final Object other$joinPath = other.getJoinPath();
        if (this$joinPath == null ? other$joinPath != null : !this$joinPath.equals(other$joinPath)) return false;
        final Object this$fieldName = this.getFieldName();
        final Object other$fieldName = other.getFieldName();
        if (this$fieldName == null ? other$fieldName != null : !this$fieldName.equals(other$fieldName)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $baseStore = this.getBaseStore();
        result = result * PRIME + ($baseStore == null ? 43 : $baseStore.hashCode());
        final Object $joinPath = this.getJoinPath();
        result = result * PRIME + ($joinPath == null ? 43 : $joinPath.hashCode());
        final Object $fieldName = this.getFieldName();
        result = result * PRIME + ($fieldName == null ? 43 : $fieldName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ReachableField(baseStore=" + this.getBaseStore() + ", joinPath=" + this.getJoinPath() + ", fieldName=" + this.getFieldName() + ")";
    }

    public String getBaseStore() {
        return this.baseStore;
    }

    public JoinPath getJoinPath() {
        return this.joinPath;
    }

    public String getFieldName() {
        return this.fieldName;
    }
}
