/*
 * Provides the inner-join procedure on top of the shared mapping tables. The constructor installs
 * a database filter compiler when there are handled hierarchies. createContext builds an
 * InnerJoinContext from the underlying coordinates, the field-to-coordinate map and an accept-all
 * flag computed from the pivot context's security and filters. getDatabasePrefetch requests the
 * mapped fields whose levels the prefetch location expresses, restricts each to the location's
 * coordinate and ANDs these with the compiled cube filter. The nested factory registers the
 * constructor under the inner-join plugin key.
 */
package com.ixdaro.copper.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AnalysisAggregationProcedureFactory;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.IJoinContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.InnerJoinContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetPluginValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Inner Join with Condition to do Exactly a Join. */
public class InnerJoinAnalysisAggregationProcedure extends AJoinAnalysisAggregationProcedure<IJoinContext> {

  protected static final String PLUGIN_KEY = AJoinAnalysisAggregationProcedure.INNER_JOIN_PLUGIN_KEY;

  public InnerJoinAnalysisAggregationProcedure(
          final IAnalysisAggregationProcedureDescription description,
          final Collection<? extends IHierarchy> hierarchies,
          final IAggregationHierarchyCreationContext context) {
    super(description, hierarchies, context);
    final IActivePivot activePivot = context.getActivePivot();
    final IHierarchicalMapping hierarchicalMapping = activePivot.getAggregateProvider()
            .getHierarchicalMapping();

    // init needs at least one handled hierarchy to build a restricted mapping. Otherwise the
    // compiler stays constant TRUE.
    if(!this.hierarchies.isEmpty()){
      init(activePivot, hierarchicalMapping);
    } else {
      this.filterCompiler = filter -> BaseConditions.TRUE;
    }
  }

  @Override
  public IJoinContext createContext(
          final IActivePivotVersion pivot,
          final IScopeLocation primitiveRetrievalScope,
          final IScopeLocation targetScope,
          final IScopeLocation prefetchLocation,
          final IDatabaseRetrievalResult externalResult) {
    // Security and query filters are read from the pivot version's context, not passed in by the
    // caller.
    final ICubeFilter securityAndFilters = CubeFilter.getSecurityAndFilter(pivot.getContext());
    return new InnerJoinContext(
            targetScope,
            primitiveRetrievalScope,
            externalResult,
            this.underlyingLevelCoordinates,
            this.fieldMappingIdxs,
            this.acceptAllLocations(targetScope, securityAndFilters));
  }

  @Override
  public DatabasePrefetchRequest getDatabasePrefetch(final ILocation prefetchLocation, final ICubeFilter filter) {

    final List<ICondition> conditions = new ArrayList<>();
    final Set<FieldPath> fieldsToRequest = new HashSet<>();

    for (Map.Entry<ILevelInfo, int[]> entry : mappingIndices.entrySet()) {
      for (FieldPath field : mapping.get(entry.getKey())) {
        int hierarchyIndex = entry.getValue()[0];
        int levelIndex = entry.getValue()[1];
        // The level is expressed only when the location is deeper than its index. For example, at
        // depth 3 a level index of 2 is expressed, and an index of 3 is not.
        if (prefetchLocation.getLevelDepth(hierarchyIndex) > levelIndex) {
          fieldsToRequest.add(field);
          Object coord = prefetchLocation.getCoordinate(hierarchyIndex, levelIndex);
          final IConstantCondition condition;
          // A null coordinate still requests the field but adds no restriction on it.
          if (coord == null) {
            condition = null;
          } else if (coord instanceof Collection) {
            condition = BaseConditions.in(field, (Collection<?>) coord);
          } else {
            condition = BaseConditions.equal(field, coord);
          }
          if (condition != null) {
            conditions.add(condition);
          }
        }
      }
    }
    // The compiled cube filter is always appended; it is TRUE when init was not run.
    final ICondition condition = filterCompiler.apply(filter);
    conditions.add(condition);
    // All conditions are merged with AND. The callback adds the mapped levels to the partitioning
    // levels, as setPartitioningLevels does.
    return new DatabasePrefetchRequest(store, fieldsToRequest,
            ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(conditions),
            levels -> levels.addAll(mapping.keySet()), mapping);
  }

  /** Inner Join Factory */
  @QuartetPluginValue(intf = IAnalysisAggregationProcedure.IFactory.class)
  public static class Factory extends AnalysisAggregationProcedureFactory<IJoinContext> {

    /** Constructor. */
    public Factory() {
      // Registers the constructor as the procedure builder under the inner-join key.
      super(PLUGIN_KEY, InnerJoinAnalysisAggregationProcedure::new);
    }
  }
}
