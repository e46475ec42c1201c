package com.selsaren.concurrent.impl;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A stack whose elements are their own nodes, with lock-free pushes.
 *
 * @param <T> the type of the elements
 */
public class ConcurrentStack<T extends ConcurrentStack.ANode<T>> {

	/** The top of the stack. */
	protected final AtomicReference<T> top = new AtomicReference<>();

	/** The number of elements. */
	protected final AtomicInteger size = new AtomicInteger();

	/**
	 * Pushes an element.
	 *
	 * @param element the element, not already in a stack
	 */
	public void push(final T element) {
		T current;
		do {
			current = this.top.get();
			element.next = current;
		} while (!this.top.compareAndSet(current, element));
		this.size.incrementAndGet();
	}

	/**
	 * Pops the top element.
	 *
	 * @return the top element, or {@code null} if the stack is empty
	 */
	public synchronized T pop() {
		T current;
		do {
			current = this.top.get();
			if (current == null) {
				return null;
			}
		} while (!this.top.compareAndSet(current, current.next));
		current.next = null;
		this.size.decrementAndGet();
		return current;
	}

	/**
	 * @return the number of elements
	 */
	public int size() {
		return this.size.get();
	}

	/**
	 * An element of a {@link ConcurrentStack}, that links to the element below it.
	 *
	 * @param <T> the type of the elements
	 */
	public abstract static class ANode<T extends ANode<T>> {

		/** The element below this one. */
		protected volatile T next;
	}

}
