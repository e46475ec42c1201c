package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An {@link ImmutableList} held in an array, which is copied by every addition.
 *
 * @param <T> the type of the elements
 */
public class ImmutableArrayList<T> implements ImmutableList<T> {

	/** The empty list */
	private static final ImmutableArrayList<?> EMPTY = new ImmutableArrayList<>(new Object[0]);

	/** The elements, never modified */
	protected final Object[] elements;

	/**
	 * Constructor
	 *
	 * @param elements the elements, which the list now owns
	 */
	protected ImmutableArrayList(final Object[] elements) {
		this.elements = elements;
	}

	/**
	 * @param <T> the type of the elements
	 * @return the empty list
	 */
	@SuppressWarnings("unchecked")
	public static <T> ImmutableArrayList<T> empty() {
		return (ImmutableArrayList<T>) EMPTY;
	}

	/**
	 * @param elements the elements
	 * @param <T> the type of the elements
	 * @return a list of the given elements, in their order
	 */
	@SafeVarargs
	public static <T> ImmutableArrayList<T> of(final T... elements) {
		return elements.length == 0 ? empty() : new ImmutableArrayList<>(Arrays.copyOf(elements, elements.length, Object[].class));
	}

	/**
	 * @param elements the elements
	 * @param <T> the type of the elements
	 * @return a list of the given elements, in their order
	 */
	public static <T> ImmutableArrayList<T> of(final Collection<? extends T> elements) {
		return elements.isEmpty() ? empty() : new ImmutableArrayList<>(elements.toArray());
	}

	@Override
	public int size() {
		return this.elements.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(final int index) {
		return (T) this.elements[index];
	}

	@Override
	public boolean contains(final Object element) {
		for (final Object e : this.elements) {
			if (Objects.equals(e, element)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ImmutableList<T> add(final T element) {
		final Object[] copy = Arrays.copyOf(this.elements, this.elements.length + 1);
		copy[this.elements.length] = element;
		return new ImmutableArrayList<>(copy);
	}

	@Override
	public ImmutableList<T> addAll(final Iterable<? extends T> elements) {
		final Object[] added = toArray(elements);
		if (added.length == 0) {
			return this;
		}
		final Object[] copy = Arrays.copyOf(this.elements, this.elements.length + added.length);
		System.arraycopy(added, 0, copy, this.elements.length, added.length);
		return new ImmutableArrayList<>(copy);
	}

	private static Object[] toArray(final Iterable<?> elements) {
		if (elements instanceof ImmutableArrayList) {
			return ((ImmutableArrayList<?>) elements).elements;
		} else if (elements instanceof Collection) {
			return ((Collection<?>) elements).toArray();
		}
		final ArrayList<Object> list = new ArrayList<>();
		elements.forEach(list::add);
		return list.toArray();
	}

	@Override
	public <R> ImmutableList<R> map(final Function<? super T, ? extends R> mapper) {
		final Object[] mapped = new Object[this.elements.length];
		for (int i = 0; i < mapped.length; ++i) {
			mapped[i] = mapper.apply(get(i));
		}
		return new ImmutableArrayList<>(mapped);
	}

	@Override
	public ImmutableList<T> filter(final Predicate<? super T> predicate) {
		return new ImmutableArrayList<>(stream().filter(predicate).toArray());
	}

	@Override
	public <R> ImmutableList<R> filterByClass(final Class<R> clazz) {
		return new ImmutableArrayList<>(stream().filter(clazz::isInstance).toArray());
	}

	@Override
	public <R> ImmutableSet<R> flatMapSet(final Function<? super T, ? extends Iterable<? extends R>> mapper) {
		final LinkedHashSet<R> result = new LinkedHashSet<>();
		for (int i = 0; i < this.elements.length; ++i) {
			mapper.apply(get(i)).forEach(result::add);
		}
		return new ImmutableLinkedSet<>(result);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> toList() {
		return (List<T>) Collections.unmodifiableList(Arrays.asList(this.elements));
	}

	@Override
	public Collection<T> toCollection() {
		return toList();
	}

	@Override
	public Iterator<T> iterator() {
		return toList().iterator();
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || (o instanceof ImmutableArrayList && Arrays.equals(this.elements, ((ImmutableArrayList<?>) o).elements));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.elements);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.elements);
	}
}
