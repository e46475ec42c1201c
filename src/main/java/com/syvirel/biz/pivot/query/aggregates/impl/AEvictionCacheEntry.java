package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;

/**
 * Abstract class of Entry with an empty entry size buy optional.
 *
 *
 */
public abstract class AEvictionCacheEntry implements IEvictionCache.IEvictionCacheEntry {

	/** The Entry's predecessor */
	protected IEvictionCache.IEvictionCacheEntry previousEntry;

	/** The Entry's successor */
	protected IEvictionCache.IEvictionCacheEntry nextEntry;

	@Override
	public IEvictionCache.IEvictionCacheEntry getPreviousEntry() {
		return previousEntry;
	}

	@Override
	public void setPreviousEntry(IEvictionCache.IEvictionCacheEntry previousEntry) {
		this.previousEntry = previousEntry;
	}

	@Override
	public IEvictionCache.IEvictionCacheEntry getNextEntry() {
		return nextEntry;
	}

	@Override
	public void setNextEntry(IEvictionCache.IEvictionCacheEntry nextEntry) {
		this.nextEntry = nextEntry;
	}

	/**
	 * A size of 0 means the entry reports no footprint. The setter below discards its argument, so
	 * override both if sizes matter.
	 */
	@Override
	public int getEntrySize() {
		// not needed by default.
		// You could always override with your own calculation using reflection
		return 0;
	}

	@Override
	public void setEntrySize(int size) {
		// not needed by default.
	}

}
