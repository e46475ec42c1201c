/*
 * Implements the common part of join procedures that link cube levels to fields of one database
 * store. The constructor reads the store name, the level-to-field mapping and the unicity fields
 * from the description properties. From these it builds shared lookup tables: the fields of each
 * level, a hierarchy/level index pair per level, the mapping coordinate of each field, and the set
 * of levels a lookup needs. Subclasses call init to replace the default always-true filter
 * compiler with one that turns cube filters into conditions on the mapped fields. At query time
 * buildRequestScope first asks isWorkingForThisScope whether the location and filters can be
 * served, and then expands the location to the required levels.
 */
package com.ixdaro.copper.agg;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.DatabaseConditionCompiler;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.LevelToField;
import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesLocationResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ILocationBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.IJoinContext;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.filtering.impl.EqualCondition;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The type parameter is the join context that createContext produces and that mapToFullLocation
 * iterates.
 */
public abstract class AJoinAnalysisAggregationProcedure<I extends IJoinContext> extends AAnalysisAggregationProcedure<I> {

  public static final String INNER_JOIN_PLUGIN_KEY = "CopperII.InnerJoinProcedure";
  public static final String LEFT_JOIN_PLUGIN_KEY = "CopperII.LeftJoinProcedure";
  /**
   * Holds both plugin keys in an unmodifiable set, so callers can test whether a procedure key
   * names either join kind.
   */
  public static final Set<String> JOIN_KEYS =
      Collections.unmodifiableSet(
          new HashSet<>(Arrays.asList(INNER_JOIN_PLUGIN_KEY, LEFT_JOIN_PLUGIN_KEY)));
  /**
   * The next keys are read from the description properties: MAPPING must hold a Set<LevelToField>,
   * STORE a string and UNICITY_FIELDS a Collection<String>.
   */
  public static final String MAPPING = "mapping";
  public static final String STORE = "store";
  public static final String UNICITY_FIELDS = "unicityFields";
  public static final String JOIN_KEY = "joinKey";

  protected final String store;
  protected final Map<ILevelInfo, Set<FieldPath>> mapping;
  /**
   * Each value is {hierarchy ordinal - 1, level ordinal}. getDatabasePrefetch uses the first entry
   * directly as a location hierarchy index, while buildRequestScope adds 1 back to index the
   * pivot's hierarchy list.
   */
  protected final Map<ILevelInfo, int[]> mappingIndices;
  protected final Set<ILevelInfo> requiredLevels;
  /**
   * Stays the constant TRUE compiler until init replaces it, so an uninitialised procedure adds no
   * filter condition to prefetch requests.
   */
  protected Function<ICubeFilter, ICondition> filterCompiler;
  /**
   * The no-entry value is -1, so looking up a field that is not mapped yields -1 rather than a
   * valid coordinate.
   */
  protected final TObjectIntMap<FieldPath> fieldMappingIdxs = new QObjectIntMap<>(-1);
  protected final TIntSet underlyingLevelCoordinates;
  protected final IHierarchicalMapping hierarchicalMapping;

  protected AJoinAnalysisAggregationProcedure(
      IAnalysisAggregationProcedureDescription description,
      Collection<? extends IHierarchy> hierarchies,
      IAggregationHierarchyCreationContext context) {
    super(description, hierarchies, context);
    this.requiredLevels = new HashSet<>();
    this.mapping = new HashMap<>();
    this.mappingIndices = new HashMap<>();
    this.filterCompiler = filter -> BaseConditions.TRUE;

    final IActivePivot activePivot = context.getActivePivot();
    this.hierarchicalMapping = activePivot.getAggregateProvider().getHierarchicalMapping();

    // Unchecked cast of the raw property value to the declared collection type.
    @SuppressWarnings("unchecked")
    final Collection<String> unicityFields = (Collection<String>) description.getProperties().get(UNICITY_FIELDS);

    final Set<ILevelInfo> underlyingLvlsInfo = underlyingLevels.stream().map(ILevel::getLevelInfo)
                                                                .collect(Collectors.toSet());

    // Converts every underlying level into its coordinate in the cube's hierarchical mapping so
    // the join context can test coordinates as plain ints.
    this.underlyingLevelCoordinates =
            new QIntSet(
                    underlyingLvlsInfo.stream()
                            .mapToInt(lvl ->
                                    hierarchicalMapping.getCoordinate(lvl.getHierarchyInfo().getOrdinal(),
                                            lvl.getOrdinal()))
                            .toArray(),
                    -2);
    this.store = description.getProperties().getProperty(STORE);
    @SuppressWarnings( "unchecked" )
    final Set<LevelToField> tmpMapping =
            (Set<LevelToField>) description.getProperties().get(MAPPING);

    // A level may be mapped to several fields: mapping collects all of them. Repeated entries
    // rewrite mappingIndices with the same pair.
    for (LevelToField levelToField : tmpMapping) {
      final LevelIdentifier coord = levelToField.getLevel();
      final ILevelInfo l =
              HierarchiesUtil.getLevel(
                      activePivot, coord.parent.dimension, coord.parent.hierarchy, coord.level)
                      .getLevelInfo();
      mapping.computeIfAbsent(l, key -> new HashSet<>()).add(levelToField.getField());
      mappingIndices.put(l, new int[] {l.getHierarchyInfo().getOrdinal() - 1, l.getOrdinal()});
      final FieldPath field = levelToField.getField();
      // Every field of the same level receives the same mapping coordinate.
      fieldMappingIdxs.put(field, hierarchicalMapping.getCoordinate(l.getHierarchyInfo().getOrdinal(),
              l.getOrdinal()));

      // A field counts as a unicity field only if its name is listed and its path is empty. For
      // example, with unicityFields {"id"}, the field "id" with an empty path qualifies, but the
      // same name reached through a non-empty path does not.
      final boolean isUnicityField =
              unicityFields.contains(field.getField()) && field.getPath().isEmpty();
      if (isUnicityField || underlyingLvlsInfo.contains(l)) {
        requiredLevels.add(l);
      }
    }
  }

  /**
   * Restricts the hierarchical mapping to the handled hierarchies, each entered under its
   * dimension with a null value. It then collects the "fieldPath" level property of every non-ALL
   * coordinate in coordinate order and builds a compiler from cube filters to database conditions
   * over those paths.
   */
  protected void init(
          final IActivePivot activePivot, final IHierarchicalMapping hierarchicalMapping) {
    final Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();
    for (IHierarchy h : hierarchies) {
      final String dimName = h.getHierarchyInfo().getDimensionInfo().getName();
      restrictedLevels
              .computeIfAbsent(dimName, k -> new HashMap<>())
              .put(h.getHierarchyInfo().getName(), null);
    }
    final IHierarchicalMapping restrictedMapping = hierarchicalMapping.restrictMapping(restrictedLevels);

    final List<FieldPath> fieldPathPerCoordinateList = new ArrayList<>();
    for (int i = 0; i < restrictedMapping.getCoordinateCount(); i++) {
      final ILevelInfo lInfo = restrictedMapping.getLevelInfo(i);
      if (lInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
        final FieldPath fieldPath = (FieldPath) lInfo.getProperties().get("fieldPath");
        // With assertions disabled, a missing property is added to the list as null.
        assert fieldPath != null
                : "The fieldPath property was not provided in the level Information of "
                + lInfo.getName()
                + " , a Level related to a Join Operation.";
        fieldPathPerCoordinateList.add(fieldPath);
      }
    }

    final List<IHierarchy> hierarchiesToVisit = new ArrayList<>();
    // The pivot's first hierarchy is always visited ahead of the handled ones, the same order
    // ConditionPerLevelExtractor uses.
    hierarchiesToVisit.add(activePivot.getHierarchies().get(0));
    hierarchiesToVisit.addAll(this.hierarchies);
    final DatabaseConditionCompiler visitor = new DatabaseConditionCompiler(fieldPathPerCoordinateList, false);
    // Each call reuses the same visitor, restricted mapping and hierarchy list built above.
    this.filterCompiler =
            filter -> FilterVisitHelper.visit(filter, hierarchiesToVisit, restrictedMapping, visitor);
  }

  @Override
  public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
    // Every mapped level is added whatever the location.
    partitioningLevels.addAll(this.mapping.keySet());
  }

  @Override
  public void mapToFullLocation(
      final I context,
      final IPointLocationReader primitiveRetrievalLocation,
      final IAggregatesLocationResult aggregates,
      final IPointLocationBuilder targetLocationBuilder,
      final IAnalysisAggregationProcedure.ResultConsumer consumer) {
    context.forEach(primitiveRetrievalLocation, targetLocationBuilder, consumer);
  }

  /**
   * Decides among three cases. A measure this procedure does not support, including null, is
   * accepted only if a handled hierarchy is expressed or restricted. A supported measure whose
   * aggregation is not SINGLE_VALUE is always accepted. A SINGLE_VALUE measure goes through the
   * lookup check. The null case never reaches isDepthDependent, which would dereference it.
   */
  public boolean isWorkingForThisScope(final IActivePivotVersion pivot,
                                       final ILocationBuilder location,
                                       final ICubeFilter securityAndFilters,
                                       final IJoinMeasure<?, ?> measure) {
    if (!isMeasureSupportedByProcedure(measure)) {
      return handledHierarchiesAreExpressedOrRestricted(location, securityAndFilters);
    }
    if (!isDepthDependent(measure)) {
      return true;
    }
    return handleLookupMeasure(pivot, location.getBaseLocation(), securityAndFilters, measure);
  }

  /**
   * Accepts only if every required level is either at or above the location's depth, or pinned by
   * the filters. For example, with required levels {A, B}, a location expressing A, and a filter
   * holding one EqualCondition on B, both are covered and the result is true. An IN condition, or
   * two conditions on B, leaves B unresolved and gives false.
   */
  private boolean handleLookupMeasure(final IActivePivotVersion pivot,
                                      final ILocation location,
                                      final ICubeFilter securityAndFilters,
                                      final IJoinMeasure<?,?> measure) {
    assert isDepthDependent(measure) : measure;
    final Set<ILevelInfo> levelsNotExpressed = new HashSet<>();
    for (ILevelInfo level : requiredLevels) {
      if (!LocationUtil.isAtOrBelowLevel(location, level)) {
        levelsNotExpressed.add(level);
      }
    }

    // Filters are inspected only for the hierarchies of the unresolved levels, which avoids
    // visiting the whole filter when the location already suffices.
    if (!levelsNotExpressed.isEmpty()) {
      final Set<IHierarchyInfo> hierarchiesToVisit =
              levelsNotExpressed.stream().map(ILevelInfo::getHierarchyInfo).collect(Collectors.toSet());
      final Map<IHierarchyInfo, Map<ILevelInfo, List<com.syvirel.fwk.filtering.ICondition>>> conditionPerLevel =
              ConditionPerLevelExtractor.extractConditionPerLevel(pivot, hierarchiesToVisit, securityAndFilters);
      conditionPerLevel.forEach(
              (h, condByLevel) -> condByLevel.forEach((l, conds) -> {
                // Exactly one condition, and it must be an equality; any other shape cannot fix a
                // single member.
                if (conds.size() == 1 && conds.get(0) instanceof EqualCondition) {
                  levelsNotExpressed.remove(l);
                }
              }));
    }

    return levelsNotExpressed.isEmpty();
  }

  /**
   * Returns whether or not the queried measure is supported by this procedure.
   *
   * @param measure the measure.
   * @return whether or not {@code measure} is supported by this procedure.
   */
  protected boolean isMeasureSupportedByProcedure(final IJoinMeasure<?, ?> measure) {
    // Matches on measure name against the inherited supportedJoinMeasures, not on instance
    // identity.
    return null != measure && supportedJoinMeasures.stream()
            .anyMatch(m -> m.getName().equals(measure.getName()));
  }

  protected static boolean isDepthDependent(final IJoinMeasure<?, ?> measure) {
    return measure.getAggregationFunction().key().equals("SINGLE_VALUE");
  }

  @Override
  public boolean buildRequestScope(ILocationBuilder location,
                                   ICubeFilter securityAndFilters,
                                   IJoinMeasure<?, ?> joinMeasure,
                                   IActivePivotVersion pivot,
                                   Collection<IMeasureMember> underlyingMeasures) {
    // Returns before touching the location, so a refused scope leaves the location builder
    // unchanged.
    if (!isWorkingForThisScope(pivot, location, securityAndFilters, joinMeasure)) {
      return false;
    }
    for (int[] ordinals : mappingIndices.values()) {
      // ordinals[0] is one below the hierarchy ordinal, so adding 1 gives the index in the pivot's
      // hierarchy list.
      final IHierarchy hier = pivot.getHierarchies().get(ordinals[0]+1);
      final ILevelInfo lvl = hier.getLevels().get(ordinals[1]).getLevelInfo();
      // Only required levels outside the handled hierarchies are expanded.
      if (requiredLevels.contains(lvl) && !getHandledHierarchies().contains(hier)) {
        location.expandToLevel(lvl);
      }
    }
    return true;
  }

  protected boolean handledHierarchiesAreExpressedOrRestricted(final ILocation location,
                                                               final ICubeFilter securityAndFilters) {
    // With no handled hierarchies the answer is false, which makes acceptAllLocations return true.
    if (getHandledHierarchies().isEmpty()) {
      return false;
    }
    // The map is keyed by hierarchy ordinal, which is why the loop below probes it with
    // h.getOrdinal().
    TIntObjectMap<LocationUtil.HasAnalysisLevelCoordinatesResult> expressedHierarchies =
            LocationUtil.collectExpressedAnalysisHierarchies(location,
                    CubeFilter.getUnderlyingSubCube(securityAndFilters), hierarchicalMapping);
    for (IHierarchy h : getHandledHierarchies()) {
      if (expressedHierarchies.containsKey(h.getOrdinal())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when no handled hierarchy is expressed or restricted; the inner join context receives
   * this as its accept-all flag.
   */
  protected boolean acceptAllLocations(final ILocation location, final ICubeFilter securityAndFilters) {
    // The filters are only taken into account when there are underlying levels
    return !handledHierarchiesAreExpressedOrRestricted(
            location, underlyingLevels.isEmpty() ? null : securityAndFilters);
  }

}
