package com.selsaren.store.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.store.selection.ISelection;
import com.selsaren.util.impl.QfsToStringBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a store name and a list of fields to retrieve from this store. The record defined by this
 * selection is a merge of all the data from the fields of the base store in the same order as the
 * provided list.
 *
 */
public final class Selection implements ISelection {

  /** Generated serial UID */
  private static final long serialVersionUID = 60000L;

  /** Store selected. */
  protected String baseStore;

  /** Fields selected. */
  protected List<AliasedField> fields;

  /** Constructor for deserialization. */
  public Selection() {
    // Nothing is checked here; both fields stay null until the setters are called.
    super();
  }

  /**
   * Creates a selection from a base store and a list of fields.
   *
   * @param baseStore Store to select
   * @param fields List of Fields to select
   */
  public Selection(String baseStore, List<AliasedField> fields) throws IllegalArgumentException {
    super();
    // The check runs before anything is assigned. A null list fails with a NullPointerException.
    checkFields(fields);
    this.baseStore = baseStore;
    this.fields = fields;
  }

  /**
   * Creates a selection from a base store and a list of fields.
   *
   * @param baseStore Store to select
   * @param fieldExpressions List of Fields to select
   */
  @Deprecated(forRemoval = true, since = "6.0.0")
  public Selection(String baseStore, String... fieldExpressions) throws IllegalArgumentException {
    this(baseStore, DeprecatedDatabaseApi.convert(Arrays.asList(fieldExpressions)));
  }

  /**
   * Returns the name of the base store.
   *
   * @return the name of the base store.
   */
  @Override
  public String getBaseStore() {
    return this.baseStore;
  }

  /**
   * Returns the list of fields selected.
   *
   * @return the list of fields selected.
   */
  @Override
  public List<AliasedField> getFields() {
    return this.fields;
  }

  /**
   * Sets the name of the base store.
   *
   * @param baseStore the baseStore to set
   */
  public void setBaseStore(String baseStore) {
    this.baseStore = baseStore;
  }

  /**
   * Sets the list of fields selected.
   *
   * @param fields the list of fields to set
   */
  public void setFields(List<AliasedField> fields) {
    // The setters skip the alias check, so duplicate aliases can be set through them.
    this.fields = fields;
  }

  /**
   * Checks that all the {@link AliasedField}s have unique aliases.
   *
   * @param fields the field to check
   * @throws IllegalArgumentException if some fields have the same alias
   */
  public static void checkFields(List<AliasedField> fields) throws IllegalArgumentException {
    // We allow to have twice the same field with different aliases
    final Map<String, AliasedField> aliases = new HashMap<>(fields.size());
    // This collects every field involved in a clash, e.g. a, b and c all aliased x give {a, b, c}.
    final Set<AliasedField> duplicatedFields = new HashSet<>();
    for (AliasedField f : fields) {
      // The first field with a given alias stays in the map, so each later field with that alias
      // returns it here.
      final AliasedField old = aliases.putIfAbsent(f.getAlias(), f);
      if (old != null) {
        duplicatedFields.add(old);
        duplicatedFields.add(f);
      }
    }
    if (!duplicatedFields.isEmpty()) {
      throw new IllegalArgumentException(
          "The following fields have the same alias(es): "
              + duplicatedFields
              + ". Please use unique aliases.");
    }
  }

  /**
   * Default toString implementation.
   *
   * @return the description string.
   */
  @Override
  public String toString() {
    // Only the number of fields is printed, not the fields themselves.
    return new QfsToStringBuilder(this)
        .append("base table", this.baseStore)
        .appendCount("fields", this.fields)
        .toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof Selection)) return false;
    final Selection other = (Selection) o;
    final Object this$baseStore = this.getBaseStore();
    final Object other$baseStore = other.getBaseStore();
    // Equality compares the base store and the field list, so field order matters.
    if (this$baseStore == null ? other$baseStore != null : !this$baseStore.equals(other$baseStore))
      return false;
    final Object this$fields = this.getFields();
    final Object other$fields = other.getFields();
    if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash uses the same two values as equals, with 43 for null; with both null it is
    // (1*59+43)*59+43 = 6061.
    final int PRIME = 59;
    int result = 1;
    final Object $baseStore = this.getBaseStore();
    result = result * PRIME + ($baseStore == null ? 43 : $baseStore.hashCode());
    final Object $fields = this.getFields();
    result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
    return result;
  }
}
