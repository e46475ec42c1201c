package com.selsaren.store.transaction;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Checked exception thrown when a datastore transaction fails.
 *
 */
public class DatastoreTransactionException extends IxdaRoException {

	/** serialVersionUID */
	private static final long serialVersionUID = 1719776808493728328L;

	/**
	 * Constructor
	 *
	 * @param key key to search for the exception message format in the IxdaRo messages catalogue
	 * @param parameters parameters of the exception message format to instanciate the final exception message
	 */
	public DatastoreTransactionException(String key, Object... parameters) {
		super(key, parameters);
	}

	/**
	 * Constructor
	 *
	 * @param t origin exception to wrap in this checked exception
	 * @param key key to search for the exception message format in the IxdaRo messages catalogue
	 * @param parameters parameters of the exception message format to instantiate the final exception message
	 */
	public DatastoreTransactionException(Throwable t, String key, Object... parameters) {
		super(t, key, parameters);
	}
	
	/**
	 * Constructor with empty message.
	 */
	public DatastoreTransactionException() {
	}
	
	/**
	 * Constructor
	 *
	 * @param message the exception message
	 */
	public DatastoreTransactionException(String message) {
		// A single String argument resolves here rather than to the key constructor, since Java
		// prefers the non-varargs overload. The text is then a plain message and is not looked up
		// as a key.
		super(message);
	}

	/**
	 * Constructor
	 *
	 * @param message the exception message
	 * @param cause the cause of the exception
	 */
	public DatastoreTransactionException(String message, Throwable cause) {
		// A String with a Throwable also resolves here instead of the key-and-parameters form. To
		// wrap a cause with a catalogue key, use the constructor that takes the Throwable first.
		super(message, cause);
	}

	/**
	 * Constructor
	 *
	 * @param cause the cause of the exception
	 */
	public DatastoreTransactionException(Throwable cause) {
		super(cause);
	}

}
