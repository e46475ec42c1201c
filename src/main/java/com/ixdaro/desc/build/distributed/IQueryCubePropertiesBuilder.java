package com.ixdaro.desc.build.distributed;

import com.ixdaro.desc.build.ICanHaveProperty;

/**
 * withProperty returns IQueryCubeDescriptionBuilder, so each property call keeps
 * withClusterDefinition reachable and calls can be chained.
 */
public interface IQueryCubePropertiesBuilder extends ICanHaveProperty<IQueryCubeDescriptionBuilder> {
	
	/**
	 * Sets the data replication property on the description.
	 * 
	 * @param replicationLevel
	 * 	The data replication configuration value to set.
	 * @return
	 * 	The referenced built or builder depending on the context.
	 */
	default IQueryCubeDescriptionBuilder withDataReplication(String replicationLevel) {
		return withProperty("dataReplication", replicationLevel);
	}

	/**
	 * Add a property to the description indicating that no measure is excluded from the data replication.
	 * 
	 * @return
	 * 	The referenced built or builder depending on the context.
	 */
	default IQueryCubeDescriptionBuilder enableReplicationAllMeasures() {
		return withProperty("measuresWithoutReplication", "");
	}

	/**
	 * The flag is stored as its string form, "true" or "false", as all property values here are
	 * strings.
	 */
	default IQueryCubeDescriptionBuilder withApplicationMeasureGroups(boolean isEnabled) {
		return withProperty("applicationMeasureGroups", String.valueOf(isEnabled));
	}

	default IQueryCubeDescriptionBuilder withApplicationMeasureNames(boolean isEnabled) {
		return withProperty("useApplicationMeasureNames", String.valueOf(isEnabled));
	}

	default IQueryCubeDescriptionBuilder withApplicationMeasureGroupsSuffix(boolean isEnabled) {
		return withProperty("useApplicationMeasureGroupsSuffix", String.valueOf(isEnabled));
	}
}
