package com.ixdaro.dic.provider;

import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IWritableDictionary;

/**
 * close() is redeclared without a checked exception, so try-with-resources needs no catch. Leaving
 * the block without calling commit() rolls the pending changes back, as close() documents.
 */
public interface IDictionaryProviderTransaction extends AutoCloseable {

    /**
     * Create a new dictionary from its type and allocation settings.
     */
    default void newDictionary(final IDomainKey domainKey, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier, // Key
                               final int source, // Descriptors
                               final IAllocationSettings allocationSettings) { // Params
        // Wraps the source and allocation settings into a DictionaryConfiguration and delegates to
        // the three-argument overload. Implementations therefore only handle the configuration
        // form.
        newDictionary(domainKey, dictionaryIdentifier,
                new DictionaryConfiguration(source, allocationSettings));
    }

    void newDictionary(final IDomainKey domainKey, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier, // Key
                       final DictionaryConfiguration configuration);

    /**
     * This variant takes an already built IWritableDictionary along with its configuration,
     * instead of only the configuration.
     */
    void newDictionary(final IDomainKey domainKey, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier, // Key
                       final DictionaryConfiguration configuration, // Params
                       final IWritableDictionary<Object> dictionary);

    /**
     * Edit an existing dictionary.
     */
    void editDictionary(final IDomainKey domainKey, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier, // Key
                        final DictionaryConfiguration configuration); // Params

    /**
     * Remove a dictionary.
     */
    void removeDictionary(final IDomainKey domainKey, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier); // Key

    /**
     * Merge the dictionary identified by {@code from} into the one identified by {@code to}.
     */
    void mergeDictionaries(final IApplicationDictionaryProvider.GlobalDictionaryKey from, final IApplicationDictionaryProvider.GlobalDictionaryKey to);

    /**
     * Commit this transaction.
     * <p>
     * This transaction should not perform any write operations after or during this method has been called.
     */
    void commit();

    /**
     * Undo all pending changes to the transaction.
     */
    void rollback();

    /**
     * If the transaction has been committed, all changes have been applied.
     * If it has not been, rollback all changes.
     */
    @Override
    void close();
}
