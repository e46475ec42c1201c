package com.ixdaro.util.function.impl;

import com.ixdaro.util.function.IOptionalEither;

import java.util.Optional;

/**
 * Basic implementation of {@link IOptionalEither}.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public class OptionalEither<L, R> implements IOptionalEither<L, R> {

	/** The instance holding no value */
	private static final OptionalEither<?, ?> NONE = new OptionalEither<>(Optional.empty(), Optional.empty());

	/** The left value */
	protected final Optional<L> left;
	/** The right value */
	protected final Optional<R> right;

	/**
	 * Constructor
	 *
	 * @param left the left value
	 * @param right the right value
	 */
	protected OptionalEither(final Optional<L> left, final Optional<R> right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * @param <L> the type of the left value
	 * @param <R> the type of the right value
	 * @return an instance holding no value
	 */
	@SuppressWarnings("unchecked")
	public static <L, R> OptionalEither<L, R> withNone() {
		return (OptionalEither<L, R>) NONE;
	}

	/**
	 * @param left the left value, or {@code null} for no value
	 * @param <L> the type of the left value
	 * @param <R> the type of the right value
	 * @return an instance holding the given left value
	 */
	public static <L, R> OptionalEither<L, R> withLeft(final L left) {
		return new OptionalEither<>(Optional.ofNullable(left), Optional.empty());
	}

	@Override
	public Optional<L> left() {
		return this.left;
	}

	@Override
	public Optional<R> right() {
		return this.right;
	}

	@Override
	public String toString() {
		return "OptionalEither{left=" + this.left.orElse(null) + ", right=" + this.right.orElse(null) + '}';
	}
}
