package com.selsaren.agg;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.IChunkFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

/**
 * The aggregation of given sources by an {@link IGenericAggregationFunction}: it creates the chunks
 * of the aggregates and binds them to the data to aggregate.
 */
public interface IGenericAggregation extends Serializable {

	/**
	 * @return the function of the aggregation
	 */
	IGenericAggregationFunction getAggregationFunction();

	/**
	 * @return the identifiers of the sources
	 */
	List<String> getSourceIdentifiers();

	/**
	 * @return the types of the sources
	 */
	int[] getSourceTypes();

	/**
	 * @return the type of the aggregates
	 */
	int getAggregatedDataType();

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the settings of the allocation of the chunks
	 * @return the factory of the chunks of the aggregates
	 */
	IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings);

	/**
	 * Binds sources to aggregates, to contribute the sources to them.
	 *
	 * @param sources the sources, in the order of the source identifiers
	 * @param aggregates the aggregates
	 * @return the binding
	 */
	IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates);

	/**
	 * Binds aggregates to aggregates, to merge them.
	 *
	 * @param source the aggregates to merge
	 * @param aggregates the aggregates to merge into
	 * @return the binding
	 */
	IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates);

	/**
	 * @return the object serialized in place of this aggregation
	 * @throws ObjectStreamException if it cannot be created
	 */
	Object writeReplace() throws ObjectStreamException;

}
