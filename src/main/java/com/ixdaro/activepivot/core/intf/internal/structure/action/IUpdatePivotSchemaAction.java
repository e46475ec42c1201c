package com.ixdaro.activepivot.core.intf.internal.structure.action;

/** Action applicable on an {@link IActivePivotSchemaInstance schema of an active pivot}. */
public interface IUpdatePivotSchemaAction {

	/**
	 * @param visitor the visitor to apply to this action
	 */
	void accept(IUpdatePivotSchemaActionVisitor visitor);
}
