package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

/**
 * A plain SQL table: each row of the external table is a row of this table.
 */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class SqlDataTable implements ISqlDataTable {

  /** The name of the table. */
  private final String name;
  /** The fields of the table. */
  private final List<ISqlFieldDescription> fields;
  /** The names of the key fields. */
  @Builder.Default private final List<String> keyFieldNames = List.of();
  /** The external table that is read. */
  private final NamedExternalTable externalTable;
  /** The names of the fields the external table is clustered on. */
  @Singular private final List<String> clusteringFields;

  @Override
  public <R> R accept(final ISqlDataTableVisitor<R> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return SchemaHelper.toString(this);
  }
}
