/*
 * A staged builder for the data-node cluster definition of a cube, started from
 * ParentReferenceDataCubeDescriptionBuilder with null ids and two empty lists. Cluster id,
 * messenger, application id, unique identifier and properties are set by building a new instance,
 * with the id, messenger and properties kept in a BaseClusterDescriptionBuilder delegate. The
 * concealment steps instead add to the hierarchy and measure lists and return this. The many
 * interfaces let the same object stand for every stage, and each method's return type fixes which
 * step may follow. end() assembles the definition and hands a result consumer to the parent cube
 * builder.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.impl.DataClusterDefinition;

import java.util.Collection;
import java.util.List;

public class DelegatingDataClusterDefinitionBuilder implements
  IClusterDefinitionBuilder.IDataClusterDescriptionBuilder,
  IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithId,
  IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithIdAndMessengerDefinition,
  IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder,
  IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder,
  IClusterDefinitionBuilder.ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder,
  IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder
{
	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
	protected final BaseClusterDescriptionBuilder delegate;
	protected final String applicationId;
	protected final List<String> concealedHierarchies;
	protected final List<String> concealedMeasures;
	protected final String cubeId;

	public DelegatingDataClusterDefinitionBuilder(
	  final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
	  final BaseClusterDescriptionBuilder delegate,
	  final String applicationId,
	  final String cubeId,
	  final List<String> concealedHierarchies,
	  final List<String> concealedMeasures
	) {
		this.parent = parent;
		this.delegate = delegate;
		this.applicationId = applicationId;
		this.cubeId = cubeId;
		this.concealedHierarchies = concealedHierarchies;
		this.concealedMeasures = concealedMeasures;
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithId withClusterId(final String newClusterId) {
		return new DelegatingDataClusterDefinitionBuilder(
		  parent,
		  delegate.withClusterId(newClusterId),
		  applicationId,
		  cubeId,
		  concealedHierarchies,
		  concealedMeasures
		);
	}

	@Override
	public IClusterDefinitionBuilder.IMessengerDescriptionBuilder<IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition() {
		return new ResultConsumerMessengerDefinitionBuilder<>(
		  d -> new DelegatingDataClusterDefinitionBuilder(
			parent,
			delegate.withMessengerDefinition(d),
			applicationId,
			cubeId,
			concealedHierarchies,
			concealedMeasures
		  )
		);
	}

	/**
	 * Returns the stage that chooses concealed hierarchies, so the application id must be given
	 * before any concealment step.
	 */
	@Override
	public IClusterDefinitionBuilder.ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder withApplicationId(final String newApplicationId) {
		return new DelegatingDataClusterDefinitionBuilder(
		  parent,
		  delegate,
		  newApplicationId,
		  cubeId,
		  concealedHierarchies,
		  concealedMeasures
		);
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithIdAndMessengerDefinition withUniqueIdentifierInCluster(final String newCubeId) {
		return new DelegatingDataClusterDefinitionBuilder(parent,
		  delegate,
		  applicationId,
		  newCubeId,
		  concealedHierarchies,
		  concealedMeasures
		);
	}

	@Override
	public IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder withProperty(final String key, final String value) {
		return new DelegatingDataClusterDefinitionBuilder(
		  parent,
		  delegate.withProperty(key, value),
		  applicationId,
		  cubeId,
		  concealedHierarchies,
		  concealedMeasures
		);
	}

	/**
	 * Keeps the hierarchy list as it is and returns this; only the returned type changes, moving
	 * the chain on to the measure stage.
	 */
	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder withAllHierarchies() {
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder withConcealedHierarchies(Collection<String> concealedHierarchies) {
		// The parameter shadows the field, so the explicit this. is what targets the builder's
		// list; that list is the same object every copy made by the with-methods was given.
		this.concealedHierarchies.addAll(concealedHierarchies);
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchies() {
		// Returns this under the per-hierarchy type, so the chain can go on to call
		// withConcealedHierarchy repeatedly.
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchy(String dimensionName, String hierarchyName) {
		// Stores the hierarchy as "hierarchy@dimension"; for example withConcealedHierarchy("Geo",
		// "City") adds "City@Geo".
		String hierarchyCoordinate = hierarchyName + "@" + dimensionName;
		this.concealedHierarchies.add(hierarchyCoordinate);
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder endHierarchyListing() {
		// Closes the per-hierarchy listing; nothing is copied, the returned type only moves the
		// chain on to measures.
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder withAllMeasures() {
		// Leaves the measure list as it is; only the returned type changes, to the stage that can
		// build.
		return this;
	}

	@Override
	public IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder withConcealedMeasures(Collection<String> concealedMeasures) {
		this.concealedMeasures.addAll(concealedMeasures);
		return this;
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> end() {
		// A cluster definition needs a cube id, so when withUniqueIdentifierInCluster was never
		// called a fixed placeholder id is used.
		final String nonNullcubeId = this.cubeId == null ? "_NOT_EXPOSED_CUBE_" : this.cubeId;
		final IDataClusterDefinition clusterDefinition = new DataClusterDefinition(
		  nonNullcubeId,
		  delegate.clusterId,
		  applicationId,
		  delegate.properties.toProperties()
		);
		// The messenger and the concealed lists are set after construction; the lists are passed
		// by reference, not copied.
		clusterDefinition.setMessengerDefinition(delegate.messengerDefinition);
		clusterDefinition.setConcealedHierarchies(concealedHierarchies);
		clusterDefinition.setConcealedMeasures(concealedMeasures);
		// The consumer runs only when the parent builds; it clones the incoming description and
		// sets the cluster definition on the clone, so the description handed in is not itself
		// modified.
		return parent.withResultConsumer(
		  d -> {
			  try {
				  // Clone the incoming description so the cluster definition is set on a copy only
				  final IActivePivotInstanceDescription result = d.clone();
				  result.setClusterDefinition(clusterDefinition);
				  return result;
			  } catch (final Throwable e) {
				  // Function cannot declare checked exceptions, so any Throwable from clone is
				  // rethrown unwrapped through sneakyThrow.
				  throw sneakyThrow(e);
			  }
		  }
		);
	}

	/**
	 * T is inferred as RuntimeException at the call site and the cast is erased, so the original
	 * throwable leaves unchanged; the RuntimeException return type only lets callers write throw
	 * sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
