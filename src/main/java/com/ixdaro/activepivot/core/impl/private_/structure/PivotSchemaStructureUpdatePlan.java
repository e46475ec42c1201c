/*
 * Holds the ordered actions for one pivot schema. accept replays them on a visitor and then asks
 * the visitor to update its schema structure exactly once. Instances come from
 * PivotSchemaUpdater.buildPlan.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Immutable {@link IPivotSchemaStructureUpdatePlan}.
 *
 */
@AllArgsConstructor
@ToString
public class PivotSchemaStructureUpdatePlan implements IPivotSchemaStructureUpdatePlan {

  /** The actions to perform */
  private final List<IUpdatePivotSchemaAction> actions;

  @Override
  public void accept(IUpdatePivotSchemaActionVisitor visitor) {
    // Actions are visited in the order they were recorded by the updater.
    actions.forEach(action -> action.accept(visitor));
    // Always update the schema structure once all actions are applied
    visitor.updateSchemaStructure();
  }

  @Override
  public boolean isEmpty() {
    // Only the actions are checked, yet accept on an empty plan still calls updateSchemaStructure.
    return actions.isEmpty();
  }
}
