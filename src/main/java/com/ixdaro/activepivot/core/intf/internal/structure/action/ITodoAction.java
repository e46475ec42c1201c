package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * "Todo" action visitable by {@link IUpdatePivotManagerActionVisitor} - use this action when a new
 * feature of {@link IPivotSchemaStructureUpdatePlan} is not yet supported.
 */
public interface ITodoAction extends IUpdatePivotSchemaAction, IUpdatePivotManagerAction {

	/**
	 * @return an exception that should be thrown upon visiting this "todo" action
	 */
	RuntimeException getEx();
}
