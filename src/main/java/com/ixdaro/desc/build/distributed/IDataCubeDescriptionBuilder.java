package com.ixdaro.desc.build.distributed;

/**
 * This is the only step of the data-cube path; the cluster definition must follow.
 */
public interface IDataCubeDescriptionBuilder {

	/**
	 * Define the cluster definition to which this data cube belongs.
	 * @return A simplified cluster definition.
	 */
	IClusterDefinitionBuilder.IDataClusterDescriptionBuilder withClusterDefinition();
}
