package com.syvirel.biz.pivot.definitions;

/**
 * Description of the value of a KPI, as an {@link IKpiExpression}.
 */
public interface IKpiValueDescription extends IKpiExpression, IDescription {

}
