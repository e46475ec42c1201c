package com.selsaren.store.transaction.impl;

import com.selsaren.store.NoTransactionException;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IEditInstructions;
import com.selsaren.store.transaction.ITransactionExceptionHandler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Optional;
import java.util.Properties;

/**
 * Performs a transaction on a transaction manager, closing it when done.
 * <p>
 * This is a constructor that possibly throws exceptions !
 */
public class TransactionPerformer implements AutoCloseable {

	/** The datastore transaction manager. */
	private final ITransactionManager transactionManager;

	/** The exception handler deciding what to do when certain failures occur. */
	private final ITransactionExceptionHandler exceptionHandler;

	/** The open transaction consumer. */
	private DelegatingOpenedTransaction openedTransaction = null;

	/**
	 * The transaction information: describes the state of the schema after the commit.
	 * <p>
	 * This information gets updated after the first successful commit.
	 */
	private IDatastoreSchemaTransactionInformation datastoreSchemaTransactionInformation = null;

	/**
	 * Constructor.
	 *
	 * @param transactionManager the datastore transaction manager
	 * @param exceptionHandler the exception handler
	 * @param properties the appropriate transaction properties
	 * @param storeNames the names of the stores on which our actions apply
	 */
	public TransactionPerformer(
			ITransactionManager transactionManager,
			ITransactionExceptionHandler exceptionHandler,
			Properties properties,
			String... storeNames) {
		super();
		this.transactionManager = transactionManager;
		this.exceptionHandler = exceptionHandler;

		try {
			// If starting fails, openedTransaction stays null, and execute, rollBack and close
			// then return at once. onStartFailure may throw, which makes this constructor throw.
			this.transactionManager.startTransaction(properties, storeNames);
			this.openedTransaction = new DelegatingOpenedTransaction(transactionManager, exceptionHandler);
		} catch(DatastoreTransactionException e) {
			// no in-memory transaction was created, nothing to close
			exceptionHandler.onStartFailure(e);
		}
	}

	/**
	 * Executes the provided instructions.
	 * <p>
	 * Datastore transaction exceptions are passed to the exception handler.
	 * <p>
	 * If any error occurs, the transaction is rolled back.
	 * <p>
	 * @param instructions the edit instructions
	 */
	public void execute(IEditInstructions instructions) {
		// Once the transaction has been rolled back, further instructions are ignored without
		// error.
		if (this.failedToStartTransaction() || this.openedTransaction.hasRolledBack()) {
			// stop immediately
			return;
		}
		try {
			instructions.accept(this.openedTransaction);
		}
		catch (final DatastoreTransactionException instructionsException) {
			// The instructions rolled back themselves before failing. The error is reported as a
			// rollback failure and no second rollback is attempted.
			if (this.openedTransaction.hasRolledBack()) {
				this.exceptionHandler.onRollbackFailure(instructionsException);
			} else {
				// something went wrong while processing instructions, rolling back
				this.rollbackDueToExceptionInInstructions();
				this.exceptionHandler.onExceptionInInstructions(instructionsException);
			}
		}
		catch (RuntimeException instructionsException) {
			// Unchecked exceptions skip the handler: the transaction is rolled back and the same
			// exception is rethrown.
			this.rollbackDueToExceptionInInstructions();
			throw instructionsException;
		}
	}

	private boolean failedToStartTransaction() {
		return null == this.openedTransaction;
	}

	public void rollBack() {
		if (this.failedToStartTransaction() || this.openedTransaction.hasRolledBack()) {
			// stop immediately
			return;
		}
		// The information is set only by a successful commit, so this means the transaction was
		// already committed.
		if (null != this.datastoreSchemaTransactionInformation) {
			throw new IllegalStateException("The transaction was already closed, and cannot be rolled back.");
		}
		try {
			this.openedTransaction.rollback();
		} catch (@SuppressWarnings("unused") NoTransactionException e) {
			// do nothing
		} catch (DatastoreTransactionException exception) {
			this.exceptionHandler.onRollbackFailure(exception);
		}
	}

	private void rollbackDueToExceptionInInstructions() {
		try {
			this.openedTransaction.rollback();
		} catch (@SuppressWarnings("unused")  NoTransactionException e) {
			// the transaction was already rolledback, possibly by the exception handler
		} catch (DatastoreTransactionException exception) {
			// this call to the exception handler is equivalent to a call to exceptionsHandler.onExceptionInInstructions(exception),
			// meaning that if certain exceptions are not to be thrown, they can compensate rollback failures:
			// they reported the exception in instructions, but they also made it so that
			// it should not be thrown, possibly because the rollback failure occurred.
			// In other words, we let the exception fall in black hole so that someone
			// somewhere hears something.
			this.exceptionHandler.onRollbackFailure(exception);
		}
	}

	@Override
	public void close() {
		if (this.failedToStartTransaction() || this.openedTransaction.hasRolledBack()) {
			// stop immediately
			return;
		}
		// A second close after a successful commit does nothing.
		if (null != this.datastoreSchemaTransactionInformation) {
			// the transaction was already closed
			return;
		}

		// we close the transaction: commit if we wrote something, rollback if we did not
		if (this.openedTransaction.hasWrittenSomething()) {
			try {
				// Only a successful commit sets this field. That field is what marks the performer
				// as closed.
				this.datastoreSchemaTransactionInformation = this.transactionManager.commitTransaction();
			} catch (DatastoreTransactionException exception) {
				this.exceptionHandler.onCommitFailure(exception);
			}
		} else {
			try {
				// Nothing was written and forceCommit was not called, so the transaction is
				// discarded instead of committed.
				this.openedTransaction.rollback();
			} catch (DatastoreTransactionException exception) {
				this.exceptionHandler.onRollbackFailure(exception);
			}
		}
	}

	public IDatastoreSchemaTransactionInformation getTransactionInformation() {
		return this.datastoreSchemaTransactionInformation;
	}

	public Optional<IDatastoreSchemaTransactionInformation> commitTransaction() {
		// The result is empty when the start failed, the transaction was rolled back, nothing was
		// written, or the commit failed and the handler did not throw.
		close();
		final IDatastoreSchemaTransactionInformation info = getTransactionInformation();
		return Optional.ofNullable(info);
	}

	public void forceCommit() {
		if(null != this.datastoreSchemaTransactionInformation) {
			throw new IllegalStateException("The transaction was already committed");
		}

		// When the start failed, this does nothing and throws nothing.
		if(null != this.openedTransaction) {
			if(this.openedTransaction.hasRolledBack()) {
				throw new IllegalStateException("The transaction was already rolled back");
			} else {
				this.openedTransaction.forceCommit();
			}
		}
	}

}
