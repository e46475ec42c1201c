package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;

/**
 * Represents a set of actions to apply to enable an {@link ISchemaSelectionSession} to insert data in some
 * new cubes that were added after the session was created.
 *
 */
public interface IPivotSchemaStructureUpdatePlan {

	/**
	 * Accepts an {@link IUpdatePivotSchemaActionVisitor visitor} on this plan's actions.
	 *
	 * @param visitor an instance of visitor
	 */
	void accept(IUpdatePivotSchemaActionVisitor visitor);

	/**
	 * @return whether there's any actual action in this plan
	 */
	boolean isEmpty();
}
