package com.selsaren.msg.jdbc.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.JdbcFetchingDoneEvent;
import com.ixdaro.health.monitor.impl.JdbcFetchingFailureEvent;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.jdbc.IJDBCSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Base of the JDBC sources: each topic is the result of an SQL query, sent as one message whose
 * elements are the rows of the result.
 *
 * @param <T> the type of the rows sent
 */
public abstract class AJDBCSource<T> implements IJDBCSource<T> {

	/** The name of the source */
	protected final String name;

	/** The connections to the database */
	protected final DataSource dataSource;

	/** The SQL query of each topic */
	protected final Map<String, String> queries;

	/**
	 * Constructor.
	 *
	 * @param name the name of the source
	 * @param dataSource the connections to the database
	 * @param queries the SQL query of each topic
	 */
	protected AJDBCSource(final String name, final DataSource dataSource, final Map<String, String> queries) {
		this.name = name;
		this.dataSource = dataSource;
		this.queries = new LinkedHashMap<>(queries);
	}

	/**
	 * Creates the element sent for the current row of a result.
	 *
	 * @param resultSet the result, on a row
	 * @param columnCount the number of columns of the result
	 * @return the element of the row
	 * @throws SQLException if the row cannot be read
	 */
	protected abstract T createRow(ResultSet resultSet, int columnCount) throws SQLException;

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getTopics() {
		return new ArrayList<>(this.queries.keySet());
	}

	/**
	 * @param topic a topic
	 * @return the SQL query of the topic
	 */
	protected String getQuery(final String topic) {
		final String query = this.queries.get(topic);
		if (query == null) {
			throw new IxdaRoRuntimeException("No topic " + topic + " in the source " + this.name);
		}
		return query;
	}

	/**
	 * @param topic a topic
	 * @return the name of each column of the result of the topic, by position from 0
	 */
	public Map<Integer, String> getColumnsMapping(final String topic) {
		final Map<Integer, String> result = new HashMap<>();
		int position = 0;
		for (final String column : getMetaData(topic).keySet()) {
			result.put(position++, column);
		}
		return result;
	}

	@Override
	public LinkedHashMap<String, Integer> getMetaData(final String topic) {
		try (Connection connection = this.dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(getQuery(topic))) {
			ResultSetMetaData metaData = statement.getMetaData();
			if (metaData == null) {
				// Some drivers only describe the result once the query runs.
				statement.setMaxRows(1);
				try (ResultSet resultSet = statement.executeQuery()) {
					return readMetaData(resultSet.getMetaData());
				}
			}
			return readMetaData(metaData);
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Could not describe the result of the topic " + topic, e);
		}
	}

	private static LinkedHashMap<String, Integer> readMetaData(final ResultSetMetaData metaData) throws SQLException {
		final LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			result.put(metaData.getColumnLabel(i), metaData.getColumnType(i));
		}
		return result;
	}

	/**
	 * Sends the result of the query of the topic of each channel through it.
	 *
	 * @return the information about the fetching of each topic
	 */
	@Override
	public Map<String, JdbcFetchingInfo> fetch(final Collection<? extends IMessageChannel<String, T>> channels) {
		final Map<String, JdbcFetchingInfo> reports = new LinkedHashMap<>();
		for (final IMessageChannel<String, T> channel : channels) {
			reports.put(channel.getTopic(), fetch(channel));
		}
		return reports;
	}

	/**
	 * Sends the result of the query of the topic of a channel through it, as one message. The end of the
	 * fetching is told to the message and raised as a {@link JdbcFetchingDoneEvent}, its failure as a
	 * {@link JdbcFetchingFailureEvent}.
	 *
	 * @param channel the channel
	 * @return the information about the fetching
	 */
	protected JdbcFetchingInfo fetch(final IMessageChannel<String, T> channel) {
		final String topic = channel.getTopic();
		final JdbcFetchingInfo info = new JdbcFetchingInfo(topic, getQuery(topic));
		final long start = System.nanoTime();
		final IMessage<String, T> message = channel.newMessage(topic);
		message.onStarted();
		try (Connection connection = this.dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(info.preparedStatement);
				ResultSet resultSet = statement.executeQuery()) {
			final ResultSetMetaData metaData = resultSet.getMetaData();
			final int columnCount = metaData.getColumnCount();
			info.columns = readMetaData(metaData).keySet();
			final IMessageChunk<T> chunk = message.newChunk();
			while (resultSet.next()) {
				info.totalFetchedLineCount++;
				if (chunk.append(createRow(resultSet, columnCount))) {
					info.totalPublishedRecords++;
				}
			}
			final long fetched = System.nanoTime();
			info.fetchingTime = Duration.ofNanos(fetched - start);
			message.append(chunk);
			channel.send(message);
			info.publicationTime = Duration.ofNanos(System.nanoTime() - fetched);
		} catch (SQLException | RuntimeException e) {
			info.completionTime = Duration.ofNanos(System.nanoTime() - start);
			message.onError(e);
			IHealthEventDispatcher.onEvent(new JdbcFetchingFailureEvent(info, e));
			throw new IxdaRoRuntimeException("Could not fetch the topic " + topic + " of the source " + this.name, e);
		}
		info.completionTime = Duration.ofNanos(System.nanoTime() - start);
		message.onPublished(info);
		IHealthEventDispatcher.onEvent(new JdbcFetchingDoneEvent(info));
		return info;
	}

	@Override
	public IListenerKey listen(final IMessageChannel<String, T> channel) {
		throw new UnsupportedOperationException("The result of a query cannot be listened to: fetch it instead.");
	}

}
