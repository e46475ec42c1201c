package com.selsaren.multiversion;

/**
 * A multi-version object whose changes go through a {@link ITransaction}.
 */
public interface ITransactionalMultiVersion extends IMultiVersion, IMultiVersionOperations {

	/**
	 * @return the transaction in progress, or {@code null} if there is none
	 */
	ITransaction getTransaction();

	/**
	 * @return the transaction in progress, created if there is none
	 */
	ITransaction getOrCreateTransaction();

}
