package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IEvictionConcurrentMap;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.ITransientCachedAggregates;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TObjectLongProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * 
 * {@link IAggregatesCache} implementation
 * 
 * @param <V>
 *            the value stored in the cache
 * 
 */
public class AggregatesCache<V> implements IAggregatesCache<V> {
	
	/** logger */
	protected static final Logger LOGGER = Logger.getLogger(AggregatesCache.class.getName());

	/** cached data */
	protected ConcurrentMap<IAggregatesCacheKey, CacheValue> aggregatesMap;

	/**
	 * version of the cache (ie: the number of invalidation).<br>
	 * Note: this variable is guarded by {@link #cacheLock}
	 */
	protected volatile long version = 0;

	/** capacity of the cache */
	protected final AtomicInteger cacheCapacity;

	/** lock */
	protected final ReadWriteLock cacheLock;
	
	/** Map of measure name-to-stream dependencies */
	protected final Map<String, Set<IStream<?>>> measureToStreams;

	/** Set of selected measures for caching */
	protected final Set<String> selectedMeasures;

	/** Set of selected measures include/exclude mode */
	protected final boolean include;

	/** Update stampers */
	protected final Map<IStream<?>, StampingStreamListener> streamStampers;

	/**
	 * Cache statistics if enabled.
	 */
	protected final AggregatesCacheStatistics statistics;

	/**
	 * Constructor
	 * 
	 * @param availablePivotMeasures
	 *            The list of measures in the pivot.
	 * @param continuousHandlerMap
	 *            The mapping <measure name, Continuous query with a new
	 *            cellSet> to get the stream register for each measure
	 * @param streamKeyMap
	 *            The mapping stream key -> stream
	 * @param cacheDescription
	 *            the description of the cache
	 * @param cacheStatistics
	 *            The cache statistics to use, if any
	 * 
	 */
	public AggregatesCache(Collection<? extends IMeasureMember> availablePivotMeasures,
			Map<String, Set<IAggregatesContinuousHandler<?>>> continuousHandlerMap,
			Map<String, IStream<?>> streamKeyMap,
			IAggregatesCacheDescription cacheDescription,
			AggregatesCacheStatistics cacheStatistics) {
		this(availablePivotMeasures, continuousHandlerMap, streamKeyMap, cacheDescription, cacheStatistics, true);
	}

	/**
	 * 
	 * Constructor
	 * 
	 * @param availablePivotMeasures
	 *            The list of measures in the pivot.
	 * @param continuousHandlerMap
	 *            The mapping <measure name, Continuous query with a new
	 *            cellSet> to get the stream register for each measure
	 * @param streamKeyMap
	 *            The mapping stream key -> stream
	 * @param cacheDescription
	 *            the description of the cache
	 * @param cacheStatistics
	 *            The cache statistics to use, if any
	 * @param throwOnUnknownMeasure
	 *            true to throw if some selected measures are not found in the pivot, false to only log a warning.
	 */
	public AggregatesCache(Collection<? extends IMeasureMember> availablePivotMeasures,
			Map<String, Set<IAggregatesContinuousHandler<?>>> continuousHandlerMap,
			Map<String, IStream<?>> streamKeyMap,
			IAggregatesCacheDescription cacheDescription,
			AggregatesCacheStatistics cacheStatistics,
			boolean throwOnUnknownMeasure) {
		final Set<String> availableMeasures = MeasuresUtil.getMeasureNames(availablePivotMeasures);
		// Associate the measure to cache
		final String[] tmp = cacheDescription.getSelectedMeasures();
		this.selectedMeasures = new HashSet<>();
		if (null != tmp) {
			Collections.addAll(this.selectedMeasures, tmp);
			// Every selected name missing from the pivot is reported at once, together with the
			// names that are available.
			final List<String> measuresNotFound = Arrays.stream(tmp).filter(measure -> !availableMeasures.contains(measure)).collect(Collectors.toList());
			if (!measuresNotFound.isEmpty()) {
				final String message = "The following measures in the " + getClass().getSimpleName() + " are not available in the pivot: " + measuresNotFound + ", available measures are " + availableMeasures;
				if (throwOnUnknownMeasure) {
					throw new IxdaRoRuntimeException(message);
				} else {
					LOGGER.log(Level.WARNING, message);
				}
			}
		}

		// Initial size of the cache
		this.cacheCapacity = new AtomicInteger(cacheDescription.getSize().intValue());
		this.include = cacheDescription.isIncludeMode();

		// Initialize the cache lock
		this.cacheLock = new ReentrantReadWriteLock();

		// Initialize the stamping listeners
		this.streamStampers = new HashMap<>();

		// Both maps must exist before invalidate() below: with a negative initial size,
		// doInvalidate() clears them and unsubscribes every stamper.
		this.measureToStreams = new HashMap<>();

		// Initialize the cache
		this.invalidate();

		// Initialize measureToStreams
		for(IMeasureMember m : availablePivotMeasures) {
			final Set<IStream<?>> streamDependencies = new HashSet<>();

			final Set<IAggregatesContinuousHandler<?>> handlers = continuousHandlerMap.get(m.getName());
			if(handlers != null) {
				for(IAggregatesContinuousHandler<?> h : handlers){
					final String streamKey = h.getStreamKey();
					// Do not put TRANSACTION stream dependency.
					if (!streamKey.equals("TRANSACTION")) {
						streamDependencies.add(streamKeyMap.get(streamKey));
					}
				}

				// Only measures with at least one handler get an entry. A measure with no handler
				// maps to nothing and one with only TRANSACTION handlers maps to an empty set.
				// Both give keys without stream stamps.
				this.measureToStreams.put(m.getName(), streamDependencies);
			}
		}

		// Populate the update stamping
		for(IStream<?> stream : streamKeyMap.values()) {
			streamStampers.put(stream, new StampingStreamListener(stream));
		}

		this.statistics = cacheStatistics;
		if (null != this.statistics) {
			this.statistics.reset();
		}		
	}

	@Override
	public void invalidate() {
		Lock lock = cacheLock.writeLock();
		lock.lock();
		try {
			// Capacity > 0 gives a size-bounded eviction map. 0 gives a map that stores nothing. A
			// negative value releases the data. Every branch bumps the version.
			final int capacity = cacheCapacity.get();
			if (capacity > 0) {
				// Initialize the cached data (size based eviction)
				aggregatesMap = new EvictionConcurrentMap<IAggregatesCacheKey, CacheValue>(capacity);
			} else if (capacity == 0) {
				// Initialize the cached data (no storage)
				// In this case we do not need an eviction map at all
				aggregatesMap = new NoStorageConcurrentMap<>();
			} else {
				// The cache is discarded.
				doInvalidate();
			}
			// Increment the version for the cache
			version++;
		} finally {
			lock.unlock();
		}
		// Checked after the lock is released because discard() sets the capacity to -1 without
		// taking the lock. If that happens while a new map is being built, the map would stay
		// allocated, so the discard is retried here. Reentrancy lets tryDoDiscard call back into
		// invalidate() while holding the write lock.
		if (null != aggregatesMap && cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}
	
	@Override
	public void invalidateTransientEntries() {
		Lock lock = cacheLock.writeLock();
		lock.lock();
		try {
			// Only transient aggregates are dropped. The version is not changed, so all other
			// entries stay reachable.
			aggregatesMap.entrySet().removeIf(entry->
				entry.getValue().value instanceof ITransientCachedAggregates);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setCapacity(int capacity) {
		Lock lock = cacheLock.writeLock();
		lock.lock();
		try {
			// discard() can set the capacity to -1 between get and compareAndSet, making the CAS
			// fail. The loop then rereads, sees the negative value and stops, so a discarded cache
			// is never given a capacity again.
			for(;;) {
				final int currentCacheCapacity = cacheCapacity.get();
				if (currentCacheCapacity >= 0) {
					if (cacheCapacity.compareAndSet(currentCacheCapacity, capacity)) {
						invalidate();
						break;
					}
				} else {
					// The cache is discarded, its capacity is no longer changed
					break;
				}
			}
		} finally {
			lock.unlock();
		}
		if (cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}

	@Override
	public CompletableFuture<Void> discardAsync() {
		// The capacity is set first so that any invalidate() running from now on releases the data
		// instead of building a new map.
		cacheCapacity.set(-1);
		final ConcurrentMap<IAggregatesCacheKey, CacheValue> localKnowledge = aggregatesMap;
		// Nothing to discard asynchronously if the cache data is already released.
		if (localKnowledge != null) {
			// Runs on the common pool and waits for readers holding the read lock. The version
			// increment makes keys built before the discard differ from any built later.
			return CompletableFuture.runAsync(() -> {
				Lock lock = cacheLock.writeLock();
				lock.lock();
				try {
					doInvalidate();
					version++;
				} finally {
					lock.unlock();
				}
			});
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Releases the cached data and the stream dependencies, unsubscribing all the stamping listeners.
	 */
	private void doInvalidate() {
		// Once this runs, getValue and getNbOfEntries return null, and the stream dependencies no
		// longer track updates.
		aggregatesMap = null;
		measureToStreams.clear();
		streamStampers.values().forEach(StampingStreamListener::unsubscribe);
		streamStampers.clear();
	}

	@Override
	public void discard() {
		cacheCapacity.set(-1);
		tryDoDiscard();
	}

	/**
	 * Try to do the discard operation, avoiding to block if it can.
	 *
	 * @return True if the operation was executed. False if the needed lock was locked.
	 */
	protected boolean tryDoDiscard() {
		final int localCacheCapacity = cacheCapacity.get();
		// The discard is only pending while the capacity is negative and the map is still
		// allocated. tryLock avoids blocking behind a query holding the read lock. When it fails,
		// releaseReadLock retries once that query is done.
		if (localCacheCapacity < 0 && null != aggregatesMap) {
			final Lock lock = cacheLock.writeLock();
			if (!lock.tryLock()) {
				return false;
			}
			try {
				// Checked again under the lock, since another thread may have discarded the data
				// between the unlocked check and tryLock.
				if (null != aggregatesMap) {
					invalidate();
				}
			} finally {
				lock.unlock();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDiscarded() {
		return cacheCapacity.get() < 0;
	}

	@Override
	public long getCacheVersion() {
		return version;
	}

    @Override
	public int getCapacity() {
		return cacheCapacity.get();
	}

	@Override
	public void writeEntireCache(IBufferedCellSetWriterFactory writeFactory) {
		if (aggregatesMap != null) {
			final Lock lock = cacheLock.writeLock();
			// The write lock keeps queries holding the read lock from running while every entry is
			// written out. Each stored value is expected to be an ICachedAggregates.
			lock.lock();
			try {
				if (aggregatesMap != null) {
					for (final CacheValue cachedValue : aggregatesMap.values()) {
						final IAggregatesCacheKey key = cachedValue.getKey();
						final ICachedAggregates value = (ICachedAggregates) cachedValue.getValue();
						value.writeResult(key.getMeasure(), writeFactory);
					}
				}
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public Integer getNbOfEntries() {
		// The field is read once so that a concurrent discard nulling it cannot cause a failure
		// mid-loop. null means the cache is discarded. The result is a sum of entry sizes, not a
		// count of entries.
		final ConcurrentMap<IAggregatesCacheKey, CacheValue> map = aggregatesMap;
		if (map == null) {
			return null;
		}
		int size = 0;
		for (CacheValue value : map.values()) {
			size += value.getSize();
		}
		return size;
	}

	@Override
	public V getValue(IAggregatesCacheKey pKey) {
		// Read once into a local for the same reason. A discarded cache behaves as always missing
		// and records no statistics.
		final ConcurrentMap<IAggregatesCacheKey, CacheValue> localKnowledge = aggregatesMap;
		if (null == localKnowledge) {
			return null;
		}
		final CacheValue cachedValue = localKnowledge.get(pKey);
		if (null != statistics) {
			if (cachedValue != null) {
				statistics.recordCacheHit();
			} else {
				statistics.recordCacheMiss();
			}
		}
		return (null != cachedValue) ? cachedValue.getValue() : null;
	}

	@Override
	public V putIfAbsent(IAggregatesCacheKey cacheKey, V value, int cachedValueSize, boolean isEvictable) {
		final CacheValue newValue = new CacheValue(cacheKey, value, cachedValueSize, isEvictable);
		final CacheValue oldValue = aggregatesMap.putIfAbsent(cacheKey, newValue);
		// A collision counts as a hit and returns the stored value. null means the new value was
		// inserted.
		if (oldValue != null) {
			if (null != statistics) {
				statistics.recordCacheHit();
			}
			return oldValue.getValue();
		}
		return null;
	}

	@Override
	public void put(final IAggregatesCacheKey cacheKey, final V cachedValueParam, final int cachedValueSize, final V cachedValueOrNull) {
		final CacheValue cachedValue = new CacheValue(cacheKey, cachedValueParam, cachedValueSize);
		final CacheValue oldCachedValue = aggregatesMap.putIfAbsent(cacheKey, cachedValue);
		if (oldCachedValue != null) {
			// An existing entry may only be overwritten if the caller gives the value it expects
			// to be there. Otherwise the call throws.
			if (!Objects.equals(cachedValueOrNull, oldCachedValue.getValue())) {
				throw new IxdaRoRuntimeException("Adding an already existing entry to the cache: " + cachedValue);
			}
			// Example: with capacity 100, a value of size 150 is not stored and the existing entry
			// is removed. A value of size 80 replaces it.
			if (cachedValueSize <= cacheCapacity.get()) {
				aggregatesMap.put(cacheKey, cachedValue);
			} else {
				aggregatesMap.remove(cacheKey);
			}
		}
	}

	@Override
	public void acquireReadLock() {
		cacheLock.readLock().lock();
	}

	@Override
	public V remove(IAggregatesCacheKey cacheKey) {
		final CacheValue oldCachedValue = aggregatesMap.remove(cacheKey);
		return (oldCachedValue != null) ? oldCachedValue.getValue() : null;
	}

	@Override
	public boolean remove(IAggregatesCacheKey cacheKey, V cachedValueOrNull) {
		// Both the key and the value must match for the entry to be removed
		final CacheValue cachedValue = new CacheValue(cacheKey, cachedValueOrNull);
		return aggregatesMap.remove(cacheKey, cachedValue);
	}

	@Override
	public void releaseReadLock() {
		cacheLock.readLock().unlock();
		// A discard attempted while this reader held the lock got false from tryLock, so the
		// release performs it now.
		if (cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}

	@Override
	public IAggregatesCacheKey createCacheKey(ILocation loc, IMeasureMember measure, ICubeFilter filter,
			IContextSnapshot contextValues, IQueryContext queryContext) {
		return new CacheKey(loc, measure, filter, contextValues, queryContext);
	}

	@Override
	public void populateQueryCacheContext(IQueryContext queryContext) {
		// The version is read without the lock, since the field is volatile. The stamps are read
		// under the read lock so that a concurrent doInvalidate cannot clear the stampers during
		// the iteration.
		queryContext.setCacheVersion(getCacheVersion());
		cacheLock.readLock().lock();
		try {
			streamStampers.forEach((stream, stampingListener) ->
				queryContext.setStamp(stream, stampingListener.getStamp()));
		} finally {
			cacheLock.readLock().unlock();
		}
	}

	/**
	 * A cache value that manages its size
	 *
	 */
	private class CacheValue implements IEvictionConcurrentMap.IEvictionConcurrentMapValue<IAggregatesCacheKey> {

		/** cache key */
		protected IAggregatesCacheKey key;

		/** cache value */
		protected final V value;

		/** Size of the cache value */
		protected final int valueSize;

		/** The boolean indicating whether the entry can be evicted or not */
		protected final boolean isEvictable;

		public CacheValue(IAggregatesCacheKey key, V value, int size, boolean pIsEvictable) {
			this.key = key;
			this.value = value;
			this.valueSize = size;
			this.isEvictable = pIsEvictable;
		}

		public CacheValue(IAggregatesCacheKey key, V value, int size) {
			this(key, value, size, true);
		}

		public CacheValue(IAggregatesCacheKey key, V value) {
			this(key, value, 0, true);
		}

		@Override
		public IAggregatesCacheKey getKey() {
			return key;
		}

		@Override
		public void setKey(IAggregatesCacheKey pKey) {
			key = pKey;
		}

		/**
		 * @return The boolean indicating whether the entry can be evicted or not
		 */
		@Override
		public boolean isEvictable() {
			return isEvictable;
		}

		public V getValue() {
			return value;
		}

		@Override
		public int getSize() {
			return valueSize;
		}

		@Override
		public int hashCode() {
			// Size and evictability are left out of hashCode and equals. This lets remove(key,
			// value) match an entry using a probe built with size 0.
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CacheValue other = (CacheValue) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

		private AggregatesCache<V> getOuterType() {
			return AggregatesCache.this;
		}

	}

	/**
	 * 
	 * The key of the {@link AggregatesCache}:
	 * <ul>
	 * <li>The location</li>
	 * <li>The measure</li>
	 * <li>A reference to each stream used by the measure to compute the
	 * aggregation</li>
	 * <li>The stamp of each of those streams</li>
	 * </ul>
	 */
	private class CacheKey extends AEvictionCacheEntry implements IAggregatesCacheKey, IClone<IAggregatesCacheKey> {

		/** Location to be cached */
		protected final ILocation location;

		/** Measure to be cached */
		protected final IMeasureMember measure;

		/** The filter that will be used to select points in the location */
		protected final ICubeFilter filter;

		protected final Set<IContextValue> contextValues;

		/** The cache version (the number of invalidation of the cache) */
		protected final long cacheVersion;

		/**
		 * Flattened structure of the indexes stamping each stream
		 * <Stream, index>
		 */
		protected final TObjectLongMap<IStream<?>> streamDependencies;

		private int size;

		public CacheKey(ILocation location, IMeasureMember measure, ICubeFilter filter, IContextSnapshot contextSnapshot, IQueryContext queryContext) {
			this.location = location;
			this.measure = measure;
			this.filter = filter;
			// Only the context values of the measure's declared dependency classes enter the key,
			// so other context changes do not split entries.
			this.contextValues = selectContextValues(contextSnapshot);
			this.cacheVersion = queryContext.getCacheVersion();
			this.streamDependencies = computeStreamDependencies(queryContext);
			this.size = 0;
		}

		/**
		 * Copy Constructor
		 */
		private CacheKey(CacheKey toCopy) {
			this.location = toCopy.location;
			this.measure = toCopy.measure;
			this.filter = toCopy.filter;
			// The context values and stamp map are shared with the original, not copied.
			this.contextValues = toCopy.contextValues;
			this.cacheVersion = toCopy.cacheVersion;
			this.streamDependencies = toCopy.streamDependencies;
			this.size = toCopy.size;
		}

		/**
		 * Returns null when the measure has no entry in measureToStreams or only TRANSACTION
		 * dependencies. Each dependent stream's stamping listener is subscribed while the key is
		 * built.
		 */
		protected TObjectLongMap<IStream<?>> computeStreamDependencies(IQueryContext queryContext) {
			TObjectLongMap<IStream<?>> measureStamps = null;
			final Set<IStream<?>> streamDependencies = measureToStreams.get(measure.getName());
			if (streamDependencies != null) {
				for(IStream<?> stream : streamDependencies) {
					streamStampers.get(stream).subscribe();
					final long stamp = queryContext.getStamp(stream);
					if (measureStamps == null) {
						measureStamps = new TObjectLongHashMap<>();
					}
					measureStamps.put(stream, stamp);
				}
			}
			return measureStamps;
		}

		@Override
		public int getEntrySize() {
			return size;
		}

		@Override
		public void setEntrySize(int pSize) {
			size = pSize;
		}

		protected Set<IContextValue> selectContextValues(IContextSnapshot contextSnapshot) {
			final Set<Class<? extends IContextValue>> contextDependencies = measure.getContextDependencies();
			final Set<IContextValue> values = new HashSet<>();
			if(contextDependencies != null) {
				for(Class<? extends IContextValue> contextClass : contextDependencies) {
					values.add(contextSnapshot.get(contextClass));
				}
			}
			return values;
		}

		@Override
		public IAggregatesCacheKey clone() {
			return new CacheKey(this);
		}

		@Override
		public ILocation getLocation() {
			return location;
		}

		@Override
		public IMeasureMember getMeasure() {
			return measure;
		}

		@Override
		public ICubeFilter getFilter() {
			return filter;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(location).append(" ").append(measure).append(" ").append(filter);
			builder.append(" [ ");
			if(streamDependencies != null) {
				streamDependencies.forEachEntry(new TObjectLongProcedure<IStream<?>>() {
					@Override
					public boolean execute(IStream<?> stream, long stamp) {
						builder.append(stream.getType());
						builder.append("-");
						builder.append(stamp);
						builder.append(" ");
						return true;
					}
				});
			}
			builder.append("]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The owning cache is part of the hash and equality, so keys from two different caches
			// are never equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (int) (cacheVersion ^ (cacheVersion >>> 32));
			result = prime * result + ((contextValues == null) ? 0 : contextValues.hashCode());
			result = prime * result + ((filter == null) ? 0 : filter.hashCode());
			result = prime * result + ((location == null) ? 0 : location.hashCode());
			result = prime * result + ((measure == null) ? 0 : measure.hashCode());
			result = prime * result + ((streamDependencies == null) ? 0 : streamDependencies.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			// The version is part of the identity, so keys made before an invalidate() never match
			// keys made after it, even for the same location and measure.
			if (cacheVersion != other.cacheVersion) {
				return false;
			}
			if (contextValues == null) {
				if (other.contextValues != null) {
					return false;
				}
			} else if (!contextValues.equals(other.contextValues)) {
				return false;
			}
			if (filter == null) {
				if (other.filter != null) {
					return false;
				}
			} else if (!filter.equals(other.filter)) {
				return false;
			}
			if (location == null) {
				if (other.location != null) {
					return false;
				}
			} else if (!location.equals(other.location)) {
				return false;
			}
			if (measure == null) {
				if (other.measure != null) {
					return false;
				}
			} else if (!measure.equals(other.measure)) {
				return false;
			}
			// Stream stamps are compared too: after an update changes a stream's stamp, older
			// entries for measures depending on that stream stop matching.
			if (streamDependencies == null) {
				if (other.streamDependencies != null) {
					return false;
				}
			} else if (!streamDependencies.equals(other.streamDependencies)) {
				return false;
			}
			return true;
		}

		private AggregatesCache<V> getOuterType() {
			return AggregatesCache.this;
		}


	}

	// Monitoring

	protected static final List<IProperty> availableAttributes = Arrays.asList(
			new IProperty[] {
					new Property("Nb of {location,measure} entries", "NbOfEntries"),
					new Property("Capacity")
			});

	protected static final List<IOperationInfo> availableOperations;
	static {
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		// The operation names match the invalidate and setCapacity methods exposed for monitoring.
		_availableOperations.add(new SimpleCallOperationInfo("invalidate", "Invalidate all the data in the cache"));
		_availableOperations.add(new OperationInfo(
				"setCapacity",
				"Set new capacity for the cache",
				new String[] { "capacity" },
				new Class<?>[] { Integer.class },
				null));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		// May be null when the cache was built without statistics.
		return statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}
	
	@Override
	public boolean shouldCacheMeasure(IMeasureMember measure) {
		// If the set is empty, it means that all measures are cached
		if (this.selectedMeasures.isEmpty()) {
			return true;
		}

		final boolean isContained = this.selectedMeasures.contains(measure.getName());
		return include?isContained:!isContained;
	}
	
	@Override
	public boolean isIncludeMode() {
		return include;
	}
	
	@Override
	public Collection<String> getSelectedMeasures() {
		return selectedMeasures;
	}


}
