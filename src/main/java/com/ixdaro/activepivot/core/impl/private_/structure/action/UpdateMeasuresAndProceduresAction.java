/*
 * Schema-level action naming, by pivot id, a pivot whose measures and procedures need updating;
 * UpdatePivotSchemaActionVisitor resolves that id in the new schema description and passes the
 * pivot description to its schema updater.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;

/**
 * Implementation of {@link IUpdateMeasuresAndProceduresAction}
 *
 */
public class UpdateMeasuresAndProceduresAction extends AUpdatePivotAction implements IUpdateMeasuresAndProceduresAction {


    public UpdateMeasuresAndProceduresAction(String pivotId) {
        super(pivotId);
    }

    @Override
    public void accept(final IUpdatePivotSchemaActionVisitor visitor) {
        visitor.visit(this);
    }

}
