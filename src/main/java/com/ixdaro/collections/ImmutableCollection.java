package com.ixdaro.collections;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A collection that never changes: every method that "adds" returns a new collection and leaves
 * this one as it is.
 *
 * @param <T> the type of the elements
 */
public interface ImmutableCollection<T> extends Iterable<T> {

	/**
	 * @return the number of elements
	 */
	int size();

	/**
	 * @return {@code true} if there is no element
	 */
	default boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * @return {@code true} if there is at least one element
	 */
	default boolean isNotEmpty() {
		return !isEmpty();
	}

	/**
	 * @param element an element
	 * @return {@code true} if the collection holds an element equal to the given one
	 */
	boolean contains(Object element);

	/**
	 * @param element the element to add
	 * @return a new collection with the elements of this one and the given element
	 */
	ImmutableCollection<T> add(T element);

	/**
	 * @param elements the elements to add
	 * @return a new collection with the elements of this one and the given elements
	 */
	ImmutableCollection<T> addAll(Iterable<? extends T> elements);

	/**
	 * @param mapper the function to apply to each element
	 * @param <R> the type of the results
	 * @return a new collection of the results of the function, in the order of this collection
	 */
	<R> ImmutableCollection<R> map(Function<? super T, ? extends R> mapper);

	/**
	 * @return a sequential stream of the elements
	 */
	default Stream<T> stream() {
		return StreamSupport.stream(spliterator(), false);
	}

	/**
	 * @param predicate a condition on the elements
	 * @return {@code true} if at least one element matches the condition
	 */
	default boolean some(final Predicate<? super T> predicate) {
		return stream().anyMatch(predicate);
	}

	/**
	 * @return an unmodifiable {@link Collection} of the elements, in the order of this collection
	 */
	Collection<T> toCollection();

	/**
	 * @param generator the function creating an array of the given length
	 * @param <A> the type of the array elements
	 * @return a new array of the elements, in the order of this collection
	 */
	default <A> A[] toArray(final IntFunction<A[]> generator) {
		return stream().toArray(generator);
	}

	/**
	 * @param array the array to fill if it is large enough; otherwise a new array of the same type
	 *        is returned
	 * @param <A> the type of the array elements
	 * @return the array of the elements, in the order of this collection
	 */
	default <A> A[] toArray(final A[] array) {
		return toCollection().toArray(array);
	}

	/**
	 * @param separator the separator put between two elements
	 * @return the {@link String#valueOf(Object) String forms} of the elements, joined by the separator
	 */
	default String join(final String separator) {
		return stream().map(String::valueOf).collect(Collectors.joining(separator));
	}
}
