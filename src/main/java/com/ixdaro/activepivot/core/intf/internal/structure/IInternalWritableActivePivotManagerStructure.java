/*
 * Adds two ways to finish an edit: freezing into a plain manager structure or building an update
 * plan.
 */
package com.ixdaro.activepivot.core.intf.internal.structure;

public interface IInternalWritableActivePivotManagerStructure extends IWritableActivePivotManagerStructure {
	IActivePivotManagerStructure freeze();

	IManagerStructureUpdatePlan buildPlan();
}
