package com.selsaren.index.impl;

import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.util.impl.QfsLists;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Hands out one dictionary per partition. Cache and concurrent mode must be chosen before the
 * first create(); once the cache is on, repeated calls for a partition return the same dictionary.
 */
public abstract class APartitionDictionaryFactory implements IPartitionDictionaryFactory {
	protected volatile boolean concurrentDic = false;
	protected volatile boolean hasCache = false;

	protected volatile boolean hasCreatedDic = false;
	private static final int INITIAL_LENGTH = 4;
	protected AtomicReferenceArray<IWritableDictionary<?>> cache;

	@Override
	public void enableConcurrentDictionaries() {
		// The mode can only change before any dictionary is handed out. Dictionaries created
		// earlier would be neither concurrent nor cached.
		if (hasCreatedDic) {
			throw new IllegalStateException(
				"You can only tell the factory to create concurrent dictionaries if no dictionary has been created yet.");
		}
		unsafeEnableConcurrentDictionaries();
	}

	@Override
	public final synchronized List<IWritableDictionary<?>> convertToConcurrentDictionaries(List<IWritableDictionary<?>> dictionaries) {
		final int length = dictionaries.size();

		if (this.concurrentDic) {
			throw new IllegalStateException("The factory already creates concurrent dictionaries.");
		} else if (this.hasCache) {
			// Must be set before toConcurrent() runs below, because it throws unless this flag is
			// true.
			this.concurrentDic = true;
			// The cache length is always 4 doubled some number of times, so this check passes only
			// for such sizes. A list of 4 with a cache of 4 passes; a list of 3 throws.
			if (this.cache.length() != length) {
				throw new IllegalArgumentException("The existing cache must have the same size than the provided dictionaries.");
			}

			for (int partitionId = 0; partitionId < length; partitionId++) {
				final IWritableDictionary<?> dic = this.cache.get(partitionId);

				// Objects.equals, so a null slot in the list must match an empty cache slot.
				if (!Objects.equals(dic, dictionaries.get(partitionId))) {
					throw new IllegalArgumentException("The cached dictionaries cannot be different than the provided dictionaries.");
				}
			}

		} else {
			this.unsafeEnableConcurrentDictionaries();
		}

		// Makes indices 0..length-1 addressable. For an empty list, -1 never triggers growth.
		this.maintainSize(length - 1);

		final List<IWritableDictionary<?>> concurrentDictionaries = QfsLists.createList(length);

		for (int partitionId = 0; partitionId < length; partitionId++) {
			final IWritableDictionary<?> dic = dictionaries.get(partitionId);

			// Null entries stay null in the returned list and leave the cache slot untouched.
			if (null != dic) {
				final IConcurrentDictionary<?> concurrentDic = this.toConcurrent(dic);

				// The cache now holds the wrapper, so a later create() for this partition returns
				// the concurrent dictionary.
				setCache(partitionId, concurrentDic);
				concurrentDictionaries.set(partitionId, concurrentDic);
			}
		}

		return concurrentDictionaries;
	}

	private void unsafeEnableConcurrentDictionaries() {
		this.concurrentDic = true;
		// A concurrent dictionary can simply be put in the cache
		// So it is functionally identical to activating the cache.
		this.unsafeEnableCache();
	}

	@Override
	public void enableCache() {
		if (hasCreatedDic) {
			throw new IllegalStateException("You can only tell the factory to useg cache if no dictionary has been created yet.");
		}
		unsafeEnableCache();
	}

	private void unsafeEnableCache() {
		this.hasCache = true;
		initializeCache(INITIAL_LENGTH);
	}

	private void initializeCache(final int length) {
		this.cache = new AtomicReferenceArray<>(length);
	}

	@Override
	public IWritableDictionary<?> create(int partitionId) {
		// Set before branching, so any enable call after the first create() throws.
		this.hasCreatedDic = true;
		if (this.hasCache) {
			return getOrCreate(partitionId);
		} else {
			return createDictionary();
		}
	}

	/**
	 * A new dictionary is created here.
	 * The implementing class must not be same the created dictionary and it must not store it (in cache, field...).
	 * It must be passed to the caller as soon as possible.
	 *
	 * @return The newly created IDictionary.
	 */
	private IWritableDictionary<?> createDictionary() {
		final IWritableDictionary<?> dic = this.createNewDictionary();
		// In cached mode the caller stores this result. Without the cache, every call returns a
		// fresh dictionary.
		return this.concurrentDic ? this.toConcurrent(dic) : dic;
	}

	/**
	 * If the factory is to return {@link IConcurrentDictionary concurrent dictionaries} the args can be transformed
	 * to create the said dictionary.
	 *
	 * @param dictionary The dictionary to use to create the concurrent dictionary.
	 * @return A {@link IConcurrentDictionary new concurrent dictionary}.
	 */
	private IConcurrentDictionary<?> toConcurrent(final IWritableDictionary<?> dictionary) {

		// Wrapping is allowed only in concurrent mode, and never twice on the same dictionary.
		if (!this.concurrentDic) {
			throw new IllegalStateException("This factory is not supposed to create concurrent dictionaries.");
		} else if (null == dictionary) {
			throw new NullPointerException("The provided dictionary cannot be null.");
		} else if (dictionary instanceof IConcurrentDictionary<?>) {
			throw new IllegalArgumentException("The provided dictionary cannot already be concurrent.");
		}

		// The creator must return a dictionary exclusive to the caller.
		// It must not be returned.
		// So we do not need to lock to transform it into a concurrent one.
		IConcurrentDictionary<?> concurrent = SharedDelegateDictionary.share(dictionary);

		return concurrent;

	}

	/**
	 * Creates a NEW dictionary. All other methods do not instantiate new dictionaries. This method is not supposed to cache the dictionary. This
	 * method is not supposed to build a concurrent dictionary.
	 *
	 * @return A new dictionary
	 */
	protected abstract IWritableDictionary<?> createNewDictionary();

	/**
	 * Synchronized so the check-then-create is atomic and two threads asking for one partition get
	 * the same dictionary.
	 */
	private final synchronized IWritableDictionary<?> getOrCreate(int partitionId) {
		// Growth must come first: getCache and setCache only assert that the index is in range.
		maintainSize(partitionId);
		IWritableDictionary<?> dictionary = this.getCache(partitionId);

		if (null == dictionary) {
			dictionary = createDictionary();
			this.setCache(partitionId, dictionary);
		}

		return dictionary;
	}

	/**
	 * Doubles until the id fits. With length 4 and partitionId 9, the length goes 8, then 16. Old
	 * entries keep their indices and new slots start null. Both callers hold the factory lock.
	 */
	private void maintainSize(int partitionId) {
		int length = this.cache.length();
		if (partitionId >= length) {
			do {
				length <<= 1;
			} while (partitionId >= length);

			AtomicReferenceArray<IWritableDictionary<?>> previousCache = this.cache;
			initializeCache(length);

			for (int i = 0; i < previousCache.length(); i++) {
				this.setCache(i, previousCache.get(i));
			}
		}
	}

	/**
	 * Gets the cached dictionary for a partition id.
	 *
	 * @param partitionId The id of the partition to target.
	 * @return Null if there is no cache for the partition or no dictionary has been cached. Returns the dictionary.
	 */
	@Override
	public final synchronized IWritableDictionary<?> getCache(int partitionId) {
		// Without a cache this returns null for any id, with no range check.
		if (!this.hasCache) {
			return null;
		} else {
			assert null != this.cache;
			// This is only an assertion. With assertions off, an out-of-range id makes
			// AtomicReferenceArray throw IndexOutOfBoundsException.
			assert this.cache.length() > partitionId;

			return this.cache.get(partitionId);
		}
	}

	/**
	 * Saves a dictionary in the cache of a partition id.
	 *
	 * @param partitionId The id of the partition to target.
	 * @param dictionary  The dictionary to save in the cache.
	 * @return The previously cached value.
	 * @throws IllegalStateException If this factory is not using a cache.
	 */
	@Override
	public final synchronized IWritableDictionary<?> setCache(int partitionId, IWritableDictionary<?> dictionary) {
		if (!this.hasCache) {
			// we could just not save the dic
			// but much better to explicitly fail.
			throw new IllegalStateException("You cannot set a value in the cache if the cache is not enabled.");
		} else {
			assert null != this.cache;
			assert this.cache.length() > partitionId;
			return this.cache.getAndSet(partitionId, dictionary);
		}
	}

	/**
	 * This methods does nothing if the factory is not using a cache.
	 * It deletes a partition dictionary from the cache. This method is useful when you know a dictionary will not be used and you want the memory to
	 * be freed asap.
	 *
	 * @param partitionId The id of the partition to target.
	 * @return The dictionary that was removed from the cache.
	 */
	@Override
	public final synchronized IWritableDictionary<?> clearCache(int partitionId) {
		if (this.hasCache) {
			// Nulling the slot means the next create() for this partition builds a new dictionary.
			return this.setCache(partitionId, null);
		} else {
			return null;
		}
	}

}
