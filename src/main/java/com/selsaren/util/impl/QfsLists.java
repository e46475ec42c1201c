package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * Utilities on lists.
 */
public class QfsLists {

	private QfsLists() {}

	/**
	 * Copies a collection into a modifiable list.
	 *
	 * @param <T> the element type
	 * @param elements the elements
	 * @return the list
	 */
	public static <T> List<T> asList(final Collection<? extends T> elements) {
		return new ArrayList<>(elements);
	}

	/**
	 * Creates a modifiable list of {@code size} {@code null} elements, to be set by index.
	 *
	 * @param <T> the element type
	 * @param size the size
	 * @return the list
	 */
	public static <T> List<T> createList(final int size) {
		final List<T> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			list.add(null);
		}
		return list;
	}

	/**
	 * Creates a list of {@code count} elements, the i-th being {@code factory(i)}.
	 *
	 * @param <T> the element type
	 * @param count the size
	 * @param factory creates each element from its index
	 * @return the list
	 */
	public static <T> List<T> of(final int count, final IntFunction<? extends T> factory) {
		final List<T> list = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			list.add(factory.apply(i));
		}
		return list;
	}

	/**
	 * Returns the elements of a list that match a predicate, in order.
	 *
	 * @param <T> the element type
	 * @param list the list
	 * @param predicate the predicate
	 * @return a new list
	 */
	public static <T> List<T> filter(final Collection<? extends T> list, final Predicate<? super T> predicate) {
		final List<T> result = new ArrayList<>(list.size());
		for (final T element : list) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Returns a copy of a collection as a list where the elements matching a predicate are transformed.
	 *
	 * @param <T> the element type
	 * @param list the list
	 * @param predicate selects the elements to transform
	 * @param transformer transforms an element
	 * @return a new list
	 */
	public static <T> List<T> replace(
			final Collection<? extends T> list,
			final Predicate<? super T> predicate,
			final Function<? super T, ? extends T> transformer) {
		final List<T> result = new ArrayList<>(list.size());
		for (final T element : list) {
			result.add(predicate.test(element) ? transformer.apply(element) : element);
		}
		return result;
	}

	/**
	 * Returns the last element of a non-empty list.
	 *
	 * @param <T> the element type
	 * @param list the list
	 * @return the last element
	 * @throws NoSuchElementException if the list is empty
	 */
	public static <T> T getLast(final List<? extends T> list) {
		if (list.isEmpty()) {
			throw new NoSuchElementException("The list is empty");
		}
		return list.get(list.size() - 1);
	}

	/**
	 * Creates a modifiable list of a first element followed by others.
	 *
	 * @param <T> the element type
	 * @param first the first element
	 * @param others the other elements
	 * @return the list
	 */
	@SafeVarargs
	public static <T> List<T> toList(final T first, final T... others) {
		final List<T> list = new ArrayList<>(others.length + 1);
		list.add(first);
		list.addAll(Arrays.asList(others));
		return list;
	}

	/**
	 * Maps the index of each element of a list to the element.
	 *
	 * @param <T> the element type
	 * @param list the list
	 * @return the map
	 */
	public static <T> Map<Integer, T> toMap(final List<? extends T> list) {
		final Map<Integer, T> map = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			map.put(i, list.get(i));
		}
		return map;
	}

	/**
	 * Iterates over a list from its end.
	 *
	 * @param <T> the element type
	 * @param list the list
	 * @return the iterator
	 */
	public static <T> Iterator<T> reverseIterator(final List<? extends T> list) {
		final ListIterator<? extends T> it = list.listIterator(list.size());
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return it.hasPrevious();
			}

			@Override
			public T next() {
				return it.previous();
			}
		};
	}

	/**
	 * Iterates backward over the elements of an iterator, which it reads entirely when created.
	 *
	 * @param <T> the element type
	 */
	public static class ReverseIterator<T> implements Iterator<T> {

		/** The elements. */
		protected final List<T> elements = new ArrayList<>();

		/** The index of the next element. */
		protected int next;

		/**
		 * Constructor.
		 *
		 * @param iterator the iterator to reverse
		 */
		public ReverseIterator(final Iterator<? extends T> iterator) {
			iterator.forEachRemaining(elements::add);
			this.next = elements.size() - 1;
		}

		@Override
		public boolean hasNext() {
			return next >= 0;
		}

		@Override
		public T next() {
			if (next < 0) {
				throw new NoSuchElementException();
			}
			return elements.get(next--);
		}
	}

}
