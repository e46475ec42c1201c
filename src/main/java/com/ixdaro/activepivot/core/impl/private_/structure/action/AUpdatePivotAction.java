package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotAction;

/**
 * Base {@link IUpdatePivotAction} holding the id of the updated pivot.
 *
 */
public abstract class AUpdatePivotAction implements IUpdatePivotAction {
    protected String pivotId;

    /**
     * pivotId is protected and not final, so subclasses may reassign it.
     */
    protected AUpdatePivotAction(String pivotId) {
        super();
        this.pivotId = pivotId;
    }

    @Override
    public String getPivotId() {
        return pivotId;
    }

}
