package com.selsaren.msg;

/**
 * Information about the publication of a message: what was published and how long it took.
 * Implementations give the details they measure.
 */
public interface IPublicationInfo {
	// Marker of the publication information
}
