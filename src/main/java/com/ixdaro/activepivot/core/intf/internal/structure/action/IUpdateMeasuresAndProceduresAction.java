package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Action updating the measures and the procedures of a pivot. At most one such action is kept per
 * pivot.
 *
 */
public interface IUpdateMeasuresAndProceduresAction extends IUpdatePivotAction {

}
