package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;
import com.syvirel.biz.pivot.query.aggregates.IEvictionConcurrentMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * A ConcurrentHashMap with Eviction given the previous on access values.
 */
public class EvictionConcurrentMap<K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>> extends
		ConcurrentHashMap<K, V> implements IEvictionConcurrentMap<K, V> {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The eviction cache used to evict values
	 */
	protected final IEvictionCache evictionCache;

	/**
	 * Capacity 10000 drains accesses every 1024 and evicts 2000 size units per round. Capacity 3
	 * drains every 3 and evicts 1, because 0.6 truncates to 0 and is raised to 1.
	 */
	public EvictionConcurrentMap(int maximumCapacity) {
		evictionCache = new LRUEvictionCache(
				maximumCapacity,
				// number of accesses required before drain
				Math.min(maximumCapacity, 1024),
				// number of elements to evict at a time when not enough space
				Math.max(1, (int) (maximumCapacity * .20)));
	}

	@Override
	public V get(Object key) {
		final V value = super.get(key);
		if (value != null) {
			// The entry has been accessed
			cacheKey(value, false);
		}
		return value;
	}

	@Override
	public V put(K key, V value) {
		// The eviction cache counts capacity in entry sizes. The size is therefore set on the key
		// before the mapping becomes visible.
		key.setEntrySize(value.getSize());
		final V oldValue = super.put(key, value);
		final boolean isNewKey;
		// A replaced value takes over the old key object, which carries the eviction links. It
		// counts as new only if the old value was not evictable and so never entered the cache.
		if (oldValue != null && oldValue.getKey() != null) {
			value.setKey(oldValue.getKey());
			isNewKey = !oldValue.isEvictable();
		} else {
			isNewKey = true;
		}
		cacheKey(value, isNewKey);
		return oldValue;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		key.setEntrySize(value.getSize());
		final V oldValue = super.putIfAbsent(key, value);
		if (oldValue == null) {
			cacheKey(value, true);
		} else {
			// There was a mapping for the key
			cacheKey(oldValue, !oldValue.isEvictable());
		}
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Not supported, so every insert goes through a method that records it in the eviction
		// cache.
		throw new UnsupportedOperationException();
	}

	@Override
	public V remove(Object key) {
		final V oldValue = super.remove(key);
		if (oldValue != null) {
			removeKey(oldValue);
		}
		return oldValue;
	}

	@Override
	public boolean remove(Object key, Object value) {
		// Read first so the removed value can be unlinked from the eviction cache. If the mapping
		// changed between this read and the removal, the checks below throw.
		final V oldValue = super.get(key);
		final boolean removed = super.remove(key, value);
		if (removed) {
			if (oldValue == null) {
				throw new IxdaRoRuntimeException(
						"The mapping has been removed for (" + key + ", " + value + ") but the previous value could not be retrieved");
			}
			if (!oldValue.equals(value)) {
				throw new IxdaRoRuntimeException(
						"The mapping has been removed for (" + key + ", " + value + ") but the previous value does not match the removed one");
			}
			removeKey(oldValue);
		}
		return removed;
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		final boolean replaced = super.replace(key, oldValue, newValue);
		if (replaced) {
			final boolean isNewKey;
			if (oldValue != null && oldValue.getKey() != null) {
				newValue.setKey(oldValue.getKey());
				isNewKey = !oldValue.isEvictable();
			} else {
				isNewKey = true;
			}
			cacheKey(newValue, isNewKey);
		}
		return replaced;
	}

	@Override
	public V replace(K key, V value) {
		final V oldValue = super.replace(key, value);
		if (oldValue != null) {
			final boolean isNewKey;
			if (oldValue.getKey() != null) {
				value.setKey(oldValue.getKey());
				isNewKey = !oldValue.isEvictable();
			} else {
				isNewKey = true;
			}
			cacheKey(value, isNewKey);
		}
		return oldValue;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Cannot clear this map");
	}

	/**
	 * Marks the given value as accessed in the eviction cache.
	 *
	 * @param value the value to cache
	 * @param isNewKey true if this key has been accessed for the first time
	 */
	protected void cacheKey(V value, final boolean isNewKey) {
		// Non-evictable values never enter the eviction cache and never count towards capacity.
		if (!value.isEvictable()) {
			// This value will never be removed
			return;
		}
		final K key = value.getKey();
		if (!isNewKey) {
			evictionCache.markAccessed(key);
		} else {
			// Evicts batches until the new entry fits. Evicted mappings are dropped from the map.
			// A missing mapping means the map and the cache disagree.
			while (!evictionCache.addNewEntry(key)) {
				final List<IEvictionCache.IEvictionCacheEntry> evictedEntries = evictionCache.evict();
				if (evictedEntries != null) {
					for (IEvictionCache.IEvictionCacheEntry evictedEntry : evictedEntries) {
						Object oldValue = removeAfterEviction(evictedEntry);
						if (oldValue == null) {
							throw new IxdaRoRuntimeException("No values in the map for " + evictedEntry);
						}
					}
				}
			}
		}
	}

	/**
	 * Executes a logic when the mapping is removed from the map. Removes the key from the eviction cache.
	 *
	 * @param value the removed value
	 */
	protected void removeKey(V value) {
		if (!value.isEvictable()) {
			// This value is not stored in the eviction cache
			return;
		}
		evictionCache.remove(value.getKey());
	}

	/**
	 * Remove a mapping from this map without altering the eviction cache.
	 *
	 * @param key the key of the evicted mapping
	 * @return the previous value for this key
	 */
	protected V removeAfterEviction(Object key) {
		// Bypasses the overridden remove, so an entry already unlinked by evict is not unlinked a
		// second time.
		return super.remove(key);
	}
}
