package com.selsaren.trove.impl;

import gnu.trove.impl.sync.TSynchronizedIntObjectMap;
import gnu.trove.map.TIntObjectMap;

/**
 * A thread-safe view of a {@link TIntObjectMap}: each call is synchronized on this view.
 *
 * @param <V> the type of the values
 */
public class QSynchronizedIntObjectMap<V> extends TSynchronizedIntObjectMap<V> {

	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	protected final TIntObjectMap<V> underlying;

	/**
	 * Constructor.
	 *
	 * @param map the wrapped map, only accessed through this view afterwards
	 */
	public QSynchronizedIntObjectMap(final TIntObjectMap<V> map) {
		super(map);
		this.underlying = map;
	}

	/**
	 * Returns the wrapped map, for use once concurrent accesses are over.
	 *
	 * @return the wrapped map
	 */
	public TIntObjectMap<V> getUnderlying() {
		return underlying;
	}

}
