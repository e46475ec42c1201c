package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

/**
 * Base class of the aggregations of a single source.
 *
 * @param <F> the type of the aggregation function
 */
public abstract class AAggregation<F extends IAggregationFunction> implements IAggregation {

	private static final long serialVersionUID = 60000L;

	/** The identifier of the source. */
	protected final String fieldName;

	/** The aggregation function. */
	protected final F aggregationFunction;

	/** The type of the source. */
	protected final int sourceType;

	/** The type of the aggregates. */
	protected final int aggregatedType;

	/**
	 * Constructor.
	 *
	 * @param fieldName the identifier of the source
	 * @param aggregationFunction the aggregation function
	 * @param sourceType the type of the source
	 * @param aggregatedType the type of the aggregates
	 */
	protected AAggregation(
			final String fieldName,
			final F aggregationFunction,
			final int sourceType,
			final int aggregatedType) {
		this.fieldName = fieldName;
		this.aggregationFunction = aggregationFunction;
		this.sourceType = sourceType;
		this.aggregatedType = aggregatedType;
	}

	@Override
	public F getAggregationFunction() {
		return this.aggregationFunction;
	}

	@Override
	public List<String> getSourceIdentifiers() {
		return Collections.singletonList(this.fieldName);
	}

	@Override
	public int[] getSourceTypes() {
		return new int[] {this.sourceType};
	}

	@Override
	public int getAggregatedDataType() {
		return this.aggregatedType;
	}

	/**
	 * A single-source aggregation binds the only source.
	 */
	@Override
	public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
		if (sources.length != 1) {
			throw new IllegalArgumentException(this + " aggregates a single source, but " + sources.length + " were given.");
		}
		return bindSource(sources[0], aggregates);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new GenericAggregationSerializer(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.fieldName + ", " + this.aggregationFunction + "]";
	}

}
