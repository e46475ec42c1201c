package com.syvirel.biz.pivot;

import java.util.HashSet;
import java.util.Map;

/**
 * A factory for {@link ILocationConverter location converter}.
 *
 */
public interface ILocationConverterFactory {

    /**
     * Creates the location converter.
     *
     * @param pivot the active pivot on which the converter is applied.
     *
     * @return A converter for the active pivot
     */
    ILocationConverter createLocationConverter(IActivePivotVersion pivot);


    /**
     * A cache of global level names to level ordinal finders
     *
     * @return The cache
     */
    Map<String, int[]> getLevelOrdinalsCache();


    /**
     * Getter for all the non uniques levels
     *
     * @return The set of non uniques levels
     */
    HashSet<String> getNonUniqueLevels();
}
