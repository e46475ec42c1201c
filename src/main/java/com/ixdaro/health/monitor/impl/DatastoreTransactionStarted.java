package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event information when a datastore transaction has been started.
 */
public class DatastoreTransactionStarted extends AHealthEvent implements IDatastoreHealthEventHandler.IDatastoreHealthEvent {

	protected static final Set<String> TAGS = QfsArrays.mutableSet("datastore", "transaction");
	
	final protected long transactionId;
	final protected long startTime;
	final protected String branch;
	final protected Set<String> stores;
	
	/**
	 * Constructor.
	 * @param information information about the transaction being started
	 * @param stores stores affected by the transaction
	 */
	public DatastoreTransactionStarted(final IDatastoreSchemaTransactionInformation information, final Set<String> stores) {
		this.transactionId = information.getId();
		// Raw creation time in epoch millis; DatastoreTransactionCommitted subtracts the same
		// value from the clock to get a duration.
		this.startTime = information.getCreationTime();
		// Kept on the event, but the logging handler does not print it.
		this.branch = information.getBranch();
		// Stored by reference with no copy; a null set is accepted and printed as on_stores=null.
		this.stores = stores;
	}

	@Override
	public Level getLevel() {
		return Level.INFO;
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	/**
	 * @return transaction id
	 */
	public long getTransactionId() {
		return transactionId;
	}
	
	/**
	 * @return transaction branch
	 */
	public String getBranch() {
		return branch;
	}
	
	
	/**
	 * @return transaction start (epoch millis)
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * @return the set of stores affected by the transaction.
	 */
	public Set<String> getStores() {
		return stores;
	}

	@Override
	public void accept(IDatastoreHealthEventHandler handler) {
		handler.onDatastoreTransactionStarted(this);
		
	}
	
}
