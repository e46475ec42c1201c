/*
 * Mutable description of a pivot cube, with sensible defaults. It holds dimensions, the epoch
 * dimension, measures, executor and provider plugin definitions, shared contexts, an aggregates
 * cache and aggregation procedures. The constructor fills every part with a default, and several
 * setters swap a null argument for a default. `validate` checks the parts in a fixed order and
 * wraps runtime failures as `DescriptionException`. `clone` builds on a shallow copy and replaces
 * most nested parts with copies.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.copper.ICopperContext;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IActivePivotDescription}.
 * 
 */
public class ActivePivotDescription extends ResourceDescription implements IActivePivotDescription {

	/** Serial UID */
	private static final long serialVersionUID = 50700L;

	/**
	 * Default for automatic factless hierarchies. It is used at construction and whenever the
	 * setter receives null.
	 */
	protected static final boolean DEFAULT_AUTO_FACTLESS_HIERARCHIES = true;

	/** A {@link IAxisDimensionsDescription} */
	protected IAxisDimensionsDescription axisDimensions;

	/** The flag for automatic factless hierarchies {@link #isAutoFactlessHierarchies()} */
	protected Boolean autoFactlessHierarchies = DEFAULT_AUTO_FACTLESS_HIERARCHIES;

	protected IEpochDimensionDescription epochDimensionDescription;

	/** The {@link IMeasuresDescription} */
	protected IMeasuresDescription measuresDescription;

	/**
	 * Lambda callbacks to add custom calculations from the Copper API {@link #setCopperCalculations(Consumer)}
	 * {@link #getCopperCalculations()}.
	 */
	protected Consumer<ICopperContext> copperCalculations = null;

	/** The {@link IPluginDefinition} of the query executor */
	protected IPluginDefinition queryExecutor;

	/** The {@link IPluginDefinition} of the drillthrough executor */
	protected IPluginDefinition drillthroughExecutor;

	/** The {@link IAggregateProviderDefinition} when related to the {@link IMultiVersionGlobalAggregateProvider} */
	protected IAggregateProviderDefinition aggregateProvider;

	/** The {@link IPluginDefinition} of the continuous query engine */
	protected IPluginDefinition continuousQueryEngineDefinition;

	/** The {@link IContextValuesDescription} */
	protected IContextValuesDescription sharedContexts;

	protected IAggregatesCacheDescription aggregatesCacheDescription;

	/**
	 * Procedures that take charge of particular hierarchies. `validate` rejects a setup where two
	 * of them claim the same hierarchy.
	 */
	protected Collection<IAnalysisAggregationProcedureDescription> aggregationProcedures;

	/**
	 * Constructor.
	 */
	public ActivePivotDescription() {
		super();

		// Every part gets a default here. A freshly built description has no null part except
		// `copperCalculations`, so `validate` can pass without further setup.
		this.axisDimensions = new AxisDimensionsDescription();

		this.autoFactlessHierarchies = DEFAULT_AUTO_FACTLESS_HIERARCHIES;

		this.epochDimensionDescription = new EpochDimensionDescription(false, true);

		this.measuresDescription = new MeasuresDescription();

		// Plugin definitions are looked up by key through the registry; the query and drillthrough
		// executors both use the "BASE" key.
		this.queryExecutor = Registry.create(IPluginDefinition.class, "BASE");

		this.drillthroughExecutor = Registry.create(IPluginDefinition.class, "BASE");

		this.aggregateProvider =
				Registry.create(IAggregateProviderDefinition.class, "JUST_IN_TIME");

		this.continuousQueryEngineDefinition = Registry.create(IPluginDefinition.class, "SYNC");

		this.sharedContexts = new ContextValuesDescription();

		this.aggregatesCacheDescription = new AggregatesCacheDescription();

		this.aggregationProcedures = new ArrayList<>();
	}

	@Override
	public void addPostProcessorDescription(IPostProcessorDescription postProcessorDescription) {
		// Appends to the current measures description, so it requires a non-null measures
		// description.
		this.getMeasuresDescription().getPostProcessorsDescription().add(postProcessorDescription);
	}

	@Override
	public void setAxisDimensions(IAxisDimensionsDescription axisDimensions) {
		this.axisDimensions = axisDimensions;
	}

	@Override
	public IAxisDimensionsDescription getAxisDimensions() {
		return axisDimensions;
	}

	@Override
	public Boolean isAutoFactlessHierarchies() {
		return autoFactlessHierarchies;
	}

	@Override
	public void setAutoFactlessHierarchies(final Boolean enable) {
		// Null resets to the default rather than storing null, so the getter never returns null
		// after this call.
		this.autoFactlessHierarchies = (enable != null) ? enable : DEFAULT_AUTO_FACTLESS_HIERARCHIES;
	}

	@Override
	public IEpochDimensionDescription getEpochDimensionDescription() {
		return epochDimensionDescription;
	}

	@Override
	public void setEpochDimensionDescription(IEpochDimensionDescription desc) {
		this.epochDimensionDescription = desc;
	}

	@Override
	public IAggregateProviderDefinition getAggregateProvider() {
		return aggregateProvider;
	}

	@Override
	public void setAggregateProvider(IAggregateProviderDefinition aggregateProvider) {
		this.aggregateProvider = aggregateProvider;
	}

	@Override
	public IPluginDefinition getAggregatesContinuousQueryEngine() {
		return continuousQueryEngineDefinition;
	}

	@Override
	public void setAggregatesContinuousQueryEngine(IPluginDefinition continuousQueryEngineDefinition) {
		this.continuousQueryEngineDefinition = continuousQueryEngineDefinition;
	}

	@Override
	public IMeasuresDescription getMeasuresDescription() {
		return measuresDescription;
	}

	@Override
	public IContextValuesDescription getSharedContexts() {
		return sharedContexts;
	}

	@Override
	public void setSharedContexts(IContextValuesDescription sharedContexts) {
		// A null argument is ignored and the current contexts are kept. This keeps
		// `sharedContexts.validate()` in `validate` from failing on null.
		if (sharedContexts != null)
			this.sharedContexts = sharedContexts;
	}

	@Override
	public IPluginDefinition getQueryExecutor() {
		return queryExecutor;
	}

	@Override
	public void setQueryExecutor(IPluginDefinition qe) {
		this.queryExecutor = qe;
	}

	@Override
	public IPluginDefinition getDrillthroughExecutor() {
		return drillthroughExecutor;
	}

	@Override
	public void setDrillthroughExecutor(final IPluginDefinition drillthroughExecutor) {
		this.drillthroughExecutor = drillthroughExecutor;
	}

	@Override
	public void setMeasuresDescription(IMeasuresDescription measures) {
		this.measuresDescription = measures;
	}

	@Override
	public Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures() {
		return aggregationProcedures;
	}

	@Override
	public ActivePivotDescription setAggregationProcedures(final Collection<IAnalysisAggregationProcedureDescription> aggregationProcedures) {
		// Null becomes an empty immutable list. After that, adding through
		// `getAggregationProcedures()` throws until a real collection is set.
		this.aggregationProcedures = Objects.requireNonNullElse(aggregationProcedures, Collections.emptyList());
		return this;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Parameter 0 is the optional database resolver. Checks that need it are skipped when it
		// is null.
		final var databaseResolver = (IDatabaseSchemaEntityResolver) getValidationParameter(parameters, 0);

		if (axisDimensions == null) {
			throw new DescriptionException(IAxisDimensionsDescription.class.getSimpleName() + " must not be null.");
		}
		axisDimensions.validate();

		if (epochDimensionDescription == null) {
			throw new DescriptionException(IEpochDimensionDescription.class.getSimpleName() + " must not be null.");
		}
		try {
			// Runtime failures from nested validation are wrapped in a `DescriptionException` that
			// keeps the cause. Callers therefore deal with only one exception type.
			this.epochDimensionDescription.validate();
		} catch (IxdaRoRuntimeException e) {
			throw new DescriptionException(
					IEpochDimensionDescription.class.getSimpleName() + " is not valid.",
					e);
		}

		if (measuresDescription == null) {
			throw new DescriptionException(IMeasuresDescription.class.getSimpleName() + " must not be null.");
		}
		measuresDescription.validate();

		if (aggregateProvider == null) {
			throw new DescriptionException(IAggregateProviderDefinition.class.getSimpleName() + " must not be null.");
		}
		try {
			// The provider is checked against the aggregate provider interface and the measure
			// values. This is why measures are validated first.
			aggregateProvider.validate(IMultiVersionGlobalAggregateProvider.class, getMeasuresDescription().getValues());
		} catch (IxdaRoRuntimeException e) {
			throw new DescriptionException("The aggregate provider is not valid.", e);
		}
		// The resolver is needed to check for an external table. A provider whose plugin key is in
		// `PROVIDERS_WITH_CACHED_DATA` is rejected when an external table exists, since it would
		// copy the database data into memory.
		if (databaseResolver != null) {
			final var hasExternalTable = databaseResolver.hasExternalTable();
			final var isAggregateProviderCachingDataInMemory = ActivePivotSchemaBuilder.PROVIDERS_WITH_CACHED_DATA.contains(
					this.aggregateProvider.getPluginKey()
			);
			if (hasExternalTable && isAggregateProviderCachingDataInMemory) {
				throw new DescriptionException("With an external database, you must use #jit() as full aggregate provider. Using an in-memory cache (#bitmap() and #leaf()) would lead to a deduplication of the database data in memory");
			}
		}

		try {
			// Unlike the other parts, this field is not null-checked first.
			continuousQueryEngineDefinition.validate(IAggregatesContinuousQueryEngine.class);
		} catch (IxdaRoRuntimeException e) {
			throw new DescriptionException("The continuous query engine is not valid.", e);
		}

		try {
			// `IllegalArgumentException` is also wrapped here, so failures raised by individual
			// procedure checks are reported the same way.
			validateAggregationProcedures(getAxisDimensions(), databaseResolver);
		} catch (IxdaRoRuntimeException | IllegalArgumentException e) {
			throw new DescriptionException("The aggregation procedures are not valid.", e);
		}

		try {
			sharedContexts.validate();
		} catch (IxdaRoRuntimeException e) {
			throw new DescriptionException("The shared context is not valid.", e);
		}
	}

	protected void validateAggregationProcedures(
			final IAxisDimensionsDescription dimensionDescription,
			final IDatabaseSchemaEntityResolver databaseResolver) throws IxdaRoRuntimeException {
		// Maps each hierarchy name to the procedures that claim it, to detect overlap after every
		// procedure has been validated.
		final Map<String, Collection<IAnalysisAggregationProcedureDescription>> handling = new HashMap<>();

		for (final var value : this.aggregationProcedures) {
			value.validate(dimensionDescription, databaseResolver);
			for (final String hierarchy : value.getHandledHierarchies()) {
				// Example: P1 handles [A, B] and P2 handles [B]. This builds A -> [P1] and B ->
				// [P1, P2].
				handling.computeIfAbsent(hierarchy, h -> new ArrayList<>()).add(value);
			}
		}

		// Keeps only hierarchies with at least two claimants. In the example, A is dropped and B
		// remains.
		handling.entrySet().removeIf(entry -> entry.getValue().size() <= 1);

		if (!handling.isEmpty()) {
			final var message = new StringBuilder("Some hierarchies are handled by more than one procedure:");
			// Each remaining hierarchy goes on its own line with its procedures. In the example
			// the message ends with "B -> [P1, P2]".
			handling.forEach((hierarchy, c) -> message.append("\n").append(hierarchy).append(" -> ").append(c));
			throw new DescriptionException(message.toString());
		}
	}

	@Override
	public void setAggregatesCacheDescription(IAggregatesCacheDescription aggregateCache) {
		// Null is replaced by a new default cache description, so the field never holds null after
		// this call.
		this.aggregatesCacheDescription = aggregateCache != null ? aggregateCache : new AggregatesCacheDescription();
	}

	@Override
	public IAggregatesCacheDescription getAggregatesCacheDescription() {
		return aggregatesCacheDescription;
	}

	@Override
	public Consumer<ICopperContext> getCopperCalculations() {
		return copperCalculations;
	}

	@Override
	public void setCopperCalculations(Consumer<ICopperContext> calculations) {
		this.copperCalculations = calculations;
	}

	@Override
	public int hashCode() {
		// Folds ten fields with multiplier 31, counting a null field as 0. Every field used here
		// is also compared in `equals`, so equal objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aggregateProvider == null) ? 0 : aggregateProvider.hashCode());
		result =
				prime * result + ((aggregatesCacheDescription == null) ? 0 : aggregatesCacheDescription.hashCode());
		result = prime * result + ((autoFactlessHierarchies == null) ? 0 : autoFactlessHierarchies.hashCode());
		result = prime * result + ((axisDimensions == null) ? 0 : axisDimensions.hashCode());
		result = prime * result
				+ ((continuousQueryEngineDefinition == null) ? 0 : continuousQueryEngineDefinition.hashCode());
		result = prime * result + ((drillthroughExecutor == null) ? 0 : drillthroughExecutor.hashCode());
		result = prime * result
				+ ((epochDimensionDescription == null) ? 0 : epochDimensionDescription.hashCode());
		result = prime * result + ((measuresDescription == null) ? 0 : measuresDescription.hashCode());
		result = prime * result + ((queryExecutor == null) ? 0 : queryExecutor.hashCode());
		result = prime * result + ((sharedContexts == null) ? 0 : sharedContexts.hashCode());
		return result;
	}

	@Override
	public IActivePivotDescription clone() {

		try {

			// `super.clone()` gives a shallow copy. The steps below replace nested parts with
			// copies so that changing the clone does not change the original.
			final IActivePivotDescription clone = (IActivePivotDescription) super.clone();

			clone.setAggregateProvider(aggregateProvider.clone());

			final List<IAxisDimensionDescription> dimensions = new ArrayList<>();
			// Each dimension is cloned separately and wrapped in a new container. The clone
			// therefore shares neither the list nor its elements.
			for (final IAxisDimensionDescription dimension : axisDimensions.getValues()) {
				dimensions.add(dimension.clone());
			}
			clone.setAxisDimensions(new AxisDimensionsDescription(dimensions));

			clone.setEpochDimensionDescription(this.epochDimensionDescription.clone());

			clone.setMeasuresDescription(this.measuresDescription.clone());

			final List<IContextValue> contexts = new ArrayList<>();
			for (final IContextValue sharedContext : sharedContexts.getValues()) {
				contexts.add(sharedContext.clone());
			}
			clone.setSharedContexts(new ContextValuesDescription(contexts));

			// The cache description is passed on as the same instance, so the original and the
			// clone share it. The query executor, drillthrough executor, continuous query engine
			// and copper callbacks also stay shared from the shallow copy.
			clone.setAggregatesCacheDescription(aggregatesCacheDescription);

			clone.setAggregationProcedures(this.aggregationProcedures.stream()
					.map(IAnalysisAggregationProcedureDescription::clone)
					.collect(Collectors.toCollection(ArrayList::new)));

			return clone;

		} catch (final CloneNotSupportedException e) {
			// If the superclass refuses to clone, this method returns null instead of throwing.
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so a subclass instance never equals an instance
		// of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ActivePivotDescription other = (ActivePivotDescription) obj;
		if (aggregateProvider == null) {
			if (other.aggregateProvider != null) {
				return false;
			}
		} else if (!aggregateProvider.equals(other.aggregateProvider)) {
			return false;
		}
		if (aggregatesCacheDescription == null) {
			if (other.aggregatesCacheDescription != null) {
				return false;
			}
		} else if (!aggregatesCacheDescription.equals(other.aggregatesCacheDescription)) {
			return false;
		}
		if (autoFactlessHierarchies == null) {
			if (other.autoFactlessHierarchies != null) {
				return false;
			}
		} else if (!autoFactlessHierarchies.equals(other.autoFactlessHierarchies)) {
			return false;
		}
		if (axisDimensions == null) {
			if (other.axisDimensions != null) {
				return false;
			}
		} else if (!axisDimensions.equals(other.axisDimensions)) {
			return false;
		}
		if (continuousQueryEngineDefinition == null) {
			if (other.continuousQueryEngineDefinition != null) {
				return false;
			}
		} else if (!continuousQueryEngineDefinition.equals(other.continuousQueryEngineDefinition)) {
			return false;
		}
		if (drillthroughExecutor == null) {
			if (other.drillthroughExecutor != null) {
				return false;
			}
		} else if (!drillthroughExecutor.equals(other.drillthroughExecutor)) {
			return false;
		}
		if (epochDimensionDescription == null) {
			if (other.epochDimensionDescription != null) {
				return false;
			}
		} else if (!epochDimensionDescription.equals(other.epochDimensionDescription)) {
			return false;
		}
		if (measuresDescription == null) {
			if (other.measuresDescription != null) {
				return false;
			}
		} else if (!measuresDescription.equals(other.measuresDescription)) {
			return false;
		}
		// Copper callbacks are compared with their own `equals`. Two distinct lambda instances are
		// unequal unless that method says otherwise.
		if (copperCalculations == null) {
			if (other.copperCalculations != null) {
				return false;
			}
		} else if (!copperCalculations.equals(other.copperCalculations)) {
			return false;
		}
		if (queryExecutor == null) {
			if (other.queryExecutor != null) {
				return false;
			}
		} else if (!queryExecutor.equals(other.queryExecutor)) {
			return false;
		}
		if (sharedContexts == null) {
			if (other.sharedContexts != null) {
				return false;
			}
		} else if (!sharedContexts.equals(other.sharedContexts)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Reports only the number of dimensions and measures.
		return this.getClass().getSimpleName() + " [dimensions=(" + axisDimensions.getValues().size()
				+ ")" + ", , measures=(" + measuresDescription.getValues().size() + ")" + "}";

	}

}
