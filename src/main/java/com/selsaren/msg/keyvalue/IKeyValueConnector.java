package com.selsaren.msg.keyvalue;

import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.KeyValueEntry;

import java.nio.channels.SeekableByteChannel;
import java.util.List;

/**
 * Contract for a KeyValue connector implementation. This connector abstracts an interface which can be used to work
 * with data stores in a KeyValue fashion.
 *
 *
 * @param <C> connection type
 */
public interface IKeyValueConnector<C> {

	/**
	 * Shortcut to delete datas from database.
	 */
	public void clearDb();

	/**
	 * Put a value in the database at a given key.
	 *
	 * @param key the Key used to place the value in store
	 * @param message the value to persist
	 */
	public <T> void put(String key, T message, Object[] parameters);

	/**
	 * Persists a simple string in database.
	 *
	 * @param key the key to associate the String with in store
	 * @param message the message (String) to store
	 */
	void putString(String key, String message);

	/**
	 * Stores an int at a specific key
	 *
	 * @param key the key to associate the integer with
	 * @param message the int to store
	 */
	void putInt(String key, int message);

	/**
	 * Stores an integer array at a specific key
	 *
	 * @param key the key to associate the array with
	 * @param value the int array to store
	 */
	void putIntArray(String key, int[] value);


	/**
	 * Stores a double array at a specific key
	 *
	 * @param key the key to associate the array with
	 * @param value the double array to store
	 */
	void putDoubleArray(String key, double[] value);

	/**
	 * Stores a long array at a specific key
	 *
	 * @param key   the key to associate the array with
	 * @param value the long array to store
	 */
	void putLongArray(String key, long[] value);

	/**
	 * Return an object linked to the given Key
	 *
	 * @param key searched key linked to the object
	 * @param parameters implementation specific parameters
	 * @return The object if found or null if not found
	 */
	public <T extends Object> T get(String key, Object[] parameters);

	/**
	 * Get an String at the provided key.
	 *
	 * @param key key to look for
	 * @return a String to provided key if found or null if key does not exist
	 */
	String getString(String key);

	/**
	 * Get an int at the provided key
	 * @param key key to look for
	 * @return an int corresponding to the key
	 */
	int getInt(String key);

	/**
	 * Get an int array at the associated key
	 *
	 * @param key key to look for
	 * @return int array for the key if found, or null if nothing is found
	 */
	int[] getIntArray(String key);

	/**
	 * Get a Long array for the given key
	 *
	 * @param key key to look for
	 * @return a long array if found, null otherwise
	 */
	long[] getLongArray(String key);

	/**
	 * Get a Double array for the given key
	 *
	 * @param key key to look for
	 * @return a double array if found, null otherwise
	 */
	double[] getDoubleArray(String key);

	/**
	 * Return multiple objects corresponding to a list of keys
	 *
	 * @param keys list of keys for the objects
	 * @param parameters additional parameters that can be used by the implementation
	 * @return a batch of result for the given keys
	 */
	<T extends Object> IKeyValueBatchResult<T> getBatch(List<String> keys, Object[] parameters);

	/**
	 * Return a batch result for a set of keys.
	 * Result is directly published in streaming mode on the given channel.
	 * In addition, this method returns the batch information once all the result have been processed.
	 *
	 * @param keys list of keys to retrieve
	 * @param parameters possible parameters to load the value in store. Implementation specific.
	 * @param channel the channel to use for result publication
	 * @return an information about the batch at the end of the process
	 */
	<T> IKeyValueBatchResult<T> getBatchAndPublishToChannel(List<String> keys, Object[] parameters, IMessageChannel<String, KeyValueEntry<?>> channel);

	/**
	 * Load a batch of data objects in the current KeyValue store. A key value is generated for the object during the
	 * stream processing, depending on the object's type for example.
	 *
	 * @param batch set of data to batch load. Each object must contain enough information to save it in the store.
	 * @param parameters optional parameters used for batch loading into the store
	 * @return an information about the batch process once it completed
	 */
	<T> IKeyValueBatchResult<T> putBatch(List<KeyValueEntry<T>> batch, Object[] parameters);

	/**
	 * Return keys linked to a particular context.
	 *
	 * @param context used context for which keys are stored
	 * @return a list of keys for a given context
	 */
	List<String> getTaggedEntries(String context);

	/**
	 * Open and return a byte read stream for the given key
	 *
	 * @param key the key for which to retrieve data
	 * @return a byte channel giving access to the bytes stored at the given key if any, null otherwise
	 */
	SeekableByteChannel getReadStream(String key);

	/**
	 * Open and return a byte write stream for the given key
	 *
	 * @param key the key to store data to
	 * @return a byte channel to write datas to the given key
	 */
	SeekableByteChannel getWriteStream(String key);
}
