package com.selsaren.util.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of another iterator that {@link #match(Object) match}.
 * <p>
 * The next matching element is looked up in advance, at the latest on the first call to
 * {@link #hasNext()} or {@link #next()}. Subclasses may call {@link #computeNext()} at the end of
 * their constructor, once the fields that {@link #match(Object)} reads are set.
 *
 * @param <T> the type of the elements
 */
public abstract class AFilteringIterator<T> implements Iterator<T> {

	/** The underlying iterator. */
	protected final Iterator<? extends T> underlying;

	/** The next matching element. */
	protected T next;

	/** Whether {@link #next} holds an element. */
	protected boolean hasNext;

	/** Whether the lookahead has run at least once. */
	private boolean started;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying iterator
	 */
	protected AFilteringIterator(final Iterator<? extends T> underlying) {
		this.underlying = underlying;
	}

	/**
	 * Tells whether an element is returned by this iterator.
	 *
	 * @param element the element
	 * @return {@code true} to return it
	 */
	protected abstract boolean match(T element);

	/** Looks for the next matching element. */
	protected void computeNext() {
		started = true;
		while (underlying.hasNext()) {
			final T element = underlying.next();
			if (match(element)) {
				next = element;
				hasNext = true;
				return;
			}
		}
		next = null;
		hasNext = false;
	}

	@Override
	public boolean hasNext() {
		if (!started) {
			computeNext();
		}
		return hasNext;
	}

	@Override
	public T next() {
		if (!started) {
			computeNext();
		}
		if (!hasNext) {
			throw new NoSuchElementException();
		}
		final T result = next;
		computeNext();
		return result;
	}

}
