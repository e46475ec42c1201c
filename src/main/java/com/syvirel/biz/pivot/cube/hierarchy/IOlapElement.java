package com.syvirel.biz.pivot.cube.hierarchy;

import java.io.Serializable;
import java.util.Properties;

/**
 * Base interface for OLAP elements (such as {@link IHierarchy}, {@link ILevel}, {@link IMember}, etc.).
 * <p>
 * Consists of {@link #getName() components} to avoid collisions.
 *
 */
public interface IOlapElement extends Serializable {

  /** Key for the definition of description in {@link #getProperties()}. */
  String XMLA_DESCRIPTION = "description";

  /**
   * Explicit component name.
   *
   * @return the explicit component name.
   */
  String getName();

  /**
   * Properties associated to the component.
   *
   * @return properties associated to the component.
   */
  Properties getProperties();
}
