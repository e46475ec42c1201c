package com.ixdaro.activepivot.core.intf.internal.structure.action;

/** Visitor abstracting an active pivot to make the triggered action independent of the pivot. */
public interface IUpdatePivotSchemaActionVisitor {

	/**
	 * Visits an {@link IUpdateSchemaSelectionAction selection action} updating the pivot selection
	 * configuration.
	 *
	 * @param action the action to visit
	 */
	void visit(IUpdateSchemaSelectionAction action);

	/**
	 * Visits an {@link IUpdateMeasuresAndProceduresAction update measures and procedures action}
	 *
	 * @param action the action
	 */
	void visit(IUpdateMeasuresAndProceduresAction action);

	/**
	 * Visit {@link ITodoAction "todo" action}.
	 * <p>
	 * Default behavior is to throw an {@link UnsupportedOperationException}.
	 *
	 * @param action the action
	 */
	default void visit(final ITodoAction action) {
		throw new UnsupportedOperationException(action.getEx());
	}

	/**
	 * Notify that the structure of the pivot have been updated.
	 */
	void updateSchemaStructure();
}
