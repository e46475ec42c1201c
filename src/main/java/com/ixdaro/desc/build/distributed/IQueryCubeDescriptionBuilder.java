package com.ixdaro.desc.build.distributed;

/**
 * On the query-cube path, properties can be set before the cluster definition is chosen.
 */
public interface IQueryCubeDescriptionBuilder extends IQueryCubePropertiesBuilder {

	/**
	 * Define the cluster definition to which this query cube belongs.
	 * @return A simplified cluster definition.
	 */
	IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder withClusterDefinition();
}
