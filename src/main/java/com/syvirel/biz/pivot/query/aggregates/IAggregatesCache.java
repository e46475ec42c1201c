/*
 * Declares a monitored cache of aggregate values of type V, looked up by keys that combine a
 * location, a measure and a cube filter. Keys are built through createCacheKey from those three
 * plus a context snapshot and an IQueryContext. Each key is also an IEvictionCacheEntry, so it
 * carries previous and next links and an entry size for an eviction list.
 */
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface IAggregatesCache<V> extends IMonitoredComponent {

    /**
     * Invalidates the cache by removing all the entries contained in it.
     */
    void invalidate();

    void invalidateTransientEntries();

    long getCacheVersion();

    int getCapacity();

    void setCapacity(int capacity);

    boolean isIncludeMode();

    Collection<String> getSelectedMeasures();

    void discard();

    CompletableFuture<Void> discardAsync();

    boolean isDiscarded();

    V getValue(IAggregatesCacheKey key);

    /**
     * Besides the key and the value, callers pass the entry size and whether the entry is
     * transient, the kind that invalidateTransientEntries clears apart from a full invalidate.
     */
    V putIfAbsent(IAggregatesCacheKey key, V newEntry, int entrySize, boolean transientEntry);

    void put(IAggregatesCacheKey key, V oldEntry, int entrySize, V newEntry);

    V remove(IAggregatesCacheKey key);

    boolean remove(IAggregatesCacheKey key, V value);

    void acquireReadLock();

    void releaseReadLock();

    IAggregatesCacheKey createCacheKey(
            ILocation location,
            IMeasureMember measure,
            ICubeFilter filter,
            IContextSnapshot contextSnapshot,
            IQueryContext queryContext);

    void populateQueryCacheContext(IQueryContext queryContext);

    /**
     * Return the current number of entries in the cache.
     *
     * @return The current number of entries in the cache.
     */
    Integer getNbOfEntries();

    void writeEntireCache(IBufferedCellSetWriterFactory cellSetWriterFactory);

    boolean shouldCacheMeasure(IMeasureMember measure);

    /**
     * Per-query state holding a version stamp for each stream and a cache version;
     * populateQueryCacheContext fills it and createCacheKey reads it.
     */
    interface IQueryContext {
        void setStamp(IStream<?> stream, long version);

        long getStamp(IStream<?> stream);

        void setCacheVersion(long cacheVersion);

        long getCacheVersion();
    }

    interface IAggregatesCacheKey extends IEvictionCache.IEvictionCacheEntry {
        ILocation getLocation();
        IMeasureMember getMeasure();
        ICubeFilter getFilter();
    }
}
