/*
 * Holds the application-wide dictionary state in three pieces: a volatile base that is replaced as
 * a whole when a transaction commits, a registry of per-domain providers looked up by name, and at
 * most one open transaction. Domains are created on first request by name, under this object's
 * monitor. Dictionary reads go straight to the current base without locking. The transaction is
 * created with double-checked locking on its volatile field, and the transaction clears that field
 * itself on commit or rollback.
 */
package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IWritableDictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class BasicApplicationDictionaryProvider implements IApplicationDictionaryProvider {
    /** Base holding the current dictionaries, replaced when a transaction is committed. */
    protected volatile ProviderBase base;
    /** Domain providers, by domain key. */
    protected final Map<IDomainKey, DomainDictionaryProvider> domains = new HashMap<>();
    /**
     * Maps each domain name to its key, so that repeated requests for the same name reuse one
     * provider.
     */
    protected final Map<String, IDomainKey> namedDomains = new HashMap<>();
    /**
     * Gives each new domain a distinct id, starting at 0.
     */
    protected final AtomicInteger domainCounter = new AtomicInteger();

    /** The current transaction, captured here to ensure only one is open at a time. */
    protected volatile DictionaryProviderTransaction transaction;


    public BasicApplicationDictionaryProvider() {
        base = new ProviderBase();
    }


    @Override
    public synchronized IDomainDictionaryProvider getOrCreateDictionaryDomain(String domainName) {
        // A name that is already known returns the existing provider, so no second key or counter
        // value is used.
        if (namedDomains.containsKey(domainName)) {
            return domains.get(namedDomains.get(domainName));
        }

        // For example, the first domain created gets id 0 and the next one gets id 1.
        final int idVal = domainCounter.getAndIncrement();
        final DomainKey key = new DomainKey(domainName, idVal);
        final DomainDictionaryProvider domain = new DomainDictionaryProvider(key, this);
        domains.put(key, domain);
        namedDomains.put(domainName, key);
        return domain;
    }

    @Override
    public Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey key) {
        // Reads the volatile base once, so a concurrent commit swapping the base leads to a lookup
        // in either the old state or the new one, never a mix.
        return base.getDictionary(key);
    }

    @Override
    public IDictionaryProviderTransaction getOrCreateTransaction() {
        // Fast path without the lock: an already open transaction is shared by every caller.
        DictionaryProviderTransaction current = transaction;
        if (null != current) {
            return current;
        }

        synchronized(this) {
            // Re-read under the lock so that two threads that both saw null create only one
            // transaction.
            current = transaction;
            if (null == current) {
                current = new DictionaryProviderTransaction(this);
                this.transaction = current;
            }
            return current;
        }
    }

    /**
     * Identifies a domain within an application.
     */
    private static final class DomainKey implements IDomainKey {

        /** The name of the domain. */
        private final String domainName;
        /** The id of the domain. */
        private final int domainId;

        @Override
        public String toString() {
            return domainName;
        }

        /**
         * Main Constructor.
         */
        public DomainKey(final String domainName, final int domainId) {
            this.domainName = domainName;
            this.domainId = domainId;
        }

        public String getDomainName() {
            return domainName;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof DomainKey)) {
                return false;
            }
            final DomainKey other = (DomainKey) o;
            // Keys are equal only if both the id and the name match.
            if (this.domainId != other.domainId) {
                return false;
            }
            final Object this$domainName = getDomainName();
            final Object other$domainName = other.getDomainName();
            if (this$domainName == null ? other$domainName != null
                    : !this$domainName.equals(other$domainName)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // For example, id 0 with a null name gives (1*59+0)*59+43 = 3524.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.domainId;
            final Object $domainName = getDomainName();
            result = result * PRIME + ($domainName == null ? 43 : $domainName.hashCode());
            return result;
        }
    }
}
