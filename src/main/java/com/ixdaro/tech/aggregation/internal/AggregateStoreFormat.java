/*
 * Presents the columns of an aggregate store as a read-only record format, so that field index i
 * is column i of the store. Each field query for the count, a name, the list of names, an index or
 * a type is passed straight to the matching column query on the store. Field types are converted
 * from the store's column data types through FieldType. All creating, writing and serialization
 * calls are inherited from the base class and throw.
 */
package com.ixdaro.tech.aggregation.internal;

import com.ixdaro.tech.records.internal.AReadonlyRecordFormat;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.pivot.agg.IAggregateStore;

import java.util.List;

/**
 * Implementation of {@link com.selsaren.store.record.IRecordFormat} based on an {@link IAggregateStore}.
 */
public final class AggregateStoreFormat extends AReadonlyRecordFormat {

    /**
     * The only state; every field query reads it again, so any change in the store's columns shows
     * up in later calls.
     */
    private final IAggregateStore aggregateStore;

    @Override
    public int getFieldCount() {
        return this.aggregateStore.getColumnCount();
    }

    @Override
    public String getFieldName(final int fieldIndex) {
        return this.aggregateStore.getColumnName(fieldIndex);
    }

    @Override
    public List<String> getFieldNames() {
        return this.aggregateStore.getColumnNames();
    }

    @Override
    public IFieldType getFieldType(final int fieldIndex) {
        // Returns the field type equivalent to the store column's data type, so getContentClass
        // and getType in the base class follow the store's columns.
        return FieldType.getEquivalentFieldType(this.aggregateStore.getColumnDataType(fieldIndex));
    }

    @Override
    public int getFieldIndex(final String fieldName) {
        return this.aggregateStore.getColumnIndex(fieldName);
    }

    /**
     * Private so that instances are made only through from().
     */
    private AggregateStoreFormat(final IAggregateStore aggregateStore) {
        this.aggregateStore = aggregateStore;
    }

    public static AggregateStoreFormat from(final IAggregateStore aggregateStore) {
        return new AggregateStoreFormat(aggregateStore);
    }

}
