package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.syvirel.biz.pivot.definitions.ISelectionDescription;

/**
 * Action updating the selection of a pivot schema.
 * */
public interface IUpdateSchemaSelectionAction extends IUpdatePivotSchemaAction {
	/**
	 * Gets the new pivot selection.
	 *
	 * @return the new pivot selection.
	 */
	ISelectionDescription getSelection();
}
