package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryDomainObserver;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IWritableDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Dictionary provider of a single domain, delegating to the application provider. */
public class DomainDictionaryProvider implements IDomainDictionaryProvider {
    /** Delegated provider to manage all of the data. */
    protected final BasicApplicationDictionaryProvider globalProvider;
    /** Observers of this domain, a copy is kept on creation of the transaction. */
    protected final List<IDictionaryDomainObserver> observers = new ArrayList<>();
    /** Key of the domain served by this provider. */
    protected final IDomainKey domainKey;

    public DomainDictionaryProvider(
            final IDomainKey key, final BasicApplicationDictionaryProvider globalProvider) {
        this.domainKey = key;
        this.globalProvider = globalProvider;
    }

    @Override
    public IDictionaryProviderTransaction getOrCreateTransaction() {
        // Every domain shares the single transaction of the application provider.
        return this.globalProvider.getOrCreateTransaction();
    }

    @Override
    public boolean addObserver(final IDictionaryDomainObserver observer) {
        // Only transactions created later see this change, because each transaction copies the
        // observer list when it is created.
        return this.observers.add(observer);
    }

    @Override
    public boolean removeObserver(final IDictionaryDomainObserver observer) {
        return this.observers.remove(observer);
    }

    @Override
    public Optional<IWritableDictionary<?>> getDictionary(final IApplicationDictionaryProvider.IDomainDictionaryKey localKey) {
        // The local key is combined with this domain's key, and the read goes to the committed
        // base only.
        return this.globalProvider.getDictionary(new IApplicationDictionaryProvider.GlobalDictionaryKey(this.domainKey, localKey));
    }

    @Override
    public IDomainKey getDomainKey() {
        return this.domainKey;
    }
}
