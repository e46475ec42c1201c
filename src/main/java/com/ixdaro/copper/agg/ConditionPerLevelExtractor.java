package com.ixdaro.copper.agg;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.ToPivotConditionFilterCompiler;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.filtering.ICondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An {@link IFilterVisitor} to collect {@link ICondition conditions} on {@link ILevelInfo Levels}
 * in a ActivePivot {@link ICubeFilter filter}.
 */
public class ConditionPerLevelExtractor implements IFilterVisitor<ICondition> {

  /**
   * Coordinates passed to equals and in are read against this mapping.
   */
  protected final IHierarchicalMapping restrictMapping;
  /**
   * Builds the actual conditions; this visitor only records the leaves.
   */
  protected final IFilterVisitor<ICondition> underlying;
  /**
   * Filled as the filter is visited. A level gets one entry per equals or in call on it, so it can
   * hold several.
   */
  protected final Map<IHierarchyInfo, Map<ILevelInfo, List<ICondition>>> cubeFilterConditionsByLevelByHierarchy;

  /**
   * Constructor.
   * @param restrictMapping a restricted {@link IHierarchicalMapping mapping} matching the mappings of the instances of the
   *          procedure.
   */
  ConditionPerLevelExtractor(final IHierarchicalMapping restrictMapping) {
    this.restrictMapping = restrictMapping;
    this.cubeFilterConditionsByLevelByHierarchy = new HashMap<>();
    this.underlying = ToPivotConditionFilterCompiler.WITH_ANALYSIS_LEVEL;
  }

  /**
   * Extracts the {@link ICondition condition} per {@link ILevelInfo level} for some {@link IHierarchyInfo hierarchies}
   * from a provided {@link ICubeFilter filter}.
   * @param pivot {@link IActivePivot} from which to extract the conditions.
   * @param hierarchies the hierarchies to visit.
   * @param filter the {@link ICubeFilter filter} from which the conditions will be extracted.
   * @return A {@link Map map} of {@link ICondition condition} per {@link ILevelInfo level} for every
   * {@link IHierarchyInfo hierarchies} passed in argument.
   */
  public static Map<IHierarchyInfo, Map<ILevelInfo, List<ICondition>>> extractConditionPerLevel(
            final IActivePivot pivot,
            final Collection<IHierarchyInfo> hierarchies,
            final ICubeFilter filter) {

    final List<IHierarchy> hierarchiesToVisit = new ArrayList<>();
    // Hierarchy 0 of the pivot is always visited first, as in
    // AJoinAnalysisAggregationProcedure.init.
    hierarchiesToVisit.add(pivot.getHierarchies().get(0));
    final Map<String,Map<String,Integer>> restrictedLevels = new HashMap<>();
    for(final IHierarchyInfo hierarchyInfo : hierarchies){
      final String dimName = hierarchyInfo.getDimensionInfo().getName();
      hierarchiesToVisit.add(
              HierarchiesUtil.getHierarchy(pivot,
                      dimName,
                      hierarchyInfo.getName()));

      // Only the requested hierarchies are kept in the restricted mapping, each entered with a
      // null value.
      restrictedLevels.computeIfAbsent(dimName, k -> new HashMap<>())
                     .put(hierarchyInfo.getName(), null);
    }

    final IHierarchicalMapping restrictMapping = pivot.getAggregateProvider()
            .getHierarchicalMapping()
            .restrictMapping(restrictedLevels);

    // Each call uses a new visitor, so results from separate calls never mix.
    final ConditionPerLevelExtractor visitor = new ConditionPerLevelExtractor(restrictMapping);
    // The combined condition returned by the visit is dropped; only the recorded leaves are
    // returned.
    FilterVisitHelper.visit(filter, hierarchiesToVisit, restrictMapping, visitor);
    return visitor.cubeFilterConditionsByLevelByHierarchy;
  }

  /**
   * Extracts the {@link ICondition condition} per {@link ILevelInfo level} for one {@link IHierarchyInfo hierarchy}
   * from a provided {@link ICubeFilter filter}.
   * If there is no {@link ICondition condition} on this {@link IHierarchyInfo hierarchy}, then the returned {@link Map map}
   * will be empty.
   * @param pivot {@link IActivePivot} from which to extract the conditions.
   * @param hierarchyInfo the hierarchy to visit.
   * @param filter the {@link ICubeFilter filter} from which the conditions will be extracted.
   * @return A {@link Map map} of {@link ICondition condition} per {@link ILevelInfo level} for the provided hierarchy
   * or empty {@link Map map} if there is no {@link ICondition condition} on it within the provided {@link ICubeFilter filter}.
   */
  public static Map<ILevelInfo, List<ICondition>> extractConditionPerLevel(
            final IActivePivot pivot,
            final IHierarchyInfo hierarchyInfo,
            final ICubeFilter filter) {
    // A hierarchy with no condition gets an immutable empty map.
    return extractConditionPerLevel(pivot, Collections.singletonList(hierarchyInfo), filter)
            .getOrDefault(hierarchyInfo, Collections.emptyMap());
  }

  @Override
  public boolean shouldIgnoreAnalysisLevels() {
    return false;
  }

  @Override
  public ICondition equals(final int mappingCoord, final Object value) {
    // The leaf is recorded whatever surrounds it. Since and, or and not only delegate, a condition
    // under a not or an or is recorded like a top-level one.
    final ICondition equals = underlying.equals(mappingCoord, value);
    // mappingCoord is a coordinate of the restricted mapping, so both lookups go through it.
    final int hierarchyIndex = this.restrictMapping.getHierarchyIndex(mappingCoord);
    this.cubeFilterConditionsByLevelByHierarchy
            .computeIfAbsent(this.restrictMapping.getHierarchy(hierarchyIndex), k -> new HashMap<>())
            .computeIfAbsent(this.restrictMapping.getLevelInfo(mappingCoord), k -> new ArrayList<>())
            .add(equals);
    return equals;
  }

  @Override
  public ICondition in(final int mappingCoord, final Iterator<Object> values) {
    // Recorded like equals. Callers treat only a lone equality as pinning a level, so a level
    // filtered by in is never pinned.
    final ICondition in = underlying.in(mappingCoord, values);
    final int hierarchyIndex = this.restrictMapping.getHierarchyIndex(mappingCoord);
    this.cubeFilterConditionsByLevelByHierarchy
            .computeIfAbsent(this.restrictMapping.getHierarchy(hierarchyIndex), k -> new HashMap<>())
            .computeIfAbsent(this.restrictMapping.getLevelInfo(mappingCoord), k -> new ArrayList<>())
            .add(in);
    return in;
  }

  @Override
  public ICondition and(final ICondition v1, final ICondition v2) {
    // The combinators delegate without recording anything.
    return underlying.and(v1, v2);
  }

  @Override
  public ICondition and(final List<ICondition> values) {
    return underlying.and(values);
  }

  @Override
  public ICondition or(final ICondition v1, final ICondition v2) {
    return underlying.or(v1, v2);
  }

  @Override
  public ICondition or(final List<ICondition> values) {
    return underlying.or(values);
  }

  @Override
  public ICondition not(final ICondition v1) {
    return underlying.not(v1);
  }

  @Override
  public ICondition alwaysFalse() {
    return underlying.alwaysFalse();
  }

  @Override
  public ICondition alwaysTrue() {
    return underlying.alwaysTrue();
  }
}
