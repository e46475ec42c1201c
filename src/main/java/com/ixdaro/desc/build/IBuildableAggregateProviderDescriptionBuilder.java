package com.ixdaro.desc.build;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.selsaren.store.part.ICanPartition;

import java.util.Map;

/**
 * This is the step a provider chain returns to. From here it can be partitioned, get a partial
 * provider, or go back to cube building. Partial builders reach it once the measure and level
 * restrictions have each been set at most once, since each restriction type drops itself from the
 * next type. ADAPTIVE_JIT_PLUGIN_TYPE holds the same key as JIT_PLUGIN_TYPE, so both select one
 * plugin.
 */
@SuppressWarnings({"SameReturnValue", "checkstyle:JavadocVariable"})
public interface IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT> extends
		ICanStartPartialProvider<ParentBuilderT>,
		ICanBuildCubeDescription<ParentBuilderT>,
		ICanPartition<IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT>> {
	/**
	 * String type of BITMAP plugin.
	 *
	 * @see IAggregateProviderPlugin#getKey()
	 */
	String BITMAP_PLUGIN_TYPE = "BITMAP";

	/**
	 * String type of JUST_IN_TIME plugin.
	 *
	 * @see IAggregateProviderPlugin#getKey()
	 */
	String JIT_PLUGIN_TYPE = "JUST_IN_TIME";

	/**
	 * String type of adaptive JIT plugin.
	 *
	 * @see IAggregateProviderPlugin#getKey()
	 * @deprecated adaptive JIT and JIT have been merged
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Adaptive JIT and JIT has been merged.")
	String ADAPTIVE_JIT_PLUGIN_TYPE = "JUST_IN_TIME";

	/**
	 * String type of LEAF plugin.
	 *
	 * @see IAggregateProviderPlugin#getKey()
	 */
	String LEAF_PLUGIN_TYPE = "LEAF";

	/**
	 * Specifies the NUMA selector used by this aggregate provider.
	 *
	 * @param memoryRegion the NUMA selector
	 * @return this
	 */
	IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT> withNumaSelector(String memoryRegion);

	/**
	 * Defines filtered fact data on which this {@link IAggregateProviderPlugin} will be available. Several levels can
	 * be restricted at a same time, resulting in a sub-set of their restriction combination.
	 *
	 * @param levelValues levels with associated values used as filters
	 * @return this builder object
	 */
	IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT> filteredOn(
			Map<LevelIdentifier, Object> levelValues);

	/**
	 * Specializes the configured {@link IAggregateProviderPlugin}.
	 *
	 * @param <ParentBuilderT> parent builder type
	 */
	interface AggregateProviderBuilder<ParentBuilderT> extends
			IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT> {

		/**
		 * Specifies the type of {@link IAggregateStorage} to use in order to store data.
		 *
		 * @param plugin the key of an aggregate storage plugin
		 * @return the builder
		 */
		TypedAggregateProviderDescriptionBuilder<ParentBuilderT> withType(String plugin);

		/**
		 * Specifies the {@link IAggregateProviderPlugin} of type:
		 * {@value #BITMAP_PLUGIN_TYPE}
		 */
		default TypedAggregateProviderDescriptionBuilder<ParentBuilderT> bitmap() {
			// Shortcut for withType with the BITMAP key. The typed builder then accepts range
			// sharing or plugin properties.
			return withType(BITMAP_PLUGIN_TYPE);
		}

		/**
		 * Specifies the {@link IAggregateProviderPlugin} of type:
		 * {@value #JIT_PLUGIN_TYPE}
		 */
		default TypedAggregateProviderDescriptionBuilder<ParentBuilderT> jit() {
			// Shortcut for withType with the JUST_IN_TIME key.
			return withType(JIT_PLUGIN_TYPE);
		}

		/**
		 * Specifies the {@link IAggregateProviderPlugin} of type:
		 * {@value #LEAF_PLUGIN_TYPE}
		 */
		default TypedAggregateProviderDescriptionBuilder<ParentBuilderT> leaf() {
			// Shortcut for withType with the LEAF key.
			return withType(LEAF_PLUGIN_TYPE);
		}

	}

	/**
	 * Configures the builder with the provided {@link IAggregateProviderPlugin} type.
	 *
	 * @param <ParentBuilderT> parent builder type
	 */
	interface TypedAggregateProviderDescriptionBuilder<ParentBuilderT> extends
			ICanChangeRangeSharing<PropertiedAggregateProviderDescriptionBuilder<ParentBuilderT>>,
			IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT>,
			ICanHaveProperty<PropertiedAggregateProviderDescriptionBuilder<ParentBuilderT>> {

	}

	/**
	 * Allowed builder setting properties on its {@link IAggregateProviderPlugin}.
	 *
	 * @param <ParentBuilderT> parent builder type
	 */
	interface PropertiedAggregateProviderDescriptionBuilder<ParentBuilderT> extends
			ICanChangeRangeSharing<PropertiedAggregateProviderDescriptionBuilder<ParentBuilderT>>,
			ICanHaveProperty<PropertiedAggregateProviderDescriptionBuilder<ParentBuilderT>>,
			IBuildableAggregateProviderDescriptionBuilder<ParentBuilderT> {
	}

	/**
	 * Allowed builder setting restrictions upon levels and measures that can use the described {@link
	 * IAggregateProviderPlugin}.
	 *
	 * @param <DescriptionT> description type
	 */
	interface PartialBuilder<DescriptionT> extends PartialWithoutRestrictionsBuilder<DescriptionT> {

		/**
		 * Sets the {@link IAggregateProviderDefinition} name.
		 *
		 * @param name aggregate provider name
		 * @return the builder
		 */
		PartialBuilder<DescriptionT> withName(String name);

		/**
		 * Specifies the type of {@link IPartialAggregateProvider} to use in order to store data.
		 *
		 * @param plugin the key of an aggregate storage plugin
		 * @return the builder
		 */
		TypedPartialBuilder<DescriptionT> withType(String plugin);

		/**
		 * Specifies the {@link IPartialAggregateProvider} of type:
		 * {@value #BITMAP_PLUGIN_TYPE}
		 */
		default TypedPartialBuilder<DescriptionT> bitmap() {
			// Partial providers only get bitmap and leaf shortcuts. Any other key, including
			// JUST_IN_TIME, must go through withType.
			return withType(BITMAP_PLUGIN_TYPE);
		}

		/**
		 * Specifies the {@link IAggregateProviderPlugin} of type:
		 * {@value #LEAF_PLUGIN_TYPE}
		 */
		default TypedPartialBuilder<DescriptionT> leaf() {
			// Shortcut for withType with the LEAF key. Unlike the full provider, the typed partial
			// builder offers properties but no range sharing.
			return withType(LEAF_PLUGIN_TYPE);
		}
	}

	/**
	 * @param <DescriptionT> description type
	 * @see PartialWithoutRestrictionsBuilder
	 */
	interface TypedPartialBuilder<DescriptionT>
			extends
			PartialWithoutRestrictionsBuilder<DescriptionT>,
			ICanHaveProperty<PropertiedPartialBuilder<DescriptionT>> {
	}

	/**
	 * @param <DescriptionT> description type
	 * @see PartialWithoutRestrictionsBuilder
	 */
	interface PropertiedPartialBuilder<DescriptionT>
			extends
			PartialWithoutRestrictionsBuilder<DescriptionT>,
			ICanHaveProperty<PropertiedPartialBuilder<DescriptionT>> {
	}

	/**
	 * Builder whose associated {@link IPartialAggregateProvider} does not have any restrictions yet.
	 *
	 * @param <DescriptionT> description type
	 */
	interface PartialWithoutRestrictionsBuilder<DescriptionT> extends
			PartialWithoutMeasuresRestrictionBuilder<PartialWithMeasuresRestrictionBuilder<DescriptionT>>,
			PartialWithoutHierarchiesRestrictionBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> {

	}

	/**
	 * @param <DescriptionT> description type
	 * @see PartialWithoutMeasuresRestrictionBuilder
	 * @see IBuildableAggregateProviderDescriptionBuilder
	 * @see PartialWithoutHierarchiesRestrictionBuilder
	 */
	interface PartialWithHierarchiesRestrictionBuilder<DescriptionT> extends
			IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
			PartialWithoutMeasuresRestrictionBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> {

	}

	/**
	 * @param <DescriptionT> description type
	 * @see PartialWithoutHierarchiesRestrictionBuilder
	 * @see IBuildableAggregateProviderDescriptionBuilder
	 * @see PartialWithMeasuresRestrictionBuilder
	 */
	interface PartialWithMeasuresRestrictionBuilder<DescriptionT> extends
			IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
			PartialWithoutHierarchiesRestrictionBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> {

	}

	/**
	 * Defines plugin restrictions on measures, specified or not at the end of this builder.
	 *
	 * @param <RestrictedBuilderT> parent builder type, returned when at least one measure is defined at the end of
	 *                             the builder
	 */
	interface PartialWithoutMeasuresRestrictionBuilder<RestrictedBuilderT> {

		/**
		 * Restricts the plugin to level-filtered values of the specified measures.
		 */
		RestrictedBuilderT includingOnlyMeasures(String... measures);

		/**
		 * Excludes level-filtered values of the specified measures, retaining all others.
		 */
		RestrictedBuilderT excludingMeasures(String... measures);
	}

	/**
	 * Defines the plugin measure restrictions on hierarchy levels, specified or not at the end of this builder.
	 *
	 * @param <RestrictedBuilderT> parent builder type, returned when at least one hierarchy level is defined at
	 *                             the end of the builder
	 *
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	interface PartialWithoutHierarchiesRestrictionBuilder<RestrictedBuilderT> {

		/**
		 * Indicates that all hierarchy levels are included
		 */
		String ALL_LEVELS = null;

		/**
		 * Restricts the plugin to measure values filtered by specified levels.
		 *
		 * @param levels all levels defining partial aggregate provider restrictions
		 * @return the configured builder
		 */
		RestrictedBuilderT includingOnlyLevels(LevelIdentifier... levels);

		/**
		 * Excludes hierarchy levels from measure filtering.
		 *
		 * @param levels all levels defining partial aggregate provider restrictions
		 * @return the configured builder
		 */
		RestrictedBuilderT excludingLevels(LevelIdentifier... levels);

		/**
		 * Restricts the plugin to measure values filtered by the specified level.
		 */
		LevelListBuilder<RestrictedBuilderT> includingOnlyLevel(String dimension, String hierarchy, String level);

		/**
		 * Excludes the selected level and its underlying levels from measure filtering.
		 */
		LevelListBuilder<RestrictedBuilderT> excludingLevel(String dimension, String hierarchy, String level);

		/**
		 * Restricts the plugin to measure values filtered by the specified hierarchies leaf level.
		 */
		default RestrictedBuilderT includingOnlyHierarchies(HierarchyIdentifier... hierarchies) {
			// Each hierarchy becomes a LevelIdentifier whose level name is ALL_LEVELS, which is
			// null. The null level is what makes the restriction cover the hierarchy as a whole.
			// The actual inclusion logic stays in includingOnlyLevels.
			return includingOnlyLevels(Immutable
					.list(hierarchies)
					.map(h -> new LevelIdentifier(h, ALL_LEVELS))
					.toArray(LevelIdentifier[]::new));
		}

		/**
		 * Excludes the selected hierarchies and their underlying levels from measure filtering.
		 */
		default RestrictedBuilderT excludingHierarchies(HierarchyIdentifier... hierarchies) {
			// The same null-level mapping as includingOnlyHierarchies, routed through
			// excludingLevels, so an override of excludingLevels also governs this call.
			return excludingLevels(Immutable
					.list(hierarchies)
					.map(h -> new LevelIdentifier(h, ALL_LEVELS))
					.toArray(LevelIdentifier[]::new));
		}

		/**
		 * Restricts the plugin to measure values filtered by the specified level leaf.
		 */
		default LevelListBuilder<RestrictedBuilderT> includingOnlyHierarchy(String dimension, String hierarchy) {
			// Passes ALL_LEVELS (null) as the level. Calling includingOnlyLevel with a null level
			// name therefore has exactly the same effect.
			return includingOnlyLevel(dimension, hierarchy, ALL_LEVELS);
		}

		/**
		 * Excludes the selected hierarchy and its underlying levels from measure filtering.
		 */
		default LevelListBuilder<RestrictedBuilderT> excludingHierarchy(String dimension, String hierarchy) {
			// Passes ALL_LEVELS (null) as the level, so it is equivalent to excludingLevel with a
			// null level name.
			return excludingLevel(dimension, hierarchy, ALL_LEVELS);
		}
	}

	/**
	 * Defines lists of hierarchy levels.
	 *
	 * @param <ParentT> parent builder type, returned at the end of the list
	 *
	 */
	interface LevelListBuilder<ParentT> {

		/**
		 * Adds another level to the current list
		 */
		LevelListBuilder<ParentT> and(String dimension, String hierarchy, String level);

		/**
		 * Adds the leaf level to the current list
		 */
		default LevelListBuilder<ParentT> and(String dimension, String hierarchy) {
			// The two-argument form adds the hierarchy with a null level name, the same value that
			// the hierarchy-wide include and exclude calls use.
			return and(dimension, hierarchy, PartialWithoutHierarchiesRestrictionBuilder.ALL_LEVELS);
		}

		/**
		 * Terminates the current level list and returns a building step.
		 */
		ParentT end();
	}


}
