package com.ixdaro.dic.provider;

import com.ixdaro.dic.provider.impl.DictionaryUpdateImpact;

/**
 * An action holds both its effect (run) and how it interacts with other kinds of action
 * (computeImpact).
 */
public interface IDictionaryAction {

    /**
     * Compute the impact rule of this action on other kind of actions.
     *
     * @return the impact of this action on other kind of actions.
     */
    DictionaryUpdateImpact computeImpact();

    /**
     * Execute this action on its dictionary instance.
     */
    void run();

}
