package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Eviction cache that evicts the least recently accessed elements first.
 */
public class LRUEvictionCache implements IEvictionCache {

	/**
	 * Marker linked to the entries removed from the eviction cache
	 */
	protected static final IEvictionCacheEntry NULL_ENTRY = new NullEvictionCacheEntry();

	/**
	 * The maximum number of elements to store in this cache
	 */
	protected final int capacity;

	/**
	 * The current number of elements stored in this cache
	 */
	protected final AtomicInteger numElements;

	/**
	 * The default number of elements to evict
	 */
	protected final int defaultNumToEvict;

	/**
	 * The permanent head of the eviction queue
	 */
	protected final IEvictionCacheEntry evictionHead;

	/**
	 * The queue containing the keys recently accessed
	 */
	protected final ConcurrentLinkedQueue<IEvictionCacheEntry> recentAccessQueue =
			new ConcurrentLinkedQueue<IEvictionCacheEntry>();

	/**
	 * The size of the queue containing the keys recently accessed
	 */
	protected final AtomicInteger accessQueueSize = new AtomicInteger(0);

	/**
	 * The number of elements to add to the access queue before draining it
	 */
	protected final int accessQueueThreshold;

	/**
	 * Constructor.
	 *
	 * @param capacity the maximum number of elements to store
	 * @param accessQueueThreshold the number of elements to add before draining the queue
	 * @param defaultNumToEvict the default number of elements to evict
	 */
	public LRUEvictionCache(int capacity, int accessQueueThreshold, int defaultNumToEvict) {
		this.accessQueueThreshold = accessQueueThreshold;
		// The head is the sentinel of a circular doubly linked list. head.next is the least
		// recently accessed entry and head.previous the most recent one. An empty list links the
		// head to itself.
		evictionHead = new HeadEvictionCacheEntry();
		this.capacity = capacity;
		this.numElements = new AtomicInteger(0);
		this.defaultNumToEvict = defaultNumToEvict;
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public boolean addNewEntry(IEvictionCacheEntry entry) {
		// Null links mark a never-linked entry, so addToEvictionTail treats it as a first access.
		// This also clears a NULL_ENTRY mark left by an earlier removal.
		entry.setNextEntry(null);
		entry.setPreviousEntry(null);

		int entrySize = entry.getEntrySize();
		// The size is reserved first and rolled back on overflow, so concurrent adders cannot
		// exceed capacity together. With capacity 100, 95 used and size 10, the total reaches 105,
		// so 10 is subtracted back and false is returned.
		if (numElements.addAndGet(entrySize) <= capacity) {
			// The new entry can be added to the cache
			markAccessed(entry);
			return true;
		} else {
			numElements.addAndGet(-entrySize);
			return false;
		}
	}

	@Override
	public synchronized List<IEvictionCacheEntry> evict() {
		return evict(defaultNumToEvict);
	}

	@Override
	public synchronized List<IEvictionCacheEntry> evict(int numToEvict) {
		drainQueue();
		List<IEvictionCacheEntry> evictedList = new ArrayList<IEvictionCacheEntry>(numToEvict);
		IEvictionCacheEntry evictedElement = null;
		IEvictionCacheEntry nextElement = evictionHead.getNextEntry();
		int numElementsEvicted = 0;
		// numToEvict is a budget in size units, and the last entry may overshoot it. Reaching the
		// head means the list is empty.
		while (numElementsEvicted < numToEvict && nextElement != evictionHead) {
			// Note: numToEvict is usually very small and recentAccessQueue is already
			// empty so it should be counter-productive to parallelize this
			evictedElement = nextElement;
			nextElement = evictedElement.getNextEntry();
			numElementsEvicted += evictedElement.getEntrySize();

			evictedList.add(evictedElement);
			markRemoved(evictedElement);
		}
		// Links the head to the first surviving entry, or to itself when everything was evicted.
		evictionHead.setNextEntry(nextElement);
		nextElement.setPreviousEntry(evictionHead);
		numElements.addAndGet(-numElementsEvicted);
		return evictedList;
	}

	@Override
	public void markAccessed(IEvictionCacheEntry entry) {
		// Accesses are queued without locking and applied in bulk under the lock once more than
		// the threshold are pending.
		recentAccessQueue.add(entry);

		if (accessQueueSize.incrementAndGet() > accessQueueThreshold) {
			drainQueue();
		}
	}

	@Override
	public synchronized void remove(IEvictionCacheEntry entry) {
		// Drain recentAccessQueue to make sure the entry to remove is not
		// re-added to the eviction tail
		drainQueue();

		entry.getPreviousEntry().setNextEntry(entry.getNextEntry());
		entry.getNextEntry().setPreviousEntry(entry.getPreviousEntry());
		// The removed mark makes drainQueue skip any access to this entry that is still queued.
		markRemoved(entry);
		numElements.addAndGet(-entry.getEntrySize());
	}

	/**
	 * Moves the last accessed entry to the eviction tail of the eviction cache
	 */
	protected synchronized void drainQueue() {
		IEvictionCacheEntry e;
		int drained = 0;

		while ((e = recentAccessQueue.poll()) != null) {
			// Queued accesses to removed or evicted entries are dropped, so those entries are not
			// relinked.
			if (!isMarkRemoved(e)) {
				// The entry has not been removed from the eviction cache
				addToEvictionTail(e);
				drained++;
			}
		}
		accessQueueSize.addAndGet(-drained);
	}

	/**
	 * Add the given entry to the eviction tail of the cache
	 * @param e the accessed entry
	 */
	protected void addToEvictionTail(IEvictionCacheEntry e) {
		// The entry is already the most recent one.
		if (e.getNextEntry() == evictionHead) {
			// The entry is already at the eviction tail
			return;
		}
		if (e.getNextEntry() != null) {
			// It already has a linked entry
			// Remove the entry from the queue
			e.getPreviousEntry().setNextEntry(e.getNextEntry());
			e.getNextEntry().setPreviousEntry(e.getPreviousEntry());
		} // else it is a first access
		// Inserts just before the head, which is the most recently accessed end.
		evictionHead.getPreviousEntry().setNextEntry(e);
		e.setPreviousEntry(evictionHead.getPreviousEntry());
		e.setNextEntry(evictionHead);
		evictionHead.setPreviousEntry(e);
	}

	/**
	 * Marks the given entry as removed
	 * @param entry the removed entry
	 */
	protected void markRemoved(IEvictionCacheEntry entry) {
		// The links point to NULL_ENTRY rather than null, so a removed entry is told apart from a
		// never-linked one.
		entry.setNextEntry(NULL_ENTRY);
		entry.setPreviousEntry(NULL_ENTRY);
	}

	protected boolean isMarkRemoved(IEvictionCacheEntry entry) {
		return entry.getNextEntry() == NULL_ENTRY || entry.getPreviousEntry() == NULL_ENTRY;
	}

	public static class HeadEvictionCacheEntry extends AEvictionCacheEntry {
		public HeadEvictionCacheEntry() {
			super();
			// Self-links keep the empty list circular, so traversals stop at the head.
			this.previousEntry = this;
			this.nextEntry = this;
		}
	};

	/**
	 * Defines an eviction cache entry which is currently not in the eviction cache
	 */
	public static class NullEvictionCacheEntry extends AEvictionCacheEntry {
	}
}
