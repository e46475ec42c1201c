package com.selsaren.store.transaction;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;

import java.io.Serializable;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Interface enabling to manage transactions on a datastore.
 *
 */
public interface ITransactionManager extends ITransactionalWriter {
	
	/** The property used to select a branch during a transaction. */
	String BRANCH = "BRANCH";
	/** The property used to create a new branch. */
	String PARENT_BRANCH = "PARENT_BRANCH";
	/** The identifier of the {@link ITransactionManager} */
	String IDENTIFIER = "Transaction Manager";

	/**
	 * Add records in a store.
	 * 
	 * @param storeId the store id
	 * @param records the records to insert into the store. Must match the store format.
	 * @throws NoTransactionException if no transaction is started
	 * @throws IllegalArgumentException if the storeId does not match the record format
	 */
	void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException, IllegalArgumentException;

	/**
	 * Remove records from a store.
	 * 
	 * @param storeId the id of the store to which the given records will be removed.
	 * @param records the records to remove. Must match the store format.
	 * @throws DatastoreTransactionException if the records cannot be removed.
	 * @throws NoTransactionException if no transaction is started
	 */
	void removeRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records) throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Removes records from a store matching the given condition.
	 *
	 * @param storeName   The name of the store in which to delete records.
	 * @param condition   The condition to test on records in the store.
	 *
	 * @throws DatastoreTransactionException If the records cannot be removed.
	 * @throws NoTransactionException If no transaction has been started on the given thread.
	 */
	void removeWhere(String storeName, ICondition condition) throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Removes all records for the store.
	 *
	 * @param storeName The name of the store from which the records will be removed.
	 * @throws DatastoreTransactionException If the records cannot be removed.
	 * @throws NoTransactionException If no transaction has been started.
	 */
	default void truncate(String storeName) throws DatastoreTransactionException, NoTransactionException {
		// Same as removeWhere with the always-true condition, so it needs a started transaction
		// and obeys any override of removeWhere.
		this.removeWhere(storeName, BaseConditions.TRUE);
	}

	/**
	 * Updates records following a UpdateWhereTrigger logic.
	 *
	 * @param selection The selection on which to test records to update.
	 * @param condition The condition to test on records to update.
	 * @param procedure The procedure that will actually change the values of the fields.
	 */
	void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure procedure);


	/**
	 * Creates and register a new update where trigger. At commit time, all the matched records are updated.
	 *
	 * @param triggerName Name of the trigger to add
	 * @param updatedStoreId Id of the store containing the records to update
	 * @param selection The selection that feeds the trigger
	 * @param condition The filter that will apply on the selection to match records
	 * @param procedure The procedure that will actually update the values of the records
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be registered.
	 */
	void registerCommitTimeUpdateWhereTrigger(String triggerName, int updatedStoreId, ISelection selection, ICondition condition,
											  IUpdateWhereProcedure procedure) throws DatastoreTransactionException;

	/**
	 * Creates and register a new update where trigger. The matched records are updated at insertion time.
	 *
	 * @param triggerName Name of the trigger to add
	 * @param updatedStoreId Id of the store containing the records to update
	 * @param selection The selection that feeds the trigger
	 * @param condition The filter that will apply on the selection to match records
	 * @param procedure The procedure that will actually update the values of the records
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be registered.
	 */
	void registerInsertionTimeUpdateWhereTrigger(String triggerName, int updatedStoreId, ISelection selection, ICondition condition,
												 IUpdateWhereProcedure procedure) throws DatastoreTransactionException;

	/**
	 * Unregisters a commit-time update where trigger.
	 *
	 * @param storeId Id of the store under which lies the trigger
	 * @param triggerName Name of the trigger to unregister
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be unregistered.
	 */
	void unregisterCommitTimeUpdateWhereTrigger(String storeId, String triggerName) throws DatastoreTransactionException;

	/**
	 * Unregisters an insertion-time update where trigger.
	 *
	 * @param storeId Id of the store under which lies the trigger
	 * @param triggerName Name of the trigger to unregister
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be unregistered.
	 */
	void unregisterInsertionTimeUpdateWhereTrigger(String storeId, String triggerName) throws DatastoreTransactionException;

	/**
	 * Revert back to the designated version.
	 * 
	 * @param targetVersion the target version
	 * @return the information describing the impact of the revert on the datastore.
	 * @throws DatastoreTransactionException if the {@link #revertToVersion(IDatastoreVersion)} method fails to revert to the given version
	 */
	default IDatastoreSchemaTransactionInformation revertToVersion(final IDatabaseVersion targetVersion)
			throws DatastoreTransactionException {
		// The cast is unchecked. A version that is not an IDatastoreVersion fails with
		// ClassCastException, not DatastoreTransactionException.
		return revertToVersion((IDatastoreVersion) targetVersion);
	}

	/**
	 * Revert back to the designated version.
	 * 
	 * @param version the target version
	 * @return the information describing the impact of the revert on the datastore.
	 * @throws DatastoreTransactionException if the revert to the given version fails
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	IDatastoreSchemaTransactionInformation revertToVersion(IDatastoreVersion version) throws DatastoreTransactionException;

	/**
	 * Starts a transaction on a branch.
	 *
	 * @param branchName the branch on which to start the transaction
	 * @param storeNames the stores on which the transaction will happen
	 * @return the id of the started transaction
	 * @throws IllegalArgumentException if the name is the empty string
	 * @throws DatastoreTransactionException if the transaction cannot be started
	 */
	default long startTransactionOnBranch(final String branchName, final String... storeNames) throws IllegalArgumentException, DatastoreTransactionException {
		// No parent is given, so the branch must already exist. A null branchName sets no branch
		// property at all.
		return startTransactionFromBranch(branchName, null, storeNames);
	}

	/**
	 * Starts a transaction on a branch based on a given parent branch.
	 *
	 * @param branchName the branch where the transaction happens. Can be a new branch.
	 * @param parentBranchName if the branch is new, the parent branch to branch from.
	 * 						   If it is null, the branch must already exist.
	 * @param storeNames the stores on which the transaction will happen
	 * @return the id of the started transaction
	 * @throws IllegalArgumentException	<ul>
	 *										<li> if branch name is the empty string </li>
	 *										<li> if the parent branch is not null but the branch is </li>
	 *									</ul>.
	 * @throws DatastoreTransactionException if the transaction cannot be started
	 */
	default long startTransactionFromBranch(
			final String branchName,
			final String parentBranchName,
			final String... storeNames) throws IllegalArgumentException, DatastoreTransactionException {
		// Examples: ("child", "parent") sets BRANCH and PARENT_BRANCH; ("child", null) sets only
		// BRANCH; (null, null) leaves the properties empty; (null, "parent") and ("", anything)
		// throw IllegalArgumentException.
		final Properties props = new Properties();

		if (null != branchName) {
			// Only the exact empty string is rejected. A name of blanks passes this check.
			if ("".equals(branchName)) {
				throw new IllegalArgumentException("The empty string is not a valid branch name");
			}
			props.setProperty(ITransactionManager.BRANCH, branchName);

			// The parent is recorded only together with a branch, and only when it is not null.
			if (null != parentBranchName) {
				props.setProperty(ITransactionManager.PARENT_BRANCH, parentBranchName);
			}
		} else if (null != parentBranchName) {
			// A parent without a branch cannot be interpreted, so it is refused.
			throw new IllegalArgumentException("branch cannot be null when parent is specified");
		}

		// All checks run before this call, so an invalid name never opens a transaction.
		return startTransaction(props, storeNames);
	}

	/**
	 * Resets a branch to a given version of its parent branch version.
	 *
	 * @param branchName		The branch to reset/create
	 * @param parentBranchName 	The parent branch the branch is based on
	 * @param force 	Whether any branch data should be discarded.
	 *
	 * @return <code>true</code> if the branch was reset, <code>false</code> if it was created
	 *
	 * @throws IllegalArgumentException if the arguments are invalid
	 * @throws UnknownBranchException 	if the parent branch doesn't exist.
	 * @throws DatastoreTransactionException if the branch cannot be reset
	 */
	boolean resetBranch(String branchName, String parentBranchName, boolean force)
			throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException;

	/**
	 * Starts a transaction on all store owned by the database.
	 *
	 * @param properties the configuration properties of the transaction.
	 * @return The transaction id associated to the transaction.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	default long startTransaction(Properties properties) throws DatastoreTransactionException {
		// All stores are taken from the keys of the store graph at call time. The
		// no-instruction-stores overload of performInTransaction reads getStoreNames instead.
		final Set<String> allStoreNames = this.getMetadata()
				.getStoreGraph()
				.keySet();

		// An empty key set gives an empty array, so the transaction then names no stores.
		return startTransaction(properties, allStoreNames.toArray(new String[0]));
	}

	/**
	 * Starts a transaction on the given store(s).
	 *
	 * @param properties the configuration properties of the transaction.
	 * @param storeNames The stores to start the transaction on.
	 * @return The transaction id associated to the transaction.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	long startTransaction(Properties properties, String... storeNames) throws DatastoreTransactionException;

	/**
	 * Starts a transaction on all the store owned by the database.
	 *
	 * @return The transaction id associated to the transaction.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	long startTransaction() throws DatastoreTransactionException;

	/**
	 * Starts a transaction on a few stores.
	 *
	 * @param storeNames the names of the stores to lock
	 * @return The transaction id associated to the transaction.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 */
	long startTransaction(String... storeNames) throws DatastoreTransactionException;

	/**
	 * Starts a transaction on a few stores.
	 *
	 * @param storeIds The ids of the stores to lock.
	 * @return The transaction id associated to the transaction.
	 * @throws DatastoreTransactionException if the transaction could not be started.
	 * @throws UnsupportedOperationException if it is not supported.
	 */
	long startTransaction(int[] storeIds) throws DatastoreTransactionException, UnsupportedOperationException;

	/**
	 * Terminate a transaction by applying modifications to store data.
	 *
	 * @return The information concerning this transaction.
	 * @throws DatastoreTransactionException if this method fails to commit the current running transaction
	 * @throws NoTransactionException if no transaction has been launched that can be closed.
	 */
 	IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Rolls back all changes performed on the current transaction.
	 *
	 * @return The version on which the datastore was rolled back.
	 * @throws DatastoreTransactionException If the rollback fails.
	 * @throws NoTransactionException If no transaction has been started.
	 */
	long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Performs a maintenance operation within the manager.
	 *
	 * @param maintenanceOperation the maintenance operation to run
	 * @throws IllegalStateException if the operation cannot be performed
	 */
	void performMaintenanceOperation(Runnable maintenanceOperation) throws IllegalStateException;

	/**
	 * Shut down any long life treatment initiated by the transaction manager.
	 *
	 * @throws DatastoreTransactionException if an error happened while closing
	 */
	void stop() throws DatastoreTransactionException;

	/**
	 * @return the query runner for querying this transaction manager data.
	 */
	IQueryRunner getQueryRunner();

	/**
	 * @return the {@link ITransactionQueryRunner} linked to the datastore schema transaction manager.
	 *
	 * @deprecated Use {@link #getQueryRunner()} instead (and cast explicitly in
	 * {@link ITransactionQueryRunner} if necessary).
	 */
	@Deprecated(since = "6.0.0", forRemoval = true)
	ITransactionQueryRunner getDatastoreQueryRunner();

	/**
	 * Opens a transaction defined by the given {@link Properties} onto the given <code>storeNames</code>,
	 * executes the given {@link IEditInstructions} in it, then commits the transaction.
	 *
	 * @param instructions the instructions to be executed into the transaction, synchronously
	 * @param exceptionHandler the exception handler called when the transaction fails
	 * @param properties the properties of the transaction to open and commit
	 * @param storeNames the names of the stores that defines the scope of the transaction
	 *
	 * @return the transaction information if everything went right, or an empty optional otherwise
	 */
	Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions,
			ITransactionExceptionHandler exceptionHandler,
			Properties properties,
			String... storeNames
	);

	/**
	 * Opens a transaction onto the given <code>storeNames</code>,
	 * executes the given {@link IEditInstructions} in it, then commits the transaction.
	 *
	 * @param instructions the instructions to be executed into the transaction, synchronously
	 * @param exceptionHandler the exception handler called when the transaction fails
	 * @param storeNames the names of the stores that defines the scope of the transaction
	 *
	 * @return the transaction information if everything went right, or an empty optional otherwise
	 */
	default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions,
			ITransactionExceptionHandler exceptionHandler,
			String... storeNames
	) {
		// Empty properties set neither BRANCH nor PARENT_BRANCH.
		return this.performInTransaction(
				instructions,
				exceptionHandler,
				new Properties(),
				storeNames
		);
	}

	/**
	 * Opens a transaction onto the given <code>storeNames</code>,
	 * executes the given {@link IEditInstructions} in it, then commits the transaction.
	 * Failures of the instructions are wrapped and re-thrown.
	 *
	 * @param instructions the instructions to be executed into the transaction, synchronously
	 * @param storeNames the names of the stores that defines the scope of the transaction
	 *
	 * @return the transaction information if everything went right, or an empty optional otherwise
	 */
	default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions,
			String... storeNames
	) {
		// The handler wraps any instruction failure and rethrows it, so the caller gets an
		// unchecked exception rather than an empty Optional. Start, commit and rollback failures
		// use the interface defaults, which also rethrow.
		return this.performInTransaction(
				instructions,
				e -> {
					// The lambda implements onExceptionInInstructions only. The cause is kept, so
					// the original DatastoreTransactionException stays reachable.
					throw new IxdaRoRuntimeException(
							"Edit instruction failed.",
							e
					);
				},
				storeNames
		);
	}

	/**
	 * Opens a transaction onto all the stores of the database,
	 * executes the given {@link IEditInstructions} in it, then commits the transaction.
	 *
	 * @param instructions the instructions to be executed into the transaction, synchronously
	 *
	 * @return the transaction information if everything went right, or an empty optional otherwise
	 */
	default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions
	) {
		// Store names are read at call time. An empty set yields an empty array, passed on as the
		// varargs.
		final String[] allStoreNames = this.getMetadata()
				.getStoreNames()
				.toArray(new String[0]);

		// Goes through the overload with the rethrowing handler, so instruction failures surface
		// as IxdaRoRuntimeException.
		return this.performInTransaction(
				instructions,
				allStoreNames
		);
	}

	/**
	 * Adds a listener to listen to the transactions manipulating datastore's stores.
	 *
	 * @param listener
	 * the listener that will listen to this datastore transactions
	 */
	void addTransactionListener(ITransactionListener listener);

	/**
	 * Removes a listener to stop listening to the transactions manipulating the datastore stores.
	 *
	 * @param listener
	 * the listener to stop listening to this datastore
	 */
	void removeTransactionListener(ITransactionListener listener) throws IllegalArgumentException;

	/**
	 * A procedure that updates a record, given the input and output record formats.
	 */
	interface IUpdateWhereProcedure extends Serializable {

		/**
		 * Provides the input and output formats to the procedure.
		 *
		 * @param inputFormat the format of the input
		 * @param outputFormat the format of the output
		 */
		void init(IRecordFormat inputFormat, IRecordFormat outputFormat);

		/**
		 * Executes the procedure.
		 *
		 * @param input the input record
		 * @param output the output record
		 */
		void execute(IArrayReader input, IArrayWriter output);
	}
}
