package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;
import com.syvirel.biz.pivot.query.aggregates.IEvictionConcurrentMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Eviction concurrent map which only stores the values that are not associated to a key.
 * Other values are not stored: the existing mapping is returned or removed instead.
 *
 */
public class NoStorageConcurrentMap<K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>> 
	extends ConcurrentHashMap<K, V> 
	implements IEvictionConcurrentMap<K, V> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	@Override
	public V putIfAbsent(K key, V value) {
		// A rejected value is not inserted. The current mapping, or null, is returned.
		if (this.acceptValue(value)) {
			return super.putIfAbsent(key, value);
		} else {
			return super.get(key);
		}
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		if (this.acceptValue(newValue)) {
			return super.replace(key, oldValue, newValue);
		} else {
			// A rejected replacement removes the entry, but only if it still maps to oldValue.
			return super.remove(key, oldValue);
		}
	}

	@Override
	public V replace(K key, V value) {
		if (this.acceptValue(value)) { 
			return super.replace(key, value);
		} else{ 
			return super.remove(key);
		}
	}

	@Override
	public V put(K key, V value) {
		if (this.acceptValue(value)) {
			return super.put(key, value);
		} else {
			// A rejected value removes any existing mapping and returns it.
			return super.remove(key);
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** Only values that are not associated to a key are stored */
	protected boolean acceptValue(V value) {
		// Only values whose key is null are stored. A null value fails on getKey.
		return value.getKey() == null;
	}
}
