package com.selsaren.store.transaction;

/**
 * Instructions containing edit operations to be performed in a transaction.
 *
 */
@FunctionalInterface
public interface IEditInstructions {

	/**
	 * Executes each instruction using the opened transaction.
	 *
	 * <p>If the instruction execution fails, this method should throw a {@link DatastoreTransactionException}.</p>
	 *
	 * @param instructions an opened transaction allowing edition operations
	 *
	 * @throws DatastoreTransactionException if an error occurs while trying to execute the edition instructions.
	 */
	void accept(IOpenedTransaction instructions) throws DatastoreTransactionException;

}
