package com.syvirel.biz.pivot.definitions;

/**
 * Description of the goal of a KPI, as an {@link IKpiExpression}.
 */
public interface IKpiGoalDescription extends IKpiExpression, IDescription {

}
