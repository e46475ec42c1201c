package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;

/**
 * Configuration of a SQL database, giving access to its settings.
 */
public interface ISqlConfiguration {

  /**
   * Returns the base direct query settings of this database.
   */
  IDirectQueryBaseSettings getSettings();
}
