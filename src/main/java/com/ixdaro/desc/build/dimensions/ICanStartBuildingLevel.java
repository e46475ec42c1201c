package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanHaveFormatter;
import com.syvirel.fwk.IPropertyInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Entry point for levels. The multi-level helpers all go through withLevel(String), which uses the
 * level name as the field name.
 */
public interface ICanStartBuildingLevel {

  /**
   * Marks the builder to start the creation of the following level, given its name. This level is
   * built from the field with the same name.
   *
   * @param name name of the next level
   * @return the current builder
   * @see #withLevel(String, String)
   */
  default ICanBuildLevelBuilder withLevel(final String name) {
    // The level name doubles as the field name. For example, withLevel("City") reads the field
    // City.
    return withLevel(name, name);
  }

  /**
   * Marks the builder to start the creation of the following level.
   *
   * @param levelName name of the next level
   * @param fieldName name of the field
   * @return the current builder
   */
  ICanBuildLevelBuilder withLevel(String levelName, String fieldName);

  /**
   * Marks the builder to start the creation of several following level, given their names. These
   * levels are built from the fields with the same name.
   *
   * @param levels names of the following levels
   * @return the current builder
   * @throws IllegalArgumentException if the list passed in arguments contain less than one name
   */
  default ICanBuildLevelBuilder withLevels(final String... levels) {
    // A null array fails in Arrays.asList with NullPointerException. Zero names reaches the
    // empty-list check below.
    return withLevels(Arrays.asList(levels));
  }

  /**
   * Marks the builder to start the creation of several following level, given their names. These
   * levels are built from the fields with the same name.
   *
   * @param levels names of the following levels
   * @return the current builder
   * @throws IllegalArgumentException if the list passed in arguments contain less than one name
   */
  default ICanBuildLevelBuilder withLevels(final List<String> levels) {
    // An empty list is rejected because get(0) below needs a first level.
    if (levels.isEmpty()) {
      throw new IllegalArgumentException(
          "Levels names list should contain at least one level name.");
    }
    final String first = levels.get(0);
    // subList is a view of the input list, so the list must not change while the loop runs.
    final List<String> next = levels.subList(1, levels.size());
    // The first level starts from this builder. The rest chain from the returned level builder, so
    // levels are added in list order.
    ICanBuildLevelBuilder resultBuilder = withLevel(first);
    for (final String level : next) {
      resultBuilder = resultBuilder.withLevel(level);
    }
    return resultBuilder;
  }

  /**
   * Level stage. It adds withPropertyName on top of the hierarchy options and next-step methods
   * inherited from ICanBuildHierarchyBuilder.
   */
  interface ICanBuildLevelBuilder
      extends ICommonLevelBuilder<ICanBuildLevelBuilder>, ICanBuildHierarchyBuilder {

    /**
     * Adds a custom property name to the level.
     *
     * @param property the name of the creation specific field property
     * @return the current builder
     */
    ICanBuildLevelBuilder withPropertyName(String property);
  }

  /**
   * Options shared by regular and store-based level builders. BuilderT keeps each chain on its own
   * type.
   */
  interface ICommonLevelBuilder<BuilderT>
      extends ICanHaveFormatter<BuilderT>, ICanHaveComparator<BuilderT>, ICanHaveLevelType<BuilderT> {

    /**
     * Specifies several properties to be associated with the level.
     *
     * @param properties the properties to attach to the level
     * @return the current builder
     */
    BuilderT withMemberProperties(IPropertyInfo... properties);

    /**
     * Starts specifying a property to be associated with the level.
     *
     * @return the sub-builder to add the property
     */
    IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<BuilderT> withMemberProperty();

    /**
     * Adds a custom property to the level's properties.
     *
     * @param key key of the property
     * @param value value of the property
     * @return the current builder
     */
    BuilderT withLevelProperty(String key, Object value);
  }
}
