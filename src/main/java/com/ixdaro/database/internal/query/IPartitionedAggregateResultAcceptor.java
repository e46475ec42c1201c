package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;

/**
 * Aggregation result acceptor allowing to process partitions individually.
 */
public interface IPartitionedAggregateResultAcceptor
    extends IPartitionedGenericResultAcceptor<IAggregateQueryResult> {}
