package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Collection;
import java.util.List;

/**
 * {@link ITuplePublisher} that puts a transaction around the {@link ITuplePublisher#publish(IStoreMessage, List)}
 * method of its delegated {@link ITuplePublisher}.
 *
 */
public class AutoCommitTuplePublisher<I> implements ITuplePublisher<I> {

	/** Transaction manager */
	protected final ITransactionManager transactionManager;

	/** Delegate TuplePublisher */
	protected final ITuplePublisher<I> tuplePublisher;

	/**
	 * Constructor.
	 *
	 * @param tuplePublisher the {@link TuplePublisher} to be managed
	 */
	public AutoCommitTuplePublisher(TuplePublisher<I> tuplePublisher) {
		this.tuplePublisher = tuplePublisher;
		// The transaction manager comes from the delegate's own datastore, so this constructor
		// needs a concrete TuplePublisher.
		this.transactionManager = tuplePublisher.getDatastore().getTransactionManager();
	}

	/**
	 * Constructor with tuplePublisher transaction manager
	 *
	 * @param tuplePublisher the {@link TuplePublisher} to be managed
	 * @param transactionManager the transaction manager
	 */
	public AutoCommitTuplePublisher(ITuplePublisher<I> tuplePublisher, ITransactionManager transactionManager) {
		this.tuplePublisher = tuplePublisher;
		this.transactionManager = transactionManager;
	}

	/**
	 * HOOK METHOD: The given message can be used to provide arguments to this method.
	 *
	 * @param msgIdentifier The next message's identifier
	 */
	protected void startTransaction(I msgIdentifier) {
		try {
			// Only the delegate's target stores are named in the transaction. An empty target
			// collection gives an empty array.
			transactionManager.startTransaction(getTargetStores().toArray(new String[0]));
		} catch (DatastoreTransactionException re) {
			throw new IxdaRoRuntimeException("An error occurred starting transaction on stores " + getTargetStores(), re);
		}
	}

	@Override
	public Collection<String> getTargetStores() {
		return tuplePublisher.getTargetStores();
	}

	@Override
	public void publish(IStoreMessage<? extends I, ?> msg, List<Object[]> tuples) {
		// A null message is allowed. The start hook then receives a null identifier.
		startTransaction((null != msg) ? msg.getIdentifier() : null);
		try {
			tuplePublisher.publish(msg, tuples);
		} catch (Exception re) { // roll back if this fails
			try {
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException dte) {
				throw new IxdaRoRuntimeException("Following a publication error, the automatic transaction rollback has failed.", dte);
			}
			throw new IxdaRoRuntimeException("There was an error publishing message " + this + " on " + getTargetStores(), re);
		}
		// The commit sits outside the rollback block, so a failed commit is wrapped but not rolled
		// back here.
		commitTransaction();
	}

	/**
	 * HOOK METHOD: Commits the current transaction. Inheriting classes shall override this method if the commit operation requires some
	 * metadata. In any case, this method must at least call the {@link ITransactionManager#commitTransaction} method.
	 */
	protected void commitTransaction() {
		try {
			IDatastoreSchemaTransactionInformation info = transactionManager.commitTransaction();
			// onCommit runs only after a successful commit. A DatastoreTransactionException it
			// throws is reported as a commit error.
			onCommit(info);
		} catch (DatastoreTransactionException e) {
			throw new IxdaRoRuntimeException("There was an error committing message " + this + " on " + getTargetStores(), e);
		}
	}

	/**
	 * HOOK METHOD: Called upon successful commit of the transaction, using the commit info.
	 * @param transactionInfo the information of the committed transaction
	 */
	protected void onCommit(IDatastoreSchemaTransactionInformation transactionInfo) {
		// Do nothing
	}


}
