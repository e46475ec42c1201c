package io.vallarel.directquery.sql.visit;

import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.FieldTransformationUtil;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** This visitor is used to extract only the appropriate field from a schema. */
public class ColumnSelectorVisitor implements ISqlDataTableVisitor<ISqlDataTable> {

  /** Fields/levels to select, mapped to their new names */
  private final Map<String, String> fieldNames;

  /**
   * Constructor
   *
   * @param fieldNames names of fields to keep in the schema, mapped to their new names
   */
  public ColumnSelectorVisitor(Map<String, String> fieldNames) {
    this.fieldNames = fieldNames;
  }

  @Override
  public ISqlDataTable visit(final SqlDataTable sqlDataTable) {
    // Only the field list and the key names are replaced; everything else comes from the table's
    // own builder.
    return sqlDataTable.toBuilder()
        .fields(updateFields(sqlDataTable.getFields()))
        .keyFieldNames(updateKeyFields(sqlDataTable.getKeyFieldNames()))
        .build();
  }

  @Override
  public ISqlDataTable visit(final SqlUnnestedVectorDataTable sqlDataTable) {
    return sqlDataTable.toBuilder()
        .fields(updateFields(sqlDataTable.getFields()))
        .keyFieldNames(updateKeyFields(sqlDataTable.getKeyFieldNames()))
        .build();
  }

  /**
   * Filter the fields to keep only the ones in fieldNames, and rename them.
   *
   * @param fields fields of a table
   * @return filtered fields
   */
  private List<ISqlFieldDescription> updateFields(final List<ISqlFieldDescription> fields) {
    // Fields missing from the map are dropped and kept ones take the mapped name. Output order
    // follows the table, not the map. Two keys mapped to the same new name give duplicate field
    // names.
    return fields.stream()
        .filter(f -> fieldNames.containsKey(f.getName()))
        .map(f -> FieldTransformationUtil.renameField(f, fieldNames.get(f.getName())))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Rename the key fields of the table, keeping unmapped ones as they are.
   *
   * @param keyFieldNames key fields of a table
   * @return name of key fields
   */
  private List<String> updateKeyFields(final List<String> keyFieldNames) {
    // Key names are renamed but never dropped. An unmapped key keeps its old name even when its
    // field was filtered out above, so a key can name a field no longer in the list.
    return keyFieldNames.stream()
        .map(key -> fieldNames.getOrDefault(key, key))
        .collect(Collectors.toUnmodifiableList());
  }
}
