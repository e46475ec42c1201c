package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;

/** Transaction changing the dictionaries of the dictionary domain of a database. */
public interface IDomainDictionaryTransaction {

  /**
   * Creates a dictionary.
   *
   * @param key the key of the dictionary in the domain
   * @param configuration the configuration of the dictionary
   */
  void newDictionary(IDomainDictionaryKey key, DictionaryConfiguration configuration);

  /**
   * Changes the configuration of a dictionary.
   *
   * @param key the key of the dictionary in the domain
   * @param configuration the new configuration
   */
  void editDictionary(IDomainDictionaryKey key, DictionaryConfiguration configuration);

  /**
   * Merges a dictionary into another, so that both keys lead to the same dictionary.
   *
   * @param from the key of the merged dictionary
   * @param to the key of the dictionary receiving the values
   */
  void mergeDictionaries(IDomainDictionaryKey from, IDomainDictionaryKey to);

  /**
   * Returns the key of a dictionary of the domain among all the dictionaries of the application.
   *
   * @param key the key of the dictionary in the domain
   * @return the global key
   */
  GlobalDictionaryKey toGlobalDictionaryKey(IDomainDictionaryKey key);

  /** Applies the changes. */
  void commit();

  /** Drops the changes. */
  void rollback();
}
