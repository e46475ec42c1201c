package com.ixdaro.directquery.api;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;

/**
 * Main API used to validate data when using the DirectQuery feature.
 */
public interface IDataValidator<TableT> {

  /**
   * Creates a {@link ITableConstraintsValidator}
   */
  ITableConstraintsValidator forTable(TableT table);

  /**
   * Creates a {@link IJoinConstraintsValidator}
   */
  IJoinConstraintsValidator forJoin(ITableJoin join, IDatabaseSchema schema);

  /**
   * Creates a {@link ISchemaConstraintsValidator}
   */
  ISchemaConstraintsValidator forSchema(IDatabaseSchema schema);

  /**
   * Creates a {@link IMultiRowVectorTableValidator}
   */
  IMultiRowVectorTableValidator forMultiRowVectorTable(TableT table);

  /**
   * Creates a {@link IMultiColumnsVectorTableValidator}
   */
  IMultiColumnsVectorTableValidator forMultiColumnsVectorTable(TableT table);
}
