package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * A serializable consumer, that may be kept in serialized objects such as columns and aggregations.
 *
 * @param <T> The type of the argument
 */
@FunctionalInterface
public interface SerializableConsumer<T> extends Consumer<T>, Serializable {

}
