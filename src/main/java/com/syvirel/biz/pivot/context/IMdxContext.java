package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;

import java.util.List;
import java.util.Map;

/**
 * A value containing the context of the MDX query.
 *
 */
public interface IMdxContext extends IContextValue, Map<String, String>, IIntersectable<IMdxContext> {
	
	/** Lightcrossjoin optimisation property. */
	String LIGHTCROSSJOIN = "lightcrossjoin";
	/** Default value for {@link #LIGHTCROSSJOIN} MDX context property. */
	boolean LIGHTCROSSJOIN_DEFAULT = true;

	/** Formatters optimisation property. */
	String FORMATTERS = "formatters";
	/** Formatter pattern property. */
	String FORMATTER_PATTERN = "pattern";
	/** Formatter plugin value property. */
	String FORMATTER_PLUGIN = "plugin";

	/** Key to give the "whole" name to the property instead of using the "short" name. */
	String MEMBER_NAME_PATH_STYLE = "memberNamePathStyle";
	/** Default value for {@link #MEMBER_NAME_PATH_STYLE} MDX context property. */
	boolean MEMBER_NAME_PATH_STYLE_DEFAULT = true;

	/** Set property of the context */
	String SET = "set";

	/** Name of the query object (calculated member, set, etc.) property */
	String NAME = "name";

	/** Expression of the calculated member or set (MDX-like) */
	String EXPRESSION = "expression";

	/** Calculated member property. */
	String MEMBER = "member";

	/** Key performance indicator property. */
	String KPI = "kpi";

	/** Default member property. */
	String DEFAULT_MEMBERS = "defaultmembers";

	/** Hierarchy visibility property. */
	String HIERARCHY_VISIBILITIES = "hierarchyVisibilities";

	/** Dimension visibility property. */
	String DIMENSION_VISIBILITIES = "dimensionVisibilities";

	/** Measure alias property. */
	String MEASURE_ALIASES = "measureAliases";

	/** Response axis position limit property. */
	String AXIS_POSITION_LIMIT = "axispositionlimit";

	/** Response result limit property. */
	String RESULT_LIMIT = "resultlimit";

	/** Case sensitivity property. */
	String CASE_SENSITIVE = "casesensitive";
	/** Default value for {@link #CASE_SENSITIVE} MDX context property. */
	boolean CASE_SENSITIVE_DEFAULT = true;

	/** Ignore invalid members property. */
	String IGNORE_INVALID_MEMBERS = "ignoreinvalidmembers";
	/** Default value for {@link #IGNORE_INVALID_MEMBERS} MDX context property. */
	boolean IGNORE_INVALID_MEMBERS_DEFAULT = true;

	/** Aggressive formula evaluation property. */
	String AGGRESSIVE_FORMULA_EVALUATION = "aggressiveFormulaEvaluation";
	/** Default value for {@link #AGGRESSIVE_FORMULA_EVALUATION} MDX context property. */
	boolean AGGRESSIVE_FORMULA_EVALUATION_DEFAULT = true;

	/** Hidden grand totals property. */
	String HIDDEN_GRAND_TOTALS = "hiddengrandtotals";

	/** Hidden subtotals property. */
	String HIDDEN_SUBTOTALS = "hiddensubtotals";

	/** Disable epoch dimension optimisation property. */
	String DISABLE_EPOCH_DIMENSION = "disableepochdimension";
	/** Default value for {@link #DISABLE_EPOCH_DIMENSION} MDX context property. */
	boolean DISABLE_EPOCH_DIMENSION_DEFAULT = false;

	/** Default cube formatter. */
	String CUBE_FORMATTER_DEFAULT = "MDX_CONTEXT";
	/** Key of the cube formatter plugin value. */
	String CUBE_FORMATTER_PLUGIN_KEY = "cubeFormatter";

	/** Disable mdx compilation property. */
	String DISABLE_MDX_COMPILATION = "disablemdxcompilation";
	/** Default value for {@link #DISABLE_MDX_COMPILATION} MDX context property. */
	boolean DISABLE_MDX_COMPILATION_DEFAULT = false;

	/**
	 * If set to true/false: the corresponding MDX is used to do a light crossjoin (or not). {@code null} if not defined.
	 *
	 * @return a boolean indicating if light crossjoin is enabled
	 */
	Boolean getLightCrossJoinEnabled();
	
	/**
	 * Returns the formatter map.
	 *
	 * @return the formatter map
	 */
	public Map<String, String> getFormatters();

	/**
	 * MDX member name path style. {@code null} if not defined.
	 *
	 * @return a boolean indicating whether MDX member name path style is used
	 */
	Boolean getMemberNamePathStyleEnabled();

	/**
	 * Returns a view of the default members in this context.
	 *
	 * @return the default members
	 */
	Map<String, List<String>> getDefaultMembers();

	/**
	 * Returns a view of the hierarchy visibilities in this object.
	 *
	 * @return the hierarchy visibilities
	 */
	Map<String, Boolean> getHierarchyVisibilities();

	/**
	 * Returns a view of the dimension visibilities in this object.
	 *
	 * @return the dimension visibilities
	 */
	Map<String, Boolean> getDimensionVisibilities();

	/**
	 * Returns a map of every measure aliases used in the mdx query.
	 *
	 * @return a map of (measure names, measure mdx aliases)
	 */
	Map<String, String> getMeasureAliases();

	/**
	 * The maximum number of positions on an axis of the mdx query result. {@code null} if not defined.
	 *
	 * @return the maximum number of positions on an axis of the mdx query result. {@code null} if not defined.
	 */
	Integer getAxisPositionLimit();

	/**
	 * The maximum number of cells in the mdx query result. {@code null} if not defined.
	 *
	 * @return the maximum number of cells in the mdx query result. {@code null} if not defined.
	 */
	Integer getResultLimit();

	/**
	 * Returns the case sensitivity option forced by the user. {@code null} if not defined.
	 *
	 * @return the case sensitivity option forced by the user. {@code null} if not defined.
	 */
	Boolean getCaseSensitive();
	
	/**
	 * Returns if the behavior in case of requesting invalid members have been changed to be ignored. {@code null} if not defined.
	 *
	 * @return the behavior in case of invalid members, or {@code null} if not defined
	 */
	Boolean getIgnoreInvalidMembers();
	
	/**
	 * Tells if calculated members are evaluated aggressively not. {@code null} if not defined.
	 *
	 * @return the aggressive formula evaluation or {@code null} if not defined
	 */
	Boolean getAggressiveFormulaEvaluation();
	
	/**
	 * Returns the hidden grand totals.
	 *
	 * @return the hidden grand totals
	 */
	int[] getHiddenGrandTotals();

	/**
	 * Returns the hidden subtotals.
	 *
	 * @return the hidden subtotals
	 */
	List<String> getHiddenSubtotals();

	/**
	 * Disable epoch dimension optimisation
	 *
	 * @return disable epoch dimension
	 */
	Boolean getDisableEpochDimension();

	/**
	 * Returns the name of the cube formatter to use.
	 *
	 * @return the name of the cube formatter to use.
	 */
	String getCubeFormatter();

	/**
	 * Tells if MDX queries must be compiled or not.
	 *
	 * @return a boolean that if true, the query will not be compiled
	 */
	Boolean getDisableMdxCompilation();

	/**
	 * Gets the calculated members declared in the context.
	 *
	 * @return the calculated members
	 */
	List<ICalculatedMemberDescription> getCalculatedMembers();

	/**
	 * Gets the NamedSets declared in the context.
	 *
	 * @return the NamedSets
	 */
	List<INamedSetDescription> getNamedSets();

	/**
	 * Gets the additional custom property declared in the context that are are not referenced in the {@link IMdxContext} .
	 *
	 * @return the additionnal properties
	 */
	Map<String, String> getAdditionalProperties();

	/**
	 * Gets the KPIs declared in the context.
	 *
	 * @return the kpis list.
	 */
	List<IKpiDescription> getKpis();

	/**
	 * Gets the kpi corresponding to the given kpi name.
	 *
	 *
	 * @param name name
	 * @return the kpi corresponding to the given kpi name
	 */
	IKpiDescription getKpi(String name);

}
