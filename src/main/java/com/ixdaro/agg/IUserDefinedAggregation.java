package com.ixdaro.agg;

import com.selsaren.agg.IMultiSourceAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.serialization.SerializableFunction;

/**
 * User-defined aggregation based on lambdas.
 * </p>
 * An instance can be retrieved from an {@link IUserDefinedAggregateFunction}.
 *
 * @see IUserDefinedAggregateFunction
 * @see #bindSources(IArrayReader[], IArrayWriter)
 * @see #bindAggregates(IArrayReader, IArrayWriter)
 */
public interface IUserDefinedAggregation extends IMultiSourceAggregation {

	/**
	 * @return an array containing types as returned by {@link IType#getType()} of all buffered
	 *         fields of the inner aggregate.
	 */
	int[] getBufferTypes();

	/**
	 * The terminate function is the lambda that will be called <b>any time</b> <code>getValue</code>
	 * is called on an aggregate. A careful implementation should manage to make I/O operations in
	 * this lambda only, without Java-side aggregate instantiation.
	 *
	 * @return the SerializableFunction that transforms the buffer into an aggregate value
	 */
	SerializableFunction<IArrayReader, ?> getTerminateFunction();
}
