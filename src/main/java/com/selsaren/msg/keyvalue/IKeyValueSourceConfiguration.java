package com.selsaren.msg.keyvalue;

/**
 * Settings for a key value store; connection pools expose them through
 * IKeyValueConnectionPool#getConfiguration.
 */
public interface IKeyValueSourceConfiguration {

	/**
	 * Get the uri of the key value store
	 *
	 * @return the store's uri
	 */
	public String getUri();

	/**
	 * Get the connection pool size
	 *
	 * @return the pool size of the store
	 */
	public int getConnectionPoolSize();

	/**
	 * @return configured batch size.
	 */
	int getBatchSize();
}
