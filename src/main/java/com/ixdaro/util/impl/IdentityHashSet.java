package com.ixdaro.util.impl;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link Set} that compares its elements by identity ({@code ==}) instead of
 * {@link Object#equals(Object)}. It is not thread-safe.
 *
 * @param <E> the type of the elements
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements */
	protected final Set<E> elements;

	/**
	 * Constructor
	 *
	 * @param expectedMaxSize the expected maximum number of elements
	 */
	protected IdentityHashSet(final int expectedMaxSize) {
		this.elements = Collections.newSetFromMap(new IdentityHashMap<>(expectedMaxSize));
	}

	/**
	 * @param <E> the type of the elements
	 * @return a new empty set
	 */
	public static <E> IdentityHashSet<E> create() {
		return new IdentityHashSet<>(32);
	}

	/**
	 * @param expectedMaxSize the expected maximum number of elements
	 * @param <E> the type of the elements
	 * @return a new empty set
	 */
	public static <E> IdentityHashSet<E> create(final int expectedMaxSize) {
		return new IdentityHashSet<>(expectedMaxSize);
	}

	@Override
	public boolean add(final E element) {
		return this.elements.add(element);
	}

	@Override
	public boolean remove(final Object element) {
		return this.elements.remove(element);
	}

	@Override
	public boolean contains(final Object element) {
		return this.elements.contains(element);
	}

	@Override
	public void clear() {
		this.elements.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return this.elements.iterator();
	}

	@Override
	public int size() {
		return this.elements.size();
	}
}
