package com.syvirel.biz.pivot.context;

import java.util.Map;

/**
 * Structural representation of flat values of multiple context values to forward to the {@link IContextValueAdapter} unit to obtain the representation in a specific format.
 */
public interface IFlatContextValuesHolder extends IMetaContextValue {

    /**
     * Expands the flat structure into its corresponding list of real context values.
     * @param adapter The adapter used to decode the flat values
     * @return The map of typed context values
     * @throws ContextValueTranslationException Exception raised during the translation process
     */
    Map<Class<? extends IContextValue>, IContextValue> expand(IContextValueAdapter adapter) throws ContextValueTranslationException;

    /**
     * Returns the current mapping.
     * @return the internal map of flat values
     */
    Map<String, String> getMapping();

    /**
     * Sets the mapping to initialize the holder with.
     * @param mapping the map to set
     * @param useMapAsIs Whether the map should be set as it or if entries are allowed to be modified
     * @return {@code true} if the set is successful; {@code false} otherwise
     */
    boolean setMapping(Map<String, String> mapping, boolean useMapAsIs);

}
