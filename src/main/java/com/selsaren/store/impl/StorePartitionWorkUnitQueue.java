package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.IStorePartitionWorkUnit.WorkType;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CountedCompleter;

/**
 * Queue to hold all the work units (add / remove records) required to update a {@link StorePartitionTransaction}.
 */
public class StorePartitionWorkUnitQueue {

	/** The maximum number of rows that can be contained in a provided work unit. */
	protected final int batchSize;

	/** The last added unit. Starts as null. */
	protected volatile Node head;

	/**
	 * A single iterator instance is reused by every drain, so draining calls must not overlap.
	 */
	protected final StorePartitionWorkUnitIterator iterator;

	/** {@link #head} field offset. */
	protected static final long HEAD_OFFSET = UnsafeUtil.getFieldOffset(StorePartitionWorkUnitQueue.class, "head");

	/**
	 * Constructor.
	 *
	 * @param workUnitSize maximum number of records a work unit is allowed to contain before being forcefully sealed.
	 */
	public StorePartitionWorkUnitQueue(int workUnitSize) {
		this.batchSize = workUnitSize;
		this.iterator = new StorePartitionWorkUnitIterator();
	}

	protected static boolean compareAndSetHead(StorePartitionWorkUnitQueue instance, Node expect, Node update) {
		return UnsafeUtil.compareAndSwapObject(instance, HEAD_OFFSET, expect, update);
	}

	/**
	 * Offers a record to be added.
	 *
	 * @param record the record to be added
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean add(IRecordReader record) {
		return offer(record, WorkType.Add);
	}

	/**
	 * Offers a record to be removed.
	 *
	 * @param record the record to be removed
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean remove(IRecordReader record) {
		return offer(record, WorkType.Remove);
	}

	/**
	 * Offers a query to remove all candidates.
	 *
	 * @param query condition for the records to remove
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean removeWhere(ICompiledQuery query) {
		return offer(query, WorkType.RemoveWhere);
	}

	/**
	 * Offers a query to update all candidates.
	 *
	 * @param updateWhereExecutionInfo info required to execute the update where
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		return offer(updateWhereExecutionInfo, WorkType.UpdateWhere);
	}

	/**
	 * Offers a target version for a revert.
	 *
	 * @param targetVersion the version we want to revert to
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean revertToVersion(IStorePartitionVersion targetVersion) {
		// A null target is encoded as an empty Optional rather than passed as null.
		return offer(targetVersion == null ? Optional.empty() : Optional.of(targetVersion.getRecords()), WorkType.RevertToVersion);
	}

	/**
	 * Adds a unit that notifies the provided completer.
	 *
	 * @param completer the completer to notify
	 *
	 * @return true if a new unit was created during the addition
	 */
	public boolean notifies(CountedCompleter<?> completer) {
		assert completer != null;
		return offer(completer, WorkType.Notifies);
	}

	/**
	 * Adds a unit to be processed, splitting the work into as many units as required.
	 *
	 * @param data the object to be processes by a work unit of the same {@link WorkType}
	 * @param workType the type of work required
	 *
	 * @return <code>true</code> if the previous head unit was sealed and a new unit added in front of it,
	 * <code>false</code> otherwise
	 */
	protected boolean offer(final Object data, final WorkType workType) {
		// Lock-free push: the head is the newest unit, and each node's next points to an older
		// one. A failed CAS means another thread changed the head, so the loop re-reads and
		// retries. Nothing is pushed when the current head unit accepts the data.
		while (true) {
			final Node currentHead = this.head;

			if (currentHead == null) {
				final Node newHead = createNewNode(data, workType, null);
				if (compareAndSetHead(this, null, newHead)) {
					// Creating the very first node seals nothing, so this reports false even
					// though a unit was created.
					return false;
				}
			} else if (currentHead.unit.consume(data, workType)) {
				return false;
			} else {
				final Node newHead = createNewNode(data, workType, currentHead);

				if (compareAndSetHead(this, currentHead, newHead)) {
					// Only mark as read only AFTER we have added the new unit to avoid a state where there is no unit
					currentHead.unit.markReadOnly();
					return true;
				}
			}
		}
	}

	/**
	 * Process all the work units available at the time of calling this method using the provided parameter and immediately
	 * remove them from the pool. If no work unit is available, calling this method has no effect.
	 *
	 * @param consumer object that will process all the found work units
	 */
	public void consume(IWorkUnitConsumer consumer) {
		// Draining detaches the units first. If the second process call, the one carrying the
		// error, throws, the remaining drained units are never processed.
		final Iterator<IStorePartitionWorkUnit> it = drain();
		while (it.hasNext()) {
			IStorePartitionWorkUnit unit = it.next();
			try {
				consumer.process(unit, null);
			} catch (Throwable t) {
				consumer.process(unit, t);
			}
		}
	}

	/**
	 * Retrieves all the currently available work units and clears the current list. As work units are added chronologically,
	 * an arbitrary number of processed units might still be in the queue when this method returns.
	 *
	 * @return the read only work units
	 */
	protected Iterator<IStorePartitionWorkUnit> drain() {
		// Only sealed units are handed out. If the head is sealed, the whole chain is detached. If
		// not, the head is replaced by a copy without next, so the open unit keeps receiving data
		// while the older sealed nodes are taken.
		Node h;
		while (true) {
			h = this.head;
			if (h == null) {
				// Queue is empty
				return Collections.emptyIterator();
			} else {
				if (h.unit.isReadOnly()) {
					if (!compareAndSetHead(this, h, null)) {
						// While we were reading, a new node was added, restart
						continue;
					}
					return iterator.recycle(h);
				} else {
					// A lone open unit means nothing is sealed yet.
					if (h.next == null) {
						return Collections.emptyIterator();
					}
					if (compareAndSetHead(this, h, new Node(h.unit, null))) {
						// Break out because 'h.next' will be read only for sure as we added a new work unit at the head
						break;
					}
				}
			}
		}

		// h.next might not be ready yet, wait for its status to be read only
		Node next = h.next;

		// The writer that pushed the current head seals the previous one only after its CAS, so
		// the old node can briefly still be open.
		while (!next.unit.isReadOnly()) {
			Thread.yield();
		}

		return iterator.recycle(next);
	}

	/**
	 * Iterator to be reused to read the work units in the Store's queue.
	 */
	protected static class StorePartitionWorkUnitIterator implements Iterator<IStorePartitionWorkUnit> {

		protected Node nextToReturn;

		/**
		 * Resets the iterator to start from the provided node.
		 *
		 * @param tail the node from witch the iteration has to start
		 *
		 * @return this
		 */
		public Iterator<IStorePartitionWorkUnit> recycle(Node tail) {
			// The chain runs newest to oldest. This pass links each node to the newer one through
			// prev, waiting for each to be sealed, and ends on the oldest. Iteration therefore
			// returns units in the order they were added.
			Node n = tail;
			Node previous = null;

			while (true) {
				if (!n.unit.isReadOnly()) {
					// Wait for the node to be read only
					Thread.yield();
				} else {
					// Each node is recycled at most once, because draining always detaches it from
					// the queue.
					assert n.prev == null : "The previous node should only be set once";
					if (previous != null) {
						n.prev = previous;
					}
					previous = n;
					n = n.next;
					if (n == null) {
						break;
					}
				}
			}

			this.nextToReturn = previous;
			return this;
		}

		@Override
		public boolean hasNext() {
			return nextToReturn != null;
		}

		@Override
		public IStorePartitionWorkUnit next() {
			final Node next = nextToReturn;
			if (next == null) {
				throw new NoSuchElementException();
			}

			// prev points toward newer nodes, and the newest node has none, which ends the
			// iteration.
			nextToReturn = nextToReturn.prev;
			return next.unit;
		}
	}

	/** Consumer called on each work unit of the queue to process it. */
	protected interface IWorkUnitConsumer {

		/**
		 * Processes a work unit.
		 *
		 * @param entry the work unit to process
		 * @param error potential error or <code>null</code> if none
		 */
		void process(IStorePartitionWorkUnit entry, Throwable error);

	}

	/**
	 * Manually mark the current head of this queue as being read-only.
	 * It will end the work unit being built, and none of the elements pushed onto this queue will be part of it,
	 * but in the next one.
	 * If {@code null} is returned, it means that:
	 *   - There is already a read only unit at the head,
	 *   - The queue is empty.
	 *
	 * @return {@link IStorePartitionWorkUnit} the unit that has been marked as readonly.
	 */
	public IStorePartitionWorkUnit markHeadAsReadOnly() {
		Node currentHead;
		Node newHead;
		do {
			currentHead = this.head;
			if (currentHead == null) {
				// Queue is empty
				return null;
			} else {
				// A Noop never fits into a unit that can still accept data. A true result here
				// means the head is already sealed.
				if (currentHead.unit.consume(null, WorkType.Noop)) {
					// Current head is already read-only
					return null;
				}
			}

			// Pushing an empty Noop unit closes the current head so later offers start a new unit.
			// It must be sealed only after the CAS succeeds.
			newHead = createNewNode(null, WorkType.Noop, currentHead);
		} while (!compareAndSetHead(this, currentHead, newHead));

		// A new item has been added to the head of the queue, meaning that we can consider it as read-only.
		currentHead.unit.markReadOnly();
		return currentHead.unit;
	}

	/**
	 * Returns the number of work units contained in this queue at the time of calling this method.
	 *
	 * @return the number of work units in the queue
	 */
	public int size() {
		Node h = this.head;
		if (h == null) {
			return 0;
		} else {
			// The open head is not counted. Every node below it is sealed or about to be, so each
			// counts as one.
			int count = h.unit.isReadOnly() ? 1 : 0;
			Node n = h;
			while ((n = n.next) != null) {
				++count;
			}
			return count;
		}
	}

	/**
	 * Create a new {@link Node} using the provided data and work type.
	 *
	 * @param data the data required to create and fill up the unit
	 * @param workType the type of {@link IStorePartitionWorkUnit} to build
	 * @param next the next node (starting from the head)
	 *
	 * @return the build node
	 */
	protected Node createNewNode(Object data, WorkType workType, Node next) {
		final IStorePartitionWorkUnit unit = createUnit(workType);
		// The first item is consumed into the fresh unit before the node is published, so a new
		// node is never empty.
		unit.consume(data, workType);
		return new Node(unit, next);
	}

	/**
	 * Clears the queue and its elements.
	 */
	public void clear() {
		// Drops all pending units without processing them. The loop retries only when a concurrent
		// push moved the head.
		Node h;
		do {
			h = this.head;
		} while (h != null && !compareAndSetHead(this, h, null)); // Volontarily empty
	}

	/**
	 * @return <code>true</code> if this queue has any work (either finished or unfinished), <code>false</code> if it
	 * does not (totally empty)
	 */
	public boolean hasWork() {
		Node h = this.head;

		if (h == null) {
			return false;
		} else {
			// The current head is in a read-only state OR there is already another node that will be
			// read-only (ie we just added a new one)
			return h.unit.isReadOnly() || h.next != null;
		}
	}

	/**
	 * Creates a new unit given a {@link WorkType}.
	 *
	 * @param type type of unit to instantiate / create
	 *
	 * @return a new (empty) unit of the required type
	 */
	protected IStorePartitionWorkUnit createUnit(WorkType type) {
		switch (type) {
			case Add:
				return new StorePartitionRecordAddUnit(this.batchSize);
			case Remove:
				return new StorePartitionRecordRemoveUnit(this.batchSize);
			case RemoveWhere:
				return new StorePartitionRemoveWhereUnit(this.batchSize);
			case UpdateWhere:
				return new StorePartitionUpdateWhereUnit();
			case RevertToVersion:
				return new StorePartitionRevertToVersionUnit();
			case Notifies:
				return new StorePartitionNotifyingUnit();
			case Noop:
				// Noop units share one instance. Every Noop node holds the same object.
				return NoopUnit.INSTANCE;
			default:
				throw new IllegalArgumentException("Unexpected type " + type);
		}
	}

	/**
	 * prev is the only mutable field. It is set once during draining to allow oldest-first
	 * iteration, while next stays fixed from construction.
	 */
	protected static class Node {

		/** Holds the actual unit. */
		protected final IStorePartitionWorkUnit unit;

		/** The next node in the queue. */
		protected final Node next;

		/** The previous node in the queue. */
		protected Node prev;

		/**
		 * Constructor.
		 *
		 * @param unit the unit held by the node
		 * @param next the next node in the queue
		 */
		public Node(IStorePartitionWorkUnit unit, Node next) {
			this.unit = unit;
			this.next = next;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("Node [");
			sb.append("unit=").append(this.unit);
			sb.append(']');
			return sb.toString();
		}
	}
}
