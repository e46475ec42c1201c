package com.selsaren.agg.impl;

import com.selsaren.agg.IGenericAggregation;
import com.selsaren.agg.IGenericAggregationFunction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialized form of an {@link IGenericAggregation}: its function, source identifiers and source
 * types. The aggregation is created again by its function when read.
 */
public class GenericAggregationSerializer implements Externalizable {

	private static final long serialVersionUID = 60000L;

	/** The aggregation. */
	protected IGenericAggregation aggregation;

	/** Constructor for the deserialization. */
	public GenericAggregationSerializer() {}

	/**
	 * Constructor.
	 *
	 * @param aggregation the aggregation to serialize
	 */
	public GenericAggregationSerializer(final IGenericAggregation aggregation) {
		this.aggregation = aggregation;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(this.aggregation.getAggregationFunction());
		out.writeObject(new ArrayList<>(this.aggregation.getSourceIdentifiers()));
		out.writeObject(this.aggregation.getSourceTypes());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final IGenericAggregationFunction function = (IGenericAggregationFunction) in.readObject();
		final List<String> sourceIds = (List<String>) in.readObject();
		final int[] sourceTypes = (int[]) in.readObject();
		this.aggregation = function.createAggregation(sourceIds, sourceTypes);
	}

	/**
	 * @return the aggregation read
	 * @throws ObjectStreamException never
	 */
	protected Object readResolve() throws ObjectStreamException {
		return this.aggregation;
	}

}
