package com.ixdaro.builders.dimensions;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.desc.build.dimensions.ICanBeFactless;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingLevel;

/**
 * Implementation of {@link ICanBeFactless.FromStoreLevelBuilder}
 * delegating most of its builder logic to an instance of {@link SimpleBuildableLevelBuilder},
 * and returning instances of itself for fluency.
 *
 */
class DelegatingFromStoreLevelBuilder implements ICanBeFactless.FromStoreLevelBuilder {

	/** The actual delegate builder holding the common building logic */
	protected final SimpleBuildableLevelBuilder delegate;

	/**
	 * Constructor.
	 *
	 * @param delegate the base builder, which must
	 * be an instance of {@link SimpleBuildableLevelBuilder}
	 */
	public DelegatingFromStoreLevelBuilder(ICanStartBuildingLevel.ICanBuildLevelBuilder delegate) {
		// This check runs only with assertions enabled. Otherwise a wrong delegate type fails on
		// the cast below with a ClassCastException.
		assert delegate instanceof SimpleBuildableLevelBuilder;
		this.delegate = (SimpleBuildableLevelBuilder) delegate;
	}

	@Override
	public ICanBeFactless.CanBuildFromStoreLevelBuilder withFieldName(String name) {
		// The field name is stored as the "fieldPath" level property through FieldPath.of. The
		// return type switches to the can-build variant, so the level can only be finished once a
		// field is set.
		return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withLevelProperty("fieldPath", FieldPath.of(name)));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevelProperty(String key, Object value) {
		return new DelegatingFromStoreLevelBuilder(delegate.withLevelProperty(key, value));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withFormatter(String formatter) {
		return new DelegatingFromStoreLevelBuilder(delegate.withFormatter(formatter));
	}

}
