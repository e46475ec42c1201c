package com.selsaren.msg.impl;

/**
 * Translates the plain Java objects into tuples.
 */
public class POJOTuplizer extends ATuplizer<Object> {
	// The columns are computed by the column calculators
}
