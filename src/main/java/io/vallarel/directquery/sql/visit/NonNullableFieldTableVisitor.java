package io.vallarel.directquery.sql.visit;

import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.database.sql.internal.schema.MultiColumnVectorSqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;

import io.vallarel.util.LevelUtil;

import java.util.List;
import java.util.stream.Collectors;

/** This visitor creates a table where eligible nullable fields are made non-nullable. */
public class NonNullableFieldTableVisitor implements ISqlDataTableVisitor<ISqlDataTable> {

  /** This class doesn't have any state so we can use a singleton. */
  public static final NonNullableFieldTableVisitor INSTANCE = new NonNullableFieldTableVisitor();

  /** This class doesn't have any state so we can use a singleton. */
  private static final NonNullableFieldVisitor FIELD_VISITOR = new NonNullableFieldVisitor();

  /**
   * Private so that INSTANCE is the only instance; sharing it works because neither visitor holds
   * state.
   */
  private NonNullableFieldTableVisitor() {
    // prevent external instantiation
  }

  @Override
  public ISqlDataTable visit(final SqlDataTable table) {
    // Only the fields change; key field names and other table settings come from the builder
    // unchanged.
    return table.toBuilder().fields(transformFields(table)).build();
  }

  @Override
  public ISqlDataTable visit(final SqlUnnestedVectorDataTable table) {
    return table.toBuilder().fields(transformFields(table)).build();
  }

  /**
   * Check if the field should be converted into a non-null version.
   *
   * @param field field to check
   * @return true if it must be converted, false otherwise.
   */
  private boolean mustBeTransformed(final ISqlFieldDescription field) {
    final boolean isNumeric = LevelUtil.isNumericType(field.getType());

    final boolean isArray = field.getType().isArray();
    final boolean isBlackListed = isBlackListed(field.getType());

    // Converted only when nullable and not numeric, not an array and not byte[]. Fields that are
    // already non-nullable are left untouched.
    return field.getType().isNullable() && !isNumeric && !isArray && !isBlackListed;
  }

  /**
   * Transform (only when needed) all fields of a table.
   *
   * @param table table containing the fields to transform
   * @return list of modified fields
   */
  private List<ISqlFieldDescription> transformFields(final ISqlDataTable table) {
    // Fields that need no change pass through as the same object, and field count and order are
    // kept.
    return table.getFields().stream()
        .map(f -> mustBeTransformed(f) ? f.accept(FIELD_VISITOR) : f)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Blacklist types that must not be converted into non-null values.
   *
   * @param fieldType field type to check
   * @return true if it must be blacklisted, false otherwise
   */
  private static boolean isBlackListed(final IFieldType fieldType) {
    // Byte arrays are matched by the simple class name "byte[]", not by class identity.
    return fieldType.getDataClass().getSimpleName().equals("byte[]");
  }

  /** Static class to make field non-null. */
  private static class NonNullableFieldVisitor
      implements ISqlFieldDescriptionVisitor<ISqlFieldDescription> {

    @Override
    public ISqlFieldDescription visit(final SingleColumnFieldDescription description) {
      // Each field kind is rebuilt from its own builder with only the type swapped for its
      // non-nullable variant.
      return description.toBuilder().type(FieldType.setNonNullable(description.getType())).build();
    }

    @Override
    public ISqlFieldDescription visit(final MultiColumnVectorSqlFieldDescription description) {
      return description.toBuilder().type(FieldType.setNonNullable(description.getType())).build();
    }

    @Override
    public ISqlFieldDescription visit(final UnnestedVectorColumnFieldDescription column) {
      return column.toBuilder().type(FieldType.setNonNullable(column.getType())).build();
    }
  }
}
