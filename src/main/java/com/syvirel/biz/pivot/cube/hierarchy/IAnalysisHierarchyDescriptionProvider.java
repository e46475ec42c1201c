package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Setup for creating hierarchies for analysis dimensions.
 * <p>
 * Implementations must be plug-in value to be loaded by the application.
 */
public interface IAnalysisHierarchyDescriptionProvider extends IPluginValue {

  /**
   * @return The key of the property for which this provider can provide the description.
   */
  @Override
  String key();

  /**
   * @return The description to be used to create the analysis hierarchy matching the {@link #key()}
   *         property.
   */
  IAnalysisHierarchyDescription getDescription();

  /**
   * Creates {@link IAnalysisHierarchyDescriptionProvider} based on its ID.
   *
   * @param pluginKey the id of the provider being loaded.
   * @return the provider corresponding to the ID.
   * @throws IllegalArgumentException if there is no provider for the given ID.
   */
  static IAnalysisHierarchyDescriptionProvider createProvider(String pluginKey) {
    // The lookup goes through the Registry under this interface's class. A provider is found only
    // when it is registered as a plugin value whose key matches pluginKey.
    return Registry.getPluginValue(IAnalysisHierarchyDescriptionProvider.class, pluginKey);
  }
}
