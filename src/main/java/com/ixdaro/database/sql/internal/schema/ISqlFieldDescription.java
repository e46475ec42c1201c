package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Description of a field of a SQL table, along with the external columns it is made of.
 */
public interface ISqlFieldDescription extends IDataTableField {

  /**
   * @return the external columns the field reads from, in order
   */
  List<IExternalColumn> getExternalColumns();

  /**
   * @return the key of the dictionary of the field, or null if the field has none
   */
  @Nullable
  IApplicationDictionaryProvider.IDomainDictionaryKey getDictionaryKey();

  /**
   * @return the reader creator given by the user for this field, or null
   */
  @Nullable
  IResponseReaderCreator<?> getCustomReaderCreator();

  /**
   * @return a copy of this description
   */
  ISqlFieldDescription clone();

  /**
   * Calls the method of the visitor that matches the kind of this description.
   *
   * @param visitor the visitor
   * @return the result of the visitor
   */
  <R> R accept(ISqlFieldDescriptionVisitor<R> visitor);
}
