package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Visitable action requiring access to other {@link IActivePivot}s of the {@link
 * IActivePivotSchemaManager} in order to execute.
 *
 */
public interface IUpdatePivotManagerAction {

	/**
	 * @param visitor the visitor to apply to this action
	 */
	void accept(IUpdatePivotManagerActionVisitor visitor);
}
