/*
 * Wraps an external aggregation result as an IDatabaseRetrievalResult, so the record format, field
 * dictionaries and point fields are all read from the one aggregator passed to the constructor.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;

import java.util.List;

/**
 * Abstract def for {@link IDatabaseRetrievalResult}
 */
public abstract class ADatabaseRetrievalResult implements IDatabaseRetrievalResult {

	/** Wrapped external aggregation result */
	protected final ExternalDatabaseRetrieval.ExternalAggregator result;

	/**
	 * Constructor.
	 *
	 * @param result wrapped external aggregation result
	 */
	protected ADatabaseRetrievalResult(final ExternalDatabaseRetrieval.ExternalAggregator result) {
		this.result = result;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.result.queryResultFormat.getDictionarizedRecordFormat();
	}

	@Override
	public IDictionary<Object> getFieldDictionary(String fieldExpression) {
		// Returns null when the query result format holds no dictionary for the field expression;
		// the raw cast lets the optional's value be returned as IDictionary<Object>.
		return (IDictionary) this.result.queryResultFormat.getDictionary(fieldExpression).orElse(null);
	}
	@Override
	public List<String> getFields() {
		return this.result.getPointFields();
	}
}
