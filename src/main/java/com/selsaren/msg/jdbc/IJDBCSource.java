package com.selsaren.msg.jdbc;

import com.selsaren.msg.ISource;

import java.util.LinkedHashMap;

/**
 * A source whose topics are the results of SQL queries.
 *
 * @param <T> the type of the rows sent
 */
public interface IJDBCSource<T> extends ISource<String, T> {

	/**
	 * @param topic a topic
	 * @return the JDBC type of each column of the result of the topic, by column name, in the order of the columns
	 */
	LinkedHashMap<String, Integer> getMetaData(String topic);

}
