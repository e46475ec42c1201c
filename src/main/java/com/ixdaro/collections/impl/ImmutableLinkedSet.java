/*
 * Keeps an insertion-ordered set behind an unmodifiable view and never changes it afterwards. Each
 * change copies the elements into a fresh LinkedHashSet and wraps that copy in a new instance. add
 * and addAll return this instance when nothing would change, so no copy is kept. map can shrink
 * the set when distinct elements map to equal results.
 */
package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * An {@link ImmutableSet} held in a {@link LinkedHashSet}, which is copied by every addition.
 *
 * @param <T> the type of the elements
 */
class ImmutableLinkedSet<T> implements ImmutableSet<T> {

	/** The empty set */
	static final ImmutableLinkedSet<?> EMPTY = new ImmutableLinkedSet<>(new LinkedHashSet<>());

	/** The elements, never modified */
	private final Set<T> elements;

	/**
	 * Constructor
	 *
	 * @param elements the elements, which the set now owns
	 */
	ImmutableLinkedSet(final LinkedHashSet<T> elements) {
		// The wrapper blocks changes through this field, so the set stays fixed only while the
		// caller no longer touches the LinkedHashSet it passed in.
		this.elements = Collections.unmodifiableSet(elements);
	}

	@Override
	public int size() {
		return this.elements.size();
	}

	@Override
	public boolean contains(final Object element) {
		return this.elements.contains(element);
	}

	@Override
	public ImmutableSet<T> add(final T element) {
		// An element already present returns this instance and skips the copy.
		if (this.elements.contains(element)) {
			return this;
		}
		final LinkedHashSet<T> copy = new LinkedHashSet<>(this.elements);
		copy.add(element);
		return new ImmutableLinkedSet<>(copy);
	}

	@Override
	public ImmutableSet<T> addAll(final Iterable<? extends T> elements) {
		final LinkedHashSet<T> copy = new LinkedHashSet<>(this.elements);
		elements.forEach(copy::add);
		// Only additions reach the copy, so an unchanged size means every given element was
		// already present; for example, adding {a} to {a, b} keeps size 2 and returns this.
		return copy.size() == this.elements.size() ? this : new ImmutableLinkedSet<>(copy);
	}

	@Override
	public <R> ImmutableSet<R> map(final Function<? super T, ? extends R> mapper) {
		final LinkedHashSet<R> mapped = new LinkedHashSet<>();
		// Equal results collapse into one element, so mapping {1, 2} with x -> 0 gives {0}, of
		// size 1.
		this.elements.forEach(e -> mapped.add(mapper.apply(e)));
		return new ImmutableLinkedSet<>(mapped);
	}

	@Override
	public ImmutableList<T> toList() {
		// The list follows the iteration order of the set, and an empty set gives the shared empty
		// list.
		return ImmutableArrayList.of(this.elements);
	}

	@Override
	public Set<T> toSet() {
		// The unmodifiable view itself is returned, with no copy made.
		return this.elements;
	}

	@Override
	public Collection<T> toCollection() {
		return this.elements;
	}

	@Override
	public Iterator<T> iterator() {
		return this.elements.iterator();
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || (o instanceof ImmutableLinkedSet && this.elements.equals(((ImmutableLinkedSet<?>) o).elements));
	}

	@Override
	public int hashCode() {
		return this.elements.hashCode();
	}

	@Override
	public String toString() {
		return this.elements.toString();
	}
}
