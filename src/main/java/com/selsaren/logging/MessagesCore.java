package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

/**
 * Translatable Strings for messages in the Core package
 */
@InternalApi(since = "6.0.5")
public class MessagesCore {

	//---------------------------------------Common---------------------------------------------------------
	
	/**
	 * Error message ({0}=expected size, {1}=current size)
	 */
	public static final String EXC_WRONG_PARAMETER_COUNT = "Parameters size should be {0}, but now is {1}.";
	
	/**
	 * Error message ({0}=expected size)
	 */
	public static final String ERROR_RANGE_LOCATION_EXPAND = "The expand array must be at least of length {0} to be properly processed.";

	/**
	 * Error message ({0}=location)
	 */
	public static final String EXC_RANGE_LOCATION_EXPAND_NO_WILDCARD = "Invalid input location {0}. Wildcards are not allowed";
	
	/**
	 * Error message ({0}=coordinate {1}=actual type)
	 */
	public static final String EXC_WRONG_TYPE_RANGE_COORDINATE = "Invalid class for range coordinate {0}. Actual class {1} is not a Collection";
	
	/**
	 * Error message for range parameters
	 */
	public static final String ERROR_RANGE_LOCATION_HIERARCHIES = "The hierarchies parameters must be of same size than the range location.";
	
	/**
	 * Generic message with no placeholders, so it reads the same whether or not arguments are
	 * passed with it. Adding a {0} here would print the braces literally wherever the text is
	 * logged or thrown without arguments.
	 */
	public static final String UNEXPECTED_EXC = "Unexpected exception";
	//---------------------------------------Common---------------------------------------------------------
	
	
	
	//---------------------------------------Description---------------------------------------------------------
	
	/** Info message ({0}=key) */
	public static final String INFO_STARTED = "[{0}]: Started";
	
	/** Info message ({0}=key) */
	public static final String INFO_PAUSED = "[{0}]: Paused";
	
	/** Info message ({0}=key)*/
	public static final String INFO_STOPPED = "[{0}]: Stopped";
	
	/** Info message ({0}=key) */
	public static final String INFO_RESUMED = "[{0}]: Resumed";

	/** Info message ({0}=key) */
	public static final String INFO_INITIALIZED = "[{0}]: Initialized";

	/** Error message */
	public static final String EXC_NULL_ID = "The id given as constructor parameter is null.";
	
	/**
	 * Error message for a null description given as constructor parameter
	 */
	public static final String EXC_NULL_DESCRIPTION = "The description given as constructor parameter is null.";
	
	/**
	 * Error message : {0}=field, {1}=status, {2}=expectedStatus
	 */
	public static final String EXC_DYNAMIC_CHANGE = "Impossible to dynamically change the description {0} field at state {1} the allowed states are: {2}.";
	
	/**
	 * Error message : {0}=field
	 */
	public static final String EXC_STATIC_CHANGE = "Impossible to dynamically change static the description {0}.";
	
	//---------------------------------------Description---------------------------------------------------------
	
	//---------------------------------------Configuration---------------------------------------------------------
	
	/**
	 * Error message
	 */
	public static final String CONFIG_CONDITION_RECOMMANDATION = "The only supported pattern is AND(Condition1OnOneHierarchy, Condition2OnOneHierarchy, ...). Try to update your condition accordingly.";

	/**
	 * Error message for unknown comparator ({0} = pluginKey ; {1} = available comparator plugin keys)
	 */
	public static final String CONFIG_UNKNOWN_COMPARATOR = "The pluginKey {0} does not define a valid comparator. Available comparators: {1}";
	
	/** Error message unknown calculated drillthrough column plugin. ({0}=PluginKey {1}=AvailableValues) */
	public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMN = "The pluginKey {0} does not define a valid calculated drillthrough column. Available calculated drillthrough columns: {1}";
	
	/** Error message unknown calculated drillthrough column set plugin. ({0}=PluginKey {1}=AvailableValues) */
	public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMNSET = "The pluginKey {0} does not define a valid calculated drillthrough column set. Available calculated drillthrough column sets: {1}";
	
	/**
	 * Error message for property that is expected to be an int {0}=property {1}=calculatedMemberName {2}=value
	 */
	public static final String CONFIG_CALCULATED_MEMBER_INT = "Expected an int for the property {0} of the calculated member {1} but was {2}";
	
	//---------------------------------------Configuration---------------------------------------------------------
	
	//---------------------------------------Graph---------------------------------------------------------------
	
	/** Error message for null key object */
	public static final String EXC_SCHEMA_NULL_KEY = "Cannot insert/remove an object with null key.";
	
	/** Error message for duplicated property ({0}=the property name) */
	public static final String EXC_SCHEMA_DUPLICATED_PROPERTY = "Duplicated property found during init: {0}.";
	
	/** Error message for duplicated pivot instance ({0}=schema id {1}= pivotinstance id) */
	public static final String EXC_SCHEMA_DUPLICATED_PIVOT_INSTANCE = "At least 2 pivot instances inside schema {0} have the same id {1}.";
	
	/** Error message for invalid filter ({0}=pivot instance id)*/
	public static final String EXC_SCHEMA_INVALID_FILTER = "Impossible to initialize filtering of the pivot instance {0}. The filter definition is invalid.";
	
	/** Error message for unavailable property ({0} the property {1} list of available properties)*/
	public static final String EXC_SCHEMA_UNAVAILABLE_PROPERTY = "The property {0} is not define in the current ActivePivot schema.\\nAvailable properties: {1}";	
	
	/** Error message for a global exception during init ({0}=schema id {1}=the number of exception)*/
	public static final String EXC_INIT_SCHEMA = "A total of {1} exception(s) were thrown during initialization of ActivePivot Schema {0}.";
	
	/** Error message for a global exception during start ({0}=schema id {1}=the number of exception)*/
	public static final String EXC_START_SCHEMA = "A total of {1} exception(s) were thrown while starting ActivePivot Schema {0}.";
	
	/** Error message for a global exception during pause ({0}=schema id {1}=the number of exception)*/
	public static final String EXC_PAUSE_SCHEMA = "A total of {1} exception(s) were thrown while pausing ActivePivot Schema {0}.";
	
	/** Error message for a global exception during stop ({0}=schema id {1}=the number of exception)*/
	public static final String EXC_STOP_SCHEMA = "A total of {1} exception(s) were thrown while stopping ActivePivot Schema {0}.";
	
	/** Error message when the parent schema changed its state and the activePivot has raised an exception ({0}=activePivot id {1}=schema id)*/
	public static final String EXC_SCHEMA_PIVOT_AGENT = "Agent exception raised by activepivot instance {0} when schema {1} changed its state.";
	
	/** Error message when one schema didn't clear its cache*/
	public static final String EXC_CACHE_CLEAR = "Issue while clearing the schema cache";
	
	/** Info message when a schema is cleared ({0}=schema id)*/
	public static final String INFO_SCHEMA_CLEAR = "The Schema [{0}] is cleared.";
	
	/**
	 * Warning message when a schema is created on a datastore that already contains data.
	 */
	public static final String WARNING_SCHEMA_REGISTERED_ON_DATASTORE_WITH_DATA = "Trying to register an activepivot schema on a datastore that already has data, "
			+ "this can lead to performance issues. Please start and initialize your manager before feeding the datastore with data. "
			+ "Only ignore this warning if you are aware of the consequences.";

	//---------------------------------------Graph---------------------------------------------------------
	
	//---------------------------------------Definition---------------------------------------------------------
	
	/** Error message for unknown aggregation function */
	public static final String EXC_DEF_UNKNOWN_AGGFUN = "ERROR on measure {0}: the aggregation function {1} is not defined in the Registry.";
	
	/** Error message for incompatible aggregator and type*/
	public static final String EXC_DEF_AGGFUN_INCOMPATIBLE_TYPE = "ERROR on measure {0}: the aggregation function {1} does not support the type \"{2}\".";
	
	/** Error message for unknown aggregation provider base */
	public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER_BASE = "ERROR the aggregate provider base {0} is unknown.";
	
	/** Error message for unknown aggregation provider */
	public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER = "ERROR the aggregate provider {0} is unknown.";
	
	/** Error message for unknown post processor ({0}=measureName, {1}=postProcessorKey)*/
	public static final String EXC_DEF_UNKNOWN_POSTPROC = "ERROR on measure {0}: the post-processor with key {1} is not defined in the Registry.";
	
	/** Error message for missing evaluator ({0}=post processor plugin key, {1}=measureName)*/
	public static final String EXC_DEF_MISSING_EVALUATOR = "An evaluator must be defined in the properties of the post processor \"{0}\" with the key \"{1}\"";
	
	/**
	 * Error message for a post processor with no set evaluator  ({0}=post processor plugin key, {1}=measureName, {2}=underlyingMeasures).
	 */
	public static final String EXC_DEF_NO_EVALUATOR_AND_NOT_ONE_UNDERLYING = "The post processor \"{0}\" with the key \"{1}\" must define an evaluator. The default evaluator can only be applied if there is exactly one underlying measure, but underlyingMeasures = {2}";
	
	/**
	 * Error message for a post processor with no set evaluator  ({0}=post processor plugin key, {1}=measureName, {2}=default evaluator key)
	 */
	public static final String EXC_DEF_NO_EVALUATOR_AND_DEFAULT_KEY_NOT_PRESENT = "The post processor \"{0}\" with the key \"{1}\" defines no evaluator. The default evaluator key \"{2}\" is not present in the Registry.";
	
	/**
	 *  Error message for a post processor with no underlying measure ({0}=post processor plugin key, {1}=measureName)
	 */
	public static final String EXC_DEF_NO_UNDERLYING_MEASURE = "The post processor \"{0}\" with the key \"{1}\" defines no underlying measure.";
	
	/**
	 * Error unknown comparator key
	 */
	public static final String EXC_DEF_UNKNOWN_COMP = "ERROR, the comparator with key {0} is not defined in the Registry." ;
	
	/**
	 * Error message ({0}=level, {1}=property, {2}=schemaFields)
	 */
	public static final String EXC_LEVEL_PROPERTY = "The level {0} can not find its property {1} from the owning schema. The schema fields are: {2}";
	
	/**
	 * Error message ({0}=measure, {1}=property, {2}=schemaFields)
	 */
	public static final String EXC_MEASURE_PROPERTY = "The measure {0} can not find its property {1} from the owning schema. The schema fields are: {2}";
	/**
	 * Error unknown hierarchy key
	 */
	public static final String EXC_DEF_UNKNOWN_HIERARCHY = "ERROR, the hierarchy with key {0} is not defined in the Registry." ;
	
	/**
	 * Warning unknown level member name in a hierarchis's memberNames
	 */
	public static final String UNKNOWN_LEVEL_IN_HIER = "Unkown level {0} within hierarchy {1}";
	
	/** Warning message about slicer hierarchies that can't be omitted*/
	public static final String SLICER_CANNOT_BE_OMITTED = "Hierarchy {0} is a slicer hierarchy and cannot be omitted from a partial storage scope. The first level will be included into the partial storage.";
	
	//---------------------------------------Definition---------------------------------------------------------
	
	//---------------------------------------Formatter---------------------------------------------------------
	/** Error message ({0}=the formatter plugin key , {1}=the formatter optional pattern)*/
	public static final String EXC_INSTANCIATING_FORMATTER = "Exception while instantiating the formatter {0} with the optional pattern {1}.";
	
	/** Error message ({0}=the formatter, {1}=the object to be formatted)*/
	public static final String EXC_FORMATTING = "Exception while applying the formatter {0} on the value {1}.";
	
	/** Error message when a type for an analysis hierarchy is unknown. {0} hierarchy type {1} available hierarchy types */
	public static final String EXC_UNKNOWN_HIERARCHY_TYPE = "Unknown hierarchy type : {0}. Supported values are : {1}.";
	
	/** Error message when a type for a level is unknown. {0} level type {1} available level types */
	public static final String EXC_UNKNOWN_LEVEL_TYPE = "Unknown level type : {0}. Supported values are : {1}.";
	
	//---------------------------------------Formatter---------------------------------------------------------
	
	//---------------------------------------Incremental---------------------------------------------------------
	
	/**
	 * Error message ({0}=epochs info)
	 */
	public static final String EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH = "Cannot register a continuous query when \"As of epoch\" context value is set. You must either remove it or not execute the query in real time : {0}.";
	
	/**
	 * Error message ({0}=continuous query ID, {1}=stream which threw the exception)
	 */
	public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED = "Continuous query {0} cannot unregister from stream {1} since it was never registered";

	/**
	 * Error message ({0}= Exception.getMessage())
	 */
	public static final String EXC_CONTINUOUS_QUERY_TRANSFORM = "Exception during transform in the continuous query: {0}";

	/**
	 * Error message ({0}= Exception.getMessage())
	 */
	public static final String EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT = "Failed to attach the continuous query after too many attempts. You should try to refresh the query: {0}";

	
	//---------------------------------------Incremental---------------------------------------------------------
	
	//---------------------------------------Management---------------------------------------------------------
	
	/**
	 * Error broadcasting duplicated ids for schema ({0}=id)
	 */
	public static final String EXC_MANAGER_SCHEMA_ID = "There are 2 schemas with same id={0}. Only one is managed.";
	
	/**
	 * ActivePivot agents will be notified of all state changes for which a managed schema is concerned ({0}=the id of the schema)
	 */
	public static final String EXC_MANAGER_SCHEMA_AGENT = "Agent exception raised by schema {0} when manager changed its state.";
	
	/**
	 * Error message when a schema raised an agent exception while being closed by the manager ({0}=id)
	 */
	public static final String EXC_MANAGER_STOP_SCHEMA = "Agent exception raised when schema {0} was closed by the manager.";
	
	/**
	 * Error message when a duplicated id for an activepivot instance has been detected  ({0}=id)
	 */
	public static final String EXC_MANAGER_DUPLICATED_PIVOT = "There are more than one activepivot instance with the same id {0}. Undesired configuration.";
	
	/**
	 * Error broadcasting duplicated ids for catalog ({0}=id)
	 */
	public static final String EXC_MANAGER_DUPLICATED_CATALOG = "There are at least 2 catalogs with same id {0}. Only one is managed.";
	
	/**
	 * Error message when an activepivot instance of a catalog is not in the manager ({0}=catalog id, {1}=activepivot id)
	 */
	public static final String EXC_MANAGER_MISSING_PIVOT = "Catalog {0}: The activepivot instance {1} is not contained is the manager.";

	
	/** Info message when the activepivotManager is cleared */
	public static final String INFO_MANAGER_CLEAR = "The ActivePivotManager is cleared.";

	//---------------------------------------Management---------------------------------------------------------
	//---------------------------------------Schema---------------------------------------------------------

	/**
	 * Exception raised by a schema s instance when it couldn't be properly initialized with the given parameters.
	 */
	public static final String EXC_SCHEMA_INIT = "The Schema s instance {0} was unable to properly initialize itself with the given parameters.";
	
	/** Error message when the schema instance is null */
	public static final String EXC_NULL_SCHEMA = "The schema instance is null";
	//---------------------------------------Schema---------------------------------------------------------
	//---------------------------------------PivotService---------------------------------------------------------
	
	/** Error message for missing partitioning in the datastore */
	public static final String EXC_MISSING_PARTITIONING = "Unable to find partitioning for store {0}";

	/** Error message for missing selection partitioning ({0}=selection, {1}=available selections) */
	public static final String EXC_MISSING_SELECTION_PARTITIONING = "Unable to find partitioning for selection {0}. Available selections are {1}.";
	
	//---------------------------------------PivotService---------------------------------------------------------
	//---------------------------------------Pivot---------------------------------------------------------
	
	/**
	 * Exception thrown when trying to add the values but the Result iterator is already instantiated 
	 */
	public static final String EXC_CANNOT_ADD_VALUES = "Cannot add new values: result iterator already instantiated";
	
	/**
	 * Forbidden action on a pivot at a specific state
	 */
	public static final String EXC_PIVOT_ILLEGAL_STATE = "This action is forbidden at state -> {0}.";
	
	/**
	 * Error message for initialization
	 */
	public static final String EXC_PIVOT_INIT = "The ActivePivot s instance {0} was unable to properly initialize itself with the given parameters.";
	
	/** Info message when the activepivot is cleared */
	public static final String INFO_PIVOT_CLEAR = "The ActivePivot instance [{0}] is cleared.";
	
	//---------------------------------------Pivot---------------------------------------------------------
	//---------------------------------------Classifier---------------------------------------------------------
	/**
	 * Error with a calculator raising an exception
	 */
	public static final String EXC_CLASSIFICATION_CALCULATOR_EXCEPTION = "The calculator has thrown an exception during the evaluation of the object: {0}";
	
	/**
	 * no error  but no classification to make
	 */
	public static final String EXC_CLASSIFICATION_NULL_RESULTS = "The list of results at the exit of the calculator is NULL. Impossible to classify the object {0}.";
	
	/**
	 * Error when the property can not be introspected {0}=fieldName {1}=property {2}=contributionKey {3}=contributionValue
	 */
	public static final String EXC_CLASSIF_BASE_FAILED_INTROSPECTION = "Classification failure for field \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\nContribution key: \"{2}\", Contribution value: \"{3}\".";
	
	/**
	 * Error when the property is null {0}=fieldName {1}=property {2}=contributionKey {3}=contributionValue
	 */
	public static final String EXC_CLASSIF_BASE_NULL_VALUE = "Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found.\\nContribution key: \"{2}\", Contribution value: \"{3}\".";
	
	/**
	 * Error when the property can not be introspected {0}=fieldName {1}=property {2}=contributionKey {3}=contributionValue {4}=calculatorResult
	 */
	public static final String EXC_CLASSIF_RESULT_FAILED_INTROSPECTION = "Classification failure for field \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\nContribution key: \"{2}\", Contribution value: \"{3}\", Calculator result: \"{4}\".";
	
	/**
	 * Error when the property is null {0}=fieldName {1}=property {2}=contributionKey {3}=contributionValue {4}=calculatorResult
	 */
	public static final String EXC_CLASSIF_RESULT_NULL_VALUE = "Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found.\\nContribution key: \"{2}\", Contribution value: \"{3}\", Calculator result -> {4}.";
	
	/**
	 * Error when the object can not be introspected {0}=levelName {1}=property {2}=contribution
	 */
	public static final String EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION = "Classification failure for level \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\nContribution value: \"{2}\".";
	
	/**
	 * Error when the property returns a null instance {0}=levelName {1}=property {2}=contribution
	 */
	public static final String EXC_CLASSIF_OBJECT_NULL_VALUE = "Classification failure for level \"{0}\": the property \"{1}\" returns a null instance.\\nContribution value: \"{2}\".";
	
	
	//---------------------------------------Classifier---------------------------------------------------------
	//---------------------------------------Axis---------------------------------------------------------------
	
	/**
	 * Error on trying to navigate on a member tree
	 */
	public static final String EXC_AXIS_TYPE_MISMATCH = "Type does not match.";
	
	/**
	 * Error on trying to navigate on a tree to find unexisting member
	 */
	public static final String EXC_AXIS_NO_SUCH_MEMBER = "The member {0} was not found in the children of the axis member {1} in hierarchy {2}.";
	
	//---------------------------------------Axis---------------------------------------------------------------
	//---------------------------------------PostProcessor---------------------------------------------------------
	/** Error message on the PostProcessor Initialization */
	public static final String EXC_INIT_PP = "PostProcessor {0}: an exception occurred during initialization with the following properties {1}";
	
	/** Error message on the PostProcessor evaluation */
	public static final String EXC_PP_EVALUATION = "An exception occurred during evaluation of post-processed measure {0} on location {1}";
	
	/** Error message when a post-processed measure name already exists */
	public static final String EXC_PP_DUPLICATE_NAME = "Trying to add a new post-processed measure but measure name already exists : {0}";
	
	/** Error when trying to add an additional measure in a polymorphic cube */
	public static final String EXC_ADDITIONAL_MEASURE_POLYMORPHIC = "Additional measures are not supported on polymorphic cubes : {0}";
	
	//---------------------------------------PostProcessor---------------------------------------------------------

	//---------------------------------------AggreagatorFunctions---------------------------------------------------------
	/** Error message on aggregation function illegal argument ({0}=description)*/
	public static final String EXC_AGGFUN_ILLEGAL_ARG = "Illegal argument in aggregation function : {0}.";
	
	/** Error message on aggregation function null ({0}=description)*/
	public static final String EXC_AGGFUN_NULL_ARG = "Null argument in aggregation function : {0}.";
	
	/** Error message ({0}=current vector size {1}=input vector size)*/
	public static final String EXC_AGGFUN_VECTOR_SIZE_MISMATCH = "Vectors must be same length - current: [{0}] input: [{1}].";
	
	/** Error message for unexpected exception ({0}=exception)*/
	public static final String EXC_AGGFUN_UNEXPECTED_INCONSISTENCY = "Unexpected inconsistency in aggregation function: {0}.";
	//---------------------------------------AggreagatorFunctions---------------------------------------------------------
	
	
	//---------------------------------------AggreatorStorage---------------------------------------------------------
	/** Error message for contribute exception*/
	public static final String EXC_STORAGE_CONTRIBUTION = "An exception has been raised during a contribution task.";
	
	/** Error message for merge exception */
	public static final String EXC_STORAGE_MERGE = "An exception has been raised during a merge task.";
	
	/** Error message for aggregators retrieving exception*/
	public static final String EXC_STORAGE_AGGREGATORS_RETRIEVAL = "An exception has been raised when retrieving aggregators.";
	
	/** Error message for aggregators clearing exception*/
	public static final String EXC_STORAGE_CLEARING = "An exception has been raised when clearing the aggregator storage";
	
	/** Error message when an object is not found in aggregatorMap. ({0} = Object.toString())*/
	public static final String EXC_STORAGE_OBJECT_NOT_FOUND = "Can not find {0} in aggregatorMap.";
	
	/** Error message when removing object in the merge */
	public static final String EXC_STORAGE_MERGE_REMOVAL = "Removal issue during merging 2 cubes.";
	
	/** Error message when merging */
	public static final String EXC_STORAGE_MERGE_NOT_SUPPORTED = "Could not merge a cube of type {0}.";
	
	/** Error message for unconsistencies in aggregator storage */
	public static final String EXC_STORAGE_UNCONSISTENCIES = "Inconsistencies have been encountered inside the aggregator storage.";
	
	/** Error msg when a cache has raised an exception */
	public static final String	EXC_STORAGE_CACHE_EXCEPTION = "An exception has been raised by the cache of aggregators.";
	
	/** Error message when removing aggregators on an empty coordinate  ({0} = pubslisher location)*/
	public static final String EXC_STORAGE_AGGREGATORS_REMOVAL = "Trying to disaggregate from empty row: {0}";
	
	/** Error message when removing aggregators on an unknow coordinate ({0} = pubslisher location {1} = point that caused contribution problem {2} = current coordinate map)*/
	public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_UNKNOWN_POINT = "Trying to disaggregate an unknown point (contribution {1} on {2}): {0}";

	/** Error message when disaggregating more aggregators than the current aggregator map size ({0} = pubslisher location) */
	public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_TOO_MANY = "Trying to disaggregate too many contributions: {0}";
	
	// Partition Expand-related

	/** Error message when trying to register a partial provider on a partial provider base */
	public static final String EXC_STORAGE_REGISTER_PARTIAL_PROVIDERS = "Partial providers must be registered on the base once and for all.";
	
	/** Error message when trying to expand a customized partitioning on partial partitions: {0}=customizedPartitioning*/
	public static final String EXC_STORAGE_UNEXPECTED_PARTITIONING = "Unexpected partitioning {0}";

	/** Warning for incompatible transaction pools for partition management ({0}=bitmap partition, {1}=datastore partition)*/
	public static final String WARN_STORAGE_NUMA_POOLS = "Incompatible transaction pools for bitmap partition {0} and datastore partition {1}.";
	
	//---------------------------------------AggreatorStorage---------------------------------------------------------
	//---------------------------------------Licence---------------------------------------------------------
	/** Error message when an operation is attempted with an invalid license. */
	public static final String EXC_INVALID_LICENSE_OPS = "ActivePivot cannot perform the operation because its license is not valid.";

	/** Error message when there s no license found at startup. */
	public static final String EXC_NO_LICENSE = "No license could be found in the current environment.";

	/** Error message when the license file is corrupted. */
	public static final String EXC_CORRUPTED_LICENSE = "The license is corrupted, please contact Example Vendor support team.";

	/** Error message when the license is expired */
	public static final String EXC_EXPIRED_LICENSE = "Your license has expired, please contact Example Vendor to have a new one.";

	/**
	 * Error message when the license file is directly linked to a machine and this is
	 * not the same one that you used to create the license ({0}=current mac address,
	 * {1}=license mac address)
	 */
	public static final String EXC_MAC_LICENSE = "Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1}).";

	/**
	 * Error message when the license file is directly linked to a host machine and
	 * this is not the same computer that you used to create the license ({0}=current
	 * hostname, {1}=license hostname)
	 */
	public static final String EXC_HOST_LICENSE = "Your license is bound to another machine (your hostname: {0}, license hostname: {1}).";

	/**
	 * Error message when the license file is directly linked to an IP address and
	 * this is not the same one that you used to create the license ({0}=current
	 * IP address, {1}=license IP address)
	 */
	public static final String EXC_IP_LICENSE = "Your license is bound to another machine (your IP Address: {0}, license IP Address: {1}).";

	/**
	 * The license could not be checked against a restriction because the network
	 * adapter seems to be disabled.
	 */
	public static final String EXC_UNIDENTIFIED_LICENSE = "Your license credentials could not be checked, the network adapter seems to be disabled.";

	/**
	 * Error message when number of processors exceeds the allowed size
	 */
	public static final String EXC_CORE_EXCEEDED_LICENSE = "You have exceeded your allowed number of processors. Please contact Example Vendor support team.";
	
	/**
	 * Info msg when checking the existence of env var
	 */
	public static final String INFO_ENV_VAR = "Checking the environment variable ACTIVEPIVOT_LICENSE";
	/**
	 * Info msg when the env var is used
	 */
	public static final String INFO_ENV_VAR_FILE = "Use env var ACTIVEPIVOT_LICENSE, License is located under {0}";
	
	/**
	 * Error message when the environment var does not exist
	 */
	public static final String EXC_ENV_VAR = "The environment variable ACTIVEPIVOT_LICENSE is not set.";
	/**
	 * Error message when the environment variable is set but the file could
	 * not be found ({0}= env variable loc)
	 */
	public static final String EXC_ENV_VAR_FILE_NOT_FOUND = "Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but the file is not found.";

	/**
	 * Error message when the environment variable is set but there s an IO exception
	 * ({0}= env variable loc)
	 */
	public static final String EXC_ENV_VAR_IO = "Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but there s an I/O exception.";

	/**
	 * Error message when the environment variable is set but there s a Security
	 * exception ({0}= env variable loc)
	 */
	public static final String EXC_ENV_VAR_SECURITY = "Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but there s a SecurityManager exception file can not be read.";
	
	/**
	 * Error message when the license has bad restrictions
	 */
	public static final String EXC_UNRESTRICTED_LICENSE = "The license is not valid due to bad restrictions. Please contact Example Vendor support team.";
	
	/**
	 * Warning message that occurs when the hostname cannot be retrieved
	 */
	public static final String EXC_UNKNOWN_HOST = "Unable to obtain Hostname because of UnknownHostException.";
	/**
	 * Warning message that occurs when the ip address cannot be retrieved
	 */
	public static final String EXC_UNKNOWN_IP = "Unable to obtain Ip because of UnknownHostException.";
	
	
	/**
	 * Error message when the license information could not be broadcast
	 */
	public static final String EXC_BROADCAST = "Unable to broadcast license information.";
	
	//---------------------------------------Licence---------------------------------------------------------
	
	//---------------------------------------Query---------------------------------------------------------
	
	/** Error message for a parsing exception ({0}=the component on which the exception was raised*/
	public static final String EXC_PARSING_STRING = "Unable to parse the string formula. Error found on the parameter: {0}.";
	
	/**
	 * Error message ({0}= input formula, {1}= input member coordinates)
	 */
	public static final String EXC_MEMBER_VALIDATION = "Formula <{0}>: impossible to identify member: <{1}>";
	
	/**
	 * Error message ({0}= input formula, {1}= sub-formula)
	 */
	public static final String EXC_SUBFORMULA_EXPRESSION = "Formula <{0}> impossible to create sub-formula <{1}>";
	
	/**
	 * Error message ({0}= operator, {1}=number of operands required, {2}=number of operands found)
	 */
	public static final String EXC_WRONG_NO_OPERANDS = "Formula evaluation exception: the operator {0} takes {1} operands but the current number of evaluated operands accumulated is {2}.";

	/**
	 * Error message when the evaluation produces multiple results
	 */
	public static final String EXC_WRONG_NO_RESULTS = "{0} results was found at the end of the dynamic formula evaluation it should be only one. Please review your formula: {1}";

	//---------------------------------------Query---------------------------------------------------------

	// Cube
	
	/** Error message when there are more transactions than the limit size allows*/
	public static final String EXC_TRANSACTION_EXECUTORS_EXCEEDED  = "The number of transaction executors exceed the allowed size of {0}";

	/** Error message when there are more queries executors than the limit size allows*/
	public static final String EXC_QUERIES_EXECUTORS_EXCEEDED  =  "The number of queries executors exceed the allowed size of {0}";

	
	/** 
	 * Error message for hierarchy, when no field are specified.
	 * Hierachies cannot be included to this agent.
	 */
	public static final String EXC_CFG_NO_FIELD = "No input field identified.";
	
	/** 
	 * Error message for levels, when more than one field is specified.
	 * @see LevelDiscriminator.
	 */
	public static final String EXC_CFG_MULT_FIELD_HIER = "Multiple fields on the same hierarchy are not supported.";
	
	/**
	 * Error message from {@link LevelDiscriminator}.
	 * @see LevelDiscriminator.
	 */
	public static final String EXC_NULL_DISCR_VALUE = "Null discriminator values are not supported.";
	
		/**
	 * Error message from 
	 * @see LevelDiscriminator.
	 */
	public static final String EXC_COLLEC_DISCR_VALUE = "Collection<?> type discriminator values are not supported";
		/** Error message from expand() */
	public static final String EXC_DISCR_EXPAND = "An exception occurred while expanding the locations.";
	
	/**
	 * Error message ({0}=the discriminator, {1}=cube name)
	 */
	public static final String EXC_CFG_NOT_FOUND = "One of the fields from {0} was not found in the cube {1}";
	
	/** Error message ({0}=the column used, {1}=expected columns) */
	public static final String EXC_UNEXPECTED_COL_TYPE = "Unexpected column type {0}, expected {1}.";
	
	/** Error message for column manager exception */
	public static final String EXC_COLMGR_SETUP_FAILURE = "Failure when setting up the column manager.";
	/** Error message for swap manager instantiation exception ({0}=plugin key) */
	public static final String EXC_SWAPMGR_INSTANTIATION = "Failure when instantiating swap manager with plugin key {0}.";
	
	//treeNodes errors
	/** Error message when a level default discriminator is null <br> {0}=name of the analysis hierarchy */
	public static final String EXC_NULL_DEFAULT_DISCRIMINATOR = "In analysis hierarchy {0} the levels must define a non null default discriminator.";
	/** Error message when a hierarchy tries to user a reserved keyword as a default discriminator value */
	public static final String EXC_RESERVED_DEFAULT_DISCRIMINATOR = "A default discriminator in Analysis Hierarchy {0} tried to reuse a reserved keyword: {1}.";
	/** Error message for a rebuild on an unfinished transaction <br> {0}=name of component <br> {1}=dependencies */
	public static final String EXC_REBUILD_FAILED = "Rebuild of component {0} failed because previous transaction is not finished. Dependencies are: {1}.";
	
	/** Stream2Position Measure Errors */
	public static final String S2P_TRANS_IMPACT_EXC = "Error while computing the impact of the following transaction on the Stream2Position measure: {0}";
	
	
	/** AGENTS - ERRORS AND WARNING MESSAGES */

	/** Agents: Warning message about a schema with no datastore */
	public static final String NO_DATASTORE = "[Schema {0}]: No datastore is defined. Create a generic datastore ";	

	/** Agents: exception message when the underlying Activepivot cannot be retrieved */
	public static final String EXC_NO_UNDERLYING_PIVOT = "[{0}]: unable to retrieve the underlying pivot: {1}";

	/** Agents: Exception message for caught IAgentExceptions of hierarchies (1 agent exception). */
	public static final String EXC_HIERARCHY_CONTRIBUTION = "Error with hierarchy {0}";
	/** Agents: Exception message for caught IAgentExceptions of dimensions (1 agent exception). */
	public static final String EXC_DIMENSION_CONTRIBUTION = "Error with dimension {0}";
	/** Agents: Exception message for caught IAgentExceptions of cubes (1 agent exception). */
	public static final String EXC_CUBE_CONTRIBUTION = "Error with cube {0}";
	
	/** Exception message for errors to make a hierarchy factless */
	public static final String EXC_FACTLESS_HIERARCHY = "We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}: {3}";
	/** Warning message for errors to make a weak hierarchy factless */
	public static final String WARNING_FACTLESS_HIERARCHY = "We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}. This hierarchy will not be factless {3}";
	/** Exception message for errors to make a hierarchy factless */
	public static final String EXC_FACTLESS_BASE_STORE = "The hierarchy {0} cannot be factless because it needs to have access to the base store of the schema: in the stores tree, the base store of the schema is the highest common ancestor of the stores the levels are on.";

	/** Exception message when a cube on a factless store has an undeclared mapped analysis hierarchy */
	public static final String EXC_FACTLESS_ANALYSIS_HIERARCHY = "Analysis hierarchy cannot be factless: {0} (pluginKey= {1}) cube {2}";

	/** Warning message when a cube on a factless store has an undeclared analysis hierarchy with weak introspection */
	public static final String WARNING_FACTLESS_ANALYSIS_HIERARCHY = "If the analysis hierarchy {0} (pluginKey= {1}) of cube {2} uses introspection and needs to be factless then its levels have to be declared in the hierarchy description. Otherwise declare this hierarchy as not factless.";

	/** Exception message when the user wants to make a cube factless on a store where not all the discriminator fields of the analysis hierarchy are available */
	public static final String EXC_UNKNOWN_FIELD_FOR_LEVEL = "Cannot find selection field {0} for the level {1}. Available fields in the selection are {2}";
	
	/** Exception message when trying to initialize agents **/
	public static final String EXC_INVALID_CONDITION = "The filtered cube condition {0} is on multiple listeners. This is not supported.";
	
	/**
	 * Message for an interrupted contribution task. It has no placeholders, so nothing about which
	 * task was interrupted is carried in the text itself, and any detail has to be supplied
	 * separately.
	 */
	public static final String EXC_CONTRIBUTION = "Interrupted contribution task";
	
	//--------------------------------------TreeNodes------------------------------------------------------

	public static final String CONFIG_ALL_MEMBERS_ANALYSIS_HIERARCHY = "The Analysis Hierarchy {0} must have all member enabled";

	/** Error message unknown calculated drillthrough column plugin. ({0}=PluginKey) */
	public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN = "Impossible to create calculated drillthrough columns because the plugin {0} is not defined.";
	
	/** Error message unknown calculated drillthrough column plugin. ({0}=PluginValue) */
	public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN_VALUE = "Impossible to create a calculated drillthrough column because the plugin value {0} is not defined.";
	
	/** Error message unknown calculated drillthrough column set plugin. ({0}=PluginKey) */
	public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN = "Impossible to create calculated drillthrough column set because the plugin {0} is not defined.";
	
	/** Error message unknown calculated drillthrough column set plugin. ({0}=PluginValue) */
	public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN_VALUE = "Impossible to create a calculated drillthrough column set because the plugin value {0} is not defined.";

	/**
	 * Error message: {0} context value class name
	 */
	public static final String EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS = "Uncompliant context value : the clone of a context value should be equal to the value it was cloned from. Please check equals() and hashCode() methods in the class {0}.";

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}
	
}
