package com.ixdaro.database.internal.schema;

/** Information on a transaction run by a database, whose id identifies it in that database. */
public interface IDatabaseTransactionInformation extends ITransactionInformation {}
