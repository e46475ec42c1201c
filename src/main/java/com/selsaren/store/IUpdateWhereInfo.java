package com.selsaren.store;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.transaction.ITransactionManager;

/**
 * The query selects the records and the procedure rewrites them. Read and write dictionaries are
 * separate arrays because selection fields and impacted fields may differ.
 */
public interface IUpdateWhereInfo {

	/** @return the procedure to apply to each record of the selection */
	ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure();

	/** @return read dictionaries for the selection fields */
	IDictionary<Object>[] getReadDictionnaries();
	
	/** @return write dictionaries for the impacted fields */
	IWritableDictionary<Object>[] getWriteDictionnaries();

	/** @return a name for the updateWhere execution unit */
	String getName();

	/** @return the priority of the updating execution unit */
	int getPriority();

	/** @return the query to filter records */
	ICompiledQuery getQuery();

}
