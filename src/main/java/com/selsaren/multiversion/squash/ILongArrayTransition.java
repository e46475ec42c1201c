package com.selsaren.multiversion.squash;

import gnu.trove.map.TIntLongMap;

/**
 * The transition from a long array version to the next one, with the values that changed.
 */
public interface ILongArrayTransition {

	/**
	 * @return the version superseding the obsolete one
	 */
	ISquashableLongArrayVersion getVersion();

	/**
	 * @return the values changed by the transition, by index
	 */
	TIntLongMap getDelta();

}
