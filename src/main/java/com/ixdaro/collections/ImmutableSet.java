package com.ixdaro.collections;

import java.util.Set;
import java.util.function.Function;

/**
 * An {@link ImmutableCollection} holding each element once, in the order they were first added.
 *
 * @param <T> the type of the elements
 */
public interface ImmutableSet<T> extends ImmutableCollection<T> {

	/**
	 * @param element the element to add
	 * @return a new set with the elements of this one and the given element, or this set if it
	 *         already holds the element
	 */
	@Override
	ImmutableSet<T> add(T element);

	@Override
	ImmutableSet<T> addAll(Iterable<? extends T> elements);

	@Override
	<R> ImmutableSet<R> map(Function<? super T, ? extends R> mapper);

	/**
	 * @return an {@link ImmutableList} of the elements, in the order of this set
	 */
	ImmutableList<T> toList();

	/**
	 * @return an unmodifiable {@link Set} of the elements
	 */
	Set<T> toSet();
}
