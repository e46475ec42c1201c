package com.selsaren.multiversion.squash;

import gnu.trove.map.TIntIntMap;

/**
 * The transition from an integer array version to the next one, with the values that changed.
 */
public interface IIntegerArrayTransition {

	/**
	 * @return the version superseding the obsolete one
	 */
	ISquashableIntegerArrayVersion getVersion();

	/**
	 * @return the values changed by the transition, by index
	 */
	TIntIntMap getDelta();

}
