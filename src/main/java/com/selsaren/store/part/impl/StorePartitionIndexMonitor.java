/*
 * Exposes an index of a store partition to JMX: the indexed field list, the size of the index
 * dictionary, and a readable view of its first entries. The index is held through a WeakReference,
 * and every reading accessor goes through getIndex, which throws an IllegalStateException once the
 * index has been collected or has no recent version. Composite keys are turned back into readable
 * values through the per-field dictionaries of the IDictionaryProvider.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.index.IMultiVersionRecordIndex;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitor exposing information about an index of a store partition.
 */
public class StorePartitionIndexMonitor<IndexT extends IMultiVersionRecordIndex> {

    /**
     * A weak reference, so this monitor does not keep a dropped index in memory.
     */
    protected final WeakReference<IndexT> index;
    protected final String indexedFields;
    protected final IDictionaryProvider dictionaries;

    public StorePartitionIndexMonitor(IndexT index, String indexedFields, IDictionaryProvider dictionaries) {
        this.index = new WeakReference<>(index);
        this.indexedFields = indexedFields;
        this.dictionaries = dictionaries;
    }

    @JmxAttribute(desc = "The indexed fields.")
    public String getIndexedFields() {
        return indexedFields;
    }

    @JmxAttribute(desc = "The indexed fields.")
    public int getDictionarySize() {
        return getIndex().getDictionary().size();
    }

    @JmxAttribute(desc = "The first 100 elements of the dictionary.")
    public List<String> getFirstElements() {
    	final IndexT index = getIndex();
        final IDictionary<?> dico = index.getDictionary();
        final int[] fields = index.getFieldPositions();
        // A single-field index stores the values directly, so its dictionary can list them itself.
        // For a multi-field index, each key is an int[] of positions in the per-field
        // dictionaries, and at most 100 of them are decoded. For example, entry 7 with key {2,5}
        // becomes "007: " followed by the value at position 2 of the first field's dictionary, a
        // comma, and the value at position 5 of the second field's dictionary.
        if (fields.length == 1) {
            return dico.getFirstElements();
        } else {
            final int count = Math.min(100, dico.size());
            final List<String> elements = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final Object key = dico.read(i);
                elements.add(String.format("%03d: %s", i, undictionarizeKey(fields, (int[]) key)));
            }
            return elements;
        }
    }

    protected String undictionarizeKey(int[] fid, int[] value) {
        final StringBuilder sb = new StringBuilder();
        // Loops over the key's length and uses fid[i] for the matching field, so fid must have at
        // least as many entries as value. A comma separates values, with none after the last one.
        for (int i = 0; i < value.length; i++) {
             sb.append(dictionaries.getDictionary(fid[i]).read(value[i]));
             if (i < value.length - 1) {
                 sb.append(",");
             }
        }
        return sb.toString();
    }

    protected IndexT getIndex() {
    	final IndexT index = this.index.get();
    	verifyNotDropped(index);
    	return index;
    }
    
    protected void verifyNotDropped(final IndexT index) throws IllegalStateException {
    	if(index == null || index.getMostRecentVersion() == null) {
    		throw new IllegalStateException("The index has been dropped. Suggestion: Try refreshing the parent mbean!");
    	}
    }
}
