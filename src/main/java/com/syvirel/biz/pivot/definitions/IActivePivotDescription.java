package com.syvirel.biz.pivot.definitions;

import com.ixdaro.copper.ICopperContext;
import com.syvirel.fwk.IClone;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * <p>
 * This interface allows to describe an {@link IActivePivot}.<br>
 * All description must implement this interface, it must have all the information needed to
 * create an {@link IActivePivot}.
 * The methods provided are mainly the configuration settings of the Cube and the {@link IActivePivot}.
 * </p>
 */
public interface IActivePivotDescription extends IDescription, IClone<IActivePivotDescription> {

	/** Default aggregated provider. */
	String DEFAULT_AGGREGATE_PROVIDER = "JUST_IN_TIME";

	/**
	 * @return the description of the dimensions of the axes.
	 */
	IAxisDimensionsDescription getAxisDimensions();

	/**
	 * @param axisDimensions
	 *            the description of the axis dimension to set.
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void setAxisDimensions(IAxisDimensionsDescription axisDimensions) throws DescriptionException;

	/**
	 * @return if the generation of factless hierarchies should be enabled
	 */
	Boolean isAutoFactlessHierarchies();

	/**
	 * @param autoFactlessHierarchies
	 *            sets if should the generation of factless hierarchies
	 */
	void setAutoFactlessHierarchies(Boolean autoFactlessHierarchies);

	/**
	 * @return the description of the epoch dimension.
	 */
	IEpochDimensionDescription getEpochDimensionDescription();

	/**
	 * @param epochDimensionDescription
	 *            the description of the epoch dimension to set
	 */
	void setEpochDimensionDescription(IEpochDimensionDescription epochDimensionDescription);

	/**
	 * @return the description of the measures.
	 */
	IMeasuresDescription getMeasuresDescription();

	/**
	 * @param measures
	 *            the description of the measures to set.
	 */
	void setMeasuresDescription(IMeasuresDescription measures);

	/**
	 * Set the aggregator storage description which provides information about the storage of aggregates.
	 * @param aggregationStorage
	 *        the AggregationStorageDescription to set
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void setAggregateProvider(IAggregateProviderDefinition aggregationStorage) throws DescriptionException;

	/**
	 * @return the description of the strategy chosen for storing and retrieving the values of the cube cells.
	 */
	IAggregateProviderDefinition getAggregateProvider();

	/**
	 * Set the aggregates Continuous Query Engine plugin definition.
	 *
	 * @param aggregatesCQEDefinition the aggregates Continuous Query Engine plugin definition
	 */
	void setAggregatesContinuousQueryEngine(final IPluginDefinition aggregatesCQEDefinition);

	/**
	 * Get the aggregates Continuous Query Engine plugin definition.
	 *
	 * @return aggregatesCQEDefinition
	 */
	IPluginDefinition getAggregatesContinuousQueryEngine();

	/**
	 * @param contextValues
	 *            the description of the shared contexts values
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void setSharedContexts(IContextValuesDescription contextValues) throws DescriptionException;

	/**
	 * @return the {@link IContextValuesDescription} of the {@link IActivePivotDescription}
	 */
	IContextValuesDescription getSharedContexts();

	/**
	 * @param aggregatesCacheDescription
	 *            the aggregates cache description to set
	 */
	void setAggregatesCacheDescription(IAggregatesCacheDescription aggregatesCacheDescription);

	/**
	 * @return the aggregates cache description
	 */
	IAggregatesCacheDescription getAggregatesCacheDescription();

	/**
	 * Get the description of the {@code Query} executor plugin definition.
	 * <p>
	 * If the property is not present, the default query executor will be instantiated.
	 * </p>
	 * @return the queryExecutor
	 */
	IPluginDefinition getQueryExecutor();

	/**
	 * @param queryExecutor
	 *             the queryExecutor to set
	 */
	void setQueryExecutor(IPluginDefinition queryExecutor);

	/**
	 * Get the description of the drillthrough executor plugin definition.
	 *
	 * @return the drillthroughExecutor
	 */
	IPluginDefinition getDrillthroughExecutor();

	/**
	 * @param drillthroughExecutor
	 *             the drillthroughExecutor to set
	 */
	void setDrillthroughExecutor(IPluginDefinition drillthroughExecutor);

	/**
	 * @param postProcessorDescription
	 *            the description of the post-processor to add
	 */
	void addPostProcessorDescription(final IPostProcessorDescription postProcessorDescription);

	/**
	 * @return the descriptions of the aggregation procedures
	 */
	Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures();

	/**
	 * @param procedures the descriptions of the aggregation procedures to set
	 * @return this
	 */
	IActivePivotDescription setAggregationProcedures(Collection<IAnalysisAggregationProcedureDescription> procedures);

	/**
	 * Get the copper calculations to apply to the manager built.
	 *
	 * @return The copper calculations to apply.
	 */
	Consumer<ICopperContext> getCopperCalculations();

	/**
	 * Set the copper calculations to apply to the manager built.
	 *
	 * @param calculations The copper calculations to apply.
	 */
	void setCopperCalculations(Consumer<ICopperContext> calculations);
}
