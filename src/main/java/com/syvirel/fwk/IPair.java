package com.syvirel.fwk;

import java.util.Map;

/**
 * A pair of values, which is also a {@link Map.Entry} from its left value to its right value.
 *
 * @param <L> The type of the left value
 * @param <R> The type of the right value
 */
public interface IPair<L, R> extends Map.Entry<L, R> {

	/**
	 * @return The left value
	 */
	public L getLeft();

	/**
	 * @return The right value
	 */
	public R getRight();

	/**
	 * @param left The new left value
	 */
	public void setLeft(L left);

	/**
	 * @param right The new right value
	 */
	public void setRight(R right);

	/**
	 * @return The left value
	 */
	@Override
	default L getKey() {
		return getLeft();
	}

	/**
	 * @return The right value
	 */
	@Override
	default R getValue() {
		return getRight();
	}

	/**
	 * Sets the right value.
	 *
	 * @return The previous right value
	 */
	@Override
	default R setValue(R value) {
		final R previous = getRight();
		setRight(value);
		return previous;
	}

}
