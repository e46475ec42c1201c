package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;

/**
 * {@link IDomainDictionaryTransaction} running its changes in a transaction of the dictionary
 * provider of the application, on the domain of the database.
 */
public class DomainDictionaryTransaction implements IDomainDictionaryTransaction {

  /** The transaction of the dictionary provider. */
  private final IDictionaryProviderTransaction transaction;

  /** The dictionary domain of the database. */
  private final IDomainKey domainKey;

  /**
   * Constructor.
   *
   * @param transaction the transaction of the dictionary provider
   * @param domainKey the dictionary domain of the database
   */
  public DomainDictionaryTransaction(
      final IDictionaryProviderTransaction transaction, final IDomainKey domainKey) {
    this.transaction = transaction;
    this.domainKey = domainKey;
  }

  @Override
  public void newDictionary(final IDomainDictionaryKey key, final DictionaryConfiguration configuration) {
    this.transaction.newDictionary(this.domainKey, key, configuration);
  }

  @Override
  public void editDictionary(final IDomainDictionaryKey key, final DictionaryConfiguration configuration) {
    this.transaction.editDictionary(this.domainKey, key, configuration);
  }

  @Override
  public void mergeDictionaries(final IDomainDictionaryKey from, final IDomainDictionaryKey to) {
    this.transaction.mergeDictionaries(toGlobalDictionaryKey(from), toGlobalDictionaryKey(to));
  }

  @Override
  public GlobalDictionaryKey toGlobalDictionaryKey(final IDomainDictionaryKey key) {
    return new GlobalDictionaryKey(this.domainKey, key);
  }

  @Override
  public void commit() {
    this.transaction.commit();
  }

  @Override
  public void rollback() {
    this.transaction.rollback();
  }
}
