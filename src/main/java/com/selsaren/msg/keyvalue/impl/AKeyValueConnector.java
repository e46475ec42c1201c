package com.selsaren.msg.keyvalue.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.IKeyValueConnectionPool;
import com.selsaren.msg.keyvalue.IKeyValueConnector;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.Registry;

/**
 * An abstract key value connector.
 *
 *
 * <p> This class provides an implementation of 
 * {@link #getConverter(Object[])} which is independent of the 
 * type of data source (e.g, Key-value or multimap)
 * 
 * <p>Extending  classes are responsible for efficient data transfer using 
 * the converters
 *
 *
 * @param <C> The connection type managed by this connector.
 * 
 * @see IKeyValueConnector
 * @see KeyValueSource
 * @see IKeyValueSource
 */
public abstract class AKeyValueConnector<C> implements IKeyValueConnector<C> {

	/**
	 * Get access to the connection pool.
	 * 
	 * @return the connection pool
	 */
	protected abstract IKeyValueConnectionPool<C> getConnectionPool();

	/**
	 * Get access to the internal buffer pool
	 * 
	 * @return the buffer pool
	 */
	protected abstract IKeyValueBufferPool getBufferPool();
	
	/**
	 * Find and construct the appropriate conversion based on the 
	 * type and class of the incoming object.
	 * 
	 * @param converterParameters the parameters describing the type of converter to return, must not be {@code null} and 
	 * must be valid according to the documentation in {@link KeyValueTopic}.
	 * @param <T> - the generic type of the returned converter
	 * @return the relevant byte buffer converter
	 */
	@SuppressWarnings("unchecked")
	protected <T> IByteBufferConverter<T> getConverter(Object[] converterParameters) {
		
		// The first parameter must be the String key under which the IByteBufferConverter plugin
		// is registered.
		if (converterParameters == null || converterParameters.length < 1 || !(converterParameters[0] instanceof String)) {
			throw new IxdaRoRuntimeException("Invalid parameters found for ByteBuffer converter.");
		}
		
		// With the key alone, the converter factory receives only the buffer pool.
		if (converterParameters.length == 1) {
			return Registry.getExtendedPluginValue(IByteBufferConverter.class, converterParameters[0]).create(getBufferPool());
		} else {
			// The buffer pool replaces the plugin key as first parameter
			Object[] params = new Object[converterParameters.length];
			// The key selects the plugin and is not passed on. For example, {"key", a, b} becomes
			// {bufferPool, a, b}, an array of the same length.
			params[0] = getBufferPool();
			System.arraycopy(converterParameters, 1, params, 1, converterParameters.length -1);
			return Registry.getExtendedPluginValue(IByteBufferConverter.class, converterParameters[0]).create(params);
		}
	}
	
}
