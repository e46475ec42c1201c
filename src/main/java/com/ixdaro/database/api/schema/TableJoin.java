/*
 * Holds the four parts of a join exactly as given and exposes them through the ITableJoin getters,
 * with value equality over all four. No argument is checked or copied: the field mapping set is
 * kept by reference. Changing that set after construction therefore also changes what
 * getFieldMappings returns and the results of equals and hashCode.
 */
package com.ixdaro.database.api.schema;

import java.util.Set;

/**
 * Implementation for {@link ITableJoin}.
 */
public final class TableJoin implements ITableJoin {

    /** @see #getName() */
    private final String name;

    /** @see #getSourceTableName() */
    private final String sourceTableName;

    /** @see #getTargetTableName() */
    private final String targetTableName;

    /** @see #getFieldMappings() */
    private final Set<FieldMapping> fieldMappings;

    /**
     * Nothing is validated here. DatabaseEntityResolver calls equals on the source table name of
     * every join in the schema, and on the name of those that match, so those two values must be
     * non-null for joins it scans.
     */
    public TableJoin(
            final String name,
            final String sourceTableName,
            final String targetTableName,
            final Set<FieldMapping> fieldMappings) {
        this.name = name;
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        this.fieldMappings = fieldMappings;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSourceTableName() {
        return this.sourceTableName;
    }

    @Override
    public String getTargetTableName() {
        return this.targetTableName;
    }

    @Override
    public Set<FieldMapping> getFieldMappings() {
        return this.fieldMappings;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // The check is on this concrete class, so a different ITableJoin implementation holding
        // the same four values is never equal to this one.
        if (!(o instanceof TableJoin)) return false;
        final TableJoin other = (TableJoin) o;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$sourceTableName = this.getSourceTableName();
        final Object other$sourceTableName = other.getSourceTableName();
        if (this$sourceTableName == null ? other$sourceTableName != null : !this$sourceTableName.equals(other$sourceTableName))
            return false;
        final Object this$targetTableName = this.getTargetTableName();
        final Object other$targetTableName = other.getTargetTableName();
        if (this$targetTableName == null ? other$targetTableName != null : !this$targetTableName.equals(other$targetTableName))
            return false;
        // Mappings compare through the Set's own equals, where element order does not matter.
        final Object this$fieldMappings = this.getFieldMappings();
        final Object other$fieldMappings = other.getFieldMappings();
        if (this$fieldMappings == null ? other$fieldMappings != null : !this$fieldMappings.equals(other$fieldMappings))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same 59 and 43 scheme as FieldMapping, over four parts: with all four null the
        // result is 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $sourceTableName = this.getSourceTableName();
        result = result * PRIME + ($sourceTableName == null ? 43 : $sourceTableName.hashCode());
        final Object $targetTableName = this.getTargetTableName();
        result = result * PRIME + ($targetTableName == null ? 43 : $targetTableName.hashCode());
        final Object $fieldMappings = this.getFieldMappings();
        result = result * PRIME + ($fieldMappings == null ? 43 : $fieldMappings.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Only the name is printed, so two joins that differ in tables or mappings can show the
        // same text.
        return "TableJoin(name=" + this.getName() + ")";
    }
}
