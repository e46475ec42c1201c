package com.ixdaro.store.structure;

import com.selsaren.dic.IWritableDictionary;

import java.util.function.IntUnaryOperator;

/**
 * Update action that rebuilds the index when its owner dictionary changed.
 *
 */
public interface IRebuildIndexDictionaryAction extends IUpdateIndexAction {

    /**
     * Returns the {@link IInternalDatastoreStructure.IndexType type} of this index.
     *
     * @return the type of the index that need a rebuild
     */
    IInternalDatastoreStructure.IndexType getIndexType();

    IWritableDictionary<?> getNewDictionary(int level);

    /**
     * Gives an int-to-int mapping for one field of the rebuilt index, selected by field name
     * rather than by position.
     */
    IntUnaryOperator createFieldTransformer(String fieldName);

}
