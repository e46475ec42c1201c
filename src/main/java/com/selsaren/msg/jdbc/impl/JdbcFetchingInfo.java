package com.selsaren.msg.jdbc.impl;

import com.ixdaro.msg.reporting.ITopicParsingReport;
import com.selsaren.msg.jdbc.IJdbcFetchingInfo;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The information about the fetching of a topic of an {@link AJDBCSource}, filled as the fetching goes: it is
 * the report of the topic, and the information of the health events of the fetching.
 */
@Getter
@ToString
public class JdbcFetchingInfo implements IJdbcFetchingInfo, ITopicParsingReport {

	/** The topic */
	protected final String topic;

	/** The SQL of the query */
	protected final String preparedStatement;

	/** The columns of the result */
	protected Collection<String> columns = List.of();

	/** The time from the start of the fetching to the publication of its last rows */
	protected Duration completionTime = Duration.ZERO;

	/** The number of rows fetched */
	protected long totalFetchedLineCount;

	/** The time spent fetching the rows */
	protected Duration fetchingTime = Duration.ZERO;

	/** The number of records published */
	protected long totalPublishedRecords;

	/** The time spent publishing the records */
	protected Duration publicationTime = Duration.ZERO;

	/** The rows are published by the fetching thread, through no queue */
	protected final double averageQueueOccupancyRatio = 0;

	/**
	 * Constructor.
	 *
	 * @param topic the topic
	 * @param preparedStatement the SQL of the query
	 */
	public JdbcFetchingInfo(final String topic, final String preparedStatement) {
		this.topic = topic;
		this.preparedStatement = preparedStatement;
	}

}
