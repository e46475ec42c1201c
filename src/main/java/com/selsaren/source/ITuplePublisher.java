package com.selsaren.source;

import java.util.Collection;
import java.util.List;

/**
 *
 * Interface that defines a tuple publisher. A tuple publisher can publish tuples to one or several datastores (stores).
 *
 * @param <I> Message identifier type
 */
public interface ITuplePublisher<I> {

    /**
     * Publishes one or several tuples
     *
     * @param source message that contains the tuples
     * @param tuples tuples to publish
     */
    void publish(IStoreMessage<? extends I, ?> source, List<Object[]> tuples);

    /**
     * @return the name of the stores that are targeted by this tuple publisher
     */
    Collection<String> getTargetStores();

}
