package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IPartitionContentFactory;

import java.util.List;

/**
 * {@link IPartitionContentFactory} specialization for {@link IWritableDictionary}.
 *
 */
public interface IPartitionDictionaryFactory extends IPartitionContentFactory<IWritableDictionary<?>> {

	/**
	 * Enables concurrent dictionaries creation for the next content creation.
	 */
	void enableConcurrentDictionaries();

	/**
	 * Converts the given {@link IWritableDictionary dictionaries} into their concurrent version.
	 *
	 * @param dictionaries the dictionaries to convert
	 * @return their concurrent version
	 */
	List<IWritableDictionary<?>> convertToConcurrentDictionaries(final List<IWritableDictionary<?>> dictionaries);

	/**
	 * Enables dictionaries cache usage.
	 *
	 */
	void enableCache();

	/**
	 * Gets a cached dictionary for a field.
	 *
	 * @param field the field position
	 *
	 * @return the cached dictionary for the given field
	 */
	IWritableDictionary<?> getCache(final int field);

	/**
	 * Sets a cached dictionary for a field.
	 *
	 * @param field the field position
	 * @param dictionary dictionary to set
	 *
	 * @return the dictionary previously cached for the given field
	 */
	IWritableDictionary<?> setCache(final int field, final IWritableDictionary<?> dictionary);

	/**
	 * Clears cache for a field and returns previously cached dictionary.
	 *
	 * @param field the field position
	 *
	 * @return the dictionary previously cached for the given field
	 */
	IWritableDictionary<?> clearCache(final int field);
}
