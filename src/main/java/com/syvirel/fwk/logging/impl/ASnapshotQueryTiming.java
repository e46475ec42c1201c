package com.syvirel.fwk.logging.impl;

/**
 * Adds no state or behaviour; each subclass sets its own type.
 */
public abstract class ASnapshotQueryTiming extends ATiming {

	// the core of the implementation is in the implementing query types
	// (GAQ, MDX) ; this abstract class stands just as a
	// common base for snapshot query timings
}
