package com.ixdaro.database.api.query;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;

import java.util.Optional;

/** Format of the rows returned by a query. */
public interface IQueryResultFormat {

  /**
   * Returns the dictionary of a selected field, if its values are dictionarized.
   *
   * @param selectedField the alias of the selected field
   * @return the dictionary, or empty
   */
  Optional<IDictionary<Object>> getDictionary(String selectedField);

  /**
   * Returns the format of the rows when the values are dictionarized.
   *
   * @return the dictionarized format
   */
  IRecordFormat getDictionarizedRecordFormat();

  /**
   * Returns the format of the rows when the values are plain.
   *
   * @return the plain format
   */
  IRecordFormat getPlainRecordFormat();
}
