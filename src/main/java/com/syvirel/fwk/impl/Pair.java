package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A pair of values. As a {@link Map.Entry}, it equals the entries with the same key and value.
 *
 * @param <L> The type of the left value
 * @param <R> The type of the right value
 */
public class Pair<L, R> implements IPair<L, R>, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = -4733806484916451727L;

	/** The left value */
	protected L left;

	/** The right value */
	protected R right;

	/**
	 * Creates a pair of <code>null</code> values.
	 */
	public Pair() {
		this(null, null);
	}

	/**
	 * @param left The left value
	 * @param right The right value
	 */
	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}

	@Override
	public void setLeft(L left) {
		this.left = left;
	}

	@Override
	public void setRight(R right) {
		this.right = right;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(left) ^ Objects.hashCode(right);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof Map.Entry)) {
			return false;
		}
		final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
		return Objects.equals(left, other.getKey()) && Objects.equals(right, other.getValue());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}

}
