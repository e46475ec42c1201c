/*
 * Builds the query-node cluster definition for DelegatingQueryCubeDescriptionBuilder. Id,
 * messenger and properties go into a BaseClusterDescriptionBuilder delegate, and applications
 * build up in an immutable list; every step returns a new instance. Applications are added through
 * ParentReferenceApplicationDescriptionBuilder, which calls back into addApplication. end() turns
 * the collected state into a QueryClusterDefinition and passes it to the parent cube builder.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.desc.build.distributed.ICanBuildQueryCubeDescription;
import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.definitions.impl.QueryClusterDefinition;

public class DelegatingQueryClusterDescriptionBuilder implements
  IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder,
  IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithId,
  IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition,
  IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder
{
	protected final DelegatingQueryCubeDescriptionBuilder parent;
	protected final BaseClusterDescriptionBuilder delegate;
	protected final ImmutableList<IQueryClusterDefinition.IDistributedApplicationDefinition> applications;

	public DelegatingQueryClusterDescriptionBuilder(
	  final DelegatingQueryCubeDescriptionBuilder parent,
	  final BaseClusterDescriptionBuilder delegate,
	  final ImmutableList<IQueryClusterDefinition.IDistributedApplicationDefinition> applications
	) {
		this.parent = parent;
		this.delegate = delegate;
		this.applications = applications;
	}

	/**
	 * Copies the delegate's fields and the application list into a fresh QueryClusterDefinition;
	 * properties and applications are converted to a Properties object and a plain List here.
	 */
	protected IQueryClusterDefinition toDescription() {
		final IQueryClusterDefinition result = new QueryClusterDefinition();
		result.setId(delegate.clusterId);
		result.setMessengerDefinition(delegate.messengerDefinition);
		result.setProperties(delegate.properties.toProperties());
		result.setApplications(applications.toList());
		return result;
	}

	@Override
	public IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithId withClusterId(final String newClusterId) {
		return new DelegatingQueryClusterDescriptionBuilder(
		  parent,
		  delegate.withClusterId(newClusterId),
		  applications
		);
	}

	@Override
	public IClusterDefinitionBuilder.IMessengerDescriptionBuilder<IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition() {
		return new ResultConsumerMessengerDefinitionBuilder<>(
		  d -> new DelegatingQueryClusterDescriptionBuilder(
			parent,
			delegate.withMessengerDefinition(d),
			applications
		  )
		);
	}

	/**
	 * Called from the application builder once its fields are chosen; the new instance keeps
	 * parent and delegate and has the list with the application appended.
	 */
	protected DelegatingQueryClusterDescriptionBuilder addApplication(final IQueryClusterDefinition.IDistributedApplicationDefinition application) {
		return new DelegatingQueryClusterDescriptionBuilder(
		  parent,
		  delegate,
		  applications.add(application)
		);
	}

	@Override
	public IClusterDefinitionBuilder.IApplicationDescriptionBuilderWithId withApplication(final String id) {
		// Hands this builder to the application builder, which returns to the cluster chain
		// through addApplication.
		return new ParentReferenceApplicationDescriptionBuilder(this, id);
	}

	@Override
	public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withProperty(final String key, final String value) {
		return new DelegatingQueryClusterDescriptionBuilder(
		  parent,
		  delegate.withProperty(key, value),
		  applications
		);
	}

	@Override
	public ICanBuildQueryCubeDescription end() {
		// The finished definition is stored through the parent's protected method, which returns a
		// new parent builder carrying it.
		return parent.withClusterDefinition(toDescription());
	}
}
