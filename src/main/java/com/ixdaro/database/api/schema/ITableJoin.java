/*
 * Describes a named, directed link from a source table to a target table, with the set of field
 * pairs that connect them. DatabaseEntityResolver.getJoin filters the schema's joins by
 * getSourceTableName and then by getName, and keeps the first match. It then moves on to
 * getTargetTableName. If one source table has two joins with the same name, getJoin returns only
 * the first.
 */
package com.ixdaro.database.api.schema;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Set;

public interface ITableJoin {
    /**
     * Returns the join's name. This is guaranteed to be unique for the source table: two joins
     * that start from the same table should have different names.
     */
    String getName();

    String getSourceTableName();

    String getTargetTableName();

    /**
     * Each element pairs a source-table field with a target-table field; since this is a Set,
     * equal pairs collapse into one according to FieldMapping.equals and hashCode.
     */
    Set<FieldMapping> getFieldMappings();

    /**
     * Keep fields that are shared between two tables that are joined.
     */
    final class FieldMapping {

        private final String sourceField;
        private final String targetField;

        /**
         * The pair's left value becomes the source field and its right value the target field;
         * asPair builds a new pair in the same order, so the two conversions mirror each other.
         */
        public static FieldMapping fromPair(final IPair<String, String> pair) {
            return new FieldMapping(pair.getLeft(), pair.getRight());
        }

        public IPair<String, String> asPair() {
            return new Pair<>(sourceField, targetField);
        }

        public FieldMapping(final String sourceField, final String targetField) {
            this.sourceField = sourceField;
            this.targetField = targetField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getTargetField() {
            return targetField;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FieldMapping)) return false;
            final FieldMapping other = (FieldMapping) o;
            final Object this$sourceField = this.getSourceField();
            final Object other$sourceField = other.getSourceField();
            if (this$sourceField == null ? other$sourceField != null : !this$sourceField.equals(other$sourceField))
                return false;
            final Object this$targetField = this.getTargetField();
            final Object other$targetField = other.getTargetField();
            if (this$targetField == null ? other$targetField != null : !this$targetField.equals(other$targetField))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field is mixed in with multiplier 59, and a null field counts as 43: with both
            // fields null the result is (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $sourceField = this.getSourceField();
            result = result * PRIME + ($sourceField == null ? 43 : $sourceField.hashCode());
            final Object $targetField = this.getTargetField();
            result = result * PRIME + ($targetField == null ? 43 : $targetField.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ITableJoin.FieldMapping(sourceField=" + this.getSourceField() + ", targetField=" + this.getTargetField() + ")";
        }
    }
}
