package com.selsaren.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.util.impl.SerializationUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialization mechanics for user-defined aggregations.
 * <p>
 * Serializes an {@link IUserDefinedAggregation} as its function, source identifiers and source types.
 */
public class UdafAggregationSerializer extends GenericAggregationSerializer {

	/**
	 * Constructor needed on deserialization.
	 */
	public UdafAggregationSerializer() {
		super();
	}

	/**
	 * Constructor.
	 * @param aggregation the aggregation to serialize.
	 */
	public UdafAggregationSerializer(IUserDefinedAggregation aggregation) {
		super(aggregation);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The order is function, source identifiers, then source types. readExternal reads in
		// exactly this order, so the two methods must change together.
		out.writeObject(this.aggregation.getAggregationFunction());
		SerializationUtil.writeExternalCollection(out, this.aggregation.getSourceIdentifiers());
		out.writeObject(this.aggregation.getSourceTypes());
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final IGenericAggregationFunction aggFunction = (IGenericAggregationFunction) in.readObject();
		final List<String> sourceIds = SerializationUtil.readExternalCollection(in, new ArrayList<>());
		final int[] sourceTypes = (int[]) in.readObject();
		// The aggregation is rebuilt by its function from the identifiers and types. It is not
		// read back as an object.
		this.aggregation = aggFunction.createAggregation(sourceIds, sourceTypes);
	}
}
