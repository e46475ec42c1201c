/*
 * Exposes what a streamed view needs to describe its output: result format, partitioning and NUMA
 * node selector.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

public interface IStreamedView {

	IQueryResultFormat getQueryResultFormat();

	IPartitioning getPartitioning();

	INumaNodeSelector getNumaNodeSelector();
}
