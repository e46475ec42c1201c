package com.selsaren.msg.keyvalue.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.reporting.ITopicParsingReport;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.ISource;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.keyvalue.IKeyValueBatchResult;
import com.selsaren.msg.keyvalue.IKeyValueConnectionPool;
import com.selsaren.msg.keyvalue.IKeyValueConnector;
import com.selsaren.msg.keyvalue.IKeyValueSourceConfiguration;
import com.selsaren.msg.keyvalue.IKeyValueTopic;
import com.syvirel.fwk.filtering.ICondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Default generic {@link IKeyValueSource} implementation.</p> 
 * 
 * @see KeyValueTopic
 *
 *
 *
 * @param <C> The connection type managed by this source.
 */
public class KeyValueSource<C> implements ISource<String, KeyValueEntry<?>> {
	
	/** 
	 * Class Logger 
	 */
	protected static final Logger LOGGER = Logger.getLogger(KeyValueSource.class.getName());
	
	/** The default name given to this source in case the config did not specify it */
	protected static final String DEFAULT_NAME = "KeyValueSource";	
	
	/**
	 * The Map of topics managed by this source. The 
	 * key of the map represents the source topic name
	 */
	protected Map<String, IKeyValueTopic> topics;
	
	/**
	 * The thread pool used to publish the data to the different channels
	 */
	protected ThreadPoolExecutor threadPool;

	/** This source name */
	protected final String name;	
	
	/** The number of keys published to a channel at a time */
	protected final int batchSize;

	/** The connection pool used to create connections to the different underlying datagrid. */
	protected final IKeyValueConnectionPool<C> connPool;

	/** The current connector*/
	protected IKeyValueConnector<C> connector;

	/**
	 * Constructor
	 *  @param name the name of this source
	 * @param connPool the connection pool
	 * 
	 */
	public KeyValueSource(String name, IKeyValueConnectionPool<C> connPool) {
		this.name = name;
		this.connPool = connPool;
		// The batch size is read once, so later configuration changes do not affect this source.
		this.batchSize = connPool.getConfiguration().getBatchSize();
		topics = new HashMap<String, IKeyValueTopic>();
		// A single thread runs tasks from fetch and loadKeys one at a time, all through the same
		// connector.
		this.threadPool = createThreadPool(1);
		// One connector is obtained at construction and shared by every task.
		this.connector = connPool.getConnector();
	}

	@Override
	public List<String> getTopics() {
		// A copy is returned, so callers cannot change the topic map.
		return new ArrayList<String>(this.topics.keySet());
	}

	/**
	 * Returns the data source configuration 
	 * 
	 * @return the data source configuration
	 */
	public IKeyValueSourceConfiguration getConfig() {
		return this.connPool.getConfiguration();
	}
	
	/**
	 * Returns the current connector
	 * @return the connector
	 */
	public IKeyValueConnector<C> getConnector() {
		return connector;
	}

	/**
	 * Returns this source name
	 * 
	 * @return the source name
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Add a new keyvalue topic to the source
	 * @param topic the topic
	 */
	public void addTopic(IKeyValueTopic topic) {
		// A topic with the same name replaces the earlier one. The map is a plain HashMap.
		this.topics.put(topic.getName(), topic);
	}

	/**
	 * Gets all the data from the source based on whether tags or keys were specified (or both), publishes them to the specified channels
	 * @param channels the channels to fetch
	 * @return an empty map
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ? extends ITopicParsingReport> fetch(Collection<? extends IMessageChannel<String, KeyValueEntry<?>>> channels) {
		try {
			for (IMessageChannel<String, KeyValueEntry<?>> channel : channels) {
				// Every channel's topic must have been added with addTopic. Otherwise topic is
				// null, and the resulting NullPointerException is wrapped below.
				IKeyValueTopic topic = this.topics.get(channel.getTopic());

				// FIRST GET THE KEYS
				List<String> keys = new ArrayList<>();
				// Listed keys come first, then tagged keys. Duplicates are not removed, so a key
				// that is both listed and tagged is fetched twice.
				if(topic.getKeys() != null) {
					keys.addAll(topic.getKeys());
				}
				if(topic.getTags() != null) {
					ICondition matcher = topic.getKeyConditionMatcher(); 
					for (String tag : topic.getTags()) {
						List<String> tagKeys = this.connector.getTaggedEntries(tag);
						// Without a matcher every tagged key is kept; with one, only keys it
						// evaluates to true.
						if(matcher == null) {
							keys.addAll(tagKeys);
						} else {
							for (String key : tagKeys) {
								if(matcher.evaluate(key)) {
									keys.add(key);
								}
							}
						}
					}
				}

				// The exception leaves the loop, so the remaining channels are not fetched.
				// Channels already fetched stay published.
				if(keys.isEmpty()) {
					throw new IxdaRoRuntimeException("A list of keys should have been added with addTopic or addTag methods for topic " + topic.getName());
				}

				KeyValueStatsHandler stats = new KeyValueStatsHandler();
				KeyValueTask task = new KeyValueTask(channel, keys, stats);
				long start = System.nanoTime();
				// invokeAll blocks until the task ends, so channels are processed strictly one
				// after another. get() fails if the topic lookup or the connector fails.
				List<Future<Void>> futures = this.threadPool.invokeAll(Collections.singleton(task));
				for(Future<Void> future : futures) {
					future.get();
				}
				// Here the duration excludes key gathering. In loadKeys the timer starts before
				// the task is built.
				long duration = System.nanoTime() - start;
				printKeyValueChannelStatistics(stats, topic.getName(), duration);
			}
		} catch (Exception ex) {
			// Every failure, including interruption, is rethrown wrapped in
			// IxdaRoRuntimeException.
			throw new IxdaRoRuntimeException(ex);
		}
		return Collections.emptyMap();

	}

	/**
	 * Load a specific list of keys into a channel.
	 * @param channel the channel to load the data to
	 * @param keys the list of keys to load, must not be {@code null}
	 */
	public void loadKeys(IMessageChannel<String, KeyValueEntry<?>> channel, List<String> keys) {
		try {
			long start = System.nanoTime();
			String channelTopic = channel.getTopic();
			KeyValueStatsHandler stats = new KeyValueStatsHandler();
			// Only null is rejected here. An empty list is accepted, unlike in fetch.
			if(keys == null) {
				throw new IxdaRoRuntimeException("A list of keys should have been provided for channel " + channelTopic);
			}
			
			KeyValueTask task = new KeyValueTask(channel, keys, stats);

			List<Future<Void>> futures = this.threadPool.invokeAll(Collections.singleton(task));
			for(Future<Void> future : futures) {
				future.get();
			}

			long duration = System.nanoTime() - start;
			printKeyValueChannelStatistics(stats, channelTopic, duration);
		} catch (Exception ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public IListenerKey listen(IMessageChannel<String, KeyValueEntry<?>> channel) {
		throw new UnsupportedOperationException("Cannot listen to channels in the ke-value source.");
	}

	/**
	 * Create a thread pool used to publish tuples to a channel.
	 * 
	 * @param poolSize the size of the pool
	 * @return the thread pool
	 */
	protected ThreadPoolExecutor createThreadPool(int poolSize) {

		// The core and maximum sizes are equal and the queue is unbounded, so extra tasks wait
		// instead of adding threads.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(
				poolSize, 
				poolSize, 
				10, 
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// An idle thread exits after 10 seconds, so an unused source holds no thread. A new one
		// starts with the next task.
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * Prints a complete message regarding the keyvalue channel statistics
	 * @param handlerStats the stats for the channel
	 * @param topic the topic for the channel
	 * @param durationInNanos the total amount of time to publish all the tuples
	 */
	public void printKeyValueChannelStatistics(KeyValueStatsHandler handlerStats, String topic, long durationInNanos) {

		try {
			
			// compute before rather than inside the lambda
			long dataSize = handlerStats.getDataSize();
			long transferTime = handlerStats.getTransferTime();
			long conversionWaitingTime = handlerStats.getConversionWaitingTime();
			long operationTime = handlerStats.getOperationTime();
			long nbTuples = handlerStats.getNbTuples();
			long channelSpeed = handlerStats.getChannelSpeed();
			long channelThroughputSpeed = handlerStats.getChannelThroughputSpeed();
			long clusterSpeed = handlerStats.getClusterSpeed();
			long clusterThroughputSpeed = handlerStats.getClusterThroughputSpeed();
			
			// The size uses integer division by 1000000, so 2,500,000 bytes prints as 2MB.
			LOGGER.info(() -> "Key Value channel " + topic + " aggregated statistics: cluster speed: " + clusterSpeed + " kB/s" + " (" + clusterThroughputSpeed + " ops/sec)" 
					+ " channel speed: " + channelSpeed + " kB/s" + " (" + channelThroughputSpeed + " ops/sec)" 
					+ " size published: " + dataSize / 1000000 + "MB" + " nbTuples: " + nbTuples 
					+ " duration " + TimeUnit.NANOSECONDS.toMillis(durationInNanos) + " ms"
					+ " operationTime: " + TimeUnit.NANOSECONDS.toMillis(operationTime) + " ms"
					+ " transferTime " + TimeUnit.NANOSECONDS.toMillis(transferTime) + "ms" // time spent transferring the data back
					+ " conversionWaitingTime " + TimeUnit.NANOSECONDS.toMillis(conversionWaitingTime) + "ms ");
		} catch (Exception e) {
			// Statistics failures are printed only and never fail the load.
			e.printStackTrace();
		}
	}
	
	/**
	 * Callable task published to the thread pool
	 * 
	 *
	 */
	public class KeyValueTask implements Callable<Void> {

		/** The channel */
		protected IMessageChannel<String, KeyValueEntry<?>> channel;
		/** The keys to publish to the channel */
		protected List<String> keys;
		/** The corresponding keys statistics */
		protected KeyValueStatsHandler stats;
		
		/**
		 * Constructor
		 * @param channel the channel to publish data to and from
		 * @param keys the list of keys to gather data and publish
		 * @param stats the key value statistics handler
		 */
		public KeyValueTask(IMessageChannel<String, KeyValueEntry<?>> channel, List<String> keys, KeyValueStatsHandler stats) {
			this.channel = channel;
			this.keys = keys;
			this.stats = stats;
		}
		
		@Override
		public Void call() {
			// setup the converter
			Object[] converterParameters = topics.get(this.channel.getTopic()).getConverterParameters();
			try {
				IKeyValueBatchResult<?> batchResults = connector.getBatchAndPublishToChannel(keys, converterParameters, channel);
				// Connector errors are logged and rethrown. No batch info is then added to the stats.
				stats.publishBatchInfo(batchResults.getInfo());
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception during KeyValueTask", ex);
				throw new IxdaRoRuntimeException(ex);
			}
			return null;
		}
	}
}
