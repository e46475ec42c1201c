/*
 * Defines how channels are made that carry messages from a topic into a named store. It also
 * exposes the datastore, its schema and transactional writer, and lets callers register calculated
 * columns for each topic and store pair.
 */
package com.selsaren.source;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.transaction.ITransactionalWriter;

import java.util.List;

public interface IStoreMessageChannelFactory<InputT, OutputT> {

    IStoreMessageChannel<InputT, OutputT> createChannel(String topic, String store);

    /**
     * Variant that takes the publisher used for tuples instead of a default one.
     */
    IStoreMessageChannel<InputT, OutputT> createChannel(String topic, String store, ITuplePublisher<InputT> publisher);

    ITransactionalWriter getTransactionalWriter();

    IDatastoreSchemaMetadata getSchemaMetadata();

    IDatastore getDatastore();

    void setCalculatedColumns(String topic, String store, List<IColumnCalculator<OutputT>> calculatedColumns);

}
