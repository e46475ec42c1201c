package com.selsaren.store;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * Class responsible for storing and retrieving the dictionaries associated to the fields of the store.
 */
public interface IDictionaryManager extends ICompressible {

  /**
   * Constant label shared by every user of the field dictionaries manager; changing it changes
   * what they all report.
   */
  String IDENTIFIER = "Field dictionaries";

  /**
   * Finds the dictionary associated to the given field.
   *
   * @param storeName The store name
   * @param fieldName The field name
   * @return The dictionary or null if there is no dictionary for this field
   */
  IWritableDictionary<?> getFieldDictionary(String storeName, String fieldName);

  /**
   * Returns the {@link IWritableDictionary}s in the array indexed by field index. If the field is not dictionaried, the {@link IWritableDictionary} is
   * null.
   *
   * @param storeName The store name
   * @return An array containing each dictionary indexed by field index
   */
  IWritableDictionary<?>[] getDictionaries(String storeName);

  /**
   * Return the memory statistic used by this manager for members of the given store. This statistic may contain statistic for more than one dictionary
   * (e.g. a single statistic for all dictionaries).
   *
   * @param storeName The name of the store to access
   * @return The memory statistic.
   */
  IMemoryStatistic getMemoryStatisticForStore(String storeName);

}
