package com.selsaren.vector.impl;

import java.lang.ref.Cleaner;

/**
 * Releases the vectors held by an object once the object becomes unreachable, unless they were released
 * before.
 */
public class VectorFinalizer {

	/** The cleaner running the release actions */
	protected static final Cleaner CLEANER = Cleaner.create();

	private VectorFinalizer() {
		// Utility class
	}

	/**
	 * Registers the release of the vectors held by an object.
	 *
	 * @param owner the object holding the vectors
	 * @param destroyer the release of the vectors, which must not reference the owner
	 * @return the action releasing the vectors now, run at most once with the cleaner
	 */
	public static Runnable register(final Object owner, final Runnable destroyer) {
		final Cleaner.Cleanable cleanable = CLEANER.register(owner, destroyer);
		return cleanable::clean;
	}

}
