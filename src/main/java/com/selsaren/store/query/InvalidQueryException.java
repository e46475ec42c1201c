package com.selsaren.store.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.impl.SchemaHelper;

import java.util.Collection;

/**
 * Exception raised when trying to compile a query that is not compatible with the schema of the
 * datastore, for instance if one tries to select a field that does not exist on the accessible
 * stores following with the field path provided by the user.
 *
 */
public class InvalidQueryException extends IllegalArgumentException {
  /** Code returned when the query's condition is {@code null}. */
  public static final int CODE_NULL_CONDITION = 1;
  /** Code returned when the query's base store is unknown. */
  public static final int CODE_UNKOWN_BASE_STORE = 1 << 1;

  /** The serialversionUID. */
  private static final long serialVersionUID = 60000L;

  /** Invalid fields detected on the {@link ISelectField selected fields}. */
  private final Collection<FieldPath> invalidSelectionPaths;
  /**
   * Invalid paths found in the result fields, kept with their aliases.
   */
  private final Collection<AliasedField> invalidResultPaths;

  /** The base store of the query. */
  private final String baseStore;
  /** Gets the codes of the query. */
  private final int errorCodes;

  public InvalidQueryException(
      final IDatastoreSchemaMetadata schema,
      final String baseStore,
      final Collection<FieldPath> invalidSelectionPaths,
      final Collection<AliasedField> invalidResultPaths,
      int errorCodes) {
    // super(...) must come first, so the message is built by a static method from the arguments
    // alone, before any field is assigned.
    super(createMessage(schema, baseStore, invalidSelectionPaths, invalidResultPaths, errorCodes));
    this.errorCodes = errorCodes;
    this.baseStore = baseStore;
    this.invalidSelectionPaths = invalidSelectionPaths;
    // Both collections are stored as passed, without a copy.
    this.invalidResultPaths = invalidResultPaths;
  }

  /**
   * Gets the invalid paths used for the selection of the compiled query.
   *
   * @return the invalid paths used for the selection of the compiled query.
   */
  public Collection<FieldPath> getInvalidSelectionPaths() {
    return this.invalidSelectionPaths;
  }

  /**
   * Gets the invalid paths used for the result of the compiled query.
   *
   * @return the invalid paths used for the result of the compiled query.
   */
  public Collection<AliasedField> getInvalidResultPaths() {
    return this.invalidResultPaths;
  }

  /**
   * Gets the codes of the related errors. The code is computed by combining multiple codes. Codes
   * for this class are defined with statics constants in the class with <code>CODE</code> as
   * prefix.
   *
   * @return the codes of the related errors.
   */
  public int getErrorCodes() {
    return this.errorCodes;
  }

  protected static String createMessage(
    final IDatastoreSchemaMetadata schema,
    final String baseStore,
    final Collection<FieldPath> invalidSelectionPaths,
    final Collection<AliasedField> invalidResultPaths,
    final int errorCodes) {
    final StringBuilder sb = new StringBuilder();
    sb.append(
        "The query cannot be compiled since it contains errors.");

    // errorCodes is a bit set: 1 is a null condition, 2 an unknown base store, and 3 both.
    if ((errorCodes & CODE_NULL_CONDITION) != 0) {
      sb.append("The condition of the query is null.");
    }
    // Paths are explained only when the base store is known. With an unknown store there is
    // nothing to resolve them against.
    if ((errorCodes & CODE_UNKOWN_BASE_STORE) != 0) {
      sb.append(
          " The reference store of this query: '"
              + baseStore
              + "' is unknown, use one of "
              + schema.getStoreNames()
              + ".");
    } else {
      appendField("selection", schema, invalidSelectionPaths, baseStore, sb);
      // The two appendField overloads differ only in parameter order. Their collection types erase
      // to the same Collection, so argument order is what selects selection paths or aliased
      // result paths.
      appendField("result", schema, baseStore, invalidResultPaths, sb);
    }
    return sb.toString();
  }

  protected static void appendField(
    final String title,
    final IDatastoreSchemaMetadata schema,
    final String baseStore,
    final Collection<AliasedField> invalidPaths,
    final StringBuilder sb
  ) {
    // An empty collection appends nothing. A null collection throws NullPointerException here.
    if (!invalidPaths.isEmpty()) {
      sb.append(" The following " + title + " paths are incorrect: ");
      boolean first = true;
      for (final AliasedField invalidPath : invalidPaths) {
        // Puts a separator before every path except the first, giving e.g. "a (reason), b
        // (reason)".
        if (!first) {
          sb.append(", ");
        }
        sb.append(invalidPath)
            .append(" (")
            .append(
                SchemaHelper.explainPathError(
                    schema,
                  new ReachableField(baseStore, invalidPath.getFieldPath()))
            )
            .append(")");
        first = false;
      }
      sb.append(".");
    }
  }

  private static void appendField(final String title,
    final IDatastoreSchemaMetadata schema,
    final Collection<FieldPath> invalidPaths,
    final String baseStore,
    final StringBuilder sb) {
    // Same layout as the aliased overload, but the path is rendered through
    // DeprecatedDatabaseApi.getExpression. A null collection throws NullPointerException.
    if (!invalidPaths.isEmpty()) {
      sb.append(" The following " + title + " paths are incorrect: ");
      boolean first = true;
      for (final FieldPath invalidPath : invalidPaths) {
        if (!first) {
          sb.append(", ");
        }
        sb.append(DeprecatedDatabaseApi.getExpression(invalidPath))
            .append(" (")
            .append(
              SchemaHelper.explainPathError(
                schema,
                new ReachableField(baseStore, invalidPath))
            )
            .append(")");
        first = false;
      }
      sb.append(".");
    }
  }
}
