package com.ixdaro.collections.impl;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A view of a collection through which elements can only be added: the additions go to the
 * underlying collection, while removals are refused.
 *
 * @param <E> the type of the elements
 */
public class AppendOnlyCollection<E> extends AbstractCollection<E> {

	/** The underlying collection */
	protected final Collection<E> underlying;

	/**
	 * Constructor
	 *
	 * @param underlying the collection the elements are added to
	 */
	public AppendOnlyCollection(final Collection<E> underlying) {
		this.underlying = underlying;
	}

	@Override
	public boolean add(final E element) {
		return this.underlying.add(element);
	}

	@Override
	public Iterator<E> iterator() {
		// A read-only iterator, so that no element can be removed through it.
		return Collections.unmodifiableCollection(this.underlying).iterator();
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public boolean contains(final Object o) {
		return this.underlying.contains(o);
	}
}
