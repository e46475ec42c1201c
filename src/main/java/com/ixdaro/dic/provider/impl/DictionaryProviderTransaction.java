package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.dic.provider.IDictionaryDomainObserver;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.LazyObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Transaction on the dictionaries of a {@link BasicApplicationDictionaryProvider}.
 */
public class DictionaryProviderTransaction implements IDictionaryProviderTransaction {

    /** Parent that created the transaction and to which results are sent when commiting. */
    protected final BasicApplicationDictionaryProvider parent;
    /** New base object which will contain the result data for this transaction. */
    protected final ProviderBase newBase;
    /** Impact of the current operations. */
    protected Map<GlobalDictionaryKey, Set<ImpactType>> impact = new ConcurrentHashMap<>();
    /** Copy of the observers of each domain, taken when the transaction is created. */
    protected final Map<IDomainKey, List<IDictionaryDomainObserver>> observers = new HashMap<>();

    /** Whether or not the transaction has been commited or rollbacked. */
    private final AtomicBoolean applied = new AtomicBoolean(false);

    /**
     * Observer lists are copied here, so observers added or removed after this point are not
     * notified on commit.
     */
    public DictionaryProviderTransaction(final BasicApplicationDictionaryProvider provider) {
        this.parent = provider;
        // Create a copy of the current base holding all the references to the dictionaries.
        this.newBase = provider.base.clone();
        provider
                .domains
                .forEach(
                        (domainKey, domain) -> this.observers.put(domainKey, List.copyOf(domain.observers)));
    }

    @Override
    public void newDictionary(
            final IDomainKey domainKey,
            final IDomainDictionaryKey dictionaryIdentifier,
            final DictionaryConfiguration config) {
        final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryIdentifier);
        // CREATE is recorded only when the new base reports an actual creation; null means no
        // dictionary instance is supplied.
        final boolean creation = this.newBase.newDictionary(key, config, null);
        if (creation) {
            this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CREATE);
        }
    }

    @Override
    public void newDictionary(
            final IDomainKey domainKey,
            final IDomainDictionaryKey dictionaryIdentifier,
            final DictionaryConfiguration config,
            final IWritableDictionary<Object> dictionary) {
        final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryIdentifier);
        final boolean creation = this.newBase.newDictionary(key, config, dictionary);
        if (creation) {
            this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CREATE);
        }
    }

    @Override
    public void editDictionary(
            final IDomainKey domainKey,
            final IDomainDictionaryKey dictionaryIdentifier,
            final DictionaryConfiguration configuration) {
        final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryIdentifier);
        this.newBase.editDictionary(key, configuration);
        // CHANGED is recorded on every edit call, even if the key already has other impacts.
        this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CHANGED);
    }

    @Override
    public void removeDictionary(
            final IDomainKey domainKey, final IDomainDictionaryKey dictionaryIdentifier) {
        final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryIdentifier);
        this.newBase.removeDictionary(key);
        if (this.impact.getOrDefault(key, Collections.emptySet()).contains(ImpactType.CREATE)) {
            // The key was created in this transaction: drop any trace of it.
            this.impact.remove(key);
        } else {
            // Otherwise other domains may depend on it, emit an alert.
            this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.DELETED);
        }
    }

    /**
     * Makes both external keys resolve to one internal dictionary. Throws NotFoundException if
     * either key does not resolve, and ConflictException if their configurations are incompatible.
     */
    @Override
    public void mergeDictionaries(
            GlobalDictionaryKey mainKey,
            GlobalDictionaryKey mergedKey) {
        // Getting the internal keys of the dictionaries in the new base.
        final GlobalDictionaryKey internalMainKey = this.newBase.getInternalKey(mainKey);
        if (internalMainKey == null) {
            throw new NotFoundException(
                    "Cannot merge the following dictionary key : "
                            + mergedKey
                            + " into "
                            + mainKey
                            + " : "
                            + mainKey
                            + " is not a valid dictionary key.");
        }
        final GlobalDictionaryKey internalMergedKey = this.newBase.getInternalKey(mergedKey);
        if (internalMergedKey == null) {
            throw new NotFoundException(
                    "Cannot merge the following dictionary key : "
                            + mergedKey
                            + " into "
                            + mainKey
                            + " : "
                            + mergedKey
                            + " is not a valid dictionary key.");
        }
        if (internalMergedKey.equals(internalMainKey)) {
            // Both dictionaries are already merged, nothing to do.
            return;
        }
        // Make sure that both dictionaries can be merged.
        final DictionaryConfiguration mainConfig = this.newBase.dicConfigs.get(internalMainKey);
        final DictionaryConfiguration mergedConfig = this.newBase.dicConfigs.get(internalMergedKey);
        if (!mainConfig.isCompatible(mergedConfig)) {
            throw new ConflictException(
                    String.format(
                            "Incompatible dictionary types for %s and %s: %s and %s are incompatible",
                            mainKey, mergedKey, mainConfig, mergedConfig));
        }
        // Must run before any remapping: afterwards no external key points at the merged internal
        // key, and those keys would get no CHANGED impact.
        this.impact.computeIfAbsent(mainKey, ignored -> new HashSet<>()).add(ImpactType.MERGED_INTO);
        updateImpactRecursivelyOnMerge(internalMergedKey);
        // Within one domain the main internal key is kept; across domains the result must live
        // under the shared domain key.
        if (internalMainKey.getDomainKey().equals(internalMergedKey.getDomainKey())) {
            // Remap all entries pointing to the merged internal key to the main internal key.
            recursiveChangeDictionary(internalMergedKey, internalMainKey);
        } else {
            if (internalMainKey
                    .getDomainKey()
                    .equals(ProviderBase.SHARED_DOMAIN_KEY)) {
                // The main internal key is already shared: remap as above.
                recursiveChangeDictionary(internalMergedKey, internalMainKey);
            } else {
                // Create a new shared internal key
                final GlobalDictionaryKey newInternalMainKey = this.newBase.generateSharedInternalKey();
                // Change every referencing to one of the internal keys to the new one.
                recursiveChangeDictionary(internalMergedKey, newInternalMainKey);
                // Repeat for the other.
                recursiveChangeDictionary(internalMainKey, newInternalMainKey);
                // We need to prepare the type map with the new shared dictionaries.
                this.newBase.dicConfigs.put(newInternalMainKey, mainConfig);
                // Register dictionary.
                this.newBase.dicoMap.put(newInternalMainKey, this.newBase.dicoMap.get(internalMainKey));

                // We can remove the type associated to the previous internal main key.
                unsafeRemoveDic(internalMainKey);
            }
        }
        // No matter what, we can now remove the internal merged key.
        unsafeRemoveDic(internalMergedKey);
    }

    /**
     * Single pass, not recursive: every external key mapped to currentInternalKey is rewritten to
     * newInternalKey.
     */
    private void recursiveChangeDictionary(
            final GlobalDictionaryKey currentInternalKey, final GlobalDictionaryKey newInternalKey) {
        this.newBase
                .internalMapping
                .entrySet()
                .stream()
                // First find all external keys corresponding to this internal key
                .filter(entry -> entry.getValue().equals(currentInternalKey))
                .map(Entry::getKey)
                // Remap them to the new internal key.
                .forEach(externalKey -> this.newBase.internalMapping.put(externalKey, newInternalKey));
    }

    private void updateImpactRecursivelyOnMerge(final GlobalDictionaryKey internalMergedKey) {
        this.newBase
                .internalMapping
                .entrySet()
                .stream()
                // find all external keys corresponding to this internal key
                .filter(entry -> entry.getValue().equals(internalMergedKey))
                .map(Entry::getKey)
                // add a `CHANGED` impact to all of those.
                .forEach(externalKey ->
                        this.impact.computeIfAbsent(externalKey, ignored -> new HashSet<>())
                                .add(ImpactType.CHANGED)
                );
    }

    /**
     * Removes the configuration and the dictionary together, keeping both maps the same size as
     * commit asserts. Callers remap external keys away first.
     */
    private void unsafeRemoveDic(final GlobalDictionaryKey internalKey) {
        this.newBase.dicConfigs.remove(internalKey);
        this.newBase.dicoMap.remove(internalKey);
    }

    /**
     * Marks this transaction as applied, applies it to the parent and notifies the observers, then
     * removes this transaction from the parent.
     */
    @Override
    public void commit() {
        // compareAndSet lets only one of commit, rollback or close apply the transaction; a second
        // commit or rollback throws.
        if (this.applied.compareAndSet(false, true)) {
            // Dictionaries created here are instantiated before the new base is published.
            forceDictionariesInstantiation();
            assert this.newBase.dicoMap.size() == this.newBase.dicConfigs.size();
            // Volatile write: readers see either the old base or the fully built new one.
            this.parent.base = this.newBase;
        } else {
            throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
        }
        // Observers are notified after the new base is visible, so they can read the new
        // dictionaries.
        broadcastUpdate();
        this.parent.transaction = null;
    }

    private void broadcastUpdate() {
        // Impacts are grouped by domain, so each domain's observers receive only their own local
        // keys. Domains without impact get no call.
        final Map<IDomainKey, Map<IDomainDictionaryKey, Set<ImpactType>>> impactPerDomain =
                this.impact
                        .entrySet()
                        .stream()
                        .collect(
                                Collectors.groupingBy(
                                        entry -> entry.getKey().getDomainKey(),
                                        Collectors.toMap(entry -> entry.getKey().getDictionaryKey(), Entry::getValue)));
        impactPerDomain.forEach(
                (domainKey, domainImpact) -> {
                    final LocalDictionaryTransactionResult result =
                            new LocalDictionaryTransactionResult(domainImpact);
                    // Domains missing from the snapshot taken at creation have no observers here
                    // and are not notified.
                    this.observers
                            .getOrDefault(domainKey, Collections.emptyList())
                            .forEach(listener -> listener.onDictionaryUpdate(result));
                });
    }

    @Override
    public void rollback() {
        if (this.applied.compareAndSet(false, true)) {
            doRollBack();
        } else {
            throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
        }
    }

    /**
     * The parent's base is left untouched; the new base is simply never published.
     */
    private void doRollBack() {
        this.parent.transaction = null;
        this.impact.clear();
        this.observers.clear();
    }

    /**
     * Instantiates all dictionaries that are newly created in this transaction.
     */
    private void forceDictionariesInstantiation() {
        // Only keys with CREATE are instantiated. A key created and then removed in this
        // transaction has no impact entry left and is skipped.
        this.impact
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().contains(ImpactType.CREATE))
                .map(Entry::getKey)
                .map(this.newBase::getInternalKey)
                .map(this.newBase.dicoMap::get)
                .forEach(LazyObject::get);
    }

    @Override
    public void close() {
        // After a commit or rollback this does nothing; otherwise it rolls back.
        if (this.applied.compareAndSet(false, true)) {
            // Close the transaction but don't apply it if it was not applied yet.
            doRollBack();
        }
    }
}
