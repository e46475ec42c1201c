package com.syvirel.biz.pivot.context;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An adapter between multiple context values and a {@link IFlatContextValuesHolder} to keep a flat standard representation of the context values.
 */
public interface IContextValueAdapter {

    /**
     * Gets the set of supported interfaces.
     *
     * @return the list of interfaces supported by the adapter
     */
    Set<Class<? extends IContextValue>> getSupportedInterfaces();

    /**
     * Gets the set of supported keys in the format representation.
     *
     * @return the list of keys in the format introduced by {@link #encode(List, Map)} method
     */
    Set<String> getSupportedKeys();

    /**
     * Decode the format into the corresponding set of context values.
     *
     * @param properties The properties to decode
     * @return The list of context values
     *
     * @throws ContextValueTranslationException Exception raised during the translation process
     */
    List<IContextValue> decode(Map<String, String> properties) throws ContextValueTranslationException;

    /**
     * Encode a list of context values into their representation in the format supported by the adapter.
     *
     * @param contextValues The list of values to encode. If an interface from the {@link #getSupportedInterfaces()} list is not present in the list, it means that other adapters will handle it.
     * @param properties The properties map to initialize
     */
    void encode(List<? extends IContextValue> contextValues, Map<String, String> properties);

}
