package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.regex.Pattern;

/**
 * <p>
 * {@link IKpiDescription} describes KPIs.
 * </p>
 */
public interface IKpiDescription extends IDescription, IMdxElementDescription, IClone<IKpiDescription> {

	/** Case-insensitive pattern of a "during" value: an amount followed by a unit. */
	public static final Pattern DURING_PATTERN = Pattern.compile(" *(\\d+) ?(\\w+) *", Pattern.CASE_INSENSITIVE);

	/**
	 * The name of this structure.
	 *
	 * @return The structure name.
	 */
	@Override
	String getUniqueName();

	/**
	 * @return the associated measure group
	 */
	String getMeasureGroup();

	/**
	 * The parent of this KPI. <div>Should not be null at the end of the resolution.</div>
	 *
	 * @return The parent of the structure.
	 */
	String getParent();

	/**
	 * Used when the name contains carac that aren't usable by the KPI against ActivePivot. Can be
	 * null.
	 *
	 * @return The caption of this structure.
	 */
	String getCaption();

	/**
	 * Used to precise the significance of the structure instance. Can be null.
	 */
	String getDescription();

	/**
	 * Used to group KPIs by display location. Can be null.
	 *
	 * @return The display locations.
	 */
	String getDisplayFolder();

	/**
	 * The weight header has to contain an expression returning an arithmetical value between 0 and
	 * 1.
	 *
	 * @return The weight associated with the KPI.
	 */
	String getWeight();

	/**
	 * The value header has to contain an expression returning an arithmetical value.
	 *
	 * @return the value of the KPI.
	 */
	IKpiValueDescription getValue();

	/**
	 * The goal header has to contain an expression returning an arithmetical value.
	 *
	 * @return the goal to be reached.
	 */
	IKpiGoalDescription getGoal();

	/**
	 * The status header has to contain an expression returning an arithmetical value between -1 and
	 * 1.
	 *
	 * @return The status of the KPI.
	 */
	IKpiStatusDescription getStatus();

	/**
	 * The trend header has to contain an expression returning an arithmetical value between -1 and
	 * 1.
	 *
	 * @return The trend of the KPI.
	 */
	IKpiTrendDescription getTrend();

	/**
	 * The "during" parameter has to contain a value in a format example like 1D 1M ect... if null,
	 * the time intel used is default value.
	 *
	 * @return the timeline to be considered.
	 */
	String getDuring();

}
