/*
 * Takes a post-processor name and, once a plugin key is given, returns the buildable
 * post-processor builder that can set properties and register it.
 */
package com.ixdaro.builders;

import com.ixdaro.collections.impl.Empty;
import com.ixdaro.desc.build.ICanStartBuildingMeasures;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

class SimplePostProcessorBuilder implements ICanStartBuildingMeasures.IPostProcessorBuilder {
	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
	protected final String name;

	public SimplePostProcessorBuilder(
			final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent, final String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withPluginKey(final String pluginKey) {
		// The name becomes the measure name through a new BaseMeasureBuilder, and properties start
		// from Empty.map, so withProperty on the result adds to an empty set.
		return new SimpleBuildablePostProcessorBuilder(this.parent, new BaseMeasureBuilder(this.name), pluginKey,
			Empty.map());
	}
}
