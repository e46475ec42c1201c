/*
 * Describes an array-typed field whose elements are spread across several external columns, with
 * the column list as its SQL representation. The constructor always passes no dictionary and no
 * custom reader, then validates the columns and type. clone copies the column list, and accept
 * dispatches to the visitor overload for this class.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.type.IFieldType;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;

/** SQL description of a specific field. */
@EqualsAndHashCode(callSuper = true)
public final class MultiColumnVectorSqlFieldDescription
    extends ASqlFieldDescription<List<IExternalColumn>> implements IMultiColumnVectorFieldDescription {

  /**
   * toBuilder fills the externalColumns slot through getExternalColumns, since no field of that
   * name exists.
   */
  @Builder(toBuilder = true)
  public MultiColumnVectorSqlFieldDescription(
      String tableName,
      String name,
      IFieldType type,
      @Builder.ObtainVia(method = "getExternalColumns") List<IExternalColumn> externalColumns
  ) {
    // Validation runs after super because the superclass call must come first; a null list fails
    // here with a NullPointerException.
    super(tableName, name, type, externalColumns, false, null, null);
    if (externalColumns.isEmpty()) {
      throw new IllegalArgumentException("No external column provided");
    }
    // A list of two columns passes, while a list of one is rejected, since it would not be a
    // multi-column field.
    if(externalColumns.size() == 1){
      throw new IllegalArgumentException("Multi-column field created from a single column");
    }
    if(!type.isArray()){
      throw new IllegalArgumentException(
          "Cannot create a vector field without an array type. Got " + type + " for column " + name + " of " + tableName
      );
    }
  }

  @Override
  public List<IExternalColumn> getExternalColumns() {
    return super.getSqlRepresentation();
  }

  @Override
  public MultiColumnVectorSqlFieldDescription clone() {
    // List.copyOf gives the clone its own unmodifiable list, so later changes to the original list
    // do not reach it.
    return new MultiColumnVectorSqlFieldDescription(
        this.tableName,
        this.name,
        this.type,
        List.copyOf(getExternalColumns())
    );
  }

  @Override
  public <R> R accept(final ISqlFieldDescriptionVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
