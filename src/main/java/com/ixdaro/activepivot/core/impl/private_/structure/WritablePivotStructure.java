package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalPivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdaterFromMeasure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.LevelToField;
import com.ixdaro.copper.agg.AJoinAnalysisAggregationProcedure;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.impl.LevelDomainDictionaryKey;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.ContextValuesDescription;
import com.syvirel.biz.pivot.definitions.impl.DescriptionUtil;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.SneakyThrows;

/**
 * Object to update a cube description and its related database schema.
 *
 * <p>It will both:
 *
 * <ul>
 *   <li>update one cube {@link IActivePivotDescription description}
 *   <li>update the underlying database schema (to with regular database constraints)
 * </ul>
 */
public class WritablePivotStructure implements IWritablePivotStructure {

  private static final Logger LOGGER = Logger.getLogger(WritablePivotStructure.class.getName());

  /** The name of the cube parameter */
  private final String pivotId;
  /** The internal transient localCubeDescription that we update */
  private final IActivePivotDescription desc;
  /** The updater for the structure of the underlying cube */
  private final IInternalPivotSchemaUpdater schemaStructure;
  /** The dictionary provider to register the dictionaries update */
  private final IApplicationDictionaryProvider dictionaryProvider;
  /** The database updater for registering the useSameDictionary requests */
  private final IInternalDatabaseSchemaUpdater databaseSchemaUpdater;
  /** If true, no further contribution to the structure is accepted. */
  private boolean frozen;

  /**
   * Builds the cube schema.
   *
   * @param schemaStructure Updater for the structure of the underlying cube
   * @param dictionaryProvider Registers the dictionaries update
   * @param databaseSchemaUpdater Registers the useSameDictionary requests
   * @param pivotId The name of the cube parameter
   * @param desc The internal localCubeDescription that will be updated
   */
  public WritablePivotStructure(
      @NonNull final IInternalPivotSchemaUpdater schemaStructure,
      @NonNull final IApplicationDictionaryProvider dictionaryProvider,
      @NonNull final IInternalDatabaseSchemaUpdater databaseSchemaUpdater,
      @NonNull final String pivotId,
      @NonNull final IActivePivotDescription desc) {
    this.schemaStructure = schemaStructure;
    this.dictionaryProvider = dictionaryProvider;
    this.databaseSchemaUpdater = databaseSchemaUpdater;
    this.pivotId = pivotId;
    this.desc = desc;
  }

  @Override
  @SneakyThrows
  public IActivePivotDescription toDescription() {
    // The clone lets callers read or edit the result without touching the description being built.
    // @SneakyThrows lets a checked exception from clone pass undeclared.
    return this.desc.clone();
  }

  @Override
  public void addDimension(final IAxisDimensionDescription dim) {
    ensureNotFrozen();

    final String dimName = dim.getName();

    // Checks there is no dimension with the same name
    final List<IAxisDimensionDescription> dimensions = this.desc.getAxisDimensions().getValues();
    // The name check comes before the add, so a conflict leaves the description unchanged. Names
    // are compared exactly.
    if (dimensions.stream().map(IAxisDimensionDescription::getName).anyMatch(dimName::equals)) {
      throw new ConflictException(
          String.format("There is already a dimension with the name %s in cube %s", dimName, pivotId));
    }

    // Updates the dimension's hierarchies
    dimensions.add(dim);
    // Hierarchies are processed only after their dimension is in the list.
    dim.getHierarchies().forEach(hier -> process(dimName, hier));
  }

  @Override
  public void addHierarchy(final String dimensionName, final IHierarchyDescription hier) {
    ensureNotFrozen();

    // Searches the dimension by name
    final String hierarchyName = hier.getName();
    final var dim = desc.getAxisDimensions().getValues().stream()
            .filter(dimDesc -> dimDesc.getName().equals(dimensionName))
            .findAny();

    dim.ifPresentOrElse(
        dimDesc -> {
          // Checks there is no hierarchy with the same name in the dimension
          if (dimDesc.getHierarchies().stream()
              .map(IHierarchyDescription::getName)
              .anyMatch(hierarchyName::equals)) {
            throw new ConflictException(
                String.format(
                    "There is already a hierarchy %s in the dimension %s of the cube %s",
                    hierarchyName, dimensionName, pivotId));
          }

          // Updates the hierarchy
          dimDesc.getHierarchies().add(hier);
          process(dimensionName, hier);
        },
        () -> {
          throw new NotFoundException(
              String.format("Dimension %s was not found in cube %s", dimensionName, pivotId));
        });
  }

  /**
   * Constraints run before default members, so a rejected level field throws before the
   * hierarchy's default members reach the MDX context. The hierarchy is already in its dimension
   * by then.
   */
  private void process(final String dimensionName, final IHierarchyDescription hier) {
    applyConstraints(dimensionName, hier);
    addDefaultMembersToMdxContext(dimensionName, hier);
  }

  private void process(final IMeasureMemberDescription measure) {
    updateMdxContextMeasureAliases(measure);
    if (measure instanceof final IPostProcessorDescription ppD) {
      updateStructure(ppD, this);
    }
  }

  /** Adds the default members of a newly added hierarchy to the MDX context. */
  private void addDefaultMembersToMdxContext(
      final String dimensionName, final IHierarchyDescription hier) {
    // Computes the hierarchy key
    final String hierarchyUniqueName = MdxNamingUtil.quote(dimensionName, hier.getName());
    addDefaultMembersToMdxContext(hierarchyUniqueName, hier.getDefaultMembers());
  }

  /**
   * Adds the default member to the MDX context.
   *
   * @param hierarchyUniqueName Unique name of the hierarchy
   * @param defaultMembers Default members of the hierarchy unique name
   */
  private void addDefaultMembersToMdxContext(
      final String hierarchyUniqueName, final String[] defaultMembers) {
    // Null or empty default members leave the MDX context untouched.
    if (defaultMembers == null || defaultMembers.length == 0) {
      return;
    }

    // Defines the default members context values
    final List<String> defautValues = Arrays.asList(defaultMembers);
    final MdxContext newMdxContext = new MdxContext();
    // Arrays.asList above gives a fixed-size view backed by the given array, not a copy.
    newMdxContext.setDefaultMembers(Map.of(hierarchyUniqueName, defautValues));

    mergeMdxContext(newMdxContext);
  }

  /**
   * Adds the given {@link IMdxContext} to the cube description. If the description already contains
   * a {@link IMdxContext}, the 2 contexts are merged.
   *
   * @param overridingContext The context that should override the current one
   */
  private void mergeMdxContext(final IMdxContext overridingContext) {
    final List<IContextValue> sharedContexts = desc.getSharedContexts().getValues();
    final IMdxContext mdxContextToUpdate = DescriptionUtil.getMdxContext(sharedContexts);
    // The existing MDX context is removed and the merged one added, so once one exists the number
    // of MDX contexts in the list does not grow.
    if (null == mdxContextToUpdate) {
      sharedContexts.add(overridingContext);
    } else {
      final IMdxContext mergedMdxContext = overridingContext.intersect(mdxContextToUpdate);
      sharedContexts.remove(mdxContextToUpdate);
      sharedContexts.add(mergedMdxContext);
    }
  }

  @Override
  public void addMeasure(final IMeasureMemberDescription measure) {
    ensureNotFrozen();

    final String measureName = measure.getName();

    final List<IMeasureMemberDescription> measures = desc.getMeasuresDescription().getValues();

    Optional<IMeasureMemberDescription> optional =
        measures.stream().filter(measureDesc -> measureDesc.getName().equals(measureName)).findAny();
    optional.ifPresentOrElse(conflict -> {
        // Returning here only leaves the lambda. An equal measure stays as it is, but
        // process(measure) and the update action below still run for it.
        if (measure.equals(conflict)) {
          return;
        }
        if (isInAggregateProvider(measureName)) {
          throw new UnsupportedCubeAlterationOperation(String.format("The %s measure cannot be redefined in %s cube because it is used by an aggregate provider", measureName, pivotId));
        }
        doReplaceMeasure(measure, conflict);
      }, () -> measures.add(measure));

    // This and the queued action run on every call, including when an equal measure was already
    // present.
    process(measure);

    // Adding a measure requires the cube to update aggregation procedures: there might be a type
    // conflict
    addAction(new UpdateMeasuresAndProceduresAction(this.pivotId));
  }

  private boolean isInAggregateProvider(String measure) {
    // This looks up the measure already in the cube under that name, because the list has not
    // changed yet. An existing post-processor is never treated as used by an aggregate provider.
    if (isPostProcessor(measure)) {
      return false;
    }
    final IAggregateProviderDefinition fullDef = desc.getAggregateProvider();
    if (fullDef == null) {
      return false;
    }
    for (IPartialProviderDefinition partialDesc : fullDef.getPartialProviders()) {
      final Collection<String> measures = partialDesc.getMeasures();
      // With includeMeasures set, a null list means the partial provider takes every measure.
      // Otherwise the list holds exclusions, so a non-null list without the measure means the
      // provider uses it. For example, exclusions [a] make measure b count as used and a not.
      if (partialDesc.getIncludeMeasures()) {
        if (measures == null || measures.contains(measure)) {
          return true;
        }
      } else if (measures != null && !measures.contains(measure)) {
        return true;
      }
    }
    return false;
  }

  private boolean isPostProcessor(String measure) {
    final List<IMeasureMemberDescription> measures = desc.getMeasuresDescription().getValues();
    IMeasureMemberDescription measureDescription =
        measures.stream()
                .filter(measureDesc -> measureDesc.getName().equals(measure))
                .findAny()
            .orElse(null);
    return measureDescription instanceof IPostProcessorDescription;
  }

  private void doReplaceMeasure(
      @NonNull IMeasureMemberDescription newDesc, @NonNull IMeasureMemberDescription currentDesc) {
    final Optional<ExtendedContentType> currentType = getType(currentDesc);
    final Optional<ExtendedContentType> newType = getType(newDesc);
    if (currentType.isPresent() && newType.isPresent()) {
      final ExtendedContentType cType = currentType.get();
      final ExtendedContentType nType = newType.get();
      // The type check runs only when both types are known, so a post-processor without an
      // outputType property skips it. An existing OBJECT measure accepts any new type. Replacing a
      // DOUBLE measure by a LONG one throws, while replacing an OBJECT one by a DOUBLE one passes.
      if (nType != cType && cType != ExtendedContentType.OBJECT) {
        throw new UnsupportedCubeAlterationOperation(
            String.format(
                "Cannot change the output type of the existing measure %s. Expected %s but was %s",
                currentDesc.getName(), cType, nType));
      }
    }
    final List<IMeasureMemberDescription> measures = desc.getMeasuresDescription().getValues();
    final int index = measures.indexOf(currentDesc);
    assert index >= 0 : currentDesc;
    // Replacing in place keeps the measure at its former position in the list.
    measures.set(index, newDesc);
  }

  private Optional<ExtendedContentType> getType(final IMeasureMemberDescription description) {
    final IDatabaseSchemaEntityResolver resolver =
        new DatabaseEntityResolver<>(this.databaseSchemaUpdater.getCurrentSchema());
    final OptionalInt type =
        getType(description, this.schemaStructure.getSelectionDescription(), resolver);
    // An empty type stays empty, and an empty type disables the type check in doReplaceMeasure.
    return type.stream().mapToObj(ExtendedContentType::fromType).findAny();
  }

  private static OptionalInt getType(
      final IMeasureMemberDescription description,
      final ISelectionDescription cubeSelection,
      final IDatabaseSchemaEntityResolver resolver) {
    final ToIntFunction<String> aliasToType =
        aliasName -> {
          // An alias missing from the cube selection throws NotFoundException.
          final AliasedField aliasedField =
              cubeSelection.getSelectionFields().getValues().stream()
                  .filter(candidate -> candidate.getAlias().equals(aliasName))
                  .findAny()
                  .orElseThrow(
                      () -> new NotFoundException("Cannot found " + aliasName + " in " + cubeSelection));
          final ReachableField reachableField =
              new ReachableField(cubeSelection.getBaseStore(), aliasedField.getFieldPath());
          return resolver.getField(reachableField).getType().getDataType();
        };
    // The first matching interface wins, so the order of these branches decides the type of a
    // description that implements several of them. A join measure reads its field from its own
    // store. The aggregated kinds resolve their field names as aliases of the cube selection.
    if (description instanceof final IJoinMeasureDescription joinMeasureDescription) {
      final var field =
          new ReachableField(
              joinMeasureDescription.getStore(), joinMeasureDescription.getFieldPath());
      final int inputType = resolver.getField(field).getType().getDataType();
      final String pluginKey = joinMeasureDescription.getPreProcessedAggregation();
      final int type = IAggregationFunction.retrieveType(pluginKey, inputType);
      return OptionalInt.of(type);
    } else if (description instanceof final IAggregatedMeasureDescription aggregatedMeasureDescription) {
      final String alias = aggregatedMeasureDescription.getFieldName();
      final int inputType = aliasToType.applyAsInt(alias);
      final String pluginKey = aggregatedMeasureDescription.getPreProcessedAggregation();
      final int type = IAggregationFunction.retrieveType(pluginKey, inputType);
      return OptionalInt.of(type);
    } else if (description
        instanceof
        final IAdvancedAggregatedMeasureDescription advancedAggregatedMeasureDescription) {
      final String[] aliases = advancedAggregatedMeasureDescription.getFieldNames();
      final String pluginKey = advancedAggregatedMeasureDescription.getPreProcessedAggregation();
      // Input types keep the order of the aliases, since the aggregation receives both lists side
      // by side.
      final int[] inputDataTypes = Arrays.stream(aliases).mapToInt(aliasToType).toArray();
      final int type =
          IGenericAggregationFunction.getFunction(pluginKey)
              .createAggregation(List.of(aliases), inputDataTypes)
              .getAggregatedDataType();
      return OptionalInt.of(type);
    } else if (description instanceof INativeMeasureDescription) {
      // A native measure always yields a long, whatever its name.
      return OptionalInt.of(Types.TYPE_LONG);
    } else if (description instanceof final IPostProcessorDescription postProcessorDescription) {
      return getPostProcessorOutputType(postProcessorDescription);
    }
    // Any other description kind fails here, so replacing a measure of such a kind throws before
    // the list is touched.
    throw new IllegalArgumentException(
        "Unsupported description type for measure "
            + description.getName()
            + ": "
            + description.getClass().getSimpleName());
  }

  private static OptionalInt getPostProcessorOutputType(
      final IPostProcessorDescription description) {
    final ILiteralType outputTypeProperty = getOutputType(description);
    if (outputTypeProperty != null) {
      return OptionalInt.of(outputTypeProperty.getType());
    }
    // No outputType property means an unknown type, and an unknown type turns off the type check
    // on replacement.
    return OptionalInt.empty();
  }

  private static ILiteralType getOutputType(final IPostProcessorDescription desc) {
    final Properties props = desc.getProperties();
    final String outputType =
        null != props ? props.getProperty("outputType") : null;
    if (null == outputType) {
      return null;
    }
    return LiteralType.checkAndGetType(outputType);
  }

  /**
   * Add the specified measure aliases to the cube description.
   *
   * @param measure The measure which alias definition should be registered
   */
  private void updateMdxContextMeasureAliases(final IMeasureMemberDescription measure) {
    if (measure instanceof final INativeMeasureDescription nativeMeasureDescription) {
      final String alias = nativeMeasureDescription.getAlias();
      // The null check also keeps Map.of below from throwing, as Map.of rejects null values.
      if (alias == null) {
        return;
      }

      // Adds the alias to the MDX context
      final MdxContext newMdxContext = new MdxContext();
      newMdxContext.setMeasureAliases(Map.of(measure.getName(), alias));
      mergeMdxContext(newMdxContext);
    }
  }

  @Override
  public void updateMeasureMetadata(
      final String measureName, final Consumer<IMeasureMemberDescription> updater) {
    ensureNotFrozen();
    final List<IMeasureMemberDescription> allMeasures = new ArrayList<>();
    allMeasures.addAll(desc.getMeasuresDescription().getValues());
    allMeasures.addAll(
        desc.getAggregationProcedures().stream()
            .map(IAnalysisAggregationProcedureDescription::getJoinMeasures)
            .flatMap(Collection::stream)
            .collect(Collectors.toList()));

    // Cube measures come before the join measures of the procedures in this list. A join measure
    // found here is edited in place inside its procedure.
    final var measure =
        allMeasures.stream()
                .filter(measureDesc -> measureDesc.getName().equals(measureName))
                .findAny();
    measure.ifPresentOrElse(
        measureDesc -> {
          updateMeasure(measureDesc, updater);
        },
        () -> {
          // A native measure not yet in the description is created, appended to the native
          // measures and then updated, so its metadata can be set without declaring it first.
          if (MeasuresUtil.isNativeMeasure(measureName)) {
            final NativeMeasureDescription nativeMeasure = new NativeMeasureDescription(measureName);
            desc.getMeasuresDescription().getNativeMeasures().add(nativeMeasure);
            updateMeasure(nativeMeasure, updater);
            return;
          }

          throw new NotFoundException(
              String.format("Measure %s was not found in cube %s", measureName, pivotId));
        });
  }

  private void updateMeasure(
      final IMeasureMemberDescription measureDesc,
      final Consumer<IMeasureMemberDescription> updater) {
    // The updater runs first so that the alias registered next reflects its changes.
    updater.accept(measureDesc);

    // Updates the measure alias when it is a native measure
    updateMdxContextMeasureAliases(measureDesc);

    // Updating a measure metadata requires the cube to update aggregation procedures: they can be
    // impacted
    addAction(new UpdateMeasuresAndProceduresAction(this.pivotId));
  }

  @Override
  public void addAnalysisAggregationProcedure(
      final IAnalysisAggregationProcedureDescription procedure) {
    ensureNotFrozen();

    // Removes previously defined procedures overridden by the new one
    final var procedures = desc.getAggregationProcedures();
    // Overridden procedures are removed before the add, so the new procedure is never removed by
    // its own check.
    procedures.removeIf(existingProc -> isOverriddenProcedure(existingProc, procedure));

    // Adds the new procedure at the end of the list
    procedures.add(procedure);

    // Only join procedures change anything here.
    process(procedure);

    // Adding a procedure requires the cube to update aggregation procedures: there might be a
    // conflict
    addAction(new UpdateMeasuresAndProceduresAction(this.pivotId));
  }

  /**
   * Checks if the {@code procedure} will override an already defined procedure.
   *
   * @param existing A previous procedure potentially overridden by the new one
   * @param procedure The procedure to apply
   * @return {@code true} if the {@code procedure} will override an already defined procedure,
   *     {@code false} otherwise.
   */
  private boolean isOverriddenProcedure(
      final IAnalysisAggregationProcedureDescription existing,
      final IAnalysisAggregationProcedureDescription procedure) {
    // Objects.equals lets two null values match, so two procedures that both lack an attribute
    // still count as equal on it.
    if (!Objects.equals(existing.getPluginKey(), procedure.getPluginKey())) {
      return false;
    }

    if (!Objects.equals(
        existing.getHandledHierarchies(), procedure.getHandledHierarchies())) {
      return false;
    }

    if (!Objects.equals(
        existing.getProperties(), procedure.getProperties())) {
      return false;
    }

    if (!Objects.equals(
        existing.getUnderlyingLevels(), procedure.getUnderlyingLevels())) {
      return false;
    }

    // The existing join measures only need to be covered by the new procedure. Existing {a} and
    // new {a, b} counts as an override, while existing {a, b} and new {a} keeps both procedures.
    if (!procedure.getJoinMeasures().containsAll(existing.getJoinMeasures())) {
      return false;
    }

    return true;
  }

  /** Updates the cube's description by adding all the necessary schemas. */
  protected void process() {
    // First removes the initial shared contexts
    final List<IContextValue> initialSharedContextValues = desc.getSharedContexts().getValues();
    // The old shared contexts are set aside and re-added after the generated ones. Rebuilding
    // starts from an empty list, so regenerated MDX values don't merge into the old MDX context.
    // Every hierarchy is processed again below, which also reapplies its level constraints and
    // dictionary registration.
    this.desc.setSharedContexts(new ContextValuesDescription(new ArrayList<>()));

    // Defines the context values of the cube
    desc.getAxisDimensions()
        .getValues()
        .forEach(dim -> dim.getHierarchies().forEach(hier -> process(dim.getName(), hier)));
    // A null default-measure array becomes empty, and an empty array adds nothing to the MDX
    // context.
    String[] defaultMeasures =
        Objects.requireNonNullElse(desc.getMeasuresDescription().getDefaultMeasures(), new String[0]);
    defaultMeasures =
        Stream.of(defaultMeasures)
            .map(defaultMeasure -> MdxNamingUtil.quote(defaultMeasure))
            .toArray(String[]::new);
    addDefaultMembersToMdxContext(
        MdxNamingUtil.hierarchyUniqueName("Measures", "Measures"),
        defaultMeasures);

    // Defines the measures and procedures context values
    desc.getMeasuresDescription().getValues().forEach(this::process);
    desc.getAggregationProcedures().forEach(this::process);

    // At last, adds the contexts already defined into the context values map
    final List<IContextValue> allValues = new ArrayList<>();
    allValues.addAll(desc.getSharedContexts().getValues());
    allValues.addAll(initialSharedContextValues);

    // And creates the new context values array from the map
    final Map<Class<? extends IContextValue>, IContextValue> map = new HashMap<>();
    // One value is kept per context interface. How a second value for the same interface combines
    // with the first is left to ContextUtils.addToContext.
    for (final IContextValue contextValue : allValues) {
      final Class<? extends IContextValue> intf = contextValue.getContextInterface();
      ContextUtils.addToContext(intf, contextValue, map, map);
    }
    // The list is built from a HashMap, so its order does not follow insertion order.
    desc.setSharedContexts(new ContextValuesDescription(new ArrayList<>(map.values())));
  }

  /**
   * Makes the levels mapped by a join procedure share the dictionaries of their store fields.
   *
   * @param procedure The procedure from which to get properties
   */
  private void process(final IAnalysisAggregationProcedureDescription procedure) {
    if (AJoinAnalysisAggregationProcedure.JOIN_KEYS.contains(procedure.getPluginKey())) {
      // The mapping is read with get because Properties.getProperty returns null for a value that
      // is not a String.
      @SuppressWarnings("unchecked")
      final Set<LevelToField> mapping = (Set<LevelToField>) procedure.getProperties().get("mapping");
      final String store = procedure.getProperties().getProperty("store");
      // Each mapped level is made to share the dictionary of its field in the procedure's store.
      mapping.forEach(
          levelToField -> sameDictionary(levelToField.getLevel(), new ReachableField(store, levelToField.getField())));
    }
  }

  /**
   * Applies the constraints of a hierarchy's level.
   *
   * @param dimensionName Dimension name of the hierarchy
   * @param hierarchy The hierarchy to process
   */
  private void applyConstraints(
          final String dimensionName, final IHierarchyDescription hierarchy) {
    final String storeName =
        (String) QfsProperties.getProperty(hierarchy.getProperties(), "storeName");

    for (final IAxisLevelDescription level : hierarchy.getLevels()) {
      final var levelId = new LevelIdentifier(dimensionName, hierarchy.getName(), level.getLevelName());

      if (storeName == null) {
        // No specific store for the hierarchy, the field must be in the selection
        if (isInSelection(level.getSelectionField())) {
          final ReachableField field = schemaStructure.getField(level.getSelectionField());
          applyLevelConstraints(field, levelId);
        } else {
          // A level whose selection field is not in the selection gets its own dictionary of
          // non-nullable objects, with no database constraint.
          createLevelDictionary(levelId, Types.dictionarize(Types.TYPE_OBJECT_NOT_NULLABLE));
        }
      } else {
        // With a storeName on the hierarchy, each level finds its field through its fieldPath
        // property in that store, not through the selection.
        final var fieldPath =
            (FieldPath) QfsProperties.getProperty(level.getProperties(), "fieldPath");
        final var field = new ReachableField(storeName, fieldPath);
        applyLevelConstraints(field, levelId);
      }
    }
  }

  private boolean isInSelection(final String alias) {
    return this.schemaStructure.getSelectionDescription().getFields().stream()
        .anyMatch(f -> f.getAlias().equals(alias));
  }

  private void applyLevelConstraints(final ReachableField field, final LevelIdentifier levelId) {
    if (hasNoDatabase()) {
      // Nothing to check and apply
      return;
    }
    final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
    final IDataTableField dataField = new DatabaseEntityResolver<>(schema).getField(field);
    final StoreField f = StoreField.from(dataField);
    final IFieldType type = dataField.getType();

    // Array-typed fields are refused as levels before any schema change is made for them.
    if (type.isArray()) {
      throw new ConfigurationException(
          "The field named "
              + f.getName()
              + " in store "
              + f.getStore()
              + " is of type Vector and intended to be used as level.",
          "Vector fields are not allowed. Please use List as a substitute.");
    }
    // A nullable field is not rejected; the schema is changed to make it non-nullable with a
    // default value.
    if (type.isNullable()) {
      this.databaseSchemaUpdater.makeFieldNonNullableWithDefaultValue(f);
      LOGGER.info(
          "The field "
              + f.getName()
              + " from store "
              + f.getStore()
              + " is nullable."
              + " The configuration has been overridden to enforce a non-nullable field.");
    }
    if (Types.supportEmptyString(type.getDataType())) {
      // When the field type supports the empty String, the field must be "rejectEmptyString"
      this.databaseSchemaUpdater.rejectEmptyString(f);
      LOGGER.fine(
          "The field "
              + f.getName()
              + " from store "
              + f.getStore()
              + " can be empty ."
              + "The configuration has been overridden to enforce a non empty string.");
    }
    // The provided field must be dictionarized in the schema
    this.databaseSchemaUpdater.dictionarizeField(f);
    final StoreField storeField = new StoreField(dataField.getTableName(), dataField.getName());
    this.databaseSchemaUpdater.dictionarizeField(storeField);
    // The key is read from the table-and-name form of the field, which was dictionarized just
    // before. The level dictionary registered next uses the nullable variant of the field's data
    // type. It is merged with this key so that level and field share one dictionary.
    final GlobalDictionaryKey gk1 = this.databaseSchemaUpdater.getDictionaryKey(storeField);

    // Registers a dictionary for the level
    final GlobalDictionaryKey gk2 =
        createLevelDictionary(levelId, Types.setNullable(type.getDataType()));
    // And merges both
    this.dictionaryProvider.getOrCreateTransaction().mergeDictionaries(gk1, gk2);
  }

  /**
   * Creates a dictionary for the level
   *
   * @return the {@link GlobalDictionaryKey} of the new dictionary
   */
  private GlobalDictionaryKey createLevelDictionary(final LevelIdentifier levelId, final int type) {
    final IDomainDictionaryKey levelKey = LevelDomainDictionaryKey.of(levelId);
    // getOrCreate reuses the one dictionary domain built from the cube name, so all levels of this
    // cube register in the same domain.
    final IDomainKey pivotDictionary =
        this.dictionaryProvider
            .getOrCreateDictionaryDomain(ActivePivotSchemaBuilder.buildPivotDomainName(this.pivotId))
            .getDomainKey();
    this.dictionaryProvider.getOrCreateTransaction().newDictionary(pivotDictionary, levelKey, type, null);
    return new GlobalDictionaryKey(pivotDictionary, levelKey);
  }

  /**
   * Edits the dictionary for the level
   *
   * @return the {@link GlobalDictionaryKey} of the edited dictionary
   */
  private GlobalDictionaryKey editLevelDictionary(final LevelIdentifier levelId, final int type) {
    final IDomainDictionaryKey levelKey = LevelDomainDictionaryKey.of(levelId);
    final IDomainKey pivotDictionary =
        this.dictionaryProvider
            .getOrCreateDictionaryDomain(ActivePivotSchemaBuilder.buildPivotDomainName(this.pivotId))
            .getDomainKey();
    // Unlike createLevelDictionary, this edits the configuration of the level dictionary through
    // the transaction instead of declaring a new one.
    this.dictionaryProvider
        .getOrCreateTransaction()
        .editDictionary(pivotDictionary, levelKey, new DictionaryConfiguration(type, null));
    return new GlobalDictionaryKey(pivotDictionary, levelKey);
  }

  @Override
  public void sameDictionary(
          final LevelIdentifier level, final ReachableField field) {
    ensureNotFrozen();
    if (hasNoDatabase()) {
      // Nothing to check and apply
      return;
    }

    final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
    final IDataTableField dataField = new DatabaseEntityResolver<>(schema).getField(field);
    // The reachable field is resolved to its store field against the current schema, then handled
    // by the StoreField overload.
    sameDictionary(level, StoreField.from(dataField));
  }

  @Override
  public void sameDictionary(
          final LevelIdentifier level, final StoreField field) {
    ensureNotFrozen();
    if (hasNoDatabase()) {
      // Nothing to check and apply
      return;
    }

    final String dimensionName = level.getHierarchy().dimension;
    final String hieararchyName = level.getHierarchy().hierarchy;

    // Searches the hierarchy
    final IHierarchyDescription hier =
        this.desc.getAxisDimensions().getValues().stream()
            .filter(dimDesc -> dimDesc.getName().equals(dimensionName))
            .flatMap(dimDesc -> dimDesc.getHierarchies().stream())
            .filter(hierDesc -> hierDesc.getName().equals(hieararchyName))
            .findAny()
            .orElseThrow(
                () ->
                    new NotFoundException(
                        String.format(
                            "Hierarchy %s from dimension %s was not found in cube %s",
                            hieararchyName, dimensionName, this.pivotId)));

    // For analysis hierarchies other than the "Axis" plugin, the level dictionary is edited to the
    // field's type and merged with the field's dictionary. The level name is not checked on this
    // path.
    if (hier.isAnalysisHierarchyDescription()
        && !((IAnalysisHierarchyDescription) hier).getPluginKey().equals("Axis")) {
      Properties props = hier.getProperties();
      // The hierarchy is given an empty Properties object when it has none.
      if (null == props) {
        props = new Properties();
        hier.setProperties(props);
      }

      final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
      final IFieldType type = new DatabaseEntityResolver<>(schema).getField(field).getType();
      final GlobalDictionaryKey gk1 = this.databaseSchemaUpdater.getDictionaryKey(field);

      // Registers a dictionary for the level
      final GlobalDictionaryKey gk2 = editLevelDictionary(level, Types.setNullable(type.getDataType()));

      // And merges both
      this.dictionaryProvider.getOrCreateTransaction().mergeDictionaries(gk1, gk2);
      return;
    }

    // Searches the level
    hier.getLevels().stream()
        .filter(l -> l.getLevelName().equals(level.level))
        .findAny()
        .orElseThrow(
            () ->
                new NotFoundException(
                    String.format("Level %s was not found in cube %s", level, this.pivotId)));

    // The provided field must share the dictionary of the level's field
    final Optional<ReachableField> reachableField =
        retrieveReachableField(level, this.schemaStructure.getSelectionDescription(), toDescription());
    // The level's field was looked up on a clone of the description, so the search cannot change
    // it.
    assert reachableField.isPresent() : level;
    this.databaseSchemaUpdater.useSameDictionary(field, reachableField.get());
  }

  /**
   * Retrieves the reachable field from its {@link LevelIdentifier} using the {@link
   * ISelectionDescription}.
   *
   * @param level Description of a level
   * @param databaseSelection The database selection
   * @param description The cube description
   * @return The corresponding {@link ReachableField} if it exists.
   */
  private Optional<ReachableField> retrieveReachableField(
      final LevelIdentifier level,
      final ISelectionDescription databaseSelection,
      final IActivePivotDescription description) {
    for (final IAxisDimensionDescription dim : description.getAxisDimensions().getValues()) {
      if (!dim.getName().equals(level.parent.dimension)) {
        // Not the good dimension
        continue;
      }

      for (final IHierarchyDescription hier : dim.getHierarchies()) {
        if (!hier.getName().equals(level.parent.hierarchy)) {
          // Not the good hierarchy
          continue;
        }

        for (final IAxisLevelDescription lvl : hier.getLevels()) {
          if (!lvl.getLevelName().equals(level.level)) {
            // Not the good level
            continue;
          }

          final FieldPath fieldPath =
              lvl.getProperties() == null
                  ? null
                  : (FieldPath) QfsProperties.getProperty(lvl.getProperties(), "fieldPath");
          // Levels without fieldPath are resolved through their selection alias on the base store.
          // A level whose alias is not in the selection is skipped and the search goes on, ending
          // in empty.
          if (null == fieldPath) {
            // Search the field in the selection
            for (final AliasedField field : databaseSelection.getSelectionFields().getValues()) {
              if (field.getAlias().equals(lvl.getSelectionField())) {
                return Optional.of(
                    new ReachableField(databaseSelection.getBaseStore(), field.getFieldPath()));
              }
            }
          } else { // From a store
            final String storeName =
                hier.getProperties() == null
                    ? null
                    : hier.getProperties().getProperty("storeName");
            if (null == storeName) {
              // A level with fieldPath must sit in a hierarchy that names its store.
              throw new IllegalStateException(
                  level
                      + " has property fieldPath defined but"
                      + " its hierarchy does not define storeName");
            }

            return Optional.of(new ReachableField(storeName, fieldPath));
          }
        }
      }
    }

    // Not found
    return Optional.empty();
  }

  /** Adds an action to execute to the underlying schema structure. */
  private void addAction(final IUpdatePivotSchemaAction action) {
    ensureNotFrozen();
    // Actions are queued on the schema updater. Checking the frozen flag here too blocks queueing
    // from any path.
    this.schemaStructure.addAction(action);
  }

  private void ensureNotFrozen() {
    if (this.frozen) {
      throw new IllegalStateException(
          "Contribution after building the plan is forbidden" + ": " + this.pivotId);
    }
  }

  /** Forbids all future contributions to the object to update. */
  protected void freeze() {
    // Freezing is one-way: nothing in this class clears the flag, and every contributing method
    // checks it first.
    this.frozen = true;
  }

  /**
   * Updates the structure of the cube for the specified post-processor.
   *
   * @param measure The post-processor
   * @param structure the structure to be updated by the post-processor
   */
  private void updateStructure(
      final IPostProcessorDescription measure, final IWritablePivotStructure structure) {
    // Updates the cube description for this post processor
    final IPivotStructureUpdaterFromMeasure updater =
        IPivotStructureUpdaterFromMeasure.getUpdater(measure.getPluginKey());
    // Post-processor plugins without a registered updater change nothing beyond the measure
    // itself. An updater receives this structure, so its own contributions go through the same
    // checks, including the frozen flag.
    if (updater == null) {
      // No specific behavior
      return;
    }

    // Updates the structure
    updater.updateStructure(measure, structure);
  }

  /**
   * Whether the associated cube was defined with no database.
   *
   * @return {@code true} iif there is no database
   */
  private boolean hasNoDatabase() {
    return null == this.databaseSchemaUpdater;
  }
}
