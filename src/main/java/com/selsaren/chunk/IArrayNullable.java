package com.selsaren.chunk;

/**
 * An array keeping null flags beside its values.
 */
public interface IArrayNullable {

	/**
	 * Frees the null flags of this array, keeping its values. Arrays whose flags are not held apart
	 * from their values have nothing to free.
	 *
	 * @return the action releasing the flags
	 */
	default Runnable destroyNullFlags() {
		return () -> {};
	}

}
