package com.ixdaro.directquery.api;

import java.util.List;
import java.util.Set;

/**
 * Report containing all the information about the anomalies listed during a validator call.
 *
 */
public interface ITableValidatorErrorReportWithRowInfo extends ITableValidatorErrorReport {

  /**
   * Gives, for each validator call, the keys for each error rows.
   *  <p>
   * For a call to {@link ITableConstraintsValidator#checkDuplicatedKeys()}:<br>
   * Each entry of the set corresponds to duplicate keys found for this table.<br>
   * IE: Each list in the set represents a set of keys that appeared multiple times, thus giving the set a length >1.<br>
   * The list is composed of one value for each field of the key.
   * </p>
   * <p>
   * Otherwise:<br>
   * <p>
   * Each entry of the set corresponds to a row containing an error.<br>
   * The list is composed of one value for each field of the key used to search for the error.<br>
   * If the table has no key defined, the returned list will be null.
   * </p>
   *
   * @return for each row with error, lists that contain the keys describing a row. See description above
   *        if multiple distinct calls.
   */
  Set<List<Object>> getKeyFieldsOfRowsWithError();

  /**
   * A report is valid if no anomalies have been found.
   *
   * @return true if no anomalies have been found.
   */
  @Override
  default boolean isValid() {
    // Only the emptiness of the set is checked. A set holding a null list, which happens for
    // tables without keys, is therefore still reported as invalid.
    return getKeyFieldsOfRowsWithError().isEmpty();
  }

}
