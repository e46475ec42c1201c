package com.selsaren.msg.keyvalue;

/**
 * Contract for a Connection pool, which manages a pool of connections used to connect to a KeyValue database.
 *
 *
 * @param <C> connection type
 */
public interface IKeyValueConnectionPool<C> {

	/**
	 * Acquire a connection
	 *
	 * @return a pooled connection
	 * @throws InterruptedException If the pool was terminated or the current thread is interrupted.
	 */
	public C acquireConnection() throws InterruptedException;

	/**
	 * Release a connection to the pool
	 *
	 * @param connection connection to release
	 */
	public void releaseConnection(C connection);

	/**
	 * Return the connector used by this pool
	 *
	 * @return an {@link IKeyValueConnector} to interact with the underlying key value data store
	 */
	public IKeyValueConnector<C> getConnector();

	/**
	 * Return the configuration for this connection pool
	 *
	 * @return configuration information for the pool
	 */
	public IKeyValueSourceConfiguration getConfiguration();
}
