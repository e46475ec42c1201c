package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Map;
import java.util.Properties;

/**
 * This interface is used to allow some plugins to compute extra value from raw values. This
 * value can be either measures or level member information.
 *
 */
public interface ICalculatedDrillthroughColumn extends IDrillthroughColumn, IExtendedPluginValue {
  /**
   * Helper to computer inner plugins value.
   *
   * @param availableColumns
   *        Map of columns.
   */
  void setComputeHelper(Map<String, IDrillthroughColumn> availableColumns);

  /**
   *
   * @return The calculated drillthrough column helper map.
   */
  Map<String, IDrillthroughColumn> getComputeHelper();

  /**
   * Gets the right implementation of {@link ICalculatedDrillthroughColumn}.
   *
   * @param pluginKey {@link ICalculatedDrillthroughColumn} implementation key.
   * @param columnName Column name
   * @param underlyingColumnNames The underlying columns necessary to apply the formula
   * @param properties Plugin specific properties
   *
   * @return {@link ICalculatedDrillthroughColumn} instance
   */
  static ICalculatedDrillthroughColumn create(
      String pluginKey,
      String columnName,
      String underlyingColumnNames,
      Properties properties) {
    // The plugin key picks the factory registered for ICalculatedDrillthroughColumn. The column
    // name, the field string and the properties go to that factory's create unchanged.
    IFactoryValue<ICalculatedDrillthroughColumn> factory = Registry
        .getExtendedPluginValue(
        ICalculatedDrillthroughColumn.class,
        pluginKey);
    // underlyingColumnNames is one string. For ACalculatedDrillthroughColumn subclasses it is a
    // comma separated list of field names, as built by buildFieldProperty.
    return factory.create(columnName, underlyingColumnNames, properties);
  }
}
