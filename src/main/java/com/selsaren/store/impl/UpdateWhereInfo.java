package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.transaction.ITransactionManager;

/**
 * Extension of {@link AUpdateWhereInfo} that stores a compiled query.
 *
 */
public class UpdateWhereInfo extends AUpdateWhereInfo {

	/** The store query */
	protected final ICompiledQuery query;

	/**
	 * Constructor.
	 *
	 * @param query The query to run on the store
	 * @param updateWhereProcedure The update procedure to apply to the store
	 * @param readDictionnaries The readable dictionaries
	 * @param writeDictionnaries The writable dictionaries
	 * @param priority The priority affected to the transaction that applies the update
	 * @param name The name of the transaction that will apply the update
	 */
	public UpdateWhereInfo(ICompiledQuery query,
	                       ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
	                       IDictionary<Object>[] readDictionnaries, IWritableDictionary<Object>[]
			                       writeDictionnaries,
	                       int priority,
	                       String name) {
		// The procedure, dictionaries, priority and name are all held by the parent. Only the
		// query is kept here.
		super(updateWhereProcedure, readDictionnaries, writeDictionnaries,
				priority, name);
		this.query = query;
	}

	/**
	 * Gives the parent's update procedure the query chosen when this object was built, unchanged.
	 */
	@Override
	public ICompiledQuery getQuery() {
		return query;
	}
}
