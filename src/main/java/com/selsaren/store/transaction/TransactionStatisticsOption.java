package com.selsaren.store.transaction;

/**
 * Configuration for the ongoing transactions statistics computation options, that will be displayed
 * in {@link IDatastoreSchemaTransactionInformation#getStoreTransactionStatistics(String)}.
 *
 */
public enum TransactionStatisticsOption {

	/** Never computes the statistics */
	NONE,
	/** Computes them using an estimation */
	ESTIMATION,
	/** Computes them exactly */
	EXACT;

	/** The property key */
	public static final String PROPERTY_KEY = "qfs.transaction.statistics.option";
}
