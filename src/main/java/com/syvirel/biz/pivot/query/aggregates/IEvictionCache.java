/*
 * Declares an eviction structure over entries that link to previous and next entries and carry a
 * size; entries are added, removed, marked as accessed, and evicted either by default or in a
 * requested count.
 */
package com.syvirel.biz.pivot.query.aggregates;

import java.util.List;

public interface IEvictionCache {

    boolean addNewEntry(IEvictionCacheEntry entryToAdd);
    void remove(IEvictionCacheEntry entryToRemove);

    List<IEvictionCacheEntry> evict();
    List<IEvictionCacheEntry> evict(int numberOfElementsToEvict);

    void markAccessed(IEvictionCacheEntry accessedEntry);

    int getCapacity();

    interface IEvictionCacheEntry {
        void setNextEntry(IEvictionCacheEntry next);
        IEvictionCacheEntry getNextEntry();
        void setPreviousEntry(IEvictionCacheEntry previous);
        IEvictionCacheEntry getPreviousEntry();
        int getEntrySize();
        void setEntrySize(int entrySize);
    }
}
