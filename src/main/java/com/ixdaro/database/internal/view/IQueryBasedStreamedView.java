/*
 * Derives a streamed view's result format, partitioning and NUMA node selector from the prepared
 * query behind it. The nested list and aggregate variants narrow the query's return type, so their
 * defaults can read the partitioning directly from the list query or through the aggregate query's
 * getQuery().
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IPreparedQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

/**
 * Interface defining common methods for streamed query view implementations based on a prepared query.
 *
 */
public interface IQueryBasedStreamedView extends IStreamedView {

	IPreparedQuery getUnderlyingQuery();

	@Override
	default IQueryResultFormat getQueryResultFormat() {
		return getUnderlyingQuery().getQueryResultFormat();
	}

	interface IListQueryBasedStreamedView extends IQueryBasedStreamedView {

		@Override
		IPreparedListQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			return getUnderlyingQuery().getPartitioning();
		}

		@Override
		default INumaNodeSelector getNumaNodeSelector() {
			return getUnderlyingQuery().getNumaNodeSelector();
		}
	}

	interface IAggregateQueryBasedStreamedView extends IQueryBasedStreamedView {

		@Override
		IPreparedAggregateQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			// Goes through getQuery(), unlike the list variant, which reads the prepared query
			// directly.
			return getUnderlyingQuery().getQuery().getPartitioning();
		}

		@Override
		default INumaNodeSelector getNumaNodeSelector() {
			return getUnderlyingQuery().getQuery().getNumaNodeSelector();
		}
	}
}
