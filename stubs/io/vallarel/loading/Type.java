/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.loading;

import com.ixdaro.type.IFieldType;

/**
 * The type of a column of a table loaded into the host program.
 */
public interface Type {

  /**
   * @return the type of the field holding the column
   */
  IFieldType getFieldType();
}
