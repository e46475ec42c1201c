package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.LazyObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * The class storing the internal mapping between {@link IApplicationDictionaryProvider.IDomainDictionaryKey}
 * and internal keys, as well as the configuration and the dictionaries. The
 * goal is to wrap all the complexities of the
 * {@link com.selsaren.store.impl.ExpandedStoreMetaData} into the same class : the
 * internal keys are managed here ! For outer usage, prefer to use
 * {@link IApplicationDictionaryProvider} or its implementation
 * {@link ApplicationDictionaryProvider}.
 *
 */
class ProviderBase implements Cloneable {

  /**
   * Logger for the provider; it reports ignored duplicate registrations at FINE level.
   */
  protected static final Logger LOGGER = Logger.getLogger(ProviderBase.class.getName());

  /** Unique domain key used for shared dictionaries */
  protected static final IDomainKey SHARED_DOMAIN_KEY = new IDomainKey() {
    // The anonymous key does not override equals or hashCode, so it equals only itself. Every
    // shared internal key therefore carries this one instance as its domain part.
    @Override
    public String toString() {
      return "SharedDomainKey{}";
    }
  };

  /** Counter for shared internal IDomainDictionaryKey */
  protected final AtomicInteger sharedCounter;

  /**
   * Mapping from the global dictionary key to the internal global
   * dictionary key. Might be easier to consider directly the
   * internal ones.
   * The empty parts of internal keys correspond to the shared part.
   */
  protected final Map<GlobalDictionaryKey, GlobalDictionaryKey> internalMapping;

  /**
   * The mapping from the internal global dictionary key to the
   * configuration. Note that the internal forms of shared
   * dictionaries all point to one single configuration !
   */
  protected final Map<GlobalDictionaryKey, DictionaryConfiguration> dicConfigs;

  /** Internal keys to (possibly uninitialized) dictionaries */
  protected final Map<GlobalDictionaryKey, LazyObject<IWritableDictionary<?>>> dicoMap;

  /** For custom creation of {@link IWritableDictionary} when new dictionaries are registered */
  private final IDictionaryFactory dictionaryFactory = new DictionaryFactory();

  /** Trivial constructor */
  public ProviderBase() {
    // The counter starts at 0, so the first shared key gets id 0. ConcurrentHashMap rejects null
    // keys and values, so registering a null key or null config throws NullPointerException on
    // put.
    this(new AtomicInteger(0),
            new ConcurrentHashMap<>(),
            new ConcurrentHashMap<>(),
            new ConcurrentHashMap<>());
  }

  /** Clone */
  @Override
  public ProviderBase clone() {
    // The maps are copied, but their entries are not: the original and the clone reference the
    // same configurations and LazyObject instances. Later puts and removes on one do not show in
    // the other. The counter is copied by value, so both continue from the same id and can
    // generate equal shared keys independently.
    return new ProviderBase(
            new AtomicInteger(this.sharedCounter.get()),
            new ConcurrentHashMap<>(this.internalMapping),
            new ConcurrentHashMap<>(this.dicConfigs),
            new ConcurrentHashMap<>(this.dicoMap)
    );
  }

  /**
   * @param externalKey External key convention
   * @return If any, the internal key corresponding the external one
   */
  @Nullable
  GlobalDictionaryKey getInternalKey(final GlobalDictionaryKey externalKey) {
    return this.internalMapping.get(externalKey);
  }

  /**
   * Find the dictionary matching the outer key
   *
   * @param externalKey External key convention
   * @return The dictionary matching the given global key
   */
  Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey externalKey) {
    final GlobalDictionaryKey internalKey = getInternalKey(externalKey);
    if (null == internalKey) {
      return Optional.empty();
    }
    final LazyObject<IWritableDictionary<?>> lazy = this.dicoMap.get(internalKey);
    // Rule: every internal key present in internalMapping has an entry in dicoMap. This check runs
    // only when assertions are enabled.
    assert (lazy != null) : externalKey + " " + internalKey;
    return Optional.of(lazy.get());
  }

  /**
   * Register a new dictionary and declare it.
   *
   * @param externalKey External key
   * @param config      Associated {@link DictionaryConfiguration}
   * @param dictionary  If here, dictionary
   * @return Indicate if the dictionary was created and declared
   */
  @SuppressWarnings("unchecked")
  boolean newDictionary(final GlobalDictionaryKey externalKey,
                        final DictionaryConfiguration config,
                        final IWritableDictionary<Object> dictionary) {
    // A repeated registration with a compatible configuration is a no-op returning false, and any
    // supplied dictionary is ignored. An incompatible one throws ConflictException and leaves the
    // state untouched.
    GlobalDictionaryKey internalKey = getInternalKey(externalKey);
    // Does things exist
    if (null != internalKey) {
      if (config.isCompatible(this.dicConfigs.get(internalKey))) {
        LOGGER.fine(() -> "A dictionary creation request was ignored "
                + "for the key " + externalKey + " as this key already exists with "
                + "the same dictionary configuration.");
        return false;
      } else {
        throw new ConflictException(externalKey.toString() + " "
                + "Incompatible configurations - "
                + "New config : " + config + " "
                + "vs "
                + "existing config : " + this.dicConfigs.get(internalKey)
        );
      }
    }
    // No existing internal key : create internal things
    this.dicConfigs.put(externalKey, config);
    // Non-shared dictionaries use the external key as their own internal key.
    this.internalMapping.put(externalKey, externalKey);
    // A supplied dictionary is stored as is; otherwise the factory builds one from the
    // configuration.
    if (null != dictionary) {
      // If the dictionary is already defined, no need to lazy things. And previous checks
      // ensured that no key is colliding.
      this.dicoMap.put(externalKey, new LazyObject<>(() -> dictionary, null));
    } else {
      // Lazy definition is now mandatory.
      unsafeSetDictionary(externalKey, config);
    }

    return true;
  }

  /**
   * Modify a dictionary
   *
   * @param externalKey External key
   * @param config      Associated {@link DictionaryConfiguration}
   */
  void editDictionary(final GlobalDictionaryKey externalKey,
                      final DictionaryConfiguration config) {
    // Configuration and dictionary are replaced under the internal key, so every external key
    // mapped to that key sees the new configuration and a newly created dictionary.
    GlobalDictionaryKey internalKey = getInternalKey(externalKey);
    // Does things exist
    if (internalKey == null) {
      throw new NotFoundException("Attempts the modification of a non-existing dictionary : "
              + externalKey.toString());
    }
    // Registration
    this.dicConfigs.put(internalKey, config);
    this.internalMapping.put(externalKey, internalKey);

    // Reset the dictionary for this field
    unsafeSetDictionary(internalKey, config);
  }

  /**
   * Remove a dictionary
   *
   * @param externalKey External key
   */
  void removeDictionary(final GlobalDictionaryKey externalKey) {
    final GlobalDictionaryKey existingKey = getInternalKey(externalKey);
    // Does things exist
    if (null == existingKey) {
      throw new NotFoundException("Attempting to delete a non-existing dictionary : " + externalKey.toString());
    }
    this.dicConfigs.remove(externalKey);
    // The two-argument remove deletes the mapping only if it still points to existingKey.
    this.internalMapping.remove(externalKey, existingKey);
    this.dicoMap.remove(externalKey);
  }

  /**
   * Empty the dictionary identified by a given global dictionary key.
   *
   * @param dictionaryKey Dictionary key to be reset
   */
  void resetDictionary(final GlobalDictionaryKey dictionaryKey) {
    // Does things exist
    final GlobalDictionaryKey internalKey = getInternalKey(dictionaryKey);
    // The configuration is kept; only the dictionary entry is replaced, so instances obtained
    // earlier are no longer in the map.
    if (null == internalKey) {
      throw new NotFoundException("Attempts the "
              + "modification of a non-existing dictionary : " +
              dictionaryKey.toString());
    }
    // Reset the dictionary for this field
    unsafeSetDictionary(internalKey, this.dicConfigs.get(internalKey));
  }

  /** Modify a dictionary . */
  private void unsafeSetDictionary(final GlobalDictionaryKey internalKey,
                                   final DictionaryConfiguration config) {
    // Do create the lazy things
    this.dicoMap.put(internalKey, new LazyObject<>(() ->
            this.dictionaryFactory.createSingle(config.getType(), config.getSettings()), null
    ));
  }

  /** Creates and return a new internal shared key. */
  GlobalDictionaryKey generateSharedInternalKey() {
    // Ids are unique within one instance: 0, then 1, then 2. After Integer.MAX_VALUE,
    // getAndIncrement wraps to negative ids.
    final SharedDictionaryKey domainKey = new SharedDictionaryKey(this.sharedCounter.getAndIncrement());
    return new GlobalDictionaryKey(SHARED_DOMAIN_KEY, domainKey);
  }

  /**
   * The given counter and maps are used as is, not copied, so the caller keeps shared access to
   * them.
   */
  public ProviderBase(final AtomicInteger sharedCounter,
                      final Map<GlobalDictionaryKey, GlobalDictionaryKey> internalMapping,
                      final Map<GlobalDictionaryKey, DictionaryConfiguration> dicConfigs,
                      final Map<GlobalDictionaryKey, LazyObject<IWritableDictionary<?>>> dicoMap) {
    this.sharedCounter = sharedCounter;
    this.internalMapping = internalMapping;
    this.dicConfigs = dicConfigs;
    this.dicoMap = dicoMap;
  }

  /**
   * The key identifying a shared dictionary.
   */
  private static final class SharedDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {
    private final int id;

    public SharedDictionaryKey(final int id) {
      this.id = id;
    }

    public int getId() {
      return this.id;
    }

    @Override
    public boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof SharedDictionaryKey)) {
        return false;
      }
      final SharedDictionaryKey other = (SharedDictionaryKey) o;
      // Equality depends only on the id, so two keys built from the same counter value are
      // interchangeable as map keys.
      if (this.getId() != other.getId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // The hash is 1 * 59 + id, so id 0 hashes to 59 and id 2 to 61.
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + this.getId();
      return result;
    }

    @Override
    public String toString() {
      return "ProviderBase.SharedDictionaryKey(id=" + this.getId() + ")";
    }
  }

}
