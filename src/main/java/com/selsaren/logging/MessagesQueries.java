/*
 * Holds the text templates for query evaluation errors: missing indexers, post-processor failures,
 * drillthrough row limits, continuous query registration, repeated aggregate computation,
 * malformed negative cell sets, and epoch or branch coordinates. Placeholders {0}, {1}, ... are
 * filled by position. getLogger returns a java.util.logging Logger named after a class.
 */
package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

@InternalApi(since = "6.0.5")
public class MessagesQueries {

	public static final String EXC_PIVOT_NO_INDEXER =
			"There is no indexer attached to this ActivePivot {0}.";

	public static final String EXC_POST_PROCESSOR_EVALUATION =
			"An exception was thrown when evaluating a post-processed measure.";

	/**
	 * {0} is the row limit that the drillthrough went past.
	 */
	public static final String EXC_DRILLTHROUGH_MAX_REACHED =
			"The maximum number of authorized rows ({0}) has been exceeded by a drillthrough";

	public static final String NON_GRANTED_MEASURE = "Query {0} asked measure {1} which is not granted";

	/**
	 * {0} names the query, {1} its type and {2} the session that lacks the indexer.
	 */
	public static final String EXC_CONTINUOUS_QUERY_NULL_INDEXER = "Continuous query {0} of type {1}. \\nImpossible to register to the indexer because not defined in the ActivePivot s session {2}.";

	public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED = "Continuous query {0} cannot unregister from stream {1} since it was never registered";

	public static final String EXC_CONTINUOUS_QUERY_TRANSFORM = "Exception during transform in the continuous query: {0}";

	public static final String EXC_ACACHE_MULTIPLE_CALC = "The aggregate for measure {0} and location {1} is being computed multiple times in the same query";

	public static final String EXC_NEGATIVE_CELLSET_MISSING_HIERARCHIES = "Malformed negative cellSet: hierarchies are null.";

	public static final String EXC_NEGATIVE_CELLSET_INVALID_REMOVED_POINT_CANDIDATE = "Invalid removed point candidate {0}. Wilcards are not allowed";

	public static final String EXC_POINT_SCOPE = "A PointScope can be associated to only one Location. Enable assertions to get a more detailed message.";

	/**
	 * Epoch and What-If templates come in pairs. The multiple form takes the count found, and the
	 * null form takes the coordinates that held a wildcard.
	 */
	public static final String EXC_MULTIPLE_EPOCHS = "Invalid epoch coordinates. Only one epoch is allowed, but found {0}";

	public static final String EXC_MULTIPLE_BRANCHES = "Invalid What-If selections. Only one What-If selection is allowed, but found {0}";

	public static final String EXC_NULL_EPOCH = "Invalid epoch coordinates {0}. Wildcards are not allowed";

	public static final String EXC_NULL_BRANCH = "Invalid What-If selections {0}. Wildcards are not allowed";

	public static final String EXC_EPOCH_NOT_GRANTED = "Invalid epoch coordinate {0}. This epoch is not granted";

	/** Creates a logger for a class. */
	public static Logger getLogger(Class<?> clazz){
		// Looks up the logger by the class's full name, the same scheme as the other message
		// classes.
		return Logger.getLogger(clazz.getName());
	}

}
