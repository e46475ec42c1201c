package com.selsaren.store.selection;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A selection of fields, reachable from a base store.
 */
public interface ISelection extends Serializable {

  /**
   * @return the name of the store the fields are reached from
   */
  String getBaseStore();

  /**
   * @return the selected fields
   */
  List<AliasedField> getFields();

  /**
   * @param alias the alias of a selected field
   * @return the selected field of this alias, null if there is none
   */
  default AliasedField findFieldByAlias(final String alias) {
    for (final AliasedField field : getFields()) {
      if (field.getAlias().equals(alias)) {
        return field;
      }
    }
    return null;
  }

  /**
   * @return the selected fields by alias, in the order of the selection
   */
  default Map<String, AliasedField> getFieldsByAlias() {
    final Map<String, AliasedField> result = new LinkedHashMap<>();
    for (final AliasedField field : getFields()) {
      result.put(field.getAlias(), field);
    }
    return result;
  }

  /**
   * @return the expression of each field of the selection, by alias, in the order of the fields
   */
  default Map<String, String> getFieldExpressions() {
    final Map<String, String> result = new LinkedHashMap<>();
    for (final AliasedField field : getFields()) {
      result.put(field.getAlias(), DeprecatedDatabaseApi.getExpression(field));
    }
    return result;
  }

}
