package com.ixdaro.database.composite.internal;

import com.ixdaro.tech.concurrency.internal.lock.ReentrantReadNonReentrantWriteLock;

import java.util.concurrent.locks.Lock;

/**
 * Class that handles different lock types for a given composite database.
 */
public class CompositeTransactionLock {

	/** RW lock */
	private final ReentrantReadNonReentrantWriteLock lock;

	public CompositeTransactionLock() {
		this.lock = new ReentrantReadNonReentrantWriteLock();
	}

	/** Gets the lock to use on operations that alter datastore data */
	public Lock getDatastoreDataUpdateLock() {
		// The read side, so many datastore data updates can hold it at once.
		return this.lock.readLock();
	}

	/** Gets the lock to use on schema transactions */
	public Lock getSchemaTransactionLock() {
		// The same write lock as database data updates, so schema transactions exclude both those
		// updates and datastore updates.
		return this.lock.writeLock();
	}

	/** Gets the lock to use on operations that alter database data */
	public Lock getDatabaseDataUpdateLock() {
		// Shares the write lock with schema transactions, so the two never run together.
		return this.lock.writeLock();
	}

}
