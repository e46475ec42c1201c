package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDatastoreTransactionStatistics;
import com.selsaren.util.impl.QfsArrays;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event information when a datastore transaction has been committed.
 */
public class DatastoreTransactionCommitted extends AHealthEvent implements IDatastoreHealthEventHandler.IDatastoreHealthEvent {

	public static final Set<String> TAGS = QfsArrays.mutableSet("datastore", "transaction");
	
	final protected long transactionId;
	final protected IEpoch epoch;
	private IDatastoreTransactionStatistics statistics;
	final protected long transactionDuration;
	final protected long commitDuration;
	
	/**
	 * Constructor.
	 * @param transactionInfo the transaction being committed
	 * @param commitDuration duration in millisecond rendered by db to commit its data
	 */
	public DatastoreTransactionCommitted(
			final IDatastoreSchemaTransactionInformation transactionInfo, 
			final long commitDuration) {
		this.transactionId = transactionInfo.getId();
		// The epoch must be non-null; a transaction without one fails here with
		// NullPointerException.
		this.epoch = Objects.requireNonNull(transactionInfo.getEpoch());
		// The transaction information itself is stored by reference as the statistics; no snapshot
		// is taken.
		this.statistics = transactionInfo;
		// Wall-clock time from transaction creation to this event's construction; e.g. creation at
		// 1000 ms and construction at 1250 ms give 250.
		this.transactionDuration = System.currentTimeMillis() - transactionInfo.getCreationTime();
		// Supplied by the caller in milliseconds, unlike transactionDuration, which is computed
		// here.
		this.commitDuration = commitDuration;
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
	 * @return Id of the transaction being committed.
	 */
	public long getTransactionId() {
		return transactionId;
	}
	
	/**
	 * @return created epoch.
	 */
	public IEpoch getEpoch() {
		return epoch;
	}
	
	/**
	 * @return transaction statistics.
	 */
	public IDatastoreTransactionStatistics getTransactionStatistics() {
		return statistics;
	}
	
	/**
	 * @return time in millisecond spent between the transaction start and commit.
	 */
	public long getTransactionDuration() {
		return transactionDuration;
	}
	
	/**
	 * @return time in millisecond spent by the datastore to commit the transaction.
	 */
	public long getCommitDuration() {
		return commitDuration;
	}

	@Override
	public void accept(IDatastoreHealthEventHandler handler) {
		handler.onDatastoreTransactionCommitted(this);
	}
	
}
