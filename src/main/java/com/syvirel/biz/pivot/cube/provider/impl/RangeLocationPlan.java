package com.syvirel.biz.pivot.cube.provider.impl;

import com.ixdaro.column.impl.ChunkedColumn;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.ABitmapIndex;
import com.selsaren.bitmap.impl.FastLogicalQFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.index.impl.Bits;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>
 * Implementation of a query plan that supports recycling with wildcards. This query plan implements bitmap
 * indexing, but allows to have locations with ranges.
 * </p>
 *
 */
public class RangeLocationPlan {

	private static final Logger LOGGER = Logger.getLogger(RangeLocationPlan.class.getName());

	/** This is the default size of the chunks of columns buffering the scope locations (user's input and flattened) */
	public static final int DEFAULT_CHUNK_SIZE = 256;

	/**
	 * The maximum number of locations in the index
	 */
	protected final int maxSize;

	/** Dictionary mapping location IDs (or column index) to the corresponding {@link ILocation} object. */
	protected final IWritableDictionary<ILocation> locations = new Dictionary<>();

	/**
	 * Column mapping the row identifier (aka the {@link #locations} id or column index) to the aggregates
	 * {@link ILocation} from which that has been flattened.
	 */
	protected final IColumn<IScopeLocation> scopeLocations = new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

	/**
	 * This is the bitmap index of all flattened locations
	 */
	protected final RangeLocationPlanBitmapIndex index;

	/**
	 * This is a bitmap that keeps track for each set bit of the locations with a certain number of coordinate. Each
	 * position in this list represents a number of specified coordinates, and each bitmap in this list keeps track of
	 * the locations that have this exact number of coordinates. For instance, the bitmap at
	 * <code>expressedCoordinatesIdx.get(3)</code> will give the location IDs for locations that have 3 coordinates, no
	 * more nor less.
	 * 
	 * This index is used to quickly find locations that contain less coordinates than a given an arbitrary location
	 * (typically an {@link IScopeLocation} that was added as-is by a user, and got flattened into the
	 * {@link RangeLocationPlan#scopeLocations} column.
	 */
	protected final List<QFSBitmap> expressedCoordinatesIdx = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 * @param mapping Mapping object between coordinates and levels indices. Used to determine which locations are
	 *        candidates to be retrieved based on a given {@link IScopeLocation}
	 */
	public RangeLocationPlan(final IHierarchicalMapping mapping) {
		// With Integer.MAX_VALUE as the limit, the size check in contribute can only refuse once
		// the dictionary holds Integer.MAX_VALUE locations.
		this(mapping, Integer.MAX_VALUE);
	}

	/**
	 * Constructor
	 * 
	 * @param mapping Mapping object between coordinates and levels indices. Used to determine which locations are
	 *        candidates to be retrieved based on a given {@link IScopeLocation}
	 * @param limit The maximum number of locations in the index
	 */
	public RangeLocationPlan(final IHierarchicalMapping mapping, final int limit) {
		// This overridable method runs from the constructor, so an override runs before subclass
		// fields are initialized. The index is also built before maxSize is set.
		this.index = this.createBitmapIndex(mapping);
		this.maxSize = limit;
	}

	/**
	 * Create the underlying bitmap index <br>
	 * This is meant to be overridden to implement a variant supporting more levels in an implementation specific way. If
	 * the bitmap index cannot support all of the required levels, it should throw an
	 * {@link UnsupportedOperationException} from its consturctor.
	 * 
	 * @param mapping a mapping between levels index and coordinates
	 * @return a non null instance of {@link RangeLocationPlanBitmapIndex}
	 */
	protected RangeLocationPlanBitmapIndex createBitmapIndex(final IHierarchicalMapping mapping) {
		// There is one level index per mapped coordinate. append and populateFiltersForLocation
		// read point[m] for each of them, so every point must have at least this many entries.
		return new RangeLocationPlanBitmapIndex(mapping.getCoordinateCount());
	}

	/**
	 * Determines whether a <code>scope</code> can be safely considered in the index regarding each of the coordinates to
	 * be mapped. <br>
	 * This returns <code>true</code> if <code>scope</code> expresses a value for a coordinate that actually exists in
	 * the dictionary. This can return <code>false</code> when a coordinate cannot be mapped to a level, for instance if
	 * we are to map <code>m=[axe=Desk]</code> to the level <code>ProductAxe</code> but no coordinate has been recorded
	 * to be an axe in the dictionary of that level.
	 * 
	 * @param scope a scope location
	 * @return <code>true</code> if coordinates are valid.
	 */
	protected boolean ensureMappedCoordinates(IScopeLocation scope) {
		// A scope without a point cannot be indexed, so it is rejected here rather than failing
		// later.
		int[] point = scope.getPoint();
		if (point == null) {
			return false;
		}

		IHierarchicalMapping mapping = scope.getHierarchicalMapping();

		final int[] rangeCoords = scope.getRangeCoordinates();
		final int numRangeCoords = rangeCoords.length;

		for (int i = 0; i < numRangeCoords; ++i) {
			final int m = rangeCoords[i];

			int hierarchy = mapping.getHierarchyIndex(m);
			int level = mapping.getLevelIndex(m);
			// The mapping numbers hierarchies from 1, while location coordinates are indexed from
			// 0.
			Object coord = scope.getCoordinate(hierarchy - 1, level);
			if (coord != null) {
				// On a range level a non-null coordinate must be a Collection. Any other type
				// fails this cast.
				final Collection<?> collectionCoord = (Collection<?>) coord;
				// An empty collection matches no value bitmap, so the scope is refused before it
				// reaches the index.
				if (collectionCoord.isEmpty()) {
					RangeLocationPlan.LOGGER.fine("Empty collection coordinate  for level " + mapping.getLevelInfo(m)
							+ " in location " + scope);
					return false;
				}

				final IDictionary<Object> dic = mapping.getDictionaries()[m];
				for (Object c : collectionCoord) {
					// This is the same check append makes. append throws on an unknown member,
					// whereas this returns false.
					int coordVal = dic.getPosition(c);
					if (coordVal < 0) {
						RangeLocationPlan.LOGGER.fine("Unkown coordinate " + c + " for level " + mapping.getLevelInfo(m)
								+ " in location " + scope);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Precomputes the location corresponding to the <code>"all"</code> coordinates to be stored.
	 * 
	 * @param scope an input scope location, comming from a user
	 * @return a {@link ILocation} instance where coordinates are the same as <code>scope</code> excepted for top
	 *         coordinates for which we do have a <code>"All"</code> coordinate defined for the corresponding hierarchy
	 *         (<code>"all"</code>coordinates are replaced by the actual name of the <code>"All"</code> member for these
	 *         hierarchies)
	 */
	protected ILocation cleanseLocation(IScopeLocation scope) {
		ILocation location = scope.getCleansedLocation();

		IHierarchicalMapping mapping = scope.getHierarchicalMapping();

		Object[][] arrayLocation = null;
		int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; ++h) {
			// A depth of 0 means the hierarchy is not expressed. It is replaced by the All member
			// path only when the hierarchy has one (hierarchies are numbered from 1 in the
			// mapping).
			if (location.getLevelDepth(h) == 0 && mapping.hierarchyHasAll(h + 1)) {
				// The copy is made lazily and at most once, so a location that needs no change is
				// returned as is.
				if (arrayLocation == null) {
					arrayLocation = location.arrayCopy();
				}
				arrayLocation[h] = LocationUtil.ALLMEMBER_PATH;
			}
		}

		return arrayLocation == null ? location : new Location(arrayLocation);
	}

	/**
	 * Returns false when the cap is reached or a coordinate cannot be mapped. Returns true when
	 * the location is added, or when an equal cleansed location is already known; in that case the
	 * earlier scope stays stored.
	 */
	public boolean contribute(IScopeLocation location) {
		final int prevSize = this.locations.size();
		// The cap counts distinct cleansed locations, checked before the new one is mapped.
		if (prevSize >= this.maxSize) {
			return false;
		}

		if (!this.ensureMappedCoordinates(location)) {
			return false;
		}

		/*
		 * Register the cleansed location in its dictionary; a location that is already known keeps its existing id.
		 */
		final int locId = this.locations.map(this.cleanseLocation(location));

		// A new dictionary id is always prevSize. A smaller id means an equal cleansed location
		// was contributed before.
		if (locId < prevSize) {
			// The location was matched from the dictionary, we do not add it once more for now
			return true;
		}

		// The dictionary id, the column row and the bitmap index row must stay equal. append sets
		// bit index.size, which matches locId only while every new id is followed by exactly one
		// append.
		this.scopeLocations.ensureCapacity(locId + 1);
		this.scopeLocations.write(locId, location);

		final long res = this.index.append(location);
		if (res == -1) {
			return false;
		}

		// Only the expressed-coordinate count is used. The wildcard count packed beside it is
		// ignored here.
		final int numExpressedCoords = Bits.unpack1(res);
		getOrCreateExpressedCoordinatesBitmap(numExpressedCoords).set(locId);

		return true;
	}

	/**
	 * Returns the bitmap representing the locations that covers the <code>location</code> argument.
	 * 
	 * @param location an {@link IScopeLocation} instance to find covering locations for
	 * @return a bitmap representing the <b>IDs</b> of the concerned locations
	 */
	protected QFSBitmap getCoveringLocationsBitmap(IScopeLocation location) {
		// null, not an empty bitmap, means no covering location. This covers a scope that cannot
		// be mapped as well as a location that was never contributed.
		if (!this.ensureMappedCoordinates(location)) {
			return null;
		}

		// The location's own id is needed so the filters can exclude it.
		int locId = this.locations.getPosition(this.cleanseLocation(location));
		if (locId < 0) {
			return null;
		}

		List<Filter> filters = this.index.createFiltersForLocation(location, locId);
		if (filters != null && !filters.isEmpty()) {
			List<QFSBitmap> bitmapFilters = new ArrayList<>(filters.size());

			for (Filter f : filters) {
				// A filter's count is the number of coordinates a candidate matched by value on
				// that branch. Keeping only candidates that express exactly that many overall
				// drops those that also express a coordinate the given location leaves unset.
				QFSBitmap coordsBitmap = getExpressedCoordinatesBitmap(f.numExpressed);
				if (coordsBitmap != null && !coordsBitmap.isEmpty()) {
					final QFSBitmap bitmap = f.filter.and(coordsBitmap);
					if (!bitmap.isEmpty()) {
						bitmapFilters.add(bitmap);
					}
				}
			}

			// The result is the union over all wildcard branches that kept at least one candidate.
			return FastLogicalQFSBitmap.or(bitmapFilters);
		}

		return null;
	}

	/**
	 * Retrieves all covering locations IDs for a given <code>location</code>
	 * 
	 * @param location Location for which we are to retrieve covering locations
	 * @return a {@link List} of the locations that are direct parent of <code>location</code>
	 */
	public List<? extends IScopeLocation> getCoveringLocations(IScopeLocation location) {
		QFSBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);
		if (coveringLocationsBitmap == null) {
			return Collections.emptyList();
		}

		CollectAllLocationsProcedure proc = new CollectAllLocationsProcedure(this.scopeLocations);
		coveringLocationsBitmap.forEachBit(proc);

		return proc.resultLocations;
	}

	/**
	 * Retrieves all nearest covering locations IDs for a given <code>location</code>
	 * 
	 * @param location Location for which we are to retrieve covering locations
	 * @return a {@link List} of the locations that are direct parent of <code>location</code>
	 */
	public List<? extends IScopeLocation> getNearestCoveringLocations(IScopeLocation location) {
		QFSBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);
		if (coveringLocationsBitmap == null) {
			return Collections.emptyList();
		}

		// Only the candidates with the fewest range coordinates are kept.
		CollectNearestLocationsProcedure proc = new CollectNearestLocationsProcedure(this.scopeLocations);
		coveringLocationsBitmap.forEachBit(proc);

		return proc.resultLocations;
	}

	/**
	 * Procedure collecting all locations from the column of available locations
	 */
	protected static class CollectAllLocationsProcedure implements IMatchProcedure {

		/** Retrieved locations */
		protected final List<IScopeLocation> resultLocations = new ArrayList<>();

		/**
		 * Column of available locations
		 */
		protected final IColumn<IScopeLocation> availableLocations;

		/**
		 * Constructor
		 * 
		 * @param availableLocations Column of available locations
		 */
		public CollectAllLocationsProcedure(IColumn<IScopeLocation> availableLocations) {
			this.availableLocations = availableLocations;
		}

		@Override
		public boolean match(int row) {
			this.resultLocations.add(this.availableLocations.read(row));
			return true;
		}
	}

	/**
	 * Procedure collecting all the nearest locations from the column of available locations
	 */
	protected static class CollectNearestLocationsProcedure implements IMatchProcedure {

		/** Retrieved nearest locations */
		protected final List<IScopeLocation> resultLocations = new ArrayList<>();

		/** Column of available locations */
		protected final IColumn<IScopeLocation> availableLocations;

		/** Current minimum number of range coordinates among the collected locations */
		int minWcCount = Integer.MAX_VALUE;

		/**
		 * Constructor
		 * 
		 * @param availableLocations Column of available locations
		 */
		public CollectNearestLocationsProcedure(IColumn<IScopeLocation> availableLocations) {
			this.availableLocations = availableLocations;
		}

		@Override
		public boolean match(int row) {
			IScopeLocation loc = this.availableLocations.read(row);
			// A location without range coordinates counts as 0.
			int wcCount = loc.getRangeCoordinates() != null ? loc.getRangeCoordinates().length : 0;

			// A strictly smaller count restarts the list and ties are appended. The result
			// therefore holds every candidate sharing the minimum, in visit order.
			if (wcCount < this.minWcCount) {
				this.resultLocations.clear();
				this.resultLocations.add(loc);
				this.minWcCount = wcCount;
			} else if (wcCount == this.minWcCount) {
				/*
				 * This program may return several nearest coverage locations if all of them result in the same minimum
				 * of wildcards to replace
				 */
				this.resultLocations.add(loc);
			}

			return true;
		}
	}

	/**
	 * This gets or creates the filters representing locations with <code>numExpressedCoords</code> expressed coordinates
	 * 
	 * @param numExpressedCoords The number of coordinates of the locations we are interested in
	 * @return a {@link IBitmap} whose indexes represent locations indices.
	 */
	protected IBitmap getOrCreateExpressedCoordinatesBitmap(int numExpressedCoords) {
		List<QFSBitmap> expressedCoordinatesIdx = this.expressedCoordinatesIdx;
		// Missing buckets below numExpressedCoords are filled with empty bitmaps, so
		// get(numExpressedCoords) is always valid.
		if (numExpressedCoords >= expressedCoordinatesIdx.size()) {
			for (int i = expressedCoordinatesIdx.size(); i <= numExpressedCoords; ++i) {
				expressedCoordinatesIdx.add(this.index.createBitmap());
			}
		}
		return expressedCoordinatesIdx.get(numExpressedCoords);
	}

	/**
	 * Returns the filter representing locations with <code>numExpressedCoords</code> expressed coordinates
	 * 
	 * @param numExpressedCoords The number of coordinates of the locations we are interested in
	 * @return a {@link QFSBitmap} whose indexes represent locations IDs.
	 */
	protected QFSBitmap getExpressedCoordinatesBitmap(int numExpressedCoords) {
		List<QFSBitmap> expressedCoordinatesIdx = this.expressedCoordinatesIdx;
		// No bucket means no contributed location had this many expressed coordinates. The caller
		// skips the filter on null.
		if (numExpressedCoords < expressedCoordinatesIdx.size()) {
			return expressedCoordinatesIdx.get(numExpressedCoords);
		}
		return null;
	}

	/**
	 * Implementation of a bitmap index that supports wildcards so that it can be used to retrieve overriding locations.
	 * <p>
	 * The output is a bitmap of all locations that verify a given binding.
	 * </p>
	 *
	 */
	protected class RangeLocationPlanBitmapIndex extends QFSBitmapIndex {

		/**
		 * Constructor
		 * 
		 * @param levels Number of levels
		 */
		public RangeLocationPlanBitmapIndex(int levels) {
			super(levels);
		}

		/** We create instances of {@link LevelBitmapIndexWithWildcards} to maintain one index per level */
		@Override
		protected LevelBitmapIndexWithWildcards createLevelIndex(int level) {
			return new LevelBitmapIndexWithWildcards();
		}

		/**
		 * Returns the level bitmap index that keeps track of the indexed locations specifying a given coordinate at
		 * level <code>level</code>
		 */
		protected LevelBitmapIndexWithWildcards getLevelIndex(int level) {
			// Every level index comes from createLevelIndex, which returns this type, so the cast
			// holds.
			return (LevelBitmapIndexWithWildcards) this.index[level];
		}

		/**
		 * Append a location to the current bitmap index
		 * 
		 * @param scope The {@link IScopeLocation} to append
		 * @return the number of expressed coordinates packed with the number of coordinates to replace by wildcards
		 *         (see {@link Bits#pack})
		 */
		public long append(IScopeLocation scope) {
			IHierarchicalMapping mapping = scope.getHierarchicalMapping();
			final int[] point = scope.getPoint();

			// The new row id is the current size. contribute relies on this being equal to the
			// dictionary id.
			final int idxSize = this.size;
			final int levels = this.index.length;

			int numExpressedCoords = 0;
			int numWcCoords = 0;
			for (int m = 0; m < levels; ++m) {
				final int value = point[m];
				// In a point, a value >= 0 is a dictionary position, -1 means the level is not
				// expressed and is skipped, and a value below -1 is resolved through the scope
				// coordinate.
				if (value >= 0) { // this is a standard coordinate
					final QFSBitmap bitmap = this.getOrCreateBitmap(m, value);
					bitmap.set(idxSize);
					++numExpressedCoords;
				} else if (value < -1) {
					int hierarchy = mapping.getHierarchyIndex(m);
					int level = mapping.getLevelIndex(m);
					Object coord = scope.getCoordinate(hierarchy - 1, level);
					// A null coordinate on a range level is a wildcard. It is recorded in the
					// wildcard bitmap and counted as a wildcard, not as an expressed coordinate.
					if (coord == null) {
						this.getLevelIndex(m).setWildcard(idxSize);
						++numWcCoords;
					} else {
						final Collection<?> collectionCoord = (Collection<?>) coord;
						final IDictionary<Object> dic = mapping.getDictionaries()[m];
						// The row is set in every member's value bitmap but counts as one
						// expressed coordinate. For example, {A, B} sets two bitmaps and adds 1 to
						// the count.
						for (Object c : collectionCoord) {
							int coordVal = dic.getPosition(c);
							if (coordVal >= 0) {
								QFSBitmap bitmap = this.getOrCreateBitmap(m, coordVal);
								bitmap.set(idxSize);
							} else {
								throw new IxdaRoRuntimeException(
										"Unkown coordinate " + c + " for level " + mapping.getLevelInfo(m));
							}

						}
						++numExpressedCoords;
					}
				}
			}
			++this.size;
			// For example, 3 expressed coordinates and 1 wildcard are packed together, and
			// contribute reads back 3 with Bits.unpack1.
			return Bits.pack(numExpressedCoords, numWcCoords);
		}

		/**
		 * Returns a filter for locations that cover this location but not that exact one.
		 * 
		 * @param location the reference location for which covering locations are to be retrieved
		 * @param locId the row index being matched by the location.
		 * @return a parent location filter
		 */
		public List<Filter> createFiltersForLocation(IScopeLocation location, int locId) {
			// The starting filter holds every row except locId, so a location never covers itself.
			// Its count starts at 0.
			QFSBitmap allButLocBitmap = this.createAllButOneBitmap(locId);
			Filter filter = new Filter(0, allButLocBitmap);
			List<Filter> filters = new ArrayList<>();
			filters.add(filter);
			this.populateFiltersForLocation(location, locId, filters);
			return filters;
		}

		/**
		 * Pushdown the filter to find the one covering locations.
		 * 
		 * @param location the reference location for which covering locations are to be retrieved
		 * @param locId the row index being matched by the location.
		 * @param filters the filter to apply to the index
		 */
		protected void populateFiltersForLocation(IScopeLocation location, int locId, List<Filter> filters) {
			IHierarchicalMapping mapping = location.getHierarchicalMapping();
			final int[] point = location.getPoint();

			final int numLevels = this.index.length;
			for (int m = 0; m < numLevels; ++m) {
				final int value = point[m];

				if (value >= 0) { // this is a standard coordinate
					// The count is taken before branching, so the branches added for wildcard rows
					// are not narrowed by this level's value.
					int numFilters = filters.size();
					// Find the locations that specify a wildcard at this level
					this.andWildcardFilter(this.getWildcardIndex(m), filters, numFilters);

					final QFSBitmap bitmap = getBitmap(m, value);
					// Find the locations that specify the exact same coordinate at this level
					this.andFilter(bitmap, filters, numFilters, true);
				} else if (value < -1) { // this is a shared coordinate
					int hierarchy = mapping.getHierarchyIndex(m);
					int level = mapping.getLevelIndex(m);
					Object coord = location.getCoordinate(hierarchy - 1, level);
					if (coord == null) {
						// wildcard: only consider locations that express a wildcard at this level
						this.andFilter(this.getWildcardIndex(m), filters, filters.size(), false);
					} else {
						int numFilters = filters.size();
						this.andWildcardFilter(this.getWildcardIndex(m), filters, numFilters);
						final int numWildcardFilters = filters.size() - numFilters;

						final Collection<?> collectionCoord = (Collection<?>) coord;
						final IDictionary<Object> dic = mapping.getDictionaries()[m];

						// The count is raised once per level, not once per member, to match
						// append. That is why andFilter is called with false below.
						this.increaseExpressedCoordinatesCount(filters, numFilters);
						for (Object c : collectionCoord) {
							int coordVal = dic.getPosition(c);
							if (coordVal >= 0) {
								QFSBitmap bitmap = getBitmap(m, coordVal);
								// ANDing each member's bitmap keeps only candidates whose value
								// set contains every member of the query range. An empty bitmap removes the
								// filters before the wildcard branches, so their count is taken again.
								this.andFilter(bitmap, filters, filters.size() - numWildcardFilters, false);
							} else {
								throw new IxdaRoRuntimeException(
										"Unkown coordinate " + c + " for level " + mapping.getLevelInfo(m));
							}
						}
					}
				}
			}
		}

		protected QFSBitmap createAllButOneBitmap(int bit) {
			QFSBitmap result = this.createBitmap();
			result.set(bit);
			// The complement is taken over the current row count, so every indexed row except bit
			// remains.
			result.not(this.size());
			return result;
		}

		/** ANDs the bitmap into the first numFilters filters when it is not empty */
		protected void andFilter(QFSBitmap bitmap, List<Filter> currentFilters, int numFilters,
				boolean increaseExpressedCoordinatesCount) {
			if (bitmap == null || bitmap.isEmpty()) {
				for (int i = numFilters - 1; i >= 0; --i) {
					currentFilters.remove(i);
				}
			} else {
				for (int i = 0; i < numFilters; ++i) {
					Filter f = currentFilters.get(i);
					f.filter = bitmap.and(f.filter);
					if (increaseExpressedCoordinatesCount) {
						++f.numExpressed;
					}
				}
			}
		}

		/** increase by one count values in filters */
		protected void increaseExpressedCoordinatesCount(List<Filter> currentFilters, int numFilters) {
			for (int i = 0; i < numFilters; ++i) {
				Filter f = currentFilters.get(i);
				++f.numExpressed;
			}
		}

		/** ANDs the wildcards bitmap with each of the first numFilters filters and adds the results as new filters */
		protected void andWildcardFilter(QFSBitmap wcBitmap, List<Filter> filters, int numFilters) {
			// An empty wildcard bitmap adds no branch. New filters are appended beyond numFilters,
			// so the caller's next andFilter leaves them untouched.
			if (!wcBitmap.isEmpty()) {
				for (int i = 0; i < numFilters; ++i) {
					Filter f = filters.get(i);
					filters.add(new Filter(f.numExpressed, wcBitmap.and(f.filter)));
				}
			}
		}

		/**
		 * Returns the wildcard filter for locations that do not express a coordinate on the current level
		 */
		protected QFSBitmap getWildcardIndex(int level) {
			return this.getLevelIndex(level).wildcardIndex;
		}

		/**
		 * Implementation of a bitmap inverted index which also maintains an index of locations that express no value on
		 * the level.
		 * 
		 * @see QFSBitmapIndex.LevelBitmapIndex
		 *
		 */
		protected class LevelBitmapIndexWithWildcards extends ABitmapIndex<QFSBitmap>.LevelBitmapIndex {

			private static final long serialVersionUID = 1L;

			/** Bitmap representing wildcards : locations that express no value on the current level */
			protected final QFSBitmap wildcardIndex = RangeLocationPlanBitmapIndex.this.createBitmap();

			protected LevelBitmapIndexWithWildcards() {
				super();
			}

			/** Represents a wildcard for the specified row index */
			protected void setWildcard(int i) {
				this.wildcardIndex.set(i);
			}
		}
	}

	/** This is a structure to represent a bitmap filter and a count of expressed coordinates from the query */
	protected static class Filter {
		/** The matching locations */
		protected QFSBitmap filter;
		/** The number of expression coordinate matched in the locations */
		protected int numExpressed;

		/**
		 * Constructor.
		 * 
		 * @param numExpressed The number of expression coordinate matched in the locations
		 * @param filter The matching locations
		 */
		public Filter(int numExpressed, QFSBitmap filter) {
			super();
			this.numExpressed = numExpressed;
			this.filter = filter;
		}

	}

	/**
	 * Utility method that determines if a <code>scope</code> covers a given location
	 * 
	 * @param scope The location that is assessed by this function. If null, {@link UnsupportedOperationException} is
	 *        thrown.
	 * @param toTest The location to test. If null, {@link UnsupportedOperationException} is thrown.
	 * @return <code>true</code> if <code>scope</code> covers <code>toTest</code>
	 */
	public static boolean coversScope(final IScopeLocation scope, final IScopeLocation toTest) {
		if (scope == null) {
			throw new UnsupportedOperationException("The parent location cannot be null");
		}
		if (toTest == null) {
			throw new UnsupportedOperationException("The location to test cannot be null");
		}
		IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		// Mappings are compared by identity, so locations built on different mapping instances are
		// never covering.
		if (mapping != toTest.getHierarchicalMapping()) {
			return false;
		}
		final int[] scopePoint = scope.getPoint();
		final int[] testPoint = toTest.getPoint();

		final int numCoords = mapping.getCoordinateCount();
		for (int c = 0; c < numCoords; ++c) {
			final int testCoord = testPoint[c];

			// A -1 coordinate is not expressed in toTest, so any scope coordinate covers it.
			if (testCoord != -1) {
				final int scopeCoord = scopePoint[c];
				if (scopeCoord == -1) {
					return false;
				} else if (scopeCoord >= 0) {
					if (testCoord != scopeCoord) {
						return false;
					}
				} else {
					// left test coord must be equal to the one in the tested location
					final int h = mapping.getHierarchyIndex(c) - 1;
					final int l = mapping.getLevelIndex(c);
					final Object scopeObjectCoord = scope.getCleansedLocation().getCoordinate(h, l);
					// A null scope coordinate is a wildcard and covers any value or range on this
					// level.
					if (scopeObjectCoord != null) {
						final Collection<?> scopeCollectionCoord = (Collection<?>) scopeObjectCoord;
						final Object testObjectCoord = toTest.getCleansedLocation().getCoordinate(h, l);
						if (testObjectCoord == null) {
							return false;
						}
						if (testObjectCoord instanceof Collection<?>) {
							final Collection<?> testCollectionCoord = (Collection<?>) testObjectCoord;
							// A subset test is used, so an empty test collection is covered. The
							// identity check avoids running containsAll on the same instance.
							if (!(scopeCollectionCoord == testCollectionCoord
									|| scopeCollectionCoord.containsAll(testCollectionCoord))) {
								return false;
							}
						} else if (!scopeCollectionCoord.contains(testObjectCoord)) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

}
