package com.ixdaro.util.impl;

import com.ixdaro.util.IUsageTracker;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe {@link IUsageTracker} which compares its items by identity.
 *
 * @param <T> the type of the items
 */
public class ConcurrentIdentityUsageTracker<T> implements IUsageTracker<T> {

	/** The usage of a tracked item */
	private static final class Usage {
		/** Whether the item is still registered */
		boolean registered;
		/** The number of current users */
		int users;
	}

	/** The usage of each tracked item, guarded by itself */
	private final Map<T, Usage> usages = new IdentityHashMap<>();

	@Override
	public void register(final T item) {
		synchronized (this.usages) {
			this.usages.computeIfAbsent(item, k -> new Usage()).registered = true;
		}
	}

	@Override
	public void deregister(final T item) {
		synchronized (this.usages) {
			final Usage usage = this.usages.get(item);
			if (usage != null) {
				usage.registered = false;
				if (usage.users == 0) {
					this.usages.remove(item);
				}
			}
		}
	}

	@Override
	public void acquire(final T item) {
		synchronized (this.usages) {
			getUsage(item).users++;
		}
	}

	@Override
	public void release(final T item) {
		synchronized (this.usages) {
			final Usage usage = getUsage(item);
			if (usage.users == 0) {
				throw new IllegalArgumentException("Released more often than acquired: " + item);
			}
			if (--usage.users == 0 && !usage.registered) {
				this.usages.remove(item);
			}
		}
	}

	private Usage getUsage(final T item) {
		final Usage usage = this.usages.get(item);
		if (usage == null) {
			throw new IllegalArgumentException("Not tracked: " + item);
		}
		return usage;
	}

	@Override
	public boolean isTracking(final Object item) {
		synchronized (this.usages) {
			return this.usages.containsKey(item);
		}
	}

	@Override
	public Set<T> getTrackedItems() {
		synchronized (this.usages) {
			final Set<T> items = IdentityHashSet.create(this.usages.size());
			items.addAll(this.usages.keySet());
			return items;
		}
	}
}
