package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;

/** Internal operations of an {@link IDatabaseSchemaUpdater}. */
public interface IInternalDatabaseSchemaUpdater extends IDatabaseSchemaUpdater {

  /**
   * Returns the key of the dictionary of a field.
   *
   * @param storeField the field
   * @return the key of its dictionary
   */
  GlobalDictionaryKey getDictionaryKey(StoreField storeField);
}
