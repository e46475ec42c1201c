package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.List;

/**
 * Base class of the aggregation functions of a single source. The function is registered under its
 * plugin key, which is also its {@link #name}.
 */
public abstract class AAggregationFunction extends PluginValue implements IAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** The name of the function, its plugin key. */
	protected final String name;

	/**
	 * Constructor.
	 *
	 * @param name the name of the function, its plugin key
	 */
	protected AAggregationFunction(final String name) {
		this.name = name;
	}

	/**
	 * @param sourceType the type of the source
	 * @return the type of the aggregates of the source
	 */
	protected abstract int getAggregatedType(int sourceType);

	@Override
	public int getAggregatedType(final int[] sourceTypes) {
		checkSingleSource(sourceTypes.length);
		return getAggregatedType(sourceTypes[0]);
	}

	@Override
	public IAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		checkSingleSource(sourceIdentifiers.size());
		checkSingleSource(sourceTypes.length);
		return createAggregation(sourceIdentifiers.get(0), sourceTypes[0]);
	}

	/**
	 * @param sourceCount the number of sources given to the function
	 * @throws IllegalArgumentException if it is not one
	 */
	protected void checkSingleSource(final int sourceCount) {
		if (sourceCount != 1) {
			throw new IllegalArgumentException(
					"The aggregation function " + this.name + " aggregates a single source, but " + sourceCount + " were given.");
		}
	}

	/**
	 * @param sourceType the unsupported type
	 * @return the exception telling that the function does not support the type
	 */
	protected IxdaRoRuntimeException unsupportedSourceType(final int sourceType) {
		return new IxdaRoRuntimeException("The aggregation function " + this.name
				+ " does not support the source type " + ExtendedContentType.fromType(sourceType)
				+ " (" + sourceType + ").");
	}

	/**
	 * The bindings of the single-source functions remove contributions with
	 * {@link com.selsaren.agg.IAggregationBinding#disaggregate(int, int)}: the function itself is
	 * returned.
	 */
	@Override
	public IAggregationFunction withRemovalSupport() {
		return this;
	}

	@Override
	public String description() {
		return this.name + " aggregation function";
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == getClass() && ((AAggregationFunction) obj).name.equals(this.name);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + this.name.hashCode();
	}

}
