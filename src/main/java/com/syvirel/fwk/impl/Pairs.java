package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.util.Objects;
import java.util.Optional;

/**
 * Helpers on {@link IPair pairs}.
 */
public class Pairs {

	/**
	 * Private constructor
	 */
	private Pairs() {
	}

	/**
	 * Finds the right value of the first pair whose left value is equal to the given one.
	 *
	 * @param pairs The pairs
	 * @param left The left value to find
	 * @return The right value of the first matching pair, empty if no pair matches or if its right value is <code>null</code>
	 */
	public static <L, R> Optional<R> findFirst(Iterable<? extends IPair<? extends L, ? extends R>> pairs, L left) {
		for (final IPair<? extends L, ? extends R> pair : pairs) {
			if (Objects.equals(pair.getLeft(), left)) {
				return Optional.ofNullable(pair.getRight());
			}
		}
		return Optional.empty();
	}

}
