package com.syvirel.biz.pivot.definitions;

/**
 * Description of the trend of a KPI, as an {@link IKpiGraphicExpression}.
 */
public interface IKpiTrendDescription extends IKpiGraphicExpression, IDescription {

}
