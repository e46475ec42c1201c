package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;

/** Visitor abstracting the pivot schema manager. */
public interface IUpdatePivotManagerActionVisitor {

	/**
	 * Visits a pivot schema structure update, passing the pivot id and the new pivot
	 * schema structure.
	 *
	 * @param pivotId the id of the pivot
	 * @param newSchemaUpdatePlan the plan to get new structure from
	 */
	void visit(String pivotId, IPivotSchemaStructureUpdatePlan newSchemaUpdatePlan);

	/**
	 * Visit {@link ITodoAction "todo" action}.
	 * <p>
	 * Default behavior is to throw an {@link UnsupportedOperationException}.
	 *
	 * @param action the action
	 */
	default void visit(final ITodoAction action) {
		// The action's own exception is passed as the cause, so its message and stack trace stay
		// attached to the UnsupportedOperationException thrown here.
		throw new UnsupportedOperationException(action.getEx());
	}
}
