package com.syvirel.biz.pivot.postprocessing;

import com.ixdaro.fwk.IxdaRoException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.query.aggregates.IAdvancedAggregatesRetriever;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The interface for post processing plugin working on cellset locations as input.
 *
 */
public interface IPostProcessor extends IExtendedPluginValue {
	/** Separator between measures name in the dependency list */
	public static final String SEPARATOR = ",";
       /** Properties label to specify underlying measures */
	public static final String UNDERLYING_MEASURES = "underlyingMeasures";
	/** Property label for keys of continuous query handlers to be added */
	public static final String CONTINUOUS_QUERY_HANDLER_KEYS = "continuousQueryHandlerKeys";
	/**
	 * Property label that indicates if a {@link IPartitionedPostProcessor} is partitioned only
	 * on range levels.
	 */
	String IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY = "partitionedOnRangeLevels";

	/**
	 * Indicates from a set of properties whether the post-processor should be partitioned on range
	 * levels.
	 *
	 * <p>If the property is not set, the value defined in
	 * {@link IPartitionedPostProcessor#DEFAULT_PARTITIONING_ON_RANGE_LEVELS} is returned.
	 *
	 * @param props the properties to check
	 * @return <code>true</code> if the post-processor should only be partitioned on range levels,
	 *     <code>false</code> otherwise.
	 */
	static boolean isPartitionedOnRangeLevelsFromProperties(final Properties props) {
	  // props must not be null. An absent property gives the configured default. A present value
	  // is true only for "true" in any letter case. Any other text, including an empty string,
	  // gives false.
	  final String stringValue = props.getProperty(IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY);
	  return stringValue != null
	      ? Boolean.parseBoolean(stringValue)
	      : IPartitionedPostProcessor.DEFAULT_PARTITIONING_ON_RANGE_LEVELS;
	}

	/**
	   * Returns the name of the post-processor.
	   *
	   * @return post-processor name
	   */
	 String getName();

    /**
     * Initializes the post-processor with a set of properties.
     *
     * @param properties properties that define the post processor
     * @throws IxdaRoException if post-processor has not been correctly configured
     */
    void init(Properties properties) throws IxdaRoException;

    /**
     * @return the post processor properties
     */
    Properties getProperties();

    /**
     * Computes the post-processed measures for a given leaf location and underlyings.
     *
     * @param resultLocation location queried (potentially ignoring filter or referencing outside the cellSet)
     * @param retriever the layer underlyings aggregates are retrieved from
     * @throws IxdaRoException if post-processor could not be computed
     */
    void compute(       		
    		final ILocation resultLocation,
    		final IAdvancedAggregatesRetriever retriever) throws IxdaRoException;

    /**
     * @return the keys of the continuous query handlers
     */
    Set<String> getContinuousQueryHandlerKeys();

    /**
     * @return Prefetchers executed prior to post-processor computation
     */
    List<IPrefetcher<?>> getPrefetchers();

	/**
	 * @return the set of context value required for the calculation.
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * @return The output type of the post processor.
	 */
	int getOutputType();

        /**
         * Non-partitioned post-processors inherit this no-op. IPartitionedPostProcessor replaces
         * it with a version that throws, so partitioned ones must override it.
         */
        default void setPartitioningLevels(
            final ILocation queryLocation, final Collection<ILevelInfo> partitioningLevels) {
          // No-op default implementation to allow non-partitioned post-processors to implement the
          // interface.
        }

}
