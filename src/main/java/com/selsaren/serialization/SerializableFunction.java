package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Function;

/**
 * A serializable function, that may be kept in serialized objects such as columns and aggregations.
 *
 * @param <T> The type of the argument
 * @param <R> The type of the result
 */
@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {

}
