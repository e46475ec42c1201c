/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.loading;

import java.util.List;

/**
 * The columns of a table loaded into the host program.
 */
public interface Schema {

  /**
   * @return the names of the columns, in order
   */
  List<String> getColumnNames();

  /**
   * @return the types of the columns, in the order of the names
   */
  List<Type> getTypes();
}
