package com.ixdaro.dic.provider;

import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;

/**
 * An object that wants to know about the changes in a dictionary domain.
 */
public interface IDictionaryDomainObserver {
    /**
     * Called when the dictionaries of the observed domain have been updated.
     */
    void onDictionaryUpdate(LocalDictionaryTransactionResult transactionResult);
}
