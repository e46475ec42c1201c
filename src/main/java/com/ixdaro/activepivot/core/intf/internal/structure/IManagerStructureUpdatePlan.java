package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerActionVisitor;

/**
 * Manager-level changes, exposed to visitors, plus the structure that results from them.
 */
public interface IManagerStructureUpdatePlan {

	void accept(IUpdatePivotManagerActionVisitor visitor);

	/**
	 * @return whether there's any actual action in this plan
	 */
	boolean isEmpty();
	
	/**
	 * The structure after the edit that built this plan.
	 */
	IActivePivotManagerStructure getNewStructure();
}
