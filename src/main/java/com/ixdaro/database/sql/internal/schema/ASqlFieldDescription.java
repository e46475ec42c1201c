/*
 * Base class for the SQL description of a store field. It holds the table name, field name, field
 * type, an optional custom reader creator, the dictionary flag and key, and a SQL representation
 * whose type T each subclass chooses. Subclasses pass everything through this constructor and must
 * supply a typed clone. Lombok builds equality from these fields, and the final toString delegates
 * to SchemaHelper.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.IFieldType;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public abstract class ASqlFieldDescription<T> implements ISqlFieldDescription {

  @Getter protected final String tableName;
  @Getter protected final String name;
  @Getter protected final IFieldType type;
  /** Custom reader creator that can be provided by the user via the {@link CustomTypeConfig}. */
  @Getter @Nullable protected final IResponseReaderCreator<?> customReaderCreator;
  /**
   * Subclass-specific form of the column mapping, for example one external column or a list of
   * them.
   */
  @Getter protected final T sqlRepresentation;

  protected final boolean hasDictionary;
  @Nullable protected IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey;

  protected ASqlFieldDescription(
      String tableName,
      String name,
      IFieldType type,
      T sqlRepresentation,
      boolean hasDictionary,
      IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey,
      @Nullable IResponseReaderCreator<?> customReaderCreator
  ) {
    this.tableName = tableName;
    this.name = name;
    this.type = type;
    this.sqlRepresentation = sqlRepresentation;
    this.hasDictionary = hasDictionary;
    this.dictionaryKey = dictionaryKey;
    this.customReaderCreator = customReaderCreator;
  }

  @Override
  public IApplicationDictionaryProvider.IDomainDictionaryKey getDictionaryKey() {
    return dictionaryKey;
  }

  @Override
  public boolean isDictionarized() {
    // Returns the flag given at construction, without checking whether dictionaryKey is null.
    return hasDictionary;
  }

  @Override
  public abstract ASqlFieldDescription<T> clone();

  @Override
  public final String toString() {
    return SchemaHelper.toString(this);
  }
}
