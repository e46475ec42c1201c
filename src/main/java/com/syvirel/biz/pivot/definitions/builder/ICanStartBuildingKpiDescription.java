package com.syvirel.biz.pivot.definitions.builder;

import com.ixdaro.desc.build.ICanHaveCaption;
import com.ixdaro.desc.build.ICanHaveMeasureGroup;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;

/**
 * Interface for classes able to build a {@link IKpiDescription}.
 *
 * @param <ParentBuilderT> The parent builder of the current builder.
 */
public interface ICanStartBuildingKpiDescription<ParentBuilderT> {

  /**
   * Starts building a {@link IKpiDescription}.
   *
   * @return An {@link IKpiDescriptionBuilder} to fill in the needed parameters.
   */
  IKpiDescriptionBuilder<ParentBuilderT> withKpi();

  /**
   * First stage: the KPI name must be set before the value or any optional setting.
   */
  public static interface IKpiDescriptionBuilder<ParentBuilderT> {

    /**
     * Sets the name of the KPI
     *
     * @param name
     * @return a {@link IBuilderWithName} builder where the other parameters can be set.
     */
    IBuilderWithName<ParentBuilderT> withName(String name);

  }

  /**
   * The value is the only other mandatory part. Goal, status and trend are optional and set on the
   * next stage.
   */
  public static interface IBuilderWithName<ParentBuilderT> {
    /** Sets the value of the KPI. */
    ICanBuild<ParentBuilderT> withValue(IKpiValueDescription value);
  }

  /**
   * Final stage, where every setter is optional and chainable in any order. The measure group and
   * caption setters are inherited. The "during" value follows IKpiDescription.DURING_PATTERN, an
   * amount then a unit, matched case-insensitively: "3 M" gives amount 3 and unit M. The weight is
   * expected to evaluate between 0 and 1.
   */
  public static interface ICanBuild<ParentBuilderT>
      extends ICanHaveMeasureGroup<ICanBuild<ParentBuilderT>>,
          ICanHaveCaption<ICanBuild<ParentBuilderT>> {

    /**
     * Sets the Parent of the KPI.
     *
     * @param parent
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withParent(String parent);

    /**
     * Sets the description to the KPI.
     *
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withDescription(String description);

    /**
     * Allows to sort the KPI in the client. Is declined in the same canal that the standard folder
     * of measures.
     *
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withDisplayFolder(String displayFolder);

    /**
     * Sets the goal to consider the KPI performance
     *
     * @param goal
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withGoal(IKpiGoalDescription goal);

    /**
     * Sets the status of the KPI
     *
     * @param status
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withStatus(IKpiStatusDescription status);

    /**
     * Sets the trend of the KPI
     *
     * @param trend
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withTrend(IKpiTrendDescription trend);

    /**
     * Sets the weight of the KPI.
     *
     * @param weight to be used to aggregate several KPI.
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withWeight(String weight);

    /**
     * Sets the "during" parameter of the KPI has to contain a value in a format example like 1D 1M
     * ect... if null, the time intel used is default value.
     *
     * @param during
     * @return A {@link ICanBuild} builder where the other parameters can be set.
     */
    ICanBuild<ParentBuilderT> withDuring(String during);

    /**
     * Builds the {@link IKpiDescription}.
     *
     * @return the resulting {@link IKpiDescription} .
     */
    IKpiDescription build();

    /** @return The parent builder, useful for more fluent API. */
    ParentBuilderT end();

  }

}
