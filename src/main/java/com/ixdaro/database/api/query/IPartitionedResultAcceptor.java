package com.ixdaro.database.api.query;

import com.selsaren.store.query.ICursor;

/** Receives the cursors of a query, one per partition. */
public interface IPartitionedResultAcceptor extends IPartitionedGenericResultAcceptor<ICursor> {}
