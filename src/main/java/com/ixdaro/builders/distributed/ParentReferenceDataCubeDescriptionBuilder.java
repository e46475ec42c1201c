/*
 * Entry point for the distributed part of a data cube: withClusterDefinition starts the cluster
 * builder, which on end() returns to the wrapped cube builder.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import java.util.ArrayList;

public class ParentReferenceDataCubeDescriptionBuilder implements IDataCubeDescriptionBuilder {

	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate;

	public ParentReferenceDataCubeDescriptionBuilder(final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate) {
		this.delegate = delegate;
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilder withClusterDefinition() {
		// Application id and unique identifier start null (end() later replaces a null identifier
		// with a placeholder); the two lists are fresh and mutable because the concealment steps
		// add to them in place.
		return new DelegatingDataClusterDefinitionBuilder(
		  this.delegate,
		  new BaseClusterDescriptionBuilder(),
		  null,
		  null,
		  new ArrayList<>(),
		  new ArrayList<>()
		);
	}
}
