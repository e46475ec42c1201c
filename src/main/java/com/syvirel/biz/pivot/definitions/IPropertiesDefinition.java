package com.syvirel.biz.pivot.definitions;

import java.util.Properties;

/**
 * Interface defining properties to be associated with different structures (agents, fields).
 */
public interface IPropertiesDefinition extends IDescription {

  /**
   * Set the {@link Properties}.
   *
   * @return This instance to allow chaining calls.
   *
   */
  IPropertiesDefinition setProperties(Properties properties);

  /** @return Properties map. */
  Properties getProperties();

}
