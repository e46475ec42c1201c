package com.ixdaro.desc.build.distributed;

import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanHaveProperty;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import java.util.Arrays;
import java.util.Collection;

/**
 * A simplified way to define how the application is distributed on the query
 * and data cluster.
 */
public interface IClusterDefinitionBuilder {

	/**
	 * Start building a {@code MessengerDefinition}.
	 * 
	 * @param <RT>
	 *            The type after the {@code MessengerDefinition} has been
	 *            defined
	 */
	interface IMessengerDescriptionBuilder<RT>
			extends IPluginDescriptionBuilder<IBuildableMessengerDescriptionBuilder<RT>>, IBuildableMessengerDescriptionBuilder<RT> {
		// This interface serves only for the aggregation of other interfaces
	}

	/**
	 * A builder for {@code MessengerDefinition}.
	 * 
	 * @param <RT>
	 *            The type after the {@code MessengerDefinition} has been
	 *            defined
	 */
	interface IBuildableMessengerDescriptionBuilder<RT> {
		/**
		 * Set the messenger protocol path.
		 * 
		 * @param protocolPath
		 *            The messenger protocol path
		 * @return The remaining properties and build method
		 */
		IBuildableMessengerDescriptionBuilder<RT> withProtocolPath(String protocolPath);

		/**
		 * Finalize the messenger definition and continue the cube construction.
		 * 
		 * @return The original object on which the start of the description of
		 *         the cluster was called
		 */
		RT end();
	}

	/**
	 * Start building a query cluster description.
	 */
	interface IQueryClusterDescriptionBuilder {
		/**
		 * Setup the ID of the query cluster
		 * 
		 * @param clusterId
		 *            The effective query cluster ID
		 * @return The next step of building the query cluster definition
		 */
		IQueryClusterDescriptionBuilderWithId withClusterId(String clusterId);
	}

	/**
	 * Set up the messenger definition of a query cluster.
	 */
	interface IQueryClusterDescriptionBuilderWithId {
		/**
		 * Set-up the messenger definition.
		 * 
		 * @return The messenger definition sub-builder
		 */
		IMessengerDescriptionBuilder<IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition();
	}

	/**
	 * The query cluster description builder
	 */
	interface IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition extends ICanStartBuildingApplication {
		// This interface serves only for the aggregation of other interfaces
	}

	/**
	 * Start building a query (i.e. distributed) application on a query cluster.
	 */
	interface ICanStartBuildingApplication {
		/**
		 * Set up the ID of the query application.
		 * 
		 * @param applicationId
		 *            The effective application ID
		 * @return The remaining application building operations
		 */
		IApplicationDescriptionBuilderWithId withApplication(String applicationId);
	}

	/**
	 * Set up the distribution fields of the query application.
	 */
	interface IApplicationDescriptionBuilderWithId {
		/**
		 * Set up the distribution fields of the query application.
		 * 
		 * @param fields
		 *            The application's distributing fields
		 * @return The remaining properties and build method
		 */
		IBuildableQueryClusterDescriptionBuilder withDistributingFields(String... fields);

		/**
		 * Set up the query application with <i>no</i> distribution field.
		 * 
		 * @return The remaining properties and build method
		 */
		IBuildableQueryClusterDescriptionBuilder withoutDistributingFields();
	}

	/**
	 * A builder of query cluster description.
	 */
	interface IBuildableQueryClusterDescriptionBuilder
			extends ICanHaveProperty<IBuildableQueryClusterDescriptionBuilder>, ICanStartBuildingApplication {

		/**
		 * Finalize the query cluster description definition and continue the
		 * cube construction.
		 * 
		 * @return The original object on which the start of the description of
		 *         the cluster was called
		 */
		ICanBuildQueryCubeDescription end();
	}

	/**
	 * Description of the local data cluster definition.
	 */
	interface IDataClusterDescriptionBuilder {
		/**
		 * Setup the ID of the data cluster
		 * 
		 * @param clusterId
		 *            The effective data cluster ID
		 * @return The next step of building the data cluster definition
		 */
		IDataClusterDescriptionBuilderWithId withClusterId(String clusterId);
	}

	/**
	 * Definition of the messenger definition of the local data cluster.
	 */
	interface IDataClusterDescriptionBuilderWithId {
		/**
		 * Set-up the messenger definition.
		 * 
		 * @return The messenger definition sub-builder
		 */
		IMessengerDescriptionBuilder<IDataClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition();
	}

	/**
	 * Definition of the local data node.
	 */
	interface IDataClusterDescriptionBuilderWithIdAndMessengerDefinition {
		/**
		 * Set the unique - within their data cluster - data node identifier.
		 * 
		 * @param identifier
		 *            The data node identifier
		 * @return This datacluster builder with message and node identifier
		 *         configured
		 */
		IDataClusterDescriptionBuilderWithIdAndMessengerDefinition withUniqueIdentifierInCluster(String identifier);

		/**
		 * Set the EXPOSED application data.
		 * 
		 * @param applicationId
		 *            The application's ID
		 * @return The remaining cluster properties definition
		 */
		ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder withApplicationId(String applicationId);
	}

	/**
	 * Hide the hierarchies of the application's EXPOSED distributed datacube.
	 */
	interface ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder {
		/**
		 * Hide <b>all</b> hierarchies.
		 * 
		 * @return The remaining cluster properties definition
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder withAllHierarchies();

		/**
		 * Customize the hidden hierarchies.
		 * 
		 * @return A builder on which hidden hierarchies can be added
		 */
		IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchies();

		/**
		 * Hide the given hierarchies.
		 * 
		 * @param hierarchies
		 *            The hierarchies' names
		 * @return The remaining cluster properties definition
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder withConcealedHierarchies(Collection<String> hierarchies);
	}

	/**
	 * A step in the definition of the list of datanode concealed hierarchies.
	 */
	interface IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder {
		/**
		 * Set-up a hidden hierarchy of the current application for the
		 * current data cluster node.
		 * 
		 * @param dimension
		 *            The dimension of the hierarchy
		 * @param hierarchy
		 *            The hierarchy name
		 * @return This builder, on which more hidden hierarchies can be added
		 */
		IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchy(String dimension,
				String hierarchy);

		/**
		 * @return The remaining cluster properties definition
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder endHierarchyListing();
	}

	/**
	 * This step is reached from withAllHierarchies, withConcealedHierarchies(Collection) or
	 * endHierarchyListing. Within these interfaces, the only way to reach
	 * ICanBuildDataClusterDescriptionBuilder, and so end(), is through one of these methods. Every
	 * data cluster description built this way therefore states its measure concealment explicitly.
	 */
	interface ICanConcealMeasuresDataClusterDescriptionBuilder {

		/**
		 * Do not expose any datanode measure to a query clusternode that might
		 * consume it.
		 * 
		 * @return A builder for the properties after the distribution definition
		 *         of a datacluster
		 */
		ICanBuildDataClusterDescriptionBuilder withAllMeasures();

		/**
		 * Declare that the following measures are hidden from the other nodes
		 * of the cluster.
		 * 
		 * @param concealedMeasures
		 *            The measures that shouldn't be exposed by the local
		 *            data node
		 * @return A builder for the properties after the distribution definition
		 *         of a datacluster
		 */
		default ICanBuildDataClusterDescriptionBuilder withConcealedMeasures(String... concealedMeasures) {
			// The varargs form wraps the array with Arrays.asList, a fixed-size list backed by the
			// array, so later writes to the array show through the list. Calling it with no
			// arguments passes an empty list. Passing a null array makes Arrays.asList throw
			// NullPointerException before the overload below is reached.
			return withConcealedMeasures(Arrays.asList(concealedMeasures));
		}

		/**
		 * The varargs overload delegates here with a fixed-size list. Implementations must not add
		 * or remove elements of the collection they receive, or they get
		 * UnsupportedOperationException.
		 */
		ICanBuildDataClusterDescriptionBuilder withConcealedMeasures(Collection<String> concealedMeasures);
	}

	/**
	 * Data cluster properties after the distribution definition.
	 */
	interface ICanBuildDataClusterDescriptionBuilder extends ICanHaveProperty<ICanBuildDataClusterDescriptionBuilder> {
		/**
		 * Closes the data cluster description and returns to the cube builder typed to the plain
		 * instance description. The query side's end() returns instead a builder bound to the
		 * distributed description.
		 */
		ICanBuildCubeDescription<IActivePivotInstanceDescription> end();
	}
}
