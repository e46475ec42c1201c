package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

/**
 * Texts for datastore messages. As in MessagesCore, the number in braces is the index of the
 * argument that fills it, not its position in the text.
 */
@InternalApi(since = "6.0.5")
public class MessagesDatastore {
	
	/**
	 * Config error on dictionnary {0}=indexedColumn
	 */
	public static final String CONFIG_INDEXED_FIELD_DIC = "Indexed fields should be dictionarized: {0}";
	
	/**
	 * PartitionContent warning ({0}=PartitionContent, {1}=List of TransactionListener)
	 */
	public static final String WARN_PARTITION_CONTENT_WRONG_POOL = "[PartitionContent {0}]: publishing to listeners {1} with a wrong thread pool. This may result in a deadlock";
	
	/**
	 * Transaction info message {0}=the name of the datastore, {1} the message
	 */
	public static final String FETCH_TRANSACTION_CONTENT = "[{0}]: fetching transaction content {1}";
	
	/** Message exception when the record before is null ({0}=partition, {1}=store)  */
	public static final String EXC_NULL_RECORD_BEFORE = "Record before is null in partition {0} of store {1}";
	
	/** Message exception when the record after is null ({0}=partition, {1}=store)  */
	public static final String EXC_NULL_RECORD_AFTER = "Record after is null in partition {0} of store {1}";

	/**
	 * Same lookup as MessagesCore.getLogger, so both return the same logger for one class. A null
	 * clazz throws NullPointerException.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}

}
