package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Action applicable on a pivot of the {@link IActivePivotSchemaManager}.
 *
 */
public interface IUpdatePivotAction extends IUpdatePivotSchemaAction {

	/**
	 * Get the pivot identifier.
	 */
	String getPivotId();

}
