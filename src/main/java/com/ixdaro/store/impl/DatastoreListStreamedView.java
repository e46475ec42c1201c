/*
 * Presents a compiled list query as a query-based streamed view. The field mapping comes from the
 * compiled query, while the selection and condition are read from the record query it was compiled
 * from. Nothing is cached: each getter reads through the compiled query again, and getSelection
 * builds a new Selection on every call.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.selsaren.condition.ICondition;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.selection.impl.Selection;

import gnu.trove.map.TIntIntMap;

class DatastoreListStreamedView implements IQueryBasedStreamedView.IListQueryBasedStreamedView {

    private final CompiledQuery underlyingQuery;

    public DatastoreListStreamedView(CompiledQuery underlyingQuery) {
        this.underlyingQuery = underlyingQuery;
    }

    @Override
    public CompiledQuery getUnderlyingQuery() {
        return this.underlyingQuery;
    }


    public TIntIntMap getFieldMapping() {
        return this.getUnderlyingQuery().getFieldMapping();
    }

    public Selection getSelection() {
        final IRecordQuery datastoreQuery = getUnderlyingQuery().getOriginatingQuery();
        return new Selection(
                datastoreQuery.getStoreName(),
                datastoreQuery.getSelectedFields()
        );
    }

    public ICondition getCondition() {
        return getUnderlyingQuery().getOriginatingQuery().getCondition();
    }
}
