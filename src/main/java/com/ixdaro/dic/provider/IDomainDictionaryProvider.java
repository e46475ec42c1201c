/*
 * Serves one domain's dictionaries by dictionary key, names that domain through getDomainKey,
 * opens transactions on it and registers observers of its dictionary updates.
 */
package com.ixdaro.dic.provider;

import com.selsaren.dic.IWritableDictionary;

import java.util.Optional;

public interface IDomainDictionaryProvider {

    IDictionaryProviderTransaction getOrCreateTransaction();

    boolean addObserver(final IDictionaryDomainObserver observer);

    boolean removeObserver(final IDictionaryDomainObserver observer);

    Optional<IWritableDictionary<?>> getDictionary(final IApplicationDictionaryProvider.IDomainDictionaryKey key);

    IDomainKey getDomainKey();


}
