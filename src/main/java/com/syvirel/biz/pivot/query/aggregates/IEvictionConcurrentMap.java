/*
 * A concurrent map keyed by eviction cache entries, whose values hold their key, a size and an
 * evictable flag.
 */
package com.syvirel.biz.pivot.query.aggregates;

import java.util.concurrent.ConcurrentMap;

public interface IEvictionConcurrentMap<K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>> extends ConcurrentMap<K, V> {

    interface IEvictionConcurrentMapValue<T>{
        T getKey();
        void setKey(T key);
        boolean isEvictable();
        int getSize();
    }
}
