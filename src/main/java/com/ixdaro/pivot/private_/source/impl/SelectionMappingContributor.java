package com.ixdaro.pivot.private_.source.impl;

import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.biz.pivot.impl.ActivePivotConditionBuilder;
import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.selsaren.store.selection.impl.Selection;
import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;
import com.syvirel.biz.pivot.impl.ActivePivotSelectionOptimizer;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Contributes to a {@link ASelectionMappingBuilder}.
 *
 *
 */
public class SelectionMappingContributor {

	/** Copy of the selection of the schema. */
	private final ISelectionDescription selectionDescription;

	/** Selection mapping builder. */
	private final ISelectionMappingBuilder mappingBuilder;
	/**
	 * Condition of each cube, keyed by pivot id. Every contribution for a pivot reads its
	 * condition from here.
	 */
	private final Map<String, ICondition> conditionByPivotId;
	/**
	 * Resolves database fields so that measure data types and optimized stores can be computed.
	 */
	private final IDatabaseSchemaEntityResolver resolver;

	/**
	 * Create a selection mapping for the given schema description.
	 *
	 * @param description      the active pivot schema description to take the cubes from
	 * @param structureUpdateByPivot structure updates keyed by pivot id
	 * @return the constructed selection mapping
	 */
	public ISelectionMapping createSelectionMapping(
			final IActivePivotSchemaDescription description,
			final Map<String, ActivePivotSchemaUpdater.PivotStructureUpdate> structureUpdateByPivot) {
		final Map<String, Integer> maxOrdinal = new HashMap<>();

		for (final IActivePivotInstanceDescription cube : description.getActivePivotInstanceDescriptions()) {
			try {
				final String pivotId = cube.getId();
				contributeFact(pivotId);

				final ICondition cond = this.conditionByPivotId.get(pivotId);

				final IActivePivotDescription pivotDescription = cube.getActivePivotDescription();
				final HierarchyContributor hierarchyContributor =
						new HierarchyContributor(
								pivotId,
								cond,
								pivotDescription.isAutoFactlessHierarchies());

				// A one-element array holds the counter so the lambdas below can increment it.
				// Numbering runs across all dimensions of the cube rather than restarting per
				// dimension: dimensions with 2 and 3 hierarchies give ordinals 1 to 5.
				final int[] ordinal = new int[] { 1 };

				pivotDescription.getAxisDimensions().getValues().forEach(d -> {
					final String dimensionName = d.getName();
					d.getHierarchies().forEach(hierarchy -> {
						hierarchyContributor.contributeHierarchy(dimensionName, ordinal[0], hierarchy);
						ordinal[0]++;
					});
				});

				// The stored value is one past the last ordinal used, which is 6 in the example
				// above. New hierarchies added afterwards continue from there.
				maxOrdinal.put(pivotId, ordinal[0]);

				new ProvidersContributor(
						pivotId,
						cube.getActivePivotDescription(),
						cond).contributePartialProviders();
			} catch (final RuntimeException e) {
				// Errors are wrapped per cube. Together with the hierarchy and dimension wrappers,
				// the cause chain reads cube, then dimension, then hierarchy.
				throw new IxdaRoRuntimeException(MessageUtil.formMessage("Error with cube {0}", cube.getId()), e);
			}
		}

		// false is passed because the loop above has already contributed the fact selection of
		// every cube.
		contributeNewHierarchies(structureUpdateByPivot, maxOrdinal, false);

		return this.mappingBuilder.build();
	}

	/**
	 * Update the mappings when a new hierarchy is issued from dimension enrichment.
	 * @param structureUpdateByPivot structure updates keyed by pivot id
	 * @return the updated mapping
	 */
	public ISelectionMapping createPartialSelectionMapping(
			final Map<String, ActivePivotSchemaUpdater.PivotStructureUpdate> structureUpdateByPivot) {
		// No cube loop precedes this call, so the fact selection of each updated pivot is
		// contributed here.
		contributeNewHierarchies(structureUpdateByPivot, Collections.emptyMap(), true);
		return this.mappingBuilder.build();
	}

	/**
	 * Update the mappings when a new hierarchy is issued from a dimension enrichment.
	 *
	 * @param structureUpdateByPivot structure updates keyed by pivot id
	 * @param maxOrdinal the next hierarchy ordinal of each pivot, 1 when absent
	 * @param contributeFact whether the fact selection of each pivot is contributed too
	 */
	private void contributeNewHierarchies(
			final Map<String, ActivePivotSchemaUpdater.PivotStructureUpdate> structureUpdateByPivot,
			final Map<String, Integer> maxOrdinal,
			final boolean contributeFact) {
		structureUpdateByPivot.forEach((pivotId, pivotUpdate) -> {
			// Pivots missing from maxOrdinal start at 1. The partial mapping passes an empty map,
			// so every pivot restarts at 1 there.
			final int[] ordinal = new int[] { Objects.requireNonNullElse(maxOrdinal.get(pivotId), 1) };
			try {
				if (contributeFact) {
					contributeFact(pivotId);
				}

				final ICondition cond = this.conditionByPivotId.get(pivotId);

				final HierarchyContributor hierarchyContributor = new HierarchyContributor(
						pivotId,
						cond,
						pivotUpdate.getNewDescription().isAutoFactlessHierarchies());

				// New hierarchies are numbered after the existing ones, in the iteration order of
				// the update map.
				pivotUpdate.getNewHierarchies().forEach((dimension, hierarchies) -> {
					final String dimensionName = dimension.getName();
					hierarchies.forEach(hierarchy -> {
						hierarchyContributor.contributeHierarchy(dimensionName, ordinal[0], hierarchy);
						ordinal[0]++;
					});
				});
			} catch (final RuntimeException e) {
				throw new IxdaRoRuntimeException(MessageUtil.formMessage("Error with cube {0}", pivotId), e);
			}
		});
	}

	/**
	 * The fact selection covers the base store and every selection field, filtered by the pivot
	 * condition. It is contributed as a non-analysis entry.
	 */
	private void contributeFact(final String pivotId) {
		// Contribute the fact table.
		final Selection factSelection =
				new Selection(this.selectionDescription.getBaseStore(), this.selectionDescription.getFields());
		final ICondition cond = this.conditionByPivotId.get(pivotId);
		this.mappingBuilder.contribute(
				ASelectionMappingBuilder.createPivotCoordinate(pivotId),
				factSelection,
				ActivePivotConditionBuilder.buildConditionFromDefinition(cond, this.selectionDescription.getFields()),
				false);
	}

	/** @return the list of hierarchy fields to include in this provider */
	public static List<AliasedField> collectHierarchyFields(
			final IPartialProviderDefinition partialProviderDef,
			final IActivePivotDescription pivotDescription,
			final ISelectionDescription selectionDescription) {
		// Each public call rebuilds the scaffolding and the level mapping of the pivot; nothing is
		// cached between calls.
		final HierarchyScaffolding hierarchyScaffolding = new HierarchyScaffolding(pivotDescription);
		return collectHierarchyFields(
				partialProviderDef,
				mapLevelsToSelectionFieldNames(pivotDescription, hierarchyScaffolding),
				hierarchyScaffolding,
				selectionDescription);
	}

	/**
	 * @return the list of hierarchy fields to include in this provider
	 */
	private static List<AliasedField> collectHierarchyFields(
			final IPartialProviderDefinition partialProviderDef,
			final Map<LevelIdentifier, String> levelMapping,
			final HierarchyScaffolding hierarchyScaffolding,
			final ISelectionDescription selectionDescription) {
		return getPartialLevels(partialProviderDef, hierarchyScaffolding)
				.map(levelMapping::get)
				// Convert to AliasedField based on the hierarchyFields
				.map(sf -> findSelectionFieldByAlias(sf, selectionDescription))
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Collects the filtering fields for this provider.
	 *
	 * @param partialProviderDef the partial provider definition
	 * @param pivotDescription description of the pivot to create
	 * @param selectionDescription description of the reduced selection
	 * @return map of filtering fields
	 */
	public static Map<AliasedField, Object> collectFilterFields(
			final IPartialProviderDefinition partialProviderDef,
			final IActivePivotDescription pivotDescription,
			final ISelectionDescription selectionDescription) {
		// Filter levels are resolved through the same level-to-field mapping as hierarchy fields,
		// so filters on hierarchies that cannot be part of a provider have no field.
		final HierarchyScaffolding hierarchyScaffolding = new HierarchyScaffolding(pivotDescription);
		return convertFilterLevelsToFields(
				partialProviderDef.getFilters(),
				mapLevelsToSelectionFieldNames(pivotDescription, hierarchyScaffolding),
				selectionDescription);
	}

	/**
	 * Lists the levels covered by the given partial provider, mandatory levels included.
	 */
	private static Stream<LevelIdentifier> getPartialLevels(
			final IPartialProviderDefinition partialProviderDef,
			final HierarchyScaffolding hierarchyScaffolding) {
		final Map<HierarchyIdentifier, LevelIdentifier> flatScope = flattenScope(partialProviderDef);
		if (flatScope.isEmpty()) {
			// An empty scope, whether absent or empty, means "every level". This is only
			// consistent with include mode; with assertions disabled, an exclude provider with an
			// empty scope still gets every level.
			assert partialProviderDef.getIncludeHierarchies() : partialProviderDef;
			return hierarchyScaffolding.getLevels().stream();
		}

		// Scope hierarchies are validated only when the scope is non-empty. The first hierarchy
		// that cannot be part of an aggregate provider aborts with an exception.
		unsafeCheckHierarchiesCanBePartOfProvider(flatScope, hierarchyScaffolding);

		final Stream<LevelIdentifier> levelStream;
		if (partialProviderDef.getIncludeHierarchies()) {
			// In include mode, a named level brings itself and the levels above it, and a null
			// level brings the whole hierarchy. For example, naming the third level of a
			// four-level hierarchy selects its first three levels.
			levelStream = flatScope.entrySet().stream()
					.map(entry -> entry.getValue() == null
							? hierarchyScaffolding.getLevels(entry.getKey())
							: hierarchyScaffolding.findSelfAndLevelsAbove(entry.getValue()))
					.flatMap(Collection::stream);
		} else {
			// In exclude mode, a named level removes itself and every level below it, so only the
			// levels above it remain. A null level removes the whole hierarchy.
			final Set<LevelIdentifier> excludedLevels = flatScope.entrySet().stream()
					.map(entry -> entry.getValue() == null
							? hierarchyScaffolding.getLevels(entry.getKey())
							: hierarchyScaffolding.findSelfAndLevelsBelow(entry.getValue()))
					.flatMap(Collection::stream)
					.collect(Collectors.toUnmodifiableSet());

			levelStream = hierarchyScaffolding.getLevels().stream()
					.filter(level -> !excludedLevels.contains(level));
		}

		// Mandatory levels are always added whatever the scope says. distinct() drops those the
		// scope already selected and keeps first-seen order.
		return Stream.concat(levelStream, hierarchyScaffolding.getMandatoryLevels().stream()).distinct();
	}

	private static void unsafeCheckHierarchiesCanBePartOfProvider(
			final Map<HierarchyIdentifier, LevelIdentifier> flatScope,
			final HierarchyScaffolding hierarchyScaffolding) {
		for (final HierarchyIdentifier hierarchy : flatScope.keySet()) {
			if (!hierarchyScaffolding.canBePartOfAggregateProvider(hierarchy)) {
				// Possible values to suggest
				final List<String> hierarchiesDescriptions = hierarchyScaffolding.getHierarchies().stream()
						.map(HierarchyIdentifier::toDescription)
						.collect(Collectors.toUnmodifiableList());

				// The first suggestions are the closest possible values
				final List<String> candidates = QfsStrings
						.identifyClosestStrings(hierarchy.toDescription(), hierarchiesDescriptions, 4);
				if (candidates.isEmpty()) {
					throw new IxdaRoRuntimeException("Hierarchy " + hierarchy
							+ " cannot be part of the partial provider definitions.");
				} else {
					throw new IxdaRoRuntimeException("Hierarchy " + hierarchy
							+ " cannot be part of the partial provider definitions. Did you mean one of the following: "
							+ candidates);
				}
			}
		}
	}

	/**
	 * Flatten the {@code Scope} of the {@link IPartialProviderDefinition} to be simpler to use.
	 *
	 * @param partialProviderDef the {@link IPartialProviderDefinition} to use
	 * @return the flattened scope as a map
	 */
	private static Map<HierarchyIdentifier, LevelIdentifier> flattenScope(
			final IPartialProviderDefinition partialProviderDef) {
		@SuppressWarnings("deprecation")
		final Map<String, Map<String, String>> scope = partialProviderDef.getScope();
		if (null == scope) {
			return Collections.emptyMap();
		}

		// The level is null when the scope names a hierarchy without a level, meaning the whole
		// hierarchy. toMapWithNulls is used because Collectors.toMap rejects null values.
		return scope.entrySet().stream()
				.flatMap(dimensionEntry -> dimensionEntry.getValue().entrySet().stream().map(hierarchyEntry -> {
					final HierarchyIdentifier hierarchyId =
							new HierarchyIdentifier(dimensionEntry.getKey(), hierarchyEntry.getKey());
					final LevelIdentifier levelId = hierarchyEntry.getValue() == null
							? null
							: new LevelIdentifier(hierarchyId, hierarchyEntry.getValue());
					return new Pair<>(hierarchyId, levelId);
				}))
				.collect(StreamUtil.toMapWithNulls());
	}

	/**
	 * Find a field description matching on its alias in a list of fields.
	 *
	 * @param fieldAlias the field alias
	 * @param selectionDescription the selection whose fields are searched
	 * @return matching field description
	 */
	private static AliasedField findSelectionFieldByAlias(
			final String fieldAlias,
			final ISelectionDescription selectionDescription) {
		// When several fields share the alias, the first in selection order wins. An unknown alias
		// throws IllegalArgumentException.
		return selectionDescription.getFields().stream()
				.filter(f -> fieldAlias.equals(f.getAlias()))
				.findFirst()
				.orElseThrow(
						() -> new IllegalArgumentException("No field aliased " + fieldAlias + " in " + selectionDescription));
	}

	/**
	 * Maps the levels of the hierarchies that can be part of an aggregate provider to their selection field names.
	 */
	private static Map<LevelIdentifier, String> mapLevelsToSelectionFieldNames(
			final IActivePivotDescription pivotDescription,
			final HierarchyScaffolding hierarchyScaffolding) {
		final HashMap<LevelIdentifier, String> result = new HashMap<>();
		// Hierarchies that cannot be part of an aggregate provider are skipped, so their levels
		// have no entry in the result. Later lookups of those levels return null.
		for (IAxisDimensionDescription dimensionDesc : pivotDescription.getAxisDimensions().getValues()) {
			for (IHierarchyDescription hierarchyDesc : dimensionDesc.getHierarchies()) {
				final HierarchyIdentifier hierarchy = new HierarchyIdentifier(dimensionDesc.getName(),
						hierarchyDesc.getName());
				if (!hierarchyScaffolding.canBePartOfAggregateProvider(hierarchy)) {
					continue;
				}
				for (IAxisLevelDescription levelDesc : hierarchyDesc.getLevels()) {
					final String fieldName = levelDesc.getSelectionField();
					final LevelIdentifier level = new LevelIdentifier(hierarchy, levelDesc.getLevelName());
					result.put(level, fieldName);
				}
			}
		}
		return result;
	}

	/** @return the given filter levels converted to filter fields */
	private static Map<AliasedField, Object> convertFilterLevelsToFields(
			final IPartialProviderDefinition.IPartialProviderFilters filters,
			final Map<LevelIdentifier, String> levelMapping,
			final ISelectionDescription selectionDescription) {
		// Only the filter keys are translated from levels to selection fields; the filter values
		// are kept unchanged.
		return QfsCollections.mapKeys(filters.getLevelFilters(),
				level -> findSelectionFieldByAlias(levelMapping.get(level), selectionDescription));
	}

	/**
	 * Constructor.
	 *
	 * @param selectionDescription the selection of the schema
	 * @param mappingBuilder the builder receiving the contributions
	 * @param conditionByPivot the condition of each pivot, keyed by pivot id
	 * @param resolver the resolver of the database schema entities
	 */
	public SelectionMappingContributor(
			final ISelectionDescription selectionDescription,
			final ISelectionMappingBuilder mappingBuilder,
			final Map<String, ICondition> conditionByPivot,
			final IDatabaseSchemaEntityResolver resolver) {
		super();
		this.selectionDescription = selectionDescription;
		this.mappingBuilder = mappingBuilder;
		this.conditionByPivotId = conditionByPivot;
		this.resolver = resolver;
	}

	/**
	 * Hierarchy contributor.
	 *
	 *
	 */
	private class HierarchyContributor {
		/**
		 * Contributes the hierarchies of one pivot, using that pivot's condition and auto-factless
		 * setting.
		 */
		private final String pivotId;
		private final ICondition condition;
		private final boolean autoFactless;

		/**
		 * Contribute the given hierarchy description to the selection mapping
		 *
		 * @param name the dimension name
		 * @param ordinal the ordinal of the hierarchy in its pivot
		 * @param hierarchy the hierarchy description
		 */
		private void contributeHierarchy(
				final String name,
				final int ordinal,
				final IHierarchyDescription hierarchy) {
			try {
				// The ordinal is currently unused
				processHierarchy(name, hierarchy);
			} catch (final RuntimeException e) {
				throw new IxdaRoRuntimeException(MessageUtil.formMessage("Error with dimension {0}", name), e);
			}
		}

		private void contributeHierarchy(
				final IHierarchyDescription hierarchy,
				final String dimensionName,
				final boolean isAnalysisHierarchy) {
			final ActivePivotSelectionOptimizer.SelectionDefinition<com.selsaren.condition.ICondition> hierarchySelection =
					computeHierarchySelectionDefinition(hierarchy);

			// A hierarchy whose levels all lack a selection field ends up with no fields and is
			// therefore not contributed.
			if (!hierarchySelection.getSelection().getFields().isEmpty()) {
				/*
				 * Do not contribute if no fields at all
				 */
				SelectionMappingContributor.this.mappingBuilder.contribute(
						new HierarchySchemaCoordinate(
								this.pivotId,
								new HierarchyIdentifier(dimensionName, hierarchy.getName())),
						hierarchySelection.getSelection(),
						hierarchySelection.getCondition(),
						isAnalysisHierarchy);
			}
		}

		private void processHierarchy(final String dimension, final IHierarchyDescription hier) {
			try {
				// Linked hierarchies read their levels from the schema selection and must not use
				// fieldPath. Virtual linked hierarchies are validated but contribute nothing.
				if (ActivePivotSchemaBuilder.isLinkedToBaseStore(hier)) {
					checkLinkedHierarchy(hier);
					if (!HierarchiesUtil.isVirtual(hier)) {
						contributeHierarchy(hier, dimension, hier.isAnalysisHierarchyDescription());
					}
				} else {
					// Unlinked hierarchies must declare fieldPath on every level. Their selection
					// is built from those paths on the store named by the storeName property.
					checkUnlinkedHierarchy(hier);
					final String providerId = hier.getProperties().getProperty("storeName");

					final List<AliasedField> fields = getFieldsFromLevelProperties(hier.getLevels());
					final HierarchySchemaCoordinate key = new HierarchySchemaCoordinate(
							this.pivotId,
							new HierarchyIdentifier(dimension, hier.getName()));
					// Unlinked hierarchies get an unconditional TRUE rather than the pivot
					// condition, and are always contributed as analysis hierarchies.
					SelectionMappingContributor.this.mappingBuilder.contribute(
							key,
							new Selection(providerId, fields),
							BaseConditions.TRUE,
							true);
				}
			} catch (final RuntimeException e) {
				throw new IxdaRoRuntimeException(MessageUtil.formMessage("Error with hierarchy {0}", hier.getName()),
						e);
			}
		}

		private void checkLinkedHierarchy(final IHierarchyDescription hierarchy) throws IllegalArgumentException {
			for (final IAxisLevelDescription lvl : hierarchy.getLevels()) {
				if (doesLevelUseFieldPathProperty(lvl)) {
					//property makes no sense
					throw new IllegalArgumentException(
							"Property fieldPath can only be used by analysis hierarchies that come from an isolated store:"
									+ hierarchy.getName());
				}

			}
		}

		/**
		 * @param lvl the level description
		 * @return whether the level defines the fieldPath property
		 */
		private boolean doesLevelUseFieldPathProperty(final IAxisLevelDescription lvl) {
			return QfsProperties.getProperty(lvl.getProperties(), "fieldPath") != null;
		}

		private ActivePivotSelectionOptimizer.SelectionDefinition<com.selsaren.condition.ICondition> computeHierarchySelectionDefinition(
				final IHierarchyDescription hierarchy) {
			// 1. Collect the selection fields of the hierarchy levels.

			// Retrieve the corresponding selection fields
			final List<AliasedField> hierFields = fillHierarchyFields(
					hierarchy,
					// Indexation of schema fields for level mapping
					SelectionMappingContributor.this.selectionDescription.getFields().stream()
							.collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, Function.identity())));

			// 2. Compute the smallest possible store and the associated fields

			// Definition of the wanted contribution with autofactless
			final ActivePivotSelectionOptimizer.SelectionDefinition<ICondition> userDefinition = new ActivePivotSelectionOptimizer.SelectionDefinition<>(
					SelectionMappingContributor.this.selectionDescription.getBaseStore(), // whenever a pivot on purpose needs access to the base store
																				// from an ISelectionDescription, it should have all the stores in
																				// its tree between itself and the base store.
					hierFields,
					this.condition);

			final ActivePivotSelectionOptimizer.SelectionDefinition<ICondition> optimizedDefinition = computeOptimizedSelectionForHierarchy(
					hierarchy,
					userDefinition,
					SelectionMappingContributor.this.resolver);

			// A null result means no optimization was tried or possible. The base store and the
			// level fields are kept, and the pivot condition is resolved against all fields of the
			// schema selection.
			if (optimizedDefinition == null) {
				final com.selsaren.condition.ICondition viewCondition = ActivePivotConditionBuilder
						.buildConditionFromDefinition(
								userDefinition.getCondition(),
								SelectionMappingContributor.this.selectionDescription.getFields());
				return new ActivePivotSelectionOptimizer.SelectionDefinition<>(userDefinition.getBaseStore(),
						userDefinition.getFields(),
						viewCondition);
			}
			// The optimized definition may sit on a different store with different fields, so the
			// condition is resolved against those fields and not against the schema selection.
			final com.selsaren.condition.ICondition viewCondition = ActivePivotConditionBuilder
					.buildConditionFromDefinition(
							optimizedDefinition.getCondition(),
							optimizedDefinition.getFields());
			return new ActivePivotSelectionOptimizer.SelectionDefinition<>(
					optimizedDefinition.getBaseStore(),
					optimizedDefinition.getFields(),
					viewCondition);
		}

		private List<AliasedField> fillHierarchyFields(
				final IHierarchyDescription hierarchy,
				final Map<String, AliasedField> selectionFields) {
			// Levels without a selection field are skipped. A selection field that is not an alias
			// of the schema selection fails with the list of available aliases.
			return hierarchy.getLevels().stream().filter(level -> level.getSelectionField() != null).map(level -> {
				final String selectionField = level.getSelectionField();
				final AliasedField field = selectionFields.get(selectionField);
				if (field == null) {
					throw new DescriptionException(
							"Cannot find selection field {0} for the level {1}. Available fields in the selection are {2}",
							selectionField,
							level.getLevelName(),
							selectionFields.keySet());
				}
				return field;
			}).collect(Collectors.toUnmodifiableList());
		}

		/**
		 * Optimizes the selection for the hierarchy.
		 *
		 * @param hierarchy the hierarchy description
		 * @param userDefinition the selection definition built from the hierarchy levels
		 * @param resolver the resolver of the database schema entities
		 * @return {@code null} if the selection cannot or must not be optimized.
		 */
		private ActivePivotSelectionOptimizer.SelectionDefinition<ICondition> computeOptimizedSelectionForHierarchy(
				final IHierarchyDescription hierarchy,
				final ActivePivotSelectionOptimizer.SelectionDefinition<ICondition> userDefinition,
				final IDatabaseSchemaEntityResolver resolver) {
			if (!canTryToMakeHierarchyFactless(hierarchy, this.autoFactless)) {
				return null;
			}

			final ActivePivotSelectionOptimizer.SelectionDefinition<ICondition> optimizedDefinition =
					ActivePivotSelectionOptimizer.optimizeSelection(resolver, userDefinition);
			if (optimizedDefinition == null) {
				return null;
			}

			// This check applies only to hierarchies explicitly declared factless. An
			// auto-factless hierarchy whose optimized store is still the base store is returned as
			// is.
			if (hasChosenToBeFactless(hierarchy)
					&& optimizedDefinition.getBaseStore().equals(userDefinition.getBaseStore())) {
				/*
				 *  In the stores tree, the base store of the schema is the highest analysis store available
				 *  (for analysis hierarchies, and the highest common ancestor of the stores the levels are on for the other hierarchies).
				 *  If a hierarchy has to be factless, it means that it does
				 *  not need access to any field of the base store.
				 *  If the selection optimizer gives back a selection with the base store, it means that it failed to find
				 *  a more optimized store.
				 *  Thus we considered user chose to make the analysis hierarchy factless, while there is no access
				 *  to fields that would prevent it, meaning that something went wrong in the schema.
				 *  E.g. analysis store not linked to a main store, ongoing analysis hierarchy not on the base store without levels on other stores to be attached to,
				 *  locally dependent hierarchy...
				 */
				throw new IxdaRoRuntimeException(
						"The hierarchy {0} cannot be factless because it needs to have access to the base store of the schema: "
								+ "in the stores tree, the base store of the schema is the highest common ancestor of the stores the levels are on.",
						hierarchy.getName());
			}
			return optimizedDefinition;
		}

		private boolean hasChosenToBeFactless(final IHierarchyDescription hierarchy) {
			if (hierarchy.isAnalysisHierarchyDescription()) {
				return false; // analysis hierarchies are from the start linked to the descendants stores of the base store and thus cannot be factless.
			}
			// Only an explicit TRUE counts as a choice to be factless; null (unspecified) and
			// FALSE both give false here. Analysis hierarchies never reach the cast because they
			// return false above.
			return ((IAxisHierarchyDescription) hierarchy).isFactless() == Boolean.TRUE;
		}

		private boolean canTryToMakeHierarchyFactless(final IHierarchyDescription hierarchy, final boolean autoFactless) {
			if (hasChosenToBeFactless(hierarchy)) {
				return true;
			}
			// a hierarchy that is not factless was explicitly defined as not factless, do not make it factless even if autoFactless is true.
			if (hierarchy.isAnalysisHierarchyDescription()) {
				return false; // analysis hierarchies are from the start linked to the descendants stores of the base store and thus cannot be factless.
			}
			// isFactless is read as three states. TRUE has already returned true above, FALSE
			// never tries, and null tries only when the cube enables auto-factless hierarchies.
			return autoFactless && ((IAxisHierarchyDescription) hierarchy).isFactless() == null;
		}

		private void checkUnlinkedHierarchy(final IHierarchyDescription hierarchy) throws IllegalArgumentException {
			for (final IAxisLevelDescription lvl : hierarchy.getLevels()) {
				if (!doesLevelUseFieldPathProperty(lvl)) {
					throw new IllegalArgumentException("Hierarchy " + hierarchy.getName() + ", Level " + lvl.getLevelName()
							+ ": Property fieldPath must be specified");
				}
			}
		}

		private List<AliasedField> getFieldsFromLevelProperties(final List<IAxisLevelDescription> levels) {
			return QfsCollections.map(
					levels,
					lvl -> {
						// checkUnlinkedHierarchy has already rejected levels without fieldPath,
						// hence only an assertion here.
						final FieldPath fieldPath = (FieldPath) lvl.getProperties().get("fieldPath");
						assert fieldPath != null : lvl;
						return AliasedField.create(DeprecatedDatabaseApi.getExpression(fieldPath), fieldPath);
					});
		}

		/**
		 * Default constructor.
		 */
		public HierarchyContributor(final String pivotId, final ICondition condition, final boolean autoFactless) {
			super();
			this.pivotId = pivotId;
			this.condition = condition;
			this.autoFactless = autoFactless;
		}
	}

	/**
	 * Contributes the partial aggregate providers of one pivot.
	 */
	private class ProvidersContributor {
		private final String pivotId;
		private final IActivePivotDescription pivotDescription;
		private final ICondition condition;

		/**
		 * Contributes the partial aggregate providers.
		 *
		 * <p/>
		 * A provider is a projection of the cube on a subset of the key fields, with a subset of the aggregated
		 * measures.
		 */
		private void contributePartialProviders() {
			final HierarchyScaffolding hierarchyScaffolding = new HierarchyScaffolding(this.pivotDescription);
			final Map<LevelIdentifier, String> levelMapping = mapLevelsToSelectionFieldNames(hierarchyScaffolding);
			final List<IBasicAggregatedMeasureDescription> availableMeasureDescriptions =
					listPrimitiveMeasureDescriptions();

			for (final IPartialProviderDefinition partialProviderDesc : this.pivotDescription.getAggregateProvider()
					.getPartialProviders()) {
				// Only partial providers whose plugin key is listed in PROVIDERS_WITH_CACHED_DATA
				// are contributed; the others are ignored here.
				if (ActivePivotSchemaBuilder.PROVIDERS_WITH_CACHED_DATA.contains(partialProviderDesc.getPluginKey())) {
					contributePartialProvider(
							ProviderCoordinate.at(this.pivotId, partialProviderDesc.getName()),
							partialProviderDesc,
							levelMapping,
							hierarchyScaffolding,
							availableMeasureDescriptions);
				}
			}
		}

		/**
		 * Maps the {@link LevelIdentifier levels} of the cube to their selection field names.
		 */
		private Map<LevelIdentifier, String> mapLevelsToSelectionFieldNames(
				final HierarchyScaffolding hierarchyScaffolding) {
			final HashMap<LevelIdentifier, String> result = new HashMap<>();
			for (final IAxisDimensionDescription dimensionDesc : this.pivotDescription.getAxisDimensions()
					.getValues()) {
				for (final IHierarchyDescription hierarchyDesc : dimensionDesc.getHierarchies()) {
					final HierarchyIdentifier hierarchy = new HierarchyIdentifier(dimensionDesc.getName(), hierarchyDesc.getName());
					if (!hierarchyScaffolding.canBePartOfAggregateProvider(hierarchy)) {
						continue;
					}
					for (final IAxisLevelDescription levelDesc : hierarchyDesc.getLevels()) {
						final String fieldName = levelDesc.getSelectionField();
						final LevelIdentifier level = new LevelIdentifier(hierarchy, levelDesc.getLevelName());
						result.put(level, fieldName);
					}
				}
			}
			return result;
		}

		/** @return the descriptions of all available primitive measures */
		private List<IBasicAggregatedMeasureDescription> listPrimitiveMeasureDescriptions() {
			final IMeasuresDescription measuresDescription = this.pivotDescription.getMeasuresDescription();
			// Basic aggregated measures come first, then advanced ones. collectMeasureFields keeps
			// this order.
			final List<IBasicAggregatedMeasureDescription> res = new ArrayList<>(measuresDescription.getAggregatedMeasuresDescription());
			res.addAll(measuresDescription.getAdvancedAggregatedMeasuresDescription());
			return res;
		}

		/**
		 * @param measureDescription the aggregated measure description
		 * @return the {@link IAggregatedElement} corresponding to the given {@link IAggregatedMeasureDescription}
		 */
		private IAggregatedElement convertMeasureDescription(
				final IBasicAggregatedMeasureDescription measureDescription) {
			// The basic branch is tested first, so a description implementing both interfaces is
			// converted as a basic aggregated measure.
			if (measureDescription instanceof IAggregatedMeasureDescription) {
				return convertMeasure((IAggregatedMeasureDescription) measureDescription);
			} else if (measureDescription instanceof IAdvancedAggregatedMeasureDescription) {
				return convertMeasure((IAdvancedAggregatedMeasureDescription) measureDescription);
			} else {
				throw new IllegalArgumentException(
						"Measure " + measureDescription.getName() + " is of unsupported type " + measureDescription.getClass());
			}
		}

		/**
		 * @param measureDescription the aggregated measure description
		 * @return the {@link IAggregatedElement} corresponding to the given {@link IAggregatedMeasureDescription}
		 */
		private IAggregatedElement convertMeasure(final IAggregatedMeasureDescription measureDescription) {
			final String selectionFieldName = measureDescription.getFieldName();
			final AliasedField selectionField =
					findSelectionFieldByAlias(selectionFieldName, SelectionMappingContributor.this.selectionDescription);

			final ToIntFunction<ReachableField> typeResolver = (field) -> {
				final IDataTableField tableField = SelectionMappingContributor.this.resolver.getField(field);
				return tableField.getType().getDataType();
			};

			// The measure type depends on both the aggregation and the data type of the source
			// field, which is resolved through the base store.
			final int measureType = getAggregatedMeasureType(
					measureDescription,
					new ReachableField(
							SelectionMappingContributor.this.selectionDescription.getBaseStore(),
							selectionField.getFieldPath()),
					typeResolver);

			return new SingleFieldAggregatedElement(
					measureDescription.getName(),
					DeprecatedDatabaseApi.getExpression(selectionField),
					measureType,
					Objects.requireNonNull(
							IGenericAggregationFunction.getFunction(measureDescription.getPreProcessedAggregation())
									.withRemovalSupport(),
							() -> "No aggregation function " + measureDescription.getPreProcessedAggregation()));
		}

		/**
		 * @param udafDescription the user defined aggregation description
		 * @return the {@link IAggregatedElement} corresponding to the given {@link IAdvancedAggregatedMeasureDescription}
		 */
		private IAggregatedElement convertMeasure(final IAdvancedAggregatedMeasureDescription udafDescription) {
			final String[] selectionFields = udafDescription.getFieldNames();
			final List<FieldPath> fields = Arrays.stream(selectionFields)
					.map(sf -> findSelectionFieldByAlias(sf, SelectionMappingContributor.this.selectionDescription))
					.map(AliasedField::getFieldPath)
					.collect(Collectors.toUnmodifiableList());
			// For user-defined aggregations, the type comes from the aggregation alone; the field
			// types are not consulted.
			final int measureType = IUserDefinedAggregateFunction.retrieveType(udafDescription.getPreProcessedAggregation());
			return AggregationUtil.createAggregation(
					udafDescription.getName(),
					fields,
					measureType,
					udafDescription.getPreProcessedAggregation());
		}

		private int getAggregatedMeasureType(
				final IAggregatedMeasureDescription measure,
				final ReachableField field,
				final ToIntFunction<ReachableField> typeResolver) {
			final int fieldDataType = typeResolver.applyAsInt(field);
			return IAggregationFunction
					.retrieveType(measure.getPreProcessedAggregation(), fieldDataType);
		}

		/**
		 * Contributes a partial aggregate provider to the mapping.
		 * <p>
		 * A partial provider is computed from the base store of the selection, filtered by the pivot condition.
		 *
		 * @param provider The {@link IPartialProviderDefinition provider} coordinates (pivot + name)
		 * @param partialProviderDesc The {@link IPartialProviderDefinition provider} description
		 * @param levelMapping The selection field names of the levels of the pivot
		 * @param hierarchyScaffolding The structure of the hierarchies of the pivot
		 * @param availableMeasureDescriptions The primitive measures of the pivot
		 */
		private void contributePartialProvider(
				final ProviderCoordinate provider,
				final IPartialProviderDefinition partialProviderDesc,
				final Map<LevelIdentifier, String> levelMapping,
				final HierarchyScaffolding hierarchyScaffolding,
				List<IBasicAggregatedMeasureDescription> availableMeasureDescriptions) {
			final List<AliasedField> hierarchyFieldNamesWithDuplicates =
					collectHierarchyFields(partialProviderDesc, levelMapping, hierarchyScaffolding, SelectionMappingContributor.this.selectionDescription);
			// Duplicates are dropped while keeping first-seen order, so the field order follows
			// the level order of the scope.
			final List<AliasedField> hierarchyFieldNames = hierarchyFieldNamesWithDuplicates.stream()
					.distinct() // according to the description we cannot declare twice the same level in the scope so that should not happen
					.collect(Collectors.toUnmodifiableList());
			final List<IAggregatedElement> measureFieldNames =
					collectMeasureFields(partialProviderDesc, availableMeasureDescriptions);
			final Map<AliasedField, Object> filters = convertFilterLevelsToFields(
					partialProviderDesc.getFilters(),
					levelMapping,
					SelectionMappingContributor.this.selectionDescription);
			SelectionMappingContributor.this.mappingBuilder.contributeProvider(
					provider,
					SelectionMappingContributor.this.selectionDescription.getBaseStore(),
					hierarchyFieldNames,
					measureFieldNames,
					ActivePivotConditionBuilder.buildConditionFromDefinition(this.condition, SelectionMappingContributor.this.selectionDescription.getFields()),
					filters);

		}

		/**
		 * Collects the measure fields corresponding to the given {@link IPartialProviderDefinition}.
		 *
		 * @param providerDefinition The provider definition to collect measures from
		 * @return the aggregated fields
		 */
		private List<IAggregatedElement> collectMeasureFields(final IPartialProviderDefinition providerDefinition,
				List<IBasicAggregatedMeasureDescription> availableMeasureDescriptions) {
			final Predicate<String> measureFilter = createMeasureFilter(providerDefinition);

			return availableMeasureDescriptions.stream()
					.filter(measure -> measureFilter.test(measure.getName()))
					.map(this::convertMeasureDescription)
					.collect(Collectors.toUnmodifiableList());
		}

		/**
		 * Creates a filter predicate on the measure names contained in this provider.
		 *
		 * @param providerDefinition provider definition containing the list of measures and info. on whether they are included or not
		 * @return an filtering predicate based on whether this measure is contained in this provider
		 */
		private Predicate<String> createMeasureFilter(final IPartialProviderDefinition providerDefinition) {
			final Collection<String> measures = providerDefinition.getMeasures();
			// Without a measure list, the provider holds either every measure or none, depending
			// on includeMeasures.
			if (measures == null) {
				// All the measures are included or none, depending on the option includeMeasures
				final boolean containsMeasures = providerDefinition.getIncludeMeasures();
				return measureName -> containsMeasures;
			}
			final Predicate<String> hasMeasureListed = measures::contains;
			// With a list, include mode keeps only the listed measures and exclude mode keeps
			// every measure that is not listed. Names are compared exactly.
			return providerDefinition.getIncludeMeasures()
					? hasMeasureListed
					: hasMeasureListed.negate();
		}

		/**
		 * Default constructor.
		 *
		 * Sets up a context describing a {@link IPartialProviderDefinition partial aggregate provider}.
		 *
		 * @param pivotId The ActivePivot that the provider feeds
		 * @param pivotDescription Description of the ActivePivot to create
		 * @param condition The condition of the ActivePivot
		 */
		public ProvidersContributor(
				final String pivotId,
				final IActivePivotDescription pivotDescription,
				final ICondition condition) {
			super();
			this.pivotId = pivotId;
			this.pivotDescription = pivotDescription;
			this.condition = condition;
		}
	}
}
