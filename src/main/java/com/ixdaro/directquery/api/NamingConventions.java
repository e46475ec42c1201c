package com.ixdaro.directquery.api;

import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Static utility class to provide common implementations of {@link INamingConvention}.
 *
 * @see StoreSchemaToDatabaseSchemaConverter
 * @see SchemaDeclarationFromDatabaseSchemaGenerator
 */
public class NamingConventions {

  private NamingConventions() {
  }

  /**
   * A {@link INamingConvention} that convert its arguments to upper case strings,
   * using the {@link Locale#ROOT} locale.
   */
  public static final INamingConvention UPPER_CASE_NAMING_CONVENTION = from(name ->
      name.toUpperCase(Locale.ROOT));

  /**
   * A {@link INamingConvention} that convert its arguments to lower case strings,
   * using the {@link Locale#ROOT} locale.
   */
  public static final INamingConvention LOWER_CASE_NAMING_CONVENTION = from(name ->
      name.toLowerCase(Locale.ROOT));

  /**
   * A {@link INamingConvention} that convert its arguments so that they begins with a
   * upper case character and the rest of the string is lower case.
   */
  public static final INamingConvention CAPITALIZE_NAMING_CONVENTION = from(name -> {
    // Locale.ROOT keeps the result independent of the default locale. For example "myTABLE"
    // becomes "Mytable". An empty name throws StringIndexOutOfBoundsException from substring(0,
    // 1).
    return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).toLowerCase(Locale.ROOT);
  });

  /**
   * Create a {@link INamingConvention} that uses the given functions to create the names.
   *
   * @param tableRenamer the function used to rename the tables.
   * @param fieldRenamer the function used to rename the fields.
   *
   * @return the {@link INamingConvention}.
   */
  public static INamingConvention from(
          final UnaryOperator<String> tableRenamer,
          final UnaryOperator<String> fieldRenamer) {
    // Each call returns a new convention that delegates directly to the given operators, applied
    // to table and field names independently.
    return new INamingConvention() {
      @Override
      public String renameTable(final String tableName) {
        return tableRenamer.apply(tableName);
      }

      @Override
      public String renameField(final String fieldName) {
        return fieldRenamer.apply(fieldName);
      }
    };
  }

  /**
   * Create a {@link INamingConvention} that uses the given function to create the names
   * of the fields and the tables.
   *
   * @param fieldRenamer the function used both to rename the tables and the fields.
   *
   * @return the {@link INamingConvention}.
   */
  public static INamingConvention from(final UnaryOperator<String> fieldRenamer) {
    // The same operator renames both tables and fields.
    return from(fieldRenamer, fieldRenamer);
  }

  /**
   * Creates a naming convention from a mapping.
   *
   * @param nameMapping the mapping used to rename the tables and fields.
   *
   * @return the naming convention.
   */
  public static INamingConvention fromMapping(final Map<String, String> nameMapping) {
    // The map is not copied, so later changes to it change the renaming.
    return new NamingConventionFromMapping(nameMapping);
  }

  private static class NamingConventionFromMapping implements INamingConvention {

    private final Map<String, String> mapping;

    public NamingConventionFromMapping(final Map<String, String> mapping) {
      this.mapping = mapping;
    }

    @Override
    public String renameTable(final String tableName) {
      // Names missing from the mapping are returned unchanged. Tables and fields share one map, so
      // a table and a field with the same name are renamed identically.
      return this.mapping.getOrDefault(tableName, tableName);
    }

    @Override
    public String renameField(final String fieldName) {
      return this.mapping.getOrDefault(fieldName, fieldName);
    }
  }

}
