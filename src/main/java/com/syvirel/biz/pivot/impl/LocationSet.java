package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of locations that tells locations apart by their coordinates only, whatever their
 * implementation: two equal locations of different classes, which may have different hash codes,
 * are stored once.
 */
public class LocationSet extends AbstractSet<ILocation> {

	/** The locations, by their coordinates. */
	protected final Map<Key, ILocation> locations = new HashMap<>();

	@Override
	public boolean add(final ILocation location) {
		return locations.putIfAbsent(new Key(location), location) == null;
	}

	@Override
	public boolean contains(final Object o) {
		return o instanceof ILocation && locations.containsKey(new Key((ILocation) o));
	}

	@Override
	public boolean remove(final Object o) {
		return o instanceof ILocation && locations.remove(new Key((ILocation) o)) != null;
	}

	@Override
	public Iterator<ILocation> iterator() {
		return locations.values().iterator();
	}

	@Override
	public int size() {
		return locations.size();
	}

	@Override
	public void clear() {
		locations.clear();
	}

	/** A location hashed on its coordinates. */
	protected static final class Key {

		private final ILocation location;
		private final int hash;

		Key(final ILocation location) {
			this.location = location;
			this.hash = Arrays.deepHashCode(location.arrayCopy());
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof Key && hash == ((Key) obj).hash
					&& LocationUtil.equals(location, ((Key) obj).location);
		}

	}

}
