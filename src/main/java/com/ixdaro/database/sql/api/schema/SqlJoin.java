package com.ixdaro.database.sql.api.schema;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.syvirel.fwk.IClone;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A representation of a specialization of the {@link com.ixdaro.database.api.schema.ITableJoin},
 * this join uses LEFT_OUTER in SQL queries.
 */
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode
public class SqlJoin implements ITableJoin, IClone<SqlJoin> {

  /* Name of the source table of the join */
  private final String fromTable;

  /* Name of the target table of the join */
  private final String toTable;

  /* The name of this join */
  @Getter
  private final String name;

  /* The mapping of fields between the two tables*/
  @Getter
  private final Set<FieldMapping> fieldMappings;

  /* The actual type of the join */
  @Getter
  private final JoinType joinType = JoinType.LEFT_OUTER;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourceTableName() {
    return fromTable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTargetTableName() {
    return toTable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SqlJoin clone() {
    // joinType is not a constructor argument because it has an initializer, so every join, cloned
    // or built, is LEFT_OUTER. Set.copyOf throws on a null mapping set or null elements.
    return new SqlJoin(fromTable, toTable, name, Set.copyOf(fieldMappings));
  }

  @Override
  public String toString() {
    // Formatting is delegated so all joins print the same way.
    return SchemaHelper.toString(this);
  }
}
