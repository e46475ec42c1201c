/*
 * Describes a field mapped to exactly one external column, optionally dictionarized and with an
 * optional custom reader creator. Instances come only from the generated builder, since the
 * constructor is private. clone rebuilds through toBuilder, and accept dispatches to the visitor
 * overload for this class.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.IFieldType;

import lombok.Builder;
import lombok.EqualsAndHashCode;

/** SQL description of a specific field. */
@EqualsAndHashCode(callSuper = true)
public final class SingleColumnFieldDescription
    extends ASqlFieldDescription<IExternalColumn> implements ISingleColumnFieldDescription {

  /**
   * The ObtainVia setting lets toBuilder read externalColumn from the inherited sqlRepresentation
   * field.
   */
  @Builder(toBuilder = true)
  private SingleColumnFieldDescription(
      String tableName,
      String name,
      @Builder.ObtainVia(field = "sqlRepresentation") IExternalColumn externalColumn,
      IFieldType type,
      boolean hasDictionary,
      IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey,
      IResponseReaderCreator<?> customReaderCreator
  ) {
    super(tableName, name, type, externalColumn, hasDictionary, dictionaryKey, customReaderCreator);
  }

  @Override
  public IExternalColumn getExternalColumn() {
    return super.getSqlRepresentation();
  }

  @Override
  public SingleColumnFieldDescription clone() {
    // toBuilder copies each field reference into a new builder, so the clone shares the same
    // column, type and key objects.
    return toBuilder().build();
  }

  @Override
  public <R> R accept(final ISqlFieldDescriptionVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
