package com.selsaren.concurrent.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A lock-free queue that several threads add to and one thread consumes. The consumed nodes stay
 * linked to the following ones, so that the consumer can tell whether items came after a node.
 *
 * @param <T> the type of the items
 */
public class SingleConsumerQueue<T> implements Iterable<T> {

	/** The last consumed node, a sentinel before the first item. */
	protected volatile Node<T> head = new Node<>(null);

	/** The last added node. */
	protected final AtomicReference<Node<T>> tail = new AtomicReference<>(this.head);

	/**
	 * Adds an item at the end of the queue.
	 *
	 * @param item the item
	 */
	public void add(final T item) {
		final Node<T> node = new Node<>(item);
		final Node<T> previous = this.tail.getAndSet(node);
		previous.next = node;
	}

	/**
	 * Takes the first node of the queue. Only the consumer thread may call it.
	 *
	 * @return the first node, or {@code null} if the queue is empty
	 */
	public INode<T> poll() {
		final Node<T> next = this.head.next;
		if (next == null) {
			return null;
		}
		this.head = next;
		return next;
	}

	/**
	 * @return {@code true} if there is no item to consume
	 */
	public boolean isEmpty() {
		return this.head.next == null;
	}

	/**
	 * @return an iterator on the items not consumed yet
	 */
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			Node<T> current = SingleConsumerQueue.this.head;

			@Override
			public boolean hasNext() {
				return this.current.next != null;
			}

			@Override
			public T next() {
				final Node<T> next = this.current.next;
				if (next == null) {
					throw new NoSuchElementException();
				}
				this.current = next;
				return next.item;
			}
		};
	}

	/**
	 * A node of the queue.
	 *
	 * @param <T> the type of the item
	 */
	public interface INode<T> {

		/**
		 * @return the item of the node
		 */
		T getItem();

		/**
		 * @return the following node, or {@code null} if none was added yet
		 */
		INode<T> getNext();
	}

	/**
	 * Basic node.
	 *
	 * @param <T> the type of the item
	 */
	protected static class Node<T> implements INode<T> {

		/** The item. */
		protected final T item;

		/** The following node. */
		protected volatile Node<T> next;

		/**
		 * Constructor.
		 *
		 * @param item the item
		 */
		protected Node(final T item) {
			this.item = item;
		}

		@Override
		public T getItem() {
			return this.item;
		}

		@Override
		public INode<T> getNext() {
			return this.next;
		}
	}

}
