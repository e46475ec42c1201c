/*
 * Holds the text templates for the distributed side of the program. The errors and warnings cover
 * merging remote dimension and hierarchy contributions, and the timing messages cover each stage
 * of the initial-message and transaction-committed exchanges. Each template is a public constant
 * with numbered placeholders {0}, {1}, ... that callers fill by position. Changing the order or
 * count of placeholders therefore means changing every call site that formats it. getLogger
 * returns a java.util.logging Logger named after a class; the constants and the logger share no
 * state.
 */
package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

@InternalApi(since = "6.0.5")
public class MessagesDistribution {
	public static final String EXC_UNEXPECTED_CONDITION = "Unexpected condition definition: {0}.";
	/**
	 * {0} names the member, {1} the position to remove and {2} the contributors bitmap. The joined
	 * literals form one compile-time constant, so the pieces never exist as separate strings.
	 */
	public static final String EXC_INVALID_POSITION =
			"[Member {0} ]:"
					+ " Invalid remote address for removal. Position to remove is {1},"
					+ " but the bitmap for contributors is {2}.";

	/**
	 * Reports a failure while merging contributions rather than an address check: {0} is the
	 * dimension, {1} the hierarchy and {2} the source of the contributions.
	 */
	public static final String EXC_INVALID_REMOTE_ADDRESS =
			"[Dimension {0},"
					+ " hierarchy {1} ]:"
					+ " Unexpected exception while merging contributions from {2}.";

	public static final String EXC_COMMIT_TRANSACTION =
			"[Distributed transaction for dimension {0},"
					+ " hierarchy {1} ]:"
					+ " Unexpected exception while performing commit {2}.";

	public static final String EXC_INVALID_INPUT_STREAM =
			"[Dimension {0} ]:" + " invalid input stream, member {1} should not have existed";

	/**
	 * {1} is the local dimension type and {2} the remote one, in that order.
	 */
	public static final String WARN_INCOMPATIBLE_DIM_TYPES =
			"[Dimension {0}]: incompatible remote dimension type. Local is {1} but remote is {2}";

	/**
	 * Level warnings take three placeholders (dimension, hierarchy, level) and carry no detail
	 * about the mismatched values themselves.
	 */
	public static final String WARN_INCOMPATIBLE_LEVEL_TYPE =
			"[Dimension {0}, hierarchy {1}, level {2}]:"
					+ " incompatible level type during merge";
	
	public static final String WARN_INCOMPATIBLE_LEVEL_COMPARATOR =
			"[Dimension {0}, hierarchy {1}, level {2}]:"
					+ " incompatible level comparator during merge";

	/**
	 * These templates take only the pivot name in {0}; the horizontal post-processor variant adds
	 * the rejected post-processors as {1}.
	 */
	public static final String INVALID_MEASURES =
			"[Distributed pivot {0}]:"
					+ " description of the distributed pivot cannot add measures.";

	public static final String POLYMORPHIC_INVALID_KPIS =
			"[Distributed pivot {0}]:"
					+ " description of the distributed pivot cannot add kpi descriptions.";

	public static final String POLYMORPHIC_INVALID_POSTPROCESSORS =
			"[Distributed pivot {0}]:"
					+ " description of the distributed pivot cannot add post-processors descriptions.";

	public static final String HORIZONTAL_INVALID_POSTPROCESSORS =
			"[Distributed pivot {0}]:"
					+ " invalid post-processors {1}. Cannot override local measures.";

	/**
	 * {0} carries the name of the method the caller should use in place of the unsupported one.
	 */
	public static final String INVALID_DISTRIBUTION_DESCRIPTION_METHOD_CALL =
			"Method not supported by the distribution description. Use {0} instead";

	/**
	 * Timing templates come in start and end pairs around initial messages, remote commits, member
	 * removal and cloning. End forms carry the duration; those ending in "ms" expect milliseconds,
	 * while the others print the value as given.
	 */
	public static final String BUILD_INITIAL_MESSAGE =
			"[{0}]: built initial message for {1} in {2} ms";
	public static final String START_SERIALIZATION_INITIAL_MESSAGE =
			"[{0}]: start serializing an initial message ";
	public static final String END_SERIALIZATION_INITIAL_MESSAGE =
			"[{0}]: finished serializing initial message in {1}";
	/**
	 * The deserialization start template has no placeholders at all. Its end form puts the sender
	 * first in {0}, unlike the serialization pair, which opens with the component in brackets.
	 */
	public static final String START_DESERIALIZATION_INITIAL_MESSAGE =
			"Start deserializing an initial message";
	public static final String END_DESERIALIZATION_INITIAL_MESSAGE =
			"Finished deserializing initial message from {0} in {1}";
	public static final String EXTRACT_DIMENSIONS_INFOS_DONE =
			"[{0}]: initial discovery finished extracting all dimensions info in {1}";
	public static final String START_APPLY_INITIAL_MESSAGE =
			"[{0}]: start merging initial message from {1}";
	public static final String END_APPLY_INITIAL_MESSAGE =
			"[{0}]: finished merging initial message from {1} in {2} ms";
	/**
	 * {2} is the remote epoch; the end form adds the duration as {3}.
	 */
	public static final String START_APPLY_REMOTE_COMMIT =
			"[{0}]: start merging remote commit message from {1} for remote epoch {2}";
	public static final String END_APPLY_REMOTE_COMMIT =
			"[{0}]: finished merging remote commit message from {1}"
					+ " for remote epoch {2} in {3} ms";
	public static final String START_REMOVE_MEMBERS =
			"[{0}]: start removing contributions from members {1}";
	public static final String END_REMOVE_MEMBERS =
			"[{0}]:  removed contributions from members {1} in {2} ms";
	public static final String START_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT =
			"[{0}]: start cloning contributions for remote commit";
	public static final String END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT =
			"[{0}]: finished cloning contributions for remote commit in {1} ms";
	/**
	 * The serialize pair puts the epoch in {1}. The deserialize end form takes sender {0}, epoch
	 * {1} and duration {2} in milliseconds.
	 */
	public static final String START_SERIALIZATION_TCM =
			"[{0}]: Start serializing transaction committed "
					+ "message for epoch {1}";
	public static final String END_SERIALIZATION_TCM =
			"[{0}]: Finished serializing transaction committed "
					+ "message for epoch {1} in {2} ms";
	public static final String START_DESERIALIZATION_TCM =
			"Start deserializing a transaction committed message";
	public static final String END_DESERIALIZATION_TCM =
			"Finished deserializing  transaction committed message "
					+ "from {0} for epoch {1} in {2} ms";
	/**
	 * {1} is the size in bytes.
	 */
	public static final String PRESERIALIZED_HIERARCHY_SIZE =
			"[{0}]: preserialized hierarchy size is {1} bytes";
	public static final String PRESERIALIZING_HIERARCHY_DURATION =
			"[Hierarchy {0}] preserialization took {1} ms";
	public static final String PRESERIALIZING_DIMENSION_DURATION =
			"[Dimension {0}] preserialization took {1}";
	/**
	 * {0} fills the slot for whatever was received in place of an InputStream.
	 */
	public static final String EXC_DESERIALIZATION =
			"Incorrect dataInput. Expected an InputStream but was {0}";

	/**
	 * Lifecycle templates take only the component name, in {0}.
	 */
	public static final String INFO_STARTED = "[{0}]: Started";
	public static final String INFO_PAUSED = "[{0}]: Paused";
	public static final String INFO_STOPPED = "[{0}]: Stopped";
	public static final String INFO_RESUMED = "[{0}]: Resumed";
	public static final String INFO_INITIALIZED = "[{0}]: Initialized";
	public static final String EXC_UNEXPECTED_MESSENGER_STATUS =
			"[Messenger {0}]: Unexpected status: {1}";
	public static final String WARN_MESSENGER_PAUSED =
			"[Messenger {0}]: switching to PAUSED state.";
	/**
	 * {1} is the epoch and {2} the view id of the newly created version.
	 */
	public static final String NEW_VERSION_CREATED =
			"[{0}]: transaction created new version"
					+ " with epoch = {1}"
					+ " and viewId = {2}";
	public static final String NEW_TRANSACTION_INITIAL_COMMIT =
			"[{0}]: start transaction for initial commit with viewId = {1}";
	public static final String NEW_TRANSACTION_REMOTE_COMMIT =
			"[{0}]: start transaction for remote commit with viewId = {1}";
	public static final String NEW_TRANSACTION_REMOVE_MEMBERS =
			"[{0}]: start transaction to remove members {1} with viewId = {2}";
	/**
	 * The initial discovery and remote commit failures end with a placeholder in parentheses for
	 * extra detail: {2} and {3} respectively. The member removal form has no such slot.
	 */
	public static final String EXC_INITIAL_DISCOVERY =
			"[{0}]:" + " An exception occurred while processing the initial discovery from {1} ({2})";
	public static final String EXC_REMOTE_COMMIT =
			"[{0}]:"
					+ " An exception occurred while processing the transaction for epoch = {1}"
					+ " from {2} ({3})";
	public static final String EXC_REMOVE_MEMBERS =
			"[{0}]: An exception occurred while removing contributions from {1} ";
	public static final String EXC_TRANSACTION_REMOVE_MEMBERS = "[{0}]: could not remove members {1}";

	/**
	 * Ends with a colon and has no placeholder for the exception, so the exception has to be
	 * passed separately from the parameters.
	 */
	public static final String SHUTDOWN_ON_FAILURE =
			"[{0}]: switching to PAUSED state because of the following exception:";

	public static final String ACKNOWLEDGE_APPLIED_TRANSACTION =
			"[{0}]:" + " Acknowledge applied transaction. Send notification message to {1}";
	/**
	 * Merge outcome templates share the order component, epoch, source. The failure form adds
	 * detail {3} before the duration {4}.
	 */
	public static final String EXC_MERGE_DIMENSIONS =
			"[{0}]:" + " Could not merge dimensions for epoch = {1} from {2} ({3}) in {4}";
	public static final String SUCCESS_MERGE_DIMENSIONS =
			"[{0}]: merged contributions for epoch = {1} from {2} in {3}";
	public static final String MERGE_DIMENSION =
			"Merging main dimension {0}" + " with {1} from {2}";
	/**
	 * {0} is the rejected type and {1} the list of accepted ones.
	 */
	public static final String EXC_UNKNOWN_INFO_TYPE =
			"Unexpected info type {0}. Available types are {1}";
	public static final String EXC_INVALID_MEMBER_TYPE =
			"Invalid member type. Expected" + " ITransactionAxisMember but was {0}";

	/** Creates a logger for a class. */
	public static Logger getLogger(Class<?> clazz) {
		// Logger.getLogger returns the logger already registered under the class's full name if
		// one exists, so repeated calls for one class share that logger.
		return Logger.getLogger(clazz.getName());
	}
}
