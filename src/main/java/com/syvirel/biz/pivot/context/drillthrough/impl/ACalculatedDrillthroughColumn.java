package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;

import gnu.trove.map.TObjectIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract class of a {@link ICalculatedDrillthroughColumn}.
 *
 * Stores a name used for the column header,a list of underlying fields used to calculated the
 * result, the {@link Properties} of the column plugin and a helper used to compute inner plugins.
 *
 * Also contains an abstract evaluate method used to compute the final result from the intermediary
 * results (ie. the values retrieved from the underlying fields and evaluated by the inner
 * {@link IDrillthroughColumn}).
 *
 *
 */
public abstract class ACalculatedDrillthroughColumn
    implements ICalculatedDrillthroughColumn {

  /**
   * Columns are Serializable, so changing this value makes previously serialized columns
   * unreadable.
   */
  private static final long serialVersionUID = -2740723163151059923L;

  /** Column name */
  protected final String name;
  /** Extra properties specific to the column plugin  */
  protected final Properties properties;

  /**
   * Underlying fields of the column, in the order given by the comma separated
   * fields string of the constructor.
   */
  protected final Collection<String> fields;
  /** Position of each underlying field in {@link #fields} */
  protected final TObjectIntMap<String> indexedFields;
  /** Helper to compute plugin hierarchy  */
  protected Map<String, IDrillthroughColumn> availableColumns;

  /**
   * Constructor.
   *
   * @see #buildFieldProperty(String...)
   * @param name The column name
   * @param fields The underlying fields of the column
   * @param properties The {@link Properties} of the column.
   */
  protected ACalculatedDrillthroughColumn(String name,
      String fields,
      Properties properties) {
    this.name = name;
    this.properties = properties;
    // A null field string means no underlying fields. compute then passes an empty array to
    // evaluate.
    if ((fields != null)) {
      // Duplicates are dropped and first-seen order is kept, so "a,b,a" gives [a, b]. Names are
      // not trimmed, so "a, b" gives " b".
      this.fields = new LinkedHashSet<>(Arrays.asList(fields.split(",")));
      this.indexedFields = new QObjectIntMap<>(-1);
      int index = 0;
      for (String field : this.fields) {
        // Indexes follow the set's iteration order. For "a,b,a", a maps to 0 and b to 1, matching
        // the slots filled in compute.
        indexedFields.put(field, index++);
      }
    } else {
      this.fields = null;
      this.indexedFields = null;
    }
  }

  @Override
  public Object compute(Object[] tuple) {
    // With no underlying fields, evaluate receives an empty array, never null.
    if ((fields == null) || (indexedFields == null)) {
      return evaluate(new Object[0]);
    } else {
      // The array has one slot per distinct field. Each value goes to its field's index, so
      // evaluate sees values in declaration order.
      Object[] underlyingFields = new Object[fields.size()];
      for (String field : fields) {
        Object result = computeUnderlyingField(tuple, field);
        underlyingFields[indexedFields.get(field)] = result;
      }

      return evaluate(underlyingFields);
    }
  }

  /**
   * Compute an underlying field.
   *
   * @param tuple values to deal with.
   * @param name Column name.
   * @return The value computes by the underlying column computation.
   */
  protected Object computeUnderlyingField(Object[] tuple, String name) {
    try {
      // setComputeHelper must have been called with a map holding every field name. Otherwise a
      // NullPointerException is thrown here, and the catch below handles it like any other error.
      return availableColumns.get(name).compute(tuple);
    } catch (Exception e) {
      // While suppression is on (the default), a failing inner column gives null for its slot and
      // evaluation goes on.
      if (suppressErrorOnComputation()) {
        return null;
      } else {
        // Only unchecked exceptions can reach this point, because compute declares none, so
        // rethrowing needs no wrapping.
        throw e;
      }

    }
  }

  /**
   * Computes the intermediary results in the {@link #compute(Object[])} method to a single value.
   *
   * @param values The output values of the computed inner columns.
   * @return The value computed by the current column.
   */
  public abstract Object evaluate(Object[] values);

  @Override
  public INFO getInfo() {
    return ICalculatedDrillthroughColumn.INFO.CALCULATED;
  }

  @Override
  public void setComputeHelper(Map<String, IDrillthroughColumn> availableColumns) {
    this.availableColumns = availableColumns;

  }

  @Override
  public Map<String, IDrillthroughColumn> getComputeHelper() {
    return availableColumns;
  }

  @Override
  public String getColumnName() {
    return name;
  }

  @Override
  public Collection<String> getUnderlyingFields() {
    return fields;
  }

  /**
   * Only the name is hashed, consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  /**
   * Equality uses the exact class and the name only. Fields and properties are ignored, and a
   * subclass never equals its parent with the same name.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ACalculatedDrillthroughColumn other = (ACalculatedDrillthroughColumn) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }

  /**
   * @return Whether the errors that may happen during inner columns computation should be
   * suppressed or not.
   */
  protected boolean suppressErrorOnComputation() {
    // Subclasses override this so that errors from inner columns propagate instead of turning into
    // null.
    return true;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": " + "[name=" + name + ", underlyingFields="
        + fields + ", properties=" + properties + "]";
  }

  /**
   * Build a field property.
   *
   * @param fields Array of fields to convert
   * @return the coma separated string value of the fields set (understood by the column formula).
   */
  public static String buildFieldProperty(String... fields) {
    // null stays null, so a column built from the result has no underlying fields.
    if (fields == null) {
      return null;
    }

    int iMax = fields.length - 1;
    if (iMax == -1)
      return "";

    // Fields are joined with commas and no trailing comma: ("a", "b") gives "a,b".
    StringBuilder b = new StringBuilder();
    for (int i = 0;; i++) {
      b.append(fields[i]);
      if (i == iMax)
        return b.toString();
      b.append(",");
    }
  }

  /**
   * A calculated column is itself composed of set of other columns
   * (recursive structure).
   *
   * When the option suppressErrorOnComputation is enabled, computation error that
   * may happen during the evaluation of inner columns will be suppressed.
   * This method lets an implementation suppress errors only when all its inner
   * calculated columns do.
   *
   * @param column Column used to deduce compute execution.
   * @return 'True' if there are no available columns or if all the inner calculated
   * columns suppress errors on computation, 'False' otherwise.
   */
  public static boolean deduceSupressErrorOnComputationFromAvailableColumns(
      final ACalculatedDrillthroughColumn column) {
    // availableColumns must already be set, or this throws. An empty map means there are no inner
    // columns, so errors are suppressed.
    if (column.availableColumns.isEmpty()) {
      return true;
    }

    // Non-calculated inner columns do not affect the result. Calculated ones that also use this
    // method recurse down the column tree.
    return column.availableColumns
        .values()
        .stream()
        .filter(ACalculatedDrillthroughColumn.class::isInstance)
        .map(ACalculatedDrillthroughColumn.class::cast)
        .allMatch(ACalculatedDrillthroughColumn::suppressErrorOnComputation);
  }

}
