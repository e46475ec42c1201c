package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.impl.UdafAggregationSerializer;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ChunkComposite;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

/**
 * Abstract class implementing the {@link IUserDefinedAggregation} interface.
 *
 */
public abstract class AUserDefinedAggregation implements IUserDefinedAggregation {

	/** Auto increment numbers used to generate aggregation function keys */
	protected static final IntSupplier ID_GENERATOR;
	static {
		// One counter is shared by every generateFunction call in the JVM; incrementAndGet is
		// atomic, so concurrent calls never get the same number, and the first id is 1.
		final AtomicInteger integer = new AtomicInteger();
		ID_GENERATOR = () -> integer.incrementAndGet();
	}

	/** The aggregation function. */
	protected final IUserDefinedAggregateFunction aggFun;

	/** The type of the aggregated data, see {@link Types}. */
	protected final int aggregatedType;

	/** Value types of the aggregate buffer entries, see {@link Types}. */
	protected final int[] bufferTypes;

	/**
	 * Unique identifier of the fields used to extract the aggregate values from the source chunk.
	 */
	protected final transient List<String> fieldNames;

	/** Value types of the source field. */
	protected final int[] sourceTypes;

	/**
	 * Function used to terminate the aggregation computed by this aggregation function.
	 * <p>
	 * The argument of the {@link SerializableFunction#apply} call will be the reader for the aggregate buffer.
	 * <p>
	 * When implemented by a method reference, must be implemented by a serializable one.
	 */
	protected final SerializableFunction<IArrayReader, ?> terminateFunction;

	/**
	 * Constructor.
	 *
	 * @param fieldNames The UD fields.
	 * @param sourceTypes The UD field types.
	 * @param aggFun The aggregate function.
	 * @param bufferTypes The value types for each entry of the aggregate buffer.
	 * @param terminateFunction The function to call to terminate the aggregation.
	 * @param aggregatedType The type of the aggregate.
	 */
	protected AUserDefinedAggregation(
			final List<String> fieldNames,
			final int[] sourceTypes,
			final IUserDefinedAggregateFunction aggFun,
			final int[] bufferTypes,
			final SerializableFunction<IArrayReader, ?> terminateFunction,
			final int aggregatedType) {
		// The list and arrays are stored as passed, not copied, and the getters return these same
		// instances. Mutating them afterwards changes this aggregation, its equality and its hash.
		this.fieldNames = fieldNames;
		this.sourceTypes = sourceTypes;
		this.aggFun = aggFun;
		this.bufferTypes = bufferTypes;
		this.terminateFunction = terminateFunction;
		this.aggregatedType = aggregatedType;
	}

	@Override
	public SerializableFunction<IArrayReader, ?> getTerminateFunction() {
		return this.terminateFunction;
	}

	@Override
	public List<String> getSourceIdentifiers() {
		return this.fieldNames;
	}

	@Override
	public IUserDefinedAggregateFunction getAggregationFunction() {
		return this.aggFun;
	}

	@Override
	public int[] getBufferTypes() {
		return this.bufferTypes;
	}

	@Override
	public int[] getSourceTypes() {
		return this.sourceTypes;
	}

	@Override
	public int getAggregatedDataType() {
		return this.aggregatedType;
	}

	@Override
	public IChunkFactory<?> createChunkFactory(
			final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		// Each chunk is a composite with one column per entry of bufferTypes, so the aggregate
		// buffer layout is exactly bufferTypes.
		return new ChunkFactory<>(
				isTransient,
				allocationSettings,
				(allocator, settings, chunkSize) -> new ChunkComposite(
						this.bufferTypes,
						chunkSize,
						isTransient));
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Serialization goes through UdafAggregationSerializer instead of this object; fieldNames
		// is transient and is not written by default serialization.
		return new UdafAggregationSerializer(this);
	}

	/**
	 * Generate an user-defined aggregate function.
	 *
	 * @param contributor   Function called to contribute a source value.
	 * @param merger        Function called to merge two aggregate buffers.
	 * @param terminator    Function called to terminate the aggregation.
	 * @param bufferTypes   Types of the aggregate buffer.
	 * @param aggregatedType Type of the agg values.
	 * @param pluginKey     key of the new plugin instance.
	 * @return The user-defined function instance
	 */
	public static IUserDefinedAggregateFunction generateFunction(
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int[] bufferTypes,
			final int aggregatedType,
			final String pluginKey) {
		// A null pluginKey gets a generated key, e.g. "UserDefinedAggregationFunction#1" on the
		// first call. A given key is used as is, with no check against other functions' keys.
		final String key = null != pluginKey ? pluginKey : "UserDefinedAggregationFunction#" + ID_GENERATOR.getAsInt();
		// A single array entry in bufferTypes is enough to pick the vector variant; all-scalar
		// buffers get the plain one.
		if (IntStream.of(bufferTypes).anyMatch(Types::isArray)) {
			return new SerializableUserDefinedVectorAggregateFunction(
					key,
					bufferTypes,
					contributor,
					merger,
					terminator,
					aggregatedType);
		} else {
			return new SerializableUserDefinedAggregateFunction(
					key,
					bufferTypes,
					contributor,
					merger,
					terminator,
					aggregatedType);
		}
	}

	/**
	 * Generate an user-defined aggregate function.
	 *
	 * @param contributor   Function called to contribute a source value.
	 * @param merger        Function called to merge two aggregate buffers.
	 * @param decontributor Function called to remove a source value.
	 * @param terminator    Function called to terminate the aggregation.
	 * @param bufferTypes   Types of the aggregate buffer.
	 * @param aggregatedType    Type of the aggregated values.
	 * @param pluginKey     The key for the new UDF instance.
	 * @return The user-defined function instance
	 */
	public static IUserDefinedAggregateFunction generateFunctionWithRemovalSupport(
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int[] bufferTypes,
			final int aggregatedType,
			final String pluginKey) {
		// Same key and variant selection as generateFunction, with the decontributor passed on for
		// removals.
		final String key = null != pluginKey ? pluginKey : "UserDefinedAggregationFunction#" + ID_GENERATOR.getAsInt();
		if (IntStream.of(bufferTypes).anyMatch(Types::isArray)) {
			return new SerializableUserDefinedVectorAggregateFunctionWithRemoval(
					key,
					bufferTypes,
					contributor,
					merger,
					decontributor,
					terminator,
					aggregatedType);
		} else {
			return new SerializableUserDefinedAggregateFunctionWithRemoval(
					key,
					bufferTypes,
					contributor,
					merger,
					decontributor,
					terminator,
					aggregatedType);
		}
	}

	@Override
	public String toString() {
		// Arrays.toString prints the array contents rather than the array identity.
		return "AUserDefinedAggregation ["
				+ "fieldNames=" + this.fieldNames
				+ ", aggFun=" + this.aggFun
				+ ", aggregatedType=" + this.aggregatedType
				+ ", bufferTypes=" + Arrays.toString(this.bufferTypes)
				+ ", sourceTypes=" + Arrays.toString(this.sourceTypes)
				+ ", terminateFunction=" + this.terminateFunction
				+ "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final AUserDefinedAggregation that = (AUserDefinedAggregation) o;
		// Only the exact same concrete class can be equal; the arrays are compared by content.
		return aggregatedType == that.aggregatedType &&
				fieldNames.equals(that.fieldNames) &&
				aggFun.equals(that.aggFun) &&
				Arrays.equals(bufferTypes, that.bufferTypes) &&
				Arrays.equals(sourceTypes, that.sourceTypes);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// int[] fields are hashed separately with Arrays.hashCode because Objects.hash would use
		// their identity hash.
		result = prime * result
				+ Objects.hash(fieldNames, aggFun, aggregatedType);
		result = prime * result + Arrays.hashCode(bufferTypes);
		result = prime * result + Arrays.hashCode(sourceTypes);
		return result;
	}
}
