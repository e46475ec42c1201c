package com.selsaren.store;

/**
 * Used to identify the type of transaction.
 *
 */
public enum TransactionType {
	/** A transaction creating an initial version */
	INITIAL,
	/** A transaction modifying an existing version */
	INCREMENTAL;
}
