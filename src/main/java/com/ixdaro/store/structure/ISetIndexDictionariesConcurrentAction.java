package com.ixdaro.store.structure;

import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * Update the index dictionaries when their underlying partition dictionary changed.
 *
 */
public interface ISetIndexDictionariesConcurrentAction extends IUpdateIndexAction {

    /**
     * Return a {@link Supplier} for the {@link IReferenceMetadata} associated with the index field
     * specified by the update.
     *
     * @return a {@link Supplier} for the {@link IReferenceMetadata}
     */
    Supplier<IReferenceMetadata> getReferenceMetadata();

    /**
     * Return the {@link IPartitionDictionaryFactory} to use for every new dictionary created during the update.
     *
     * @return a {@link Supplier} for the {@link IPartitionDictionaryFactory} to use
     */
    Supplier<IPartitionDictionaryFactory> getDictionaryFactory();
}
