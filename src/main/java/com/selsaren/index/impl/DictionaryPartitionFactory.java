package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BufferIntegerDictionary;

/**
 * Factory for IWritableDictionaries that store the partition values of a key attribute in a BufferIntegerDic.
 *
 */
public class DictionaryPartitionFactory extends APartitionDictionaryFactory {

    /** Size of the allocated direct buffer for the BufferIntegerDictionary. */
    protected final int capacity;

    /**
     * Constructeur.
     *
     * @param capacity
     *            Size of the allocated direct buffer for the BufferIntegerDictionary.
     */
    public DictionaryPartitionFactory(int capacity) {
        // The capacity is stored unchecked and used for every dictionary this factory creates.
        this.capacity = capacity;
    }

    @Override
    protected IWritableDictionary<?> createNewDictionary() {
        // Each call builds a separate dictionary, so no storage is shared between partitions.
        return new BufferIntegerDictionary(this.capacity);
    }

}
