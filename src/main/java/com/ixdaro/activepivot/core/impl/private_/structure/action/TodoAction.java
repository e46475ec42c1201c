/*
 * Placeholder action holding a RuntimeException that describes pending work; it can be visited
 * both as a manager-level and as a schema-level action.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.ITodoAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;

/**
 * Placeholder action carrying an exception that describes a pending update.
 *
 */
public class TodoAction implements ITodoAction {


    /**
     * Never thrown here; callers read it through getEx.
     */
    protected final RuntimeException ex;


    public TodoAction(final RuntimeException ex) {
        super();
        this.ex = ex;
    }

    @Override
    public RuntimeException getEx() {
        return this.ex;
    }

    @Override
    public void accept(final IUpdatePivotSchemaActionVisitor visitor) {
        // Each accept overload hands this object to the visitor's overload for this type.
        visitor.visit(this);
    }

    @Override
    public void accept(final IUpdatePivotManagerActionVisitor visitor) {
        visitor.visit(this);
    }

}
