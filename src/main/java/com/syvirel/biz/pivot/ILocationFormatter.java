package com.syvirel.biz.pivot;

/**
 * A location formatter. A location formatter can be used to convert a location into a human readable string.
 *
 */
public interface ILocationFormatter {
    /**
     * Formats a location as a string.
     * @param location The location to format.
     * @return The formatted location
     */
    String format(ILocation location);

    /**
     * Formats a location in the given buffer.
     *
     * @param output Buffer to add the output into.
     * @param location The location to format.
     */
    void format(StringBuilder output, ILocation location);
}
