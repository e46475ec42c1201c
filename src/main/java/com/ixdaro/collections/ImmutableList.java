package com.ixdaro.collections;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An ordered {@link ImmutableCollection}, that may hold the same element several times.
 *
 * @param <T> the type of the elements
 */
public interface ImmutableList<T> extends ImmutableCollection<T> {

	/**
	 * @param index the index of an element
	 * @return the element at the given index
	 * @throws IndexOutOfBoundsException if the index is negative or not less than the size
	 */
	T get(int index);

	@Override
	ImmutableList<T> add(T element);

	@Override
	ImmutableList<T> addAll(Iterable<? extends T> elements);

	/**
	 * Returns a copy of this list with elements appended, in the order given.
	 *
	 * @param elements the elements
	 * @return the new list
	 */
	@SuppressWarnings("unchecked")
	default ImmutableList<T> addAll(final T... elements) {
		return addAll(Arrays.asList(elements));
	}

	@Override
	<R> ImmutableList<R> map(Function<? super T, ? extends R> mapper);

	/**
	 * @param predicate the condition on the elements to keep
	 * @return a new list of the elements that match the condition, in the same order
	 */
	ImmutableList<T> filter(Predicate<? super T> predicate);

	/**
	 * @param clazz the class of the elements to keep
	 * @param <R> the type of the elements to keep
	 * @return a new list of the elements that are instances of the class, in the same order
	 */
	<R> ImmutableList<R> filterByClass(Class<R> clazz);

	/**
	 * @param mapper the function giving the elements to put in the set for each element
	 * @param <R> the type of the elements of the set
	 * @return the set of all the elements the function gives, in the order of this list
	 */
	<R> ImmutableSet<R> flatMapSet(Function<? super T, ? extends Iterable<? extends R>> mapper);

	/**
	 * @return an unmodifiable {@link List} of the elements
	 */
	List<T> toList();
}
