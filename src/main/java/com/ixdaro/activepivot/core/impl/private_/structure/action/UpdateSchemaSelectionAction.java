/*
 * Schema-level action carrying the database selection a schema should use;
 * UpdatePivotSchemaActionVisitor passes it unchanged to its schema updater's updateSelection.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateSchemaSelectionAction;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

/**
 * Implementation of {@link IUpdateSchemaSelectionAction}
 *
 */
public class UpdateSchemaSelectionAction implements IUpdateSchemaSelectionAction {

    /**
     * Stored as given and returned unchanged by getSelection.
     */
    private final ISelectionDescription selection;

    @Override
    public void accept(IUpdatePivotSchemaActionVisitor visitor) {
        // Routes to the visitor's overload for selection actions.
        visitor.visit(this);
    }

    public UpdateSchemaSelectionAction(ISelectionDescription selection) {
        super();
        this.selection = selection;
    }

    @Override
    public ISelectionDescription getSelection() {
        return this.selection;
    }


}
