package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyDescriptionProvider;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AnalysisHierarchyInfo;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.biz.pivot.definitions.impl.AnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisLevelDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorOrderDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.ICustomComparator;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * TEMPORARY created to ease the refactoring of {@link IAnalysisHierarchyDescription} to
 * {@link IAnalysisHierarchyDescriptionProvider}. This class can be removed as soon as the
 * {@link #createDescription(String, String, boolean, Properties)} methods is no longer used.
 */
@DeprecatedApi(
    forRemoval = "6.1.0",
    rationale = "Code can be dropped when IAnalysisHierarchyDescriptionProvider will be mandatory")
@Deprecated(forRemoval = true)
public class LegacyAnalysisHierarchyUtil {

  private LegacyAnalysisHierarchyUtil() {
    // prevents class instantiation
  }

  /**
   * Try to retrieve the description of an analysis hierarchy. It uses the plugin registry to find a
   * {@link IAnalysisHierarchyDescriptionProvider} plugin corresponding to {@code pluginKey} and
   * retrieves its description. <br>
   * If no provider is defined, it returns the previous way of describing a hierarchy by using the
   * following parameters.
   *
   * @param pluginKey the plugin key of an {@link IMultiVersionHierarchy}
   * @param hierarchyName the name of the hierarchy
   * @param slicing whether the hierarchy supports the slicing optimization ({@code true}) or not
   *     ({@code false})
   * @param properties properties of the hierarchy
   * @return the provided description, or the default one if none are defined
   */
  public static IAnalysisHierarchyDescription createDescription(
      String pluginKey, String hierarchyName, boolean slicing, Properties properties) {
    // The choice depends only on whether a description provider is registered under the same key
    // as the hierarchy plugin.
    IPlugin<IAnalysisHierarchyDescriptionProvider> plugin =
        Registry.getPlugin(IAnalysisHierarchyDescriptionProvider.class);
    final IAnalysisHierarchyDescriptionProvider descriptionProvider;
    if (plugin.valueOf(pluginKey) == null) {
      // No provider registered: generate a description from the hierarchy plugin itself
      descriptionProvider =
          new AnalysisHierarchyDescriptionProviderWrapper(
              pluginKey, hierarchyName, slicing, properties);
    } else {
      // A provider registered under pluginKey takes precedence over generating a description from
      // the hierarchy plugin.
      descriptionProvider = IAnalysisHierarchyDescriptionProvider.createProvider(pluginKey);
    }
    // On the wrapper path, every call builds a hierarchy instance just to read its level metadata.
    return descriptionProvider.getDescription();
  }

  /**
   * Builds a description by creating a throwaway instance of the hierarchy plugin and copying its
   * level metadata. The levels are captured once, in the constructor, and reused by every
   * getDescription call.
   */
  private static class AnalysisHierarchyDescriptionProviderWrapper
      extends AAnalysisHierarchyDescriptionProvider {

    protected final String hierarchyName;
    protected final boolean slicing;
    protected final Properties properties;
    protected final List<IAxisLevelDescription> levels = new ArrayList<>();

    /** The key of the plugin implementing the described {@link IMultiVersionHierarchy} */
    final String pluginKey;

    @SuppressWarnings("unchecked")
    public AnalysisHierarchyDescriptionProviderWrapper(
        String pluginKey, String hierarchyName, boolean slicing, Properties properties) {
      final IFactoryValue<IMultiVersionHierarchy> pluginValue =
          Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, pluginKey);
      // The created hierarchy must be an AMultiVersionAnalysisHierarchy, or this cast throws
      // ClassCastException. The !slicing value passed here is the same one getDescription later
      // stores as allMembersEnabled.
      final AMultiVersionAnalysisHierarchy underlying =
          (AMultiVersionAnalysisHierarchy)
              pluginValue.create(
                  new AnalysisHierarchyInfo(
                      hierarchyName, properties, -1, null, false, !slicing, null),
                  List.of()); // create plugin to get descriptions
      int lvlCount = underlying.getLevelsCount();
      this.hierarchyName = hierarchyName;
      this.pluginKey = pluginKey;
      this.slicing = slicing;
      this.properties = properties;
      // Without slicing, level 0 is left out of the description. For example, 3 levels give
      // descriptions for levels 1 and 2 only; with slicing, all 3 are described.
      for (int j = slicing ? 0 : 1; j < lvlCount; j++) {
        final IAxisLevelDescription newLvl = new AxisLevelDescription();
        newLvl.setFormatter(underlying.getLevelFormatter(j));
        newLvl.setLevelName(underlying.getLevelName(j));
        newLvl.setLevelType(underlying.getLevelType(j));
        newLvl.setComparator(toComparatorDesc(underlying.getLevelComparator(j)));
        // The selection field is only copied for introspected levels; for other levels it keeps
        // the AxisLevelDescription default.
        if (underlying.getUseIntrospection(j)) {
          newLvl.setSelectionField(underlying.getSelectionField(j));
        }
        levels.add(newLvl);
      }
    }

    /**
     * The plugin key always comes from the comparator type. Order lists are only built for custom
     * comparators, and a null or empty first or last list is left out, so a custom comparator with
     * neither still gets an empty order list.
     */
    private static IComparatorDescription toComparatorDesc(
        IComparator<Object> levelComparator) {
      IComparatorDescription desc = new ComparatorDescription();
      desc.setPluginKey(levelComparator.getType());

      if (levelComparator instanceof ICustomComparator) {
        ICustomComparator<?> customComparator = (ICustomComparator<?>) levelComparator;
        List<IComparatorOrderDescription> orders = new LinkedList<>();
        if (customComparator.getFirstObjects() != null
            && !customComparator.getFirstObjects().isEmpty()) {
          orders.add(
              new ComparatorOrderDescription(
                  "firstObjects", customComparator.getFirstObjects()));
        }
        if (customComparator.getLastObjects() != null
            && !customComparator.getLastObjects().isEmpty()) {
          orders.add(
              new ComparatorOrderDescription(
                  "lastObjects", customComparator.getLastObjects()));
        }
        // Non-custom comparators never have orders set.
        desc.setOrders(orders);
      }

      return desc;
    }

    @Override
    public IAnalysisHierarchyDescription getDescription() {
      final AnalysisHierarchyDescription desc =
          new AnalysisHierarchyDescription(pluginKey, hierarchyName);
      // Slicing and all members are mutually exclusive: slicing true gives allMembersEnabled
      // false.
      desc.setAllMembersEnabled(!slicing);
      desc.setProperties(properties);
      desc.setLevels(levels);
      return desc;
    }

    @Override
    public String key() {
      // For example, pluginKey "X" gives the key "DEFAULT_GENERATED_X".
      return "DEFAULT_GENERATED_" + pluginKey;
    }
  }
}
