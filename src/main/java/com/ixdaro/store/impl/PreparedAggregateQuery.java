package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;

import gnu.trove.map.TIntIntMap;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Implementation of {@link IPreparedAggregateQuery}.
 */
@ToString
public class PreparedAggregateQuery implements IPreparedAggregateQuery {

    @Getter
    private final AggregateQuery query;

    @Getter
    private final IQueryResultFormat queryResultFormat;

    /** The mapping of field indices. */
    @Getter
    protected final TIntIntMap fieldMapping;

    @Override
    public List<String> getParameterNames() {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Prepared query.
     *
     * @param query             Aggregate query
     * @param queryResultFormat Query result format
     * @param fieldMapping      The field mapping
     */
    public PreparedAggregateQuery(AggregateQuery query, IQueryResultFormat queryResultFormat,
                                  TIntIntMap fieldMapping) {
        super();
        this.query = query;
        this.queryResultFormat = queryResultFormat;
        // The mapping is stored as given, not copied, so later changes made by the caller are
        // visible through getFieldMapping.
        this.fieldMapping = fieldMapping;
    }

}
