/*
 * Describes how to move from the current manager structure to newStructure: a list of
 * manager-level actions plus one plan for each pivot schema, keyed by a string. accept drives a
 * visitor through every manager action in list order, then hands it each key and plan pair.
 * isEmpty tells callers whether anything would change, and getNewStructure exposes the target
 * structure.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerActionVisitor;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Immutable {@link IManagerStructureUpdatePlan}.
 *
 */
@AllArgsConstructor
public class ManagerStructureUpdatePlan implements IManagerStructureUpdatePlan {

  /**
   * The structure the manager should have once the actions and plans have been applied.
   */
  private final IActivePivotManagerStructure newStructure;

  /** The actions to perform */
  private final List<IUpdatePivotManagerAction> actions;

  /** The action plans to perform to update the pivot schemas */
  private final Map<String, IPivotSchemaStructureUpdatePlan> plans;

  @Override
  public boolean isEmpty() {
    // An empty plans map also counts as empty, since allMatch on no elements returns true; a
    // single non-empty schema plan makes the whole plan non-empty.
    return actions.isEmpty() && plans.values().stream().allMatch(IPivotSchemaStructureUpdatePlan::isEmpty);
  }

  @Override
  public void accept(IUpdatePivotManagerActionVisitor visitor) {
    actions.forEach(action -> action.accept(visitor));
    // Schema plans are visited only after every manager-level action, one visit per map entry in
    // the map's iteration order.
    plans.forEach(visitor::visit);
  }

  @Override
  public IActivePivotManagerStructure getNewStructure() {
    return newStructure;
  }
}
