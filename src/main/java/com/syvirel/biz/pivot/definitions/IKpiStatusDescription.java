package com.syvirel.biz.pivot.definitions;

/**
 * Description of the status of a KPI, as an {@link IKpiGraphicExpression}.
 */
public interface IKpiStatusDescription extends IKpiGraphicExpression, IDescription {

}
