package com.syvirel.biz.pivot;

import java.util.Collection;

/**
 * Abstract location expander interface. A location expander takes an incomplete location as input and fills in some details.
 *
 */
public interface ILocationExpander {
    /**
     * Executes the expander on a given location.
     * @param location The base location.
     * @return A collection of filled-in locations.
     */
    Collection<ILocation> expand(ILocation location);
}
