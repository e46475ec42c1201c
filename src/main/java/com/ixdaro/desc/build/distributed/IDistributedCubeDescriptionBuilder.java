/*
 * Declares a distributed cube builder that takes properties, chaining back to itself, and opens a
 * cluster description step.
 */
package com.ixdaro.desc.build.distributed;

import com.ixdaro.desc.build.ICanHaveProperty;

public interface IDistributedCubeDescriptionBuilder extends ICanHaveProperty<IDistributedCubeDescriptionBuilder> {
	ClusterDescriptionBuilder withClusterDescription();
	
	interface ClusterDescriptionBuilder {
		
		
	}
}
