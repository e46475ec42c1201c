/*
 * Holds an update-where that carries a compiled condition, a record flattener factory and the
 * names of the fields it accesses. The procedure, dictionaries, priority and name go to
 * AUpdateWhereInfo. Each getter returns the stored reference as given, and getQuery always throws
 * UnsupportedOperationException, so callers must use getCondition.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * An {@link IInsertionTimeUpdateWhereInfo} implementation for an update where.
 *
 *
 */
public class InsertionTimeUpdateWhereInfo extends AUpdateWhereInfo implements IInsertionTimeUpdateWhereInfo {

	/**
	 * The list passed to the constructor is stored as is and returned by getAccessedFields, not
	 * copied.
	 */
	protected final List<String> accessedFields;
	protected final ICompiledConditionInstance condition;
	protected final IRecordFlattenerFactory flattenerFactory;

	public InsertionTimeUpdateWhereInfo(
			ICompiledConditionInstance condition,
			IRecordFlattenerFactory flattenerFactory,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			IDictionary<Object>[] readDictionnaries,
			IWritableDictionary<Object>[] writeDictionnaries,
			int priority,
			String name,
			List<String> accessedFields) {
		super(updateWhereProcedure, readDictionnaries, writeDictionnaries, priority, name);
		this.accessedFields = accessedFields;
		this.condition = condition;
		this.flattenerFactory = flattenerFactory;
	}

	@Override
	public List<String> getAccessedFields() {
		return accessedFields;
	}

	@Override
	public ICompiledConditionInstance getCondition() {
		return condition;
	}

	@Override
	public IRecordFlattenerFactory getFlattenerFactory() {
		return flattenerFactory;
	}

	/**
	 * No compiled query is held here, so every call fails with UnsupportedOperationException.
	 */
	@Override
	public ICompiledQuery getQuery() {
		throw new UnsupportedOperationException("Not supported in " + InsertionTimeUpdateWhereInfo.class.getName());
	}
}
