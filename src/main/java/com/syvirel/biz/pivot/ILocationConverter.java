package com.syvirel.biz.pivot;

import java.util.HashSet;
import java.util.Map;

/**
 * An interface for converting location information from external (formatted) to internal form.
 *
 */
public interface ILocationConverter {

    /**
     * Converts an external representation of a {@link ILocation location} in an
     * {@link IActivePivot} to its internal representation.
     *
     * @param path External representation of the input location.
     * @param allAllowed If <code>false</code> then levels not in <code>path</code> cannot be assigned the default
     *          member (all)
     * @return The internal location.
     * @throws IllegalArgumentException if the path cannot be converted
     */
    ILocation computeLocation(Map<String, ? extends Object> path, boolean allAllowed)
            throws IllegalArgumentException ;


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
