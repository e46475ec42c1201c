package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.BiConsumer;

/**
 * A serializable bi-consumer, that may be kept in serialized objects such as columns and aggregations.
 *
 * @param <T> The type of the first argument
 * @param <U> The type of the second argument
 */
@FunctionalInterface
public interface SerializableBiConsumer<T, U> extends BiConsumer<T, U>, Serializable {

}
