package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.impl.EmptyCalculator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for sources whose messages expose values by column position; each store field is mapped
 * to an offset in the source message.
 */
public abstract class AColumnarMessageChannelFactory<I, O> extends AMessageChannelFactory<I, O> {

    /** A map of known column offsets for the source, based on topic and store */
    protected Map<AStoreMessageChannelFactory.TopicStore, TObjectIntMap<String>> sourceColumnsMap = new ConcurrentHashMap<>();

    protected AColumnarMessageChannelFactory(ISource<I, O> source, IDatastore datastore) {
        super(source, datastore);
    }

    /**
     * Keys overriding calculators by column name. Indexed calculators with an unset position get
     * it resolved here, so an unknown source column fails with IllegalArgumentException before any
     * translator is built.
     */
    @Override
    protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore) {
        final Map<String, IColumnCalculator<O>> overridingColumnsMap = new HashMap<>();

        final List<IColumnCalculator<O>> overridingColumns = this.calculatedColumns.get(topicStore);
        final TObjectIntMap<String> sourceColumnsMapping = this.getSourceColumnMapping(topicStore);
        if (overridingColumns != null && !overridingColumns.isEmpty()) {
            for (IColumnCalculator<O> overrideColumn : overridingColumns) {
                this.setOverridenColumnCalculatorIndex(sourceColumnsMapping, overrideColumn);
                overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
            }
        }
        return overridingColumnsMap;
    }

    /**
     * One calculator per store field, in record-format order, then any calculated columns that are
     * not store fields. Entries that match store fields are removed from overridingColumns.
     */
    @Override
    protected List<IColumnCalculator<O>> buildColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore, Map<String, IColumnCalculator<O>> overridingColumns) {

        final IStoreMetadata storeMetadata = getSchemaMetadata().getStoreMetadata(topicStore.store);
        final IRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();
        final int columnCount = format.getFieldCount();
        final List<IColumnCalculator<O>> columnCalculators = new ArrayList<>(columnCount);

        final TObjectIntMap<String> sourceColumns = this.getSourceColumnMapping(topicStore);
        for (int i = 0; i < columnCount; i++) {
            final String columnName = format.getFieldName(i);
            // remove rather than get, so that after the loop the map holds only calculated columns
            // with no matching store field.
            IColumnCalculator<O> createdColumn = overridingColumns.remove(columnName);
            if (createdColumn == null) {
                int sourcePosition = sourceColumns.get(this.formatColumnName(columnName));
                // The field has no source column: EmptyCalculator still fills position i so tuple
                // positions keep matching the record format.
                if (sourcePosition == NO_ENTRY_VALUE) {
                    createdColumn = new EmptyCalculator<>(columnName);
                } else {
                    //No calculator was defined for the column in the datastore: create a default one
                    //using all the default settings
                    createdColumn = this.getDefaultColumnCalculator(topicStore, columnName, sourcePosition);
                }
            }
            columnCalculators.add(createdColumn);
        }
        // Extra calculated columns go after the store fields, in HashMap iteration order.
        columnCalculators.addAll(overridingColumns.values());
        return columnCalculators;
    }

    protected void setOverridenColumnCalculatorIndex(TObjectIntMap<String> sourceColumnsMaping,
            IColumnCalculator<O> overrideColumn) {

        if (overrideColumn instanceof IIndexedColumnCalculator) {
            // A negative position means unset; a position already set is kept. The position is
            // written onto the calculator instance itself, so that same instance keeps it for
            // later builds.
            if (((IIndexedColumnCalculator) overrideColumn).getSourcePosition() < 0) {
                //Field position is not initialized: look for its position in the source
                final int sourcePosition = sourceColumnsMaping.get(this.formatColumnName(overrideColumn.getColumnName()));
                if (sourcePosition == NO_ENTRY_VALUE) {
                    throw new IllegalArgumentException("Cannot find '" + this.formatColumnName(overrideColumn.getColumnName()) + "' in the columns declared by the source: " + sourceColumnsMaping);
                }else {
                    ((IIndexedColumnCalculator) overrideColumn).setSourcePosition(sourcePosition);
                }
            }
        }

    }

    /**
     * @param topicStore
     * @param columnName
     * @param sourcePosition
     * @return a new column calculator for this column. The value calculator is expected to copy the value from the fields
     * of the message used to read data towards the fields of the tuple used to write data into the datastore
     */
    protected abstract IColumnCalculator<O> getDefaultColumnCalculator(AStoreMessageChannelFactory.TopicStore topicStore, String columnname, int sourcePosition);

    protected abstract String formatColumnName(String name);

    /**
     * @param topicStore
     * @return the offset in the source (column index) for each column name. When no mapping was defined for the
     * topic and store, the mapping is guessed from the record format of the store.
     */
    protected TObjectIntMap<String> getSourceColumnMapping(AStoreMessageChannelFactory.TopicStore topicStore) {
        // Not cached here: each call without an explicit mapping logs the warning and rebuilds the
        // mapping from the datastore.
        TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
        if (mapping == null) {
            this.logger.warning("No source column mapping has been defined for topic " + topicStore.topic + ". Mapping will be guessed to be the same as what is declared in the datastore for store " + topicStore.store);
            mapping = this.getDatastoreColumnMapping(topicStore.store);
        }
        return mapping;
    }

    /**
     * Defines the offset of each column value in the source for the given store
     * @param topic used to identify message translators.
     * @param store target store
     * @param sourceColumnMap an empty {@link Map} if no column is declared.
     */
    public void setSourceColumn(String topic, String store, Map<String, Integer> sourceColumnMap) {
    	// Replaces any earlier mapping for this topic and store. Unmapped names read back as
    	// NO_ENTRY_VALUE. A translator already cached for the pair keeps using the mapping it was
    	// built with.
    	this.sourceColumnsMap.put(new AStoreMessageChannelFactory.TopicStore(topic, store), QObjectIntMap.stringIntMaptoTObjectIntMap(sourceColumnMap, NO_ENTRY_VALUE));
    }

    /**
     * Field i maps to offset i, e.g. store fields [id, price] give {id=0, price=1}. Keys are raw
     * field names, not passed through formatColumnName.
     */
    protected TObjectIntMap<String> getDatastoreColumnMapping(String store) {
        final IRecordFormat format = this.datastore.getQueryMetadata().getMetadata().getStoreMetadata(store).getStoreFormat().getRecordFormat();
        // Absent names return NO_ENTRY_VALUE, which callers compare against.
        final TObjectIntMap<String> sourceColumnMap = new QObjectIntMap<>(NO_ENTRY_VALUE);
        for(int i=0; i<format.getFieldCount(); i++){
            sourceColumnMap.put(format.getFieldName(i), i);
        }

        return sourceColumnMap;
    }



}
