package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple channel factory for sources that do NOT have the concept of columns.
 *
 * Column offsets are NOT known for the translators created for a given topic+store.
 *
 */
public abstract class ASimpleMessageChannelFactory<I,O> extends AMessageChannelFactory<I,O> {

    /**
     * Sources without columns: there is no offset lookup, so store fields are filled by name only.
     */
    protected ASimpleMessageChannelFactory(ISource<I, O> source, IDatastore datastore) {
        super(source, datastore);
    }

    /**
     * Calculators are kept as given, with no source position resolution. A later calculator with
     * the same name would replace an earlier one.
     */
    @Override
    protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore) {
        final Map<String, IColumnCalculator<O>> overridingColumnsMap = new HashMap<>();
        final List<IColumnCalculator<O>> overridingColumns = this.calculatedColumns.get(topicStore);
        if (overridingColumns != null && !overridingColumns.isEmpty()) {
            for (IColumnCalculator<O> overrideColumn : overridingColumns) {
                overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
            }

        }
        return overridingColumnsMap;
    }

    /**
     * Every store field gets either its overriding calculator or a default one; nothing marks a
     * field as absent from the source. Calculated columns that are not store fields go last, in
     * HashMap order.
     */
    protected List<IColumnCalculator<O>> buildColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore,
            Map<String, IColumnCalculator<O>> overridingColumns) {
        final IStoreMetadata storeMetadata = getSchemaMetadata().getStoreMetadata(topicStore.store);
        final IRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();
        final int columnCount = format.getFieldCount();
        final List<IColumnCalculator<O>> columnCalculators = new ArrayList<>(columnCount);

        for (int i = 0; i < columnCount; i++) {
            final String columnName = format.getFieldName(i);
            // remove rather than get, so that the calculators left over after the loop are the
            // extra columns.
            IColumnCalculator<O> createdColumn = overridingColumns.remove(columnName);
            if (createdColumn == null) {
                createdColumn = this.getDefaultColumnCalculator(columnName);
            }
            columnCalculators.add(createdColumn);
        }
        columnCalculators.addAll(overridingColumns.values());
        return columnCalculators;
    }

    /**
     * @param columnname name of a database field
     * @return a new column calculator for this column. The value calculator is expected to copy the value from the fields
     *     of the message used to read data towards the fields of the tuple used to write data into the datastore
     */
    protected abstract IColumnCalculator<O> getDefaultColumnCalculator(String columnname);

}
