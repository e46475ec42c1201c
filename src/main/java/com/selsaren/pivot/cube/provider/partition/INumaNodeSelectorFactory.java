package com.selsaren.pivot.cube.provider.partition;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

/** Interface for a {@link INumaNodeSelector} factory. */
public interface INumaNodeSelectorFactory extends IPluginValue {

    /**
     * Creates a numa node selector based on the given provider and storage partitioning.
     *
     * @param providerPartitioning Provider partitioning to consider
     * @param storagePartitioning Storage partitioning to consider
     * @return the newly created numa node selector.
     */
    INumaNodeSelector create(IPartitioning providerPartitioning, IPartitioning storagePartitioning);

    /**
     * Returns the {@link INumaNodeSelector} described by the given key.
     *
     * @param key Key of the numa node selector to create
     * @param providerPartitioning Providers partitioning
     * @param storagePartitioning Storage partitioning
     * @return the created numa node selector
     */
    static INumaNodeSelector build(
            String key,
            IPartitioning providerPartitioning,
            IPartitioning storagePartitioning) {
        // The factory is resolved before anything is created, so an unknown key fails with a
        // BadArgumentException before any selector exists.
        final INumaNodeSelectorFactory factory = createNumaSelectorFactory(key);
        return factory.create(providerPartitioning, storagePartitioning);
    }

    /**
     * Returns the factory used to create a {@link INumaNodeSelector} instance.
     *
     * @param selectorKey Plugin key of the {@link INumaNodeSelectorFactory}, or {@code null} to use
     *     the identity selector.
     * @return Corresponding {@link INumaNodeSelectorFactory}
     */
    static INumaNodeSelectorFactory createNumaSelectorFactory(String selectorKey) {
        // A null key selects the identity selector. A non-null key that matches no plugin is
        // rejected instead of falling back to identity.
        if (selectorKey != null) {
            final INumaNodeSelectorFactory factory =
                    Registry.getPlugin(INumaNodeSelectorFactory.class).valueOf(selectorKey);
            // valueOf gives null for a key with no registered plugin, which is turned into an
            // explicit error here.
            if (factory == null) {
                throw new BadArgumentException(
                        selectorKey
                                + " does not represent a valid "
                                + INumaNodeSelectorFactory.class.getSimpleName()
                                + " plugin key");
            }
            return factory;
        }
        // Only reached when the key is null.
        return Registry.getPlugin(INumaNodeSelectorFactory.class)
                .valueOf("IDENTITY_NUMA_SELECTOR");
    }
}
