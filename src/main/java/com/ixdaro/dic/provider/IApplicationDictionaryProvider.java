/*
 * Serves application dictionaries grouped into domains. A domain provider is fetched or created by
 * name, a dictionary is looked up by a key pairing its domain key with its dictionary key, and
 * changes go through a transaction. GlobalDictionaryKey is that paired key, with equality and
 * hashing that accept null parts.
 */
package com.ixdaro.dic.provider;

import com.selsaren.dic.IWritableDictionary;

import java.util.Optional;

public interface IApplicationDictionaryProvider {

    /**
     * Joins with a hyphen, so realm "eu" and domain "rates" give "eu-rates"; String.join writes a
     * null argument as "null".
     */
    static String createSpecificDomainName(final String realm, final String domainName) {
        return String.join("-", realm, domainName);
    }

    /**
     * Identifies a dictionary by its domain key and its dictionary key.
     */
    final class GlobalDictionaryKey {

        @Override
        public String toString() {
            // Uses the same hyphen separator as createSpecificDomainName; unlike equals and
            // hashCode, this throws NullPointerException when either key is null.
            return domainKey.toString() + '-' + dictionaryKey.toString();
        }

        private final IDomainKey domainKey;
        private final IDomainDictionaryKey dictionaryKey;

        public GlobalDictionaryKey(IDomainKey domainKey, IDomainDictionaryKey dictionaryKey) {
            this.domainKey = domainKey;
            this.dictionaryKey = dictionaryKey;
        }

        public IDomainKey getDomainKey() {
            return domainKey;
        }

        public IDomainDictionaryKey getDictionaryKey() {
            return dictionaryKey;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof GlobalDictionaryKey)) return false;
            final GlobalDictionaryKey other = (GlobalDictionaryKey) o;
            final Object this$domainKey = this.getDomainKey();
            final Object other$domainKey = other.getDomainKey();
            // A null domain key equals only another null domain key, so null and non-null never
            // match.
            if (this$domainKey == null ? other$domainKey != null
                    : !this$domainKey.equals(other$domainKey)) return false;
            final Object this$dictionaryKey = this.getDictionaryKey();
            final Object other$dictionaryKey = other.getDictionaryKey();
            if (this$dictionaryKey == null ? other$dictionaryKey != null
                    : !this$dictionaryKey.equals(other$dictionaryKey)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Gives (59 + h1) * 59 + h2 from the two keys' hashes, with 43 standing in for a null
            // key, so keys that are equal give equal hashes.
            final int PRIME = 59;
            int result = 1;
            final Object $domainKey = this.getDomainKey();
            result = result * PRIME + ($domainKey == null ? 43 : $domainKey.hashCode());
            final Object $dictionaryKey = this.getDictionaryKey();
            result = result * PRIME + ($dictionaryKey == null ? 43 : $dictionaryKey.hashCode());
            return result;
        }
    }

    IDomainDictionaryProvider getOrCreateDictionaryDomain(final String domainKey);

    Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey key);

    IDictionaryProviderTransaction getOrCreateTransaction();

    /**
     * The main identifier of the dictionary.
     */
    interface IDomainDictionaryKey {
    }

}
