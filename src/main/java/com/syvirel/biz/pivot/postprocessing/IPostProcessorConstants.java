package com.syvirel.biz.pivot.postprocessing;

/**
 * Constants for the post processors
 *
 */
public interface IPostProcessorConstants {

	/**
	 * Dynamic aggregation leaf levels parameter name
	 */
	public final String DYNAMIC_AGGREGATION_PARAM_LEAF_LEVELS = "leafLevels";

	/**
	 * Dynamic aggregation leaf type parameter name
	 */
	public final String DYNAMIC_AGGREGATION_PARAM_LEAF_TYPE = "leafType";

	/**
	 * Dynamic aggregation aggregation function type parameter name
	 */
	public final String DYNAMIC_AGGREGATION_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";

	/**
	 * Arithmetic formula post-processor plug-in name declaration
	 */
	public final String ARITHMETIC_FORMULA_PLUGIN_KEY = "ARITHMETIC_FORMULA";

	/**
	 * Arithmetic formula parameter name
	 */
	public final String ARITHMETIC_FORMULA_PARAM_FORMULA = "formula";

	/**
	 * Message for a value of unexpected type in an arithmetic formula
	 */
    String ARITHMETIC_FORMULA_UNEXPECTED_TYPE_MESSAGE = "Unexpected type: %s, expected: %s. Value: %s";

	/**
	 * Leaf counter post-processor plug-in name declaration
	 */
	public final String LEAF_COUNT_PLUGIN_KEY = "LEAF_COUNT";

	/**
	 * Leaf count dynamic aggregation leaf levels parameter name
	 */
	public final String LEAF_COUNT_PARAM_LEAF_LEVELS = "leafLevels";
    /**
	 * Leaf count dynamic aggregation leaf type parameter name
	 */
	public final String LEAF_COUNT_PARAM_DATA_TYPE = "leafType";
    /**
	 * Leaf count dynamic aggregation function type parameter name
	 */
	public final String LEAF_COUNT_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";
    /**
	 * Leaf count parameter to skip data member from dynamic aggregation
	 */
	public final String LEAF_COUNT_PARAM_SKIP_DATAMEMBERS = "skipDataMembers";

	// look up post processor

	/**
     * Look up post-processor plug-in name declaration
	 */
    public final String LOOK_UP_PLUGIN_KEY = "LOOK_UP";
	/**
     * Look up parameter name for parameter id
     */
    public final String LOOK_UP_PARAM_PARAMETER_ID = "parameterId";

	// % of parent

	/**
     * % of parent post-processor plug-in name declaration
	 */
    public final String PERCENT_OF_PARENT_PLUGIN_KEY = "PERCENT_OF_PARENT";
	/**
     * Parameter name for the target hierarchy
     */
    public final String PERCENT_OF_PARENT_PARAM_HIERARCHY = "hierarchy";
	/**
     * Parameter name for the target measure
	 */
    public final String PERCENT_OF_PARENT_PARAM_MEASURE = "measure";

	// % of current member

    /**
     * % of member post-processor plug-in name declaration
     */
    public final String PERCENT_OF_MEMBER_PLUGIN_KEY = "PERCENT_OF_MEMBER";
    /**
     * Parameter name for the member used as base for the percentage calculation
     */
    public final String PERCENT_OF_MEMBER_PARAM_MEMBER = "member";
    /**
     * Parameter name for the target measure
     */
    public final String PERCENT_OF_MEMBER_PARAM_MEASURE = "measure";

	/** Identifier of the custom global post processor used as default distributed post processor */
	String DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY = "SIMPLE_DISTRIBUTED";

	/**
	 * Property defining the distributed context values potentially needed by a {@link IPostProcessor}.
	 */
	String CONTEXT_DEPENDENCIES_PROPERTY = "DistributedContextValues";
}
