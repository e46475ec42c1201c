package com.ixdaro.selection;

import com.ixdaro.type.IFieldType;

/**
 * A field from a selection.
 */
public interface IFieldFromSelection {

  /**
   * Returns the type of this field.
   */
  IFieldType getType();

  /**
   * Returns the alias, as matched by findFieldByAlias.
   */
  String getAlias();

  /**
   * Returns the field position in the selection format.
   *
   * @return Position in selection format.
   */
  int getPosition();
}
