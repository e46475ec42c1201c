package com.ixdaro.database.sql.internal.schema;

import java.util.List;

/**
 * Description of a field that is read from a single external column.
 */
public interface ISingleColumnFieldDescription extends ISqlFieldDescription {

  /**
   * @return the column of the field
   */
  IExternalColumn getExternalColumn();

  @Override
  default List<IExternalColumn> getExternalColumns() {
    return List.of(getExternalColumn());
  }
}
