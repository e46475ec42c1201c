/*
 * Builds get-by-key runners that look up a key in the current transaction through a compiled
 * get-by-key query. Each runner is a lambda, so the lookup happens each time the runner is run,
 * not when the key is supplied.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.selsaren.store.query.ICompiledGetByKey;

import java.util.List;

class DatastoreTransactionGetByKeyQueryBuilder implements IGetByKeyQueryBuilder.INeedDictionarizedValues {

    private final ICompiledGetByKey query;

    public DatastoreTransactionGetByKeyQueryBuilder(ICompiledGetByKey query) {
        this.query = query;
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
        // toArray copies the list, so later changes to the list do not reach the runner; an array
        // passed straight to withKey is captured as it is.
        return withKey(key.toArray());
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
        return () -> this.query.runInTransaction(key);
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] keyIds) {
        return () -> this.query.runInTransactionWithDictionarizedKey(keyIds);
    }
}
