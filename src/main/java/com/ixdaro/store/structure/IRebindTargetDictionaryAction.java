package com.ixdaro.store.structure;

import com.selsaren.dic.IWritableDictionary;

/**
 * Update action that rebinds a reference when its target dictionary changed.
 *
 */
public interface IRebindTargetDictionaryAction extends IUpdateStoreAction {

    /**
     * Redeclared from IUpdateStoreAction: it names the store that owns the reference being
     * rebound.
     */
    @Override
    String getStoreName();

    String getReferenceName();

    IWritableDictionary<?> getNewDictionary(int level);
}
