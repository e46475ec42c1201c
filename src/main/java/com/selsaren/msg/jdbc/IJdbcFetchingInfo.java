package com.selsaren.msg.jdbc;

import com.selsaren.msg.IPublicationInfo;

import java.time.Duration;
import java.util.Collection;

/**
 * Information about the fetching of the result of the query of a topic of a JDBC source.
 */
public interface IJdbcFetchingInfo extends IPublicationInfo {

	/** @return the topic */
	String getTopic();

	/** @return the SQL of the query */
	String getPreparedStatement();

	/** @return the columns of the result */
	Collection<String> getColumns();

	/** @return the time from the start of the fetching to the publication of its last rows */
	Duration getCompletionTime();

	/** @return the number of rows fetched */
	long getTotalFetchedLineCount();

	/** @return the time spent fetching the rows */
	Duration getFetchingTime();

	/** @return the number of records published */
	long getTotalPublishedRecords();

	/** @return the time spent publishing the records */
	Duration getPublicationTime();

	/** @return the average occupancy of the queue between fetching and publication, from 0 to 1 */
	double getAverageQueueOccupancyRatio();

}
