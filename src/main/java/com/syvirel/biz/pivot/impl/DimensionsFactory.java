/*
 * Builds the multi-version dimensions of a pivot cube from its description: one measure dimension,
 * then one axis dimension per axis dimension description, each filled with axis or analysis
 * hierarchies. Each level's data type and selection field come either from the selection session
 * by field alias or from the record format of the hierarchy's feeding streamed view. Each level
 * also gets a domain dictionary from the dictionary provider. Measures are checked against the
 * cube streamed view and get their aggregation functions from the Registry. Join measures take
 * their types from the internal database's entity resolver.
 */
package com.syvirel.biz.pivot.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.logging.MessagesCore;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.IActivePivotSchemaSelectionSessionAware;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.measure.impl.MultiVersionMeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo.ClassificationType;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo.LevelInfoBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.JoinAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.impl.LevelDomainDictionaryKey;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Dimensions factory that handles a separate selection of fields between ActivePivot and the base
 * stores.
 *
 * <p>The hierarchies use the {@link ILevelInfo#getSelectionField()} property to access the
 * information in their associated {@link IStreamedView}.
 */
public class DimensionsFactory extends ADimensionsFactory {

  /** Class' logger */
  private static final Logger LOGGER = MessagesCore.getLogger(DimensionsFactory.class);

  /**
   * Taken from the selection session at construction and null when there is no session. In that
   * case updatePropertiesIfNeeded and isFactless treat every hierarchy as not factless.
   */
  private final ISelectionMapping selectionMapping;

  /**
   * When null, isLinkedToBaseStore returns true for every hierarchy, so no hierarchy takes the
   * isolated-store paths.
   */
  @Nullable private final IActivePivotSchemaSelectionSession selectionSession;

  /** Dictionary provider used to handle domain values. */
  private final IDomainDictionaryProvider dictionaryProvider;

  /**
   * The mapping is read from the session once here, so later changes to the session's mapping
   * object are seen only if it is the same instance.
   */
  public DimensionsFactory(
      final String pivotId,
      final IActivePivotDescription description,
      final IActivePivotSchemaSelectionSession selectionSession,
      final IDomainDictionaryProvider dictionaryProvider) {
    super(pivotId, description);
    this.selectionSession = selectionSession;
    this.selectionMapping = selectionSession != null ? selectionSession.getSelectionMapping() : null;
    this.dictionaryProvider = dictionaryProvider;
  }

  /**
   * The measure dimension is always at index 0, followed by the axis dimensions in description
   * order. Dimension ordinals start at 1 and restart for nothing. Hierarchy ordinals also start at
   * 1 but run across all dimensions: with dimension A holding two hierarchies and B holding one, A
   * gets ordinal 1 with hierarchies 1 and 2, and B gets ordinal 2 with hierarchy 3.
   */
  @Override
  public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> createDimensions() {
    // Setup dimensions
    final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions =
        new ArrayList<>();
    mvDimensions.add(createMeasureDimension());

    // An AtomicInteger is used because the lambda below cannot reassign a captured local, yet the
    // counter must keep advancing across every dimension's hierarchies.
    final AtomicInteger hierarchyOrdinal = new AtomicInteger(1);
    int dimensionOrdinal = 1;

    for (final IAxisDimensionDescription axisDimensionDescription :
        description.getAxisDimensions().getValues()) {
      final IDimensionInfo dimensionInfo =
          createDimensionInfo(axisDimensionDescription, dimensionOrdinal++);
      final List<IMultiVersionAxisHierarchy> hierarchies = new ArrayList<>();
      axisDimensionDescription
          .getHierarchies()
          .forEach(
              hierarchyDescription -> {
                try {
                  final int ordinal = hierarchyOrdinal.getAndIncrement();

                  // This must run before the hierarchy is built, because it may replace the
                  // description's Properties, which the hierarchy info then reads through
                  // getProperties.
                  updatePropertiesIfNeeded(
                      hierarchyDescription,
                      new HierarchyIdentifier(
                          dimensionInfo.getName(), hierarchyDescription.getName()));
                  // The instanceof test is checked before the analysis flag, so an axis hierarchy
                  // description always takes the axis path.
                  if (hierarchyDescription instanceof IAxisHierarchyDescription) {
                    hierarchies.add(
                        createAxisHierarchy(
                            (IAxisHierarchyDescription) hierarchyDescription,
                            dimensionInfo,
                            ordinal));
                  } else if (hierarchyDescription.isAnalysisHierarchyDescription()) {
                    hierarchies.add(
                        createAnalysisHierarchy(
                            (IAnalysisHierarchyDescription) hierarchyDescription,
                            dimensionInfo,
                            ordinal));
                  } else {
                    // This exception is not a checked IxdaRoException, so it escapes the catch
                    // below unwrapped and aborts creation of all dimensions.
                    throw new IllegalStateException(
                        "The following hierarchy description class was not expected : "
                            + hierarchyDescription.getClass().getSimpleName());
                  }
                } catch (IxdaRoException e) {
                  // forEach's lambda cannot throw the checked IxdaRoException, so it is
                  // wrapped. The first failing hierarchy stops the creation of all dimensions.
                  throw new IxdaRoRuntimeException(
                      "The creation of the hierarchy " + hierarchyDescription.getName() + " failed.",
                      e);
                }
              });
      // The dimension is added only after all its hierarchies are built. The default hierarchy
      // index refers to positions in this list, which follow the description order.
      mvDimensions.add(
          createAxisDimension(
              hierarchies,
              dimensionInfo,
              axisDimensionDescription.getDefaultHierarchyIndex()));
    }

    return mvDimensions;
  }

  /**
   * Dimension visibility and measure-group splitting are delegated, so this only packs the
   * description's values with the running ordinal.
   */
  private IDimensionInfo createDimensionInfo(
      final IAxisDimensionDescription axisDimensionDescription, final int dimensionOrdinal) {
    return new DimensionInfo(
        axisDimensionDescription.getName(),
        axisDimensionDescription.getProperties(),
        dimensionOrdinal,
        AxisDimensionDescription.splitDimensionMeasureGroups(
            axisDimensionDescription.getMeasureGroups()),
        HierarchiesUtil.isDimensionVisible(axisDimensionDescription),
        axisDimensionDescription.getDimensionType());
  }

  private IMultiVersionDimension<? extends IMultiVersionHierarchy> createAxisDimension(
      List<IMultiVersionAxisHierarchy> hierarchies,
      IDimensionInfo dimensionInfo,
      int defaultHierarchyIndex) {
    return new MultiVersionAxisDimension(hierarchies, dimensionInfo, defaultHierarchyIndex);
  }

  /**
   * Build a hierarchy based on its {@link IAxisHierarchyDescription} and {@link IDimensionInfo}.
   *
   * <p>The levels are built based on a list of corresponding {@code ILevelInfo}.
   *
   * @param hierarchyDescription The hierarchy description.
   * @param dimensionInfo Parent dimension of the built hierarchy.
   * @param ordinal Ordinal to use for the hierarchy.
   * @return the built {@code IAxisHierarchy}.
   * @throws IxdaRoException if the hierarchy cannot be built.
   */
  private IMultiVersionAxisHierarchy createAxisHierarchy(
      final IAxisHierarchyDescription hierarchyDescription,
      final IDimensionInfo dimensionInfo,
      final int ordinal)
      throws IxdaRoException {
    // Computed once per hierarchy, this value decides both the classification type and the way the
    // data type is looked up for every level.
    final boolean isLinkedToBaseStore = this.isLinkedToBaseStore(hierarchyDescription);

    // This check runs only with assertions enabled. The if below unboxes the Boolean, so a null
    // value would fail there instead.
    assert hierarchyDescription.isAllMembersEnabled() != null
        : "HierarchyDescription.isAllMembersEnabled should not be null " + hierarchyDescription;

    final IHierarchyInfo axisHierarchyInfo =
        new HierarchyInfo(
            hierarchyDescription.getName(),
            hierarchyDescription.getProperties(),
            ordinal,
            hierarchyDescription.getFolder(),
            hierarchyDescription.isVisible(),
            hierarchyDescription.isVirtual(),
            dimensionInfo);

    // The ordinal counts the ALL level too. With all members enabled, ALL is 0 and the first
    // described level is 1; otherwise the first described level is 0.
    int levelOrdinal = 0;
    final List<ILevelInfo> levels = new ArrayList<>();

    if (hierarchyDescription.isAllMembersEnabled()) {
      final ILevelInfo allmemberlevelInfo =
          HierarchiesUtil.buildAllMemberLevelInfo(axisHierarchyInfo, levelOrdinal++);
      levels.add(allmemberlevelInfo);
    }

    for (int i = 0; i < hierarchyDescription.getLevels().size(); i++) {
      final IAxisLevelDescription axisLevelDescription =
          hierarchyDescription.getLevels().get(i);
      // Base-store hierarchies get STANDARD levels. Isolated-store hierarchies get
      // FACTLESS_ON_ISOLATED_STORE levels.
      final LevelInfoBuilder builder =
          LevelInfo.builder(axisLevelDescription.getLevelName(), levelOrdinal++, axisHierarchyInfo)
              .properties(axisLevelDescription.getProperties())
              .formatter(axisLevelDescription.getFormatter())
              .classificationType(
                  isLinkedToBaseStore
                      ? ClassificationType.STANDARD
                      : ClassificationType.FACTLESS_ON_ISOLATED_STORE)
              .levelType(axisLevelDescription.getLevelType())
              .memberProperties(
                  convertToIntrospectingProperty(axisLevelDescription.getMemberProperties()));

      final String selectionField;
      final IFieldType levelDataType;
      if (isLinkedToBaseStore) {
        // Base store use case
        selectionField = axisLevelDescription.getSelectionField();
        // In the base-store case, the level type is that of the selection field found by alias in
        // the session.
        levelDataType = selectionSession.findFieldByAlias(selectionField).getType();
      } else {
        // Isolated store use case
        selectionField =
            DeprecatedDatabaseApi.getExpression(
                (FieldPath) axisLevelDescription.getProperties().get("fieldPath"));
        // In the isolated-store case, the field index comes from the dictionarized record format
        // and the type from the plain format at the same index. This relies on both formats
        // sharing field positions. The selection field is the expression of the FieldPath stored
        // under the "fieldPath" level property.
        final StreamingViewId hierarchySourceIndex =
            selectionSession
                .getSelectionMapping()
                .getHierarchyViewId(pivotId, axisHierarchyInfo.getIdentifier());
        final IStreamedView hierarchyView =
            selectionSession.getFeedingViews().get(hierarchySourceIndex);
        final IRecordFormat hierarchyViewFormat =
            hierarchyView.getQueryResultFormat().getDictionarizedRecordFormat();
        final int viewPosition = hierarchyViewFormat.getFieldIndex(selectionField);
        levelDataType =
            hierarchyView.getQueryResultFormat().getPlainRecordFormat().getFieldType(viewPosition);
      }

      // The comparator is built only after the data type is known, because the optimized
      // comparator depends on it.
      final IComparator<?> comparator =
          DefinitionUtil.generateOptimizedComparator(
              axisLevelDescription.getComparator(), levelDataType);

      final ILevelInfo levelInfo =
          builder.comparator(comparator).dataType(levelDataType).selectionField(selectionField).build();

      levels.add(levelInfo);
    }

    // Get the list of dictionaries for each level.
    final IWritableDictionary<?>[] dictionaries = new IWritableDictionary<?>[levels.size()];
    // The dictionary array is aligned with the levels list. The ALL level's slot is left null;
    // every other level must have a dictionary, or an IllegalStateException is thrown.
    for (int i = 0; i < levels.size(); i++) {
      ILevelInfo levelInfo = levels.get(i);

      if (levelInfo.getClassificationType() != ClassificationType.ALL) {
        // The dictionary key combines the dimension, hierarchy and level names, so it matches the
        // key under which the provider registered the level's domain.
        dictionaries[i] =
            (IWritableDictionary<?>)
                dictionaryProvider
                    .getDictionary(
                        LevelDomainDictionaryKey.of(
                            new LevelIdentifier(
                                axisHierarchyInfo.getDimensionInfo().getName(),
                                axisHierarchyInfo.getName(),
                                levels.get(i).getName())))
                    .orElseThrow(() -> new IllegalStateException("Missing dictionary"));
      }
    }

    // Create the hierarchy.
    return (IMultiVersionAxisHierarchy)
        Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis")
            .create(axisHierarchyInfo, levels, dictionaries);
  }

  /**
   * Build an analysis hierarchy based on its {@link IAnalysisHierarchyDescription} and {@link
   * IDimensionInfo}.
   *
   * <p>The levels are built based on a list of corresponding {@code ILevelInfo}.
   *
   * @param hierarchyDescription The hierarchy description.
   * @param dimensionInfo Parent dimension of the built hierarchy.
   * @param ordinal Ordinal to use for the hierarchy.
   * @return the built {@code IAnalysisHierarchy}.
   * @throws IxdaRoException if the hierarchy cannot be built.
   */
  private IMultiVersionAxisHierarchy createAnalysisHierarchy(
      final IAnalysisHierarchyDescription hierarchyDescription,
      final IDimensionInfo dimensionInfo,
      final int ordinal)
      throws IxdaRoException {
    assert hierarchyDescription.isAllMembersEnabled() != null
        : "HierarchyDescription.isAllMembersEnabled should not be null " + hierarchyDescription;

    // The plugin key selects which hierarchy implementation the Registry builds in
    // buildHierarchyFromRegistry.
    final String pluginKey = hierarchyDescription.getPluginKey();

    final boolean isFromStore =
        ActivePivotSchemaBuilder.isFromStore(hierarchyDescription);

    // When the ALL level exists, it shifts every described level's index by one. For example, with
    // three described levels and ALL enabled, the introspection and dictionary arrays have length
    // 4 and level i sits at i + 1.
    final int allOffset = hierarchyDescription.isAllMembersEnabled() ? 1 : 0;
    final AnalysisHierarchyInfo hierarchyInfo =
        new AnalysisHierarchyInfo(
            hierarchyDescription.getName(),
            hierarchyDescription.getProperties(),
            ordinal,
            hierarchyDescription.getFolder(),
            hierarchyDescription.isVisible(),
            hierarchyDescription.isAllMembersEnabled(),
            dimensionInfo);

    final List<IAxisLevelDescription> levels = hierarchyDescription.getLevels();

    // The ALL slot stays false. A described level is introspective only when the hierarchy is not
    // fed from a store and the level names a selection field.
    final boolean[] introspection = new boolean[allOffset + levels.size()];
    for (int i = 0; i < levels.size(); i++) {
      introspection[allOffset + i] =
          !isFromStore && levels.get(i).getSelectionField() != null;
    }

    // The flags are set on the hierarchy info before the levels are built, so the hierarchy
    // created from this info sees them.
    hierarchyInfo.setUseIntrospection(introspection);

    int levelOrdinal = 0;
    final List<ILevelInfo> levelInfos = new ArrayList<>();

    if (hierarchyDescription.isAllMembersEnabled()) {
      final ILevelInfo allmemberlevelInfo =
          HierarchiesUtil.buildAllMemberLevelInfo(hierarchyInfo, levelOrdinal++);
      levelInfos.add(allmemberlevelInfo);
    }

    final IWritableDictionary<?>[] dictionaries =
        new IWritableDictionary[allOffset + levels.size()];

    for (int i = 0; i < levels.size(); i++) {
      final IAxisLevelDescription axisLevelDescription = levels.get(i);

      final ClassificationType levelClassType;
      // Store-fed hierarchies make every level factless. Otherwise introspective levels are
      // STANDARD and the rest have no classification.
      if (isFromStore) {
        levelClassType = ClassificationType.FACTLESS_ON_ISOLATED_STORE;
      } else {
        levelClassType =
            introspection[allOffset + i]
                ? ClassificationType.STANDARD
                : ClassificationType.NO_CLASSIFICATION;
      }

      // Unlike the axis hierarchy code, the ordinal is passed here and only incremented at the end
      // of the loop. It starts at 1 when ALL is enabled.
      LevelInfoBuilder builder =
          LevelInfo.builder(axisLevelDescription.getLevelName(), levelOrdinal, hierarchyInfo)
              .properties(axisLevelDescription.getProperties())
              .formatter(axisLevelDescription.getFormatter())
              .classificationType(levelClassType)
              .levelType(axisLevelDescription.getLevelType())
              .memberProperties(
                  convertToIntrospectingProperty(axisLevelDescription.getMemberProperties()));

      // A dictionary is fetched for every described level, whatever its classification. Only the
      // ALL slot stays null.
      final IWritableDictionary<?> dico =
          (IWritableDictionary<?>)
              dictionaryProvider
                  .getDictionary(
                      LevelDomainDictionaryKey.of(
                          new LevelIdentifier(
                              hierarchyInfo.getDimensionInfo().getName(),
                              hierarchyInfo.getName(),
                              axisLevelDescription.getLevelName())))
                  .orElseThrow(() -> new IllegalStateException("Missing dictionary"));
      dictionaries[allOffset + i] = dico;

      final String selectionField;
      final IFieldType levelDataType;

      if (levelClassType == ClassificationType.STANDARD) {
        // introspective level
        selectionField = axisLevelDescription.getSelectionField();
        // STANDARD levels always have a non-null selection field, because introspection requires
        // one, so the alias lookup has a name to resolve.
        levelDataType = selectionSession.findFieldByAlias(selectionField).getType();

      } else if (levelClassType == ClassificationType.FACTLESS_ON_ISOLATED_STORE) {
        // factless level
        selectionField =
            DeprecatedDatabaseApi.getExpression(
                (FieldPath) axisLevelDescription.getProperties().get("fieldPath"));
        // This factless branch resolves the type from the hierarchy's feeding view, in the same
        // way as isolated-store axis levels.
        final StreamingViewId hierarchySourceIndex =
            selectionSession
                .getSelectionMapping()
                .getHierarchyViewId(pivotId, hierarchyInfo.getIdentifier());
        final IStreamedView hierarchyView =
            selectionSession.getFeedingViews().get(hierarchySourceIndex);
        final IRecordFormat hierarchyViewFormat =
            hierarchyView.getQueryResultFormat().getDictionarizedRecordFormat();
        final int viewPosition = hierarchyViewFormat.getFieldIndex(selectionField);
        levelDataType =
            hierarchyView.getQueryResultFormat().getPlainRecordFormat().getFieldType(viewPosition);
      } else {
        // no introspector level
        final Object defaultVal = "N/A";
        ((IWritableDictionary<Object>) dico).map(defaultVal);
        // A level with no classification gets the type of the "N/A" placeholder, which the line
        // above has just mapped into its dictionary. It also gets no selection field.
        levelDataType = FieldType.ofAny(defaultVal);
        selectionField = null;
      }
      // withoutSelectionField is used when no field was resolved, which the no-classification
      // branch always yields.
      if (selectionField == null) {
        builder = builder.withoutSelectionField();
      } else {
        builder = builder.selectionField(selectionField);
      }

      final IComparator<?> comparator =
          DefinitionUtil.generateOptimizedComparator(
              axisLevelDescription.getComparator(), levelDataType);

      final ILevelInfo levelInfo = builder.comparator(comparator).dataType(levelDataType).build();

      levelInfos.add(levelInfo);

      levelOrdinal++;
    }

    // The dictionaries array was created with a raw element type, so it can be cast to the
    // Object-typed form that the factory expects.
    final IMultiVersionHierarchy hierarchy =
        buildHierarchyFromRegistry(
            pluginKey, hierarchyInfo, levelInfos, (IWritableDictionary<Object>[]) dictionaries);

    // The session and the database are injected before init is called, so an analysis hierarchy's
    // init can use them.
    if (hierarchy instanceof IActivePivotSchemaSelectionSessionAware) {
      ((IActivePivotSchemaSelectionSessionAware) hierarchy)
          .setSelectionSession(selectionSession);
    }

    if (hierarchy instanceof IDatabaseAware) {
      ((IDatabaseAware) hierarchy).setDatabase(selectionSession.getDatabase());
    }

    if (hierarchy instanceof IAnalysisHierarchy) {
      // Call the init mechanism
      ((IAnalysisHierarchy) hierarchy).init();
    }

    return (IMultiVersionAxisHierarchy) hierarchy;
  }

  /**
   * The factory is looked up once by plugin key and reused by both create calls below.
   */
  private static IMultiVersionHierarchy buildHierarchyFromRegistry(
      String pluginKey,
      IHierarchyInfo axisHierarchyInfo,
      List<ILevelInfo> levelInfos,
      IWritableDictionary<Object>[] levelDictionaries) {
    final IFactoryValue<IMultiVersionHierarchy> factoryValue = Registry.getExtendedPluginValue(
        IMultiVersionHierarchy.class, pluginKey
    );
    // If the full constructor throws IxdaRoRuntimeException, the hierarchy is rebuilt from its
    // info alone. In that case the level infos and dictionaries are not passed to it. Any
    // exception from the second call propagates.
    try {
      return factoryValue.create(
          axisHierarchyInfo,
          levelInfos,
          levelDictionaries);
    } catch (IxdaRoRuntimeException e) {
      // The warning names the plugin key, so the hierarchy that needed the info-only constructor
      // can be identified.
      LOGGER.warning(
          "USING AN ANALYSIS HIERARCHY WITH A DEPRECATED CONSTRUCTOR API : " + pluginKey);
      return factoryValue.create(axisHierarchyInfo);
    }
  }

  /**
   * Update the properties of factless hierarchies linked to the base store so that they
   * auto-contribute the unknown member.
   *
   * @param hierarchyDescription the hierarchy descriptor.
   * @param hierarchyIdentifier the hierarchy identifier.
   */
  private void updatePropertiesIfNeeded(
      final IHierarchyDescription hierarchyDescription,
      final HierarchyIdentifier hierarchyIdentifier) {
    // Isolated-store hierarchies keep their properties unchanged.
    if (!isLinkedToBaseStore(hierarchyDescription)) {
      return;
    }

    final boolean factless;
    // isFactless repeats this null check. Both give false when there is no selection mapping.
    if (null != this.selectionMapping) {
      factless = isFactless(hierarchyDescription, hierarchyIdentifier);
    } else {
      factless = false;
    }

    if (factless) {
      this.setUnknownMemberAutoContribution(hierarchyDescription);
    }
  }

  /**
   * Update the factless hierarchy properties to declare unknown member auto-contribution to
   * "always", unless already set.
   *
   * @param hierarchyDescription the hierarchy descriptor.
   */
  private void setUnknownMemberAutoContribution(final IHierarchyDescription hierarchyDescription) {
    Properties hierarchyProps = hierarchyDescription.getProperties();
    if (null == hierarchyProps) {
      hierarchyProps = new Properties();
    } else {
      // The Properties are cloned so that the object returned by getProperties is not modified in
      // place. The copy is what is stored back on the description.
      hierarchyProps = (Properties) hierarchyProps.clone();
    }
    // An existing value is kept. For example, a property already set to "never" stays "never", and
    // only an absent property becomes "always".
    hierarchyProps.setProperty(
        "AUTO_CONTRIBUTE_UNKNOWN_MEMBER",
        hierarchyProps.getProperty(
            "AUTO_CONTRIBUTE_UNKNOWN_MEMBER",
            "always"));
    hierarchyDescription.setProperties(hierarchyProps);
  }

  /**
   * Check if the hierarchy data is linked to the base store.
   *
   * @param axisHierarchyDescription the hierarchy description.
   * @return <tt>false</tt> if the hierarchy is linked to an isolated store.
   */
  private boolean isLinkedToBaseStore(final IHierarchyDescription axisHierarchyDescription) {
    // Without a selection session, every hierarchy counts as linked to the base store.
    if (selectionSession == null) {
      return true;
    }

    return ActivePivotSchemaBuilder.isLinkedToBaseStore(axisHierarchyDescription);
  }

  /**
   * Check if the hierarchy is factless.
   *
   * @param hierarchyDescription the hierarchy description.
   * @param hierarchyIdentifier the hierarchy identifier.
   * @return <tt>true</tt> if the hierarchy is fact-less.
   */
  private boolean isFactless(
      final IHierarchyDescription hierarchyDescription,
      final HierarchyIdentifier hierarchyIdentifier) {
    final boolean factless;
    if (null != this.selectionMapping) {
      // A virtual hierarchy is never factless, whatever the mapping says.
      if (HierarchiesUtil.isVirtual(hierarchyDescription)) {
        factless = false;
      } else {
        factless = this.selectionMapping.isFactless(this.pivotId, hierarchyIdentifier);
      }
    } else {
      factless = false;
    }

    return factless;
  }

  /**
   * The order is: plain aggregated measures, then advanced ones, then the members from the
   * superclass. This needs a non-null selection session to obtain the cube streamed view.
   */
  @Override
  protected List<IMeasureMember> createMeasureMembers(final IMeasuresDescription measureDesc) {

    final IStreamedView factStreamedView = this.selectionSession.getCubeStreamedView();

    final List<IMeasureMember> measureMembers = new ArrayList<>();
    try {
      for (final IAggregatedMeasureDescription desc :
          measureDesc.getAggregatedMeasuresDescription()) {
        measureMembers.add(this.toMeasureMember(desc, factStreamedView));
      }
      for (final IAdvancedAggregatedMeasureDescription desc :
          measureDesc.getAdvancedAggregatedMeasuresDescription()) {
        measureMembers.add(this.toMeasureMember(desc, factStreamedView));
      }
    } catch (final IxdaRoException e) {
      // The first failing measure aborts the whole list, and its checked exception is wrapped.
      throw new IxdaRoRuntimeException(e);
    }

    measureMembers.addAll(super.createMeasureMembers(measureDesc));

    return measureMembers;
  }

  /**
   * Create an aggregated measure.
   *
   * @param desc the measure's description.
   * @param factStreamedView the streamed view to check the measure's field origin.
   * @return a new aggregated measure.
   * @throws IxdaRoException if there is a problem retrieving the aggregation function or the
   *     field types.
   */
  private IMeasureMember toMeasureMember(
      final IAggregatedMeasureDescription desc, final IStreamedView factStreamedView)
      throws IxdaRoException {
    // The measure's field must exist in the cube view's dictionarized record format. A negative
    // index means it was not found, and the error message lists the available field names.
    final String fieldName = desc.getFieldName();
    final IRecordFormat streamFormat =
        factStreamedView.getQueryResultFormat().getDictionarizedRecordFormat();
    final int fieldPosition = streamFormat.getFieldIndex(fieldName);

    if (fieldPosition < 0) {
      throw new IxdaRoException(
          "The measure {0} can not find its property"
              + " {1} from the owning schema. The schema fields are: {2}",
          desc.getName(), desc.getFieldName(), streamFormat.getFieldNames());
    }

    // Find the aggregation function in the registry
    final String aggregationFunctionKey = desc.getPreProcessedAggregation();
    // The registry value is cast directly to a single-source function, so the key must name a
    // function of that kind.
    final IAggregationFunction aggregationFunction =
        (IAggregationFunction)
            Registry.getPlugin(IGenericAggregationFunction.class).valueOf(aggregationFunctionKey);
    if (aggregationFunction == null) {
      throw new AgentException(
          "ERROR on measure {0}: the aggregation function"
              + " {1} is not defined in the Registry.",
          desc.getName(), aggregationFunctionKey);
    }

    // The stream format stores dictionarized types. Undictionarizing gives the underlying type,
    // which is passed as a one-element array to get the aggregated result type.
    final int fieldDataType = Types.undictionarize(streamFormat.getType(fieldPosition));
    final int measureAggregatedType =
        aggregationFunction.getAggregatedType(new int[] {fieldDataType});
    final IAggregatedMeasure<?, ?> measure =
        IAggregatedMeasure.create(
            fieldName,
            desc.getName(),
            measureAggregatedType,
            aggregationFunction,
            desc.getFolder(),
            desc.getFormatter(),
            desc.getGroup(),
            desc.isVisible());
    // Properties are set after creation because the factory method takes none.
    measure.setProperties(desc.getProperties());

    return measure;
  }

  /**
   * Create an advanced aggregated measure.
   *
   * @param desc the measure's description.
   * @param factStreamedView the streamed view to check the measure's field origin.
   * @return a new advanced aggregated measure.
   * @throws IxdaRoException if there is a problem retrieving the aggregation function or the
   *     field types.
   */
  private IMeasureMember toMeasureMember(
      final IAdvancedAggregatedMeasureDescription desc, final IStreamedView factStreamedView)
      throws IxdaRoException {
    // Source types are collected in the order of the field names, and each type is
    // undictionarized, as for single-field measures.
    final String[] aggregationSources = desc.getFieldNames();
    final IRecordFormat streamFormat =
        factStreamedView.getQueryResultFormat().getDictionarizedRecordFormat();
    final int[] aggregateSourceTypes =
        Arrays.stream(aggregationSources)
            .mapToInt(
                sourceName -> {
                  int fieldPosition = streamFormat.getFieldIndex(sourceName);
                  return streamFormat.getType(fieldPosition);
                })
            .map(Types::undictionarize)
            .toArray();

    // Find the (advanced) aggregation function in the registry
    final String aggregationFunctionKey = desc.getPreProcessedAggregation();
    // Here the same registry lookup is cast to a multi-source function, and the result type comes
    // from the static retrieveType using the key and the source types.
    final IMultiSourceAggregationFunction aggregationFunction =
        (IMultiSourceAggregationFunction)
            Registry.getPlugin(IGenericAggregationFunction.class).valueOf(aggregationFunctionKey);
    if (aggregationFunction == null) {
      throw new AgentException(
          "ERROR on measure {0}: the aggregation function"
              + " {1} is not defined in the Registry.",
          desc.getName(), aggregationFunctionKey);
    }

    final int measureDataType =
        IMultiSourceAggregationFunction.retrieveType(
            aggregationFunctionKey, aggregateSourceTypes);
    final IAdvancedAggregatedMeasure<?> measure =
        IAdvancedAggregatedMeasure.create(
            desc.getFieldNames(),
            desc.getName(),
            measureDataType,
            aggregationFunction,
            desc.getFolder(),
            desc.getFormatter(),
            desc.getGroup(),
            desc.isVisible());
    // As for single-field measures, the description's properties are copied on after creation.
    measure.setProperties(desc.getProperties());

    return measure;
  }

  /**
   * Join measures are gathered from every aggregation procedure in order and flattened into one
   * unmodifiable list.
   */
  @Override
  protected List<IMeasureMember> createOtherMeasures() {
    return description.getAggregationProcedures().stream()
        .flatMap(procedure -> procedure.getJoinMeasures().stream())
        .map(this::createJoinMeasure)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The measure's type is the data type of the store field that the entity resolver reaches by
   * store name and field path. It is then undictionarized and marked nullable.
   */
  private IJoinMeasure<?, ?> createJoinMeasure(IJoinMeasureDescription measureDescription) {
    IDatabaseSchemaEntityResolver resolver =
        selectionSession.getInternalDatabase().getEntityResolver();
    IDataTableField field =
        resolver.getField(new ReachableField(measureDescription.getStore(), measureDescription.getFieldPath()));
    final int type = field.getType().getDataType();
    return new JoinAggregatedMeasure<>(measureDescription, Types.setNullable(Types.undictionarize(type)));
  }

  /**
   * The Registry builds a single measure hierarchy from the members, wraps it in a multi-version
   * hierarchy, and makes that the dimension's only hierarchy.
   */
  @Override
  protected IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension(
      final IDimensionInfo dimensionInfo,
      final IHierarchyInfo hierarchyInfo,
      final Collection<? extends IMeasureMember> members) {
    // Create the measure hierarchies through the registry
    final IMeasureHierarchy mh =
        Registry.create(IMeasureHierarchy.class, hierarchyInfo, members);
    final IMultiVersionMeasureHierarchy mvh = Registry.create(IMultiVersionMeasureHierarchy.class, mh);
    return new MultiVersionMeasureDimension(Collections.singletonList(mvh), dimensionInfo);
  }

  /**
   * Null or empty input gives an immutable empty map. Otherwise each property is created through
   * the Registry, using the "DEFAULT" plugin key when none is given. The expression is passed only
   * when present. If two properties share a name, the later one replaces the earlier in the map.
   */
  private static Map<String, IProperty> convertToIntrospectingProperty(
      List<IPropertyInfo> memberProperties) {
    if (memberProperties == null || memberProperties.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, IProperty> memberIntrospectingProperties = new HashMap<>();

    for (IPropertyInfo memberPropertyInfo : memberProperties) {
      String name = memberPropertyInfo.getName();
      String expression = memberPropertyInfo.getExpression();
      String pluginKey =
          memberPropertyInfo.getPluginKey() != null
              ? memberPropertyInfo.getPluginKey()
              : "DEFAULT";
      IProperty memberProperty;

      if (expression == null) {
        memberProperty =
            (IProperty)
                Registry.createExtendedPluginValue(ICustomProperty.class, pluginKey, name);
      } else {
        memberProperty =
            (IProperty)
                Registry.createExtendedPluginValue(
                    ICustomProperty.class, pluginKey, name, expression);
      }
      memberIntrospectingProperties.put(name, memberProperty);
    }

    return memberIntrospectingProperties;
  }
}
