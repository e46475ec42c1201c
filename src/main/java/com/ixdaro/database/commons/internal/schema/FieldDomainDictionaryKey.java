package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import lombok.Data;

/** Key, in the dictionary domain of a database, of the dictionary of a field of a table. */
@Data
public class FieldDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

  /** The field. */
  private final StoreField field;

  private FieldDomainDictionaryKey(final StoreField field) {
    this.field = field;
  }

  /**
   * Creates the key of the dictionary of a field.
   *
   * @param field the field
   * @return the key
   */
  public static FieldDomainDictionaryKey of(final StoreField field) {
    return new FieldDomainDictionaryKey(field);
  }

  @Override
  public String toString() {
    return "FieldDomainDictionaryKey [" + this.field + "]";
  }
}
