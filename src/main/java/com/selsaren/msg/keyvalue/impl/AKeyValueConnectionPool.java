package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.IKeyValueConnectionPool;
import com.selsaren.msg.keyvalue.IKeyValueSourceConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Connection pool implementation for publishers to a {@link IKeyValueSource}.
 * The connection pool is thread safe and accessible from multiple threads.</p>
 *  
 *
 *
 * @param <C> The type of the connections created and maintained by the pool
 * 
 * @see KeyValueSource
 * @see IKeyValueSource
 */
public abstract class AKeyValueConnectionPool<C> implements IKeyValueConnectionPool<C> {

	/** Class Logger */
	protected static final Logger LOGGER = Logger.getLogger(AKeyValueConnectionPool.class.getName());

	/** 
	 * The data source configuration used to build connections 
	 */
	protected final IKeyValueSourceConfiguration config;
	
	/** 
	 * A queue containing the connections created in the pool 
	 */
	protected final BlockingQueue<C> pool;

	/** 
	 * The current number of connections in the pool 
	 */
	protected volatile int currNbConnections;

	/** 
	 * The maximum number of connections in the pool 
	 */
	protected final int maxNbConnections;
	
	/** 
	 * Shared buffer pool among all connectors 
	 */
	protected final IKeyValueBufferPool bufferPool;

	
	/**
	 * Creates a new connection pool
	 */
	protected AKeyValueConnectionPool(IKeyValueSourceConfiguration config, IKeyValueBufferPool bufferPool) {
		// The queue capacity equals the connection limit, so offer() always has room for every
		// connection the pool opens.
		this.pool = new LinkedBlockingQueue<C>(config.getConnectionPoolSize());
		this.currNbConnections = 0;
		this.maxNbConnections = config.getConnectionPoolSize();
		this.bufferPool = bufferPool;
		this.config = config;
	}

	/**
	 * Acquires a new connector from the pool
	 */
	@Override
	public abstract AKeyValueConnector<C> getConnector();
	
	/**
	 * Acquires a connection from the pool
	 * 
	 * @return a connection
	 * @throws InterruptedException if the calling thread is interrupted while 
	 * blocking on the pool
	 */
	@Override
	public C acquireConnection() throws InterruptedException {
		// Each pass polls first and opens a connection only when the queue is empty and below the
		// limit. Another thread may take the new connection first, so the loop polls again until
		// it gets one or the limit is reached.
		C connection;
		// Poll the queue, opening new connections while the maximum is not reached
		while((connection = pool.poll()) == null && currNbConnections < maxNbConnections) {
			// If the queue is empty, try to create new connections
			int nbBefore = currNbConnections;
			openConnection();
			if (currNbConnections == nbBefore && currNbConnections < maxNbConnections) {
				throw new IllegalStateException("KeyValueSource: unable to open a new connection");
			}
		}
		
		if (connection != null) {
			// If the poll is successful the connection is returned immediately
			return connection;
		}
		
		// Reaching this point means the loop stopped on the limit. The call then blocks in take()
		// until another thread releases a connection.
		if (currNbConnections == maxNbConnections) {
			// The current number of connections has reached its max value 
			LOGGER.log(Level.FINE, "KeyValueSource: maximum number of connections ( " + maxNbConnections + ") reached, will wait for a connection to be returned");
		}
		
		// Otherwise blocks and waits for a connection to be returned to the pool
		return pool.take();
	}
	
	/**
	 * Returns a connection to the pool.
	 *
	 * @param conn the connection to return
	 */
	@Override
	public void releaseConnection(C conn) {
		// Null is ignored, so callers may release whatever acquireConnection left them, even on
		// failure.
		if(conn == null) {
			return;
		}
	
		// Return the connection to the pool
		pool.offer(conn);
	}

	/**
	 * Opens a new connection if the current number of connections in the pool
	 * has not yet reached the maximum number of connection
	 */
	public synchronized void openConnection() {
		
		// The current number of connections in the pool has 
		// reached its max value
		if(currNbConnections == maxNbConnections) {
			// The method is synchronized, so this check and the increment below are atomic and
			// concurrent acquirers never open more than maxNbConnections.
			return;
		}
		// Throwable is caught, so a failed creation is only logged and the count stays unchanged.
		// The acquiring loop then stops with an exception.
		try {
			// Create a new connection and add it to the queue
			C connection = createConnection();
			pool.offer(connection);
			// The count grows only after the connection is created and queued.
			currNbConnections++;
			LOGGER.log(Level.FINE, "Created new KeyValue connection, currentPoolSize=" + currNbConnections
					+ ", maxConnectionPoolSize=" + maxNbConnections + ".");
		} catch (Throwable e) {
			// Fail gracefully
			LOGGER.log(Level.SEVERE, "Error in openConenction: " + e);
		}
	}

	/**
	 * Creates a new connection. A new connection can be created if 
	 * the pool needs new connections, if an old connection needs to be 
	 * reopened or if we are trying to reestablish the connections to 
	 * the cluster
	 * 
	 * @return a connection
	 * @throws Exception if an error occurs 
	 */
	public abstract C createConnection() throws Exception;
	
	@Override
	public IKeyValueSourceConfiguration getConfiguration() {
		return config;
	}

	public IKeyValueBufferPool getBufferPool() {
		return bufferPool;
	}
}
