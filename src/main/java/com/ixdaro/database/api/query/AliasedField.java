package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field selected by a query: the path to the field, and the alias under which the query returns
 * it.
 */
public final class AliasedField implements Serializable {

  private static final long serialVersionUID = 60_000L;

  /** Name under which the field is returned. */
  private final String alias;

  /** Path to the selected field. */
  private final FieldPath fieldPath;

  private AliasedField(final String alias, final FieldPath fieldPath) {
    this.alias = Objects.requireNonNull(alias, "The alias cannot be null");
    this.fieldPath = Objects.requireNonNull(fieldPath, "The field path cannot be null");
  }

  /**
   * Creates a field returned under the given alias.
   *
   * @param alias the name under which the field is returned
   * @param fieldPath the path to the field
   * @return the aliased field
   */
  public static AliasedField create(final String alias, final FieldPath fieldPath) {
    return new AliasedField(alias, fieldPath);
  }

  /**
   * Creates the aliased field of a field of the base table, returned under its own name.
   *
   * @param fieldName the name of the field in the base table
   * @return the aliased field
   */
  public static AliasedField fromFieldName(final String fieldName) {
    return new AliasedField(fieldName, new FieldPath(JoinPath.empty(), fieldName));
  }

  /**
   * Returns the name under which the field is returned.
   *
   * @return the alias
   */
  public String getAlias() {
    return this.alias;
  }

  /**
   * Returns the path to the selected field.
   *
   * @return the field path
   */
  public FieldPath getFieldPath() {
    return this.fieldPath;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AliasedField)) {
      return false;
    }
    final AliasedField other = (AliasedField) o;
    return this.alias.equals(other.alias) && this.fieldPath.equals(other.fieldPath);
  }

  @Override
  public int hashCode() {
    return 31 * this.alias.hashCode() + this.fieldPath.hashCode();
  }

  @Override
  public String toString() {
    return this.fieldPath + " AS " + this.alias;
  }
}
