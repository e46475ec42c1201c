package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;

/**
 * Factory for IWritableDictionaries that store the partition values of a key point in composite (or group) dictionary.
 *
 */
public class GroupDictionaryPartitionFactory extends APartitionDictionaryFactory {

    /** Whether the point must be compressed. */
    protected final boolean compress;
    /** Size of the point. */
    protected final int pointSize;

    @Override
    protected IWritableDictionary<?> createNewDictionary() {
        // Each call builds a fresh point dictionary, using the compress flag and point size fixed
        // at construction.
        return new DictionaryFactory().createPointDictionary(this.compress, this.pointSize);
    }

    /**
     * Constructeur.
     *
     * @param compress
     *            Whether the point must be compressed.
     * @param pointSize
     *            Size of the point.
     */
    public GroupDictionaryPartitionFactory(boolean compress, int pointSize) {
        super();
        this.compress = compress;
        this.pointSize = pointSize;
    }

    @Override
    public String toString() {
        return "GroupDictionaryPartitionFactory(compress=" + this.compress + ", pointSize=" + this.pointSize + ")";
    }

}
