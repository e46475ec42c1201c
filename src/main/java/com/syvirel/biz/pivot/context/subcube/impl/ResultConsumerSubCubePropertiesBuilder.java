package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builder of {@link ISubCubeProperties}, handing the built properties to a consumer on
 * {@link #end()}. Each step returns a new builder, leaving this one unchanged.
 *
 * @param <ParentT> the type returned by the consumer
 */
public class ResultConsumerSubCubePropertiesBuilder<ParentT> implements
		ICanStartBuildingSubCubeProperties.ISubCubePropertiesBuilder<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembers<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnDimension<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentT> {

	/** Receives the built properties. */
	protected final Function<ISubCubeProperties, ParentT> resultConsumer;
	/** Whether access is granted. */
	protected final boolean accessGranted;
	/** The grants, in order. */
	protected final List<Consumer<SubCubeProperties>> grants;
	/** The dimension members are granted on. */
	protected final String dimension;
	/** The hierarchy members are granted on. */
	protected final String hierarchy;

	/**
	 * @param resultConsumer receives the built properties
	 */
	public ResultConsumerSubCubePropertiesBuilder(final Function<ISubCubeProperties, ParentT> resultConsumer) {
		this(resultConsumer, true, Collections.emptyList(), null, null);
	}

	private ResultConsumerSubCubePropertiesBuilder(
			final Function<ISubCubeProperties, ParentT> resultConsumer,
			final boolean accessGranted,
			final List<Consumer<SubCubeProperties>> grants,
			final String dimension,
			final String hierarchy) {
		this.resultConsumer = resultConsumer;
		this.accessGranted = accessGranted;
		this.grants = grants;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
	}

	private ResultConsumerSubCubePropertiesBuilder<ParentT> with(final Consumer<SubCubeProperties> grant) {
		final List<Consumer<SubCubeProperties>> newGrants = new ArrayList<>(grants);
		newGrants.add(grant);
		return new ResultConsumerSubCubePropertiesBuilder<>(resultConsumer, accessGranted, newGrants, dimension, hierarchy);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IAccessDeniedSubCubePropertiesBuilder<ParentT> accessDenied() {
		return new ResultConsumerSubCubePropertiesBuilder<>(resultConsumer, false, Collections.emptyList(), null, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantedAccessSubCubePropertiesBuilder<ParentT> grantMeasure(final String measure) {
		return with(p -> p.grantMeasure(measure));
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembers<ParentT> grantMembers() {
		return this;
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnDimension<ParentT> onDimension(final String dimension) {
		return new ResultConsumerSubCubePropertiesBuilder<>(resultConsumer, accessGranted, grants, dimension, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentT> onHierarchy(final String hierarchy) {
		return new ResultConsumerSubCubePropertiesBuilder<>(resultConsumer, accessGranted, grants, dimension, hierarchy);
	}

	/**
	 * Grants a path of members: a list or an array of the members from the first level, or a
	 * single member of the first level.
	 */
	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentT> memberPath(final Object memberPath) {
		final List<?> path;
		if (memberPath instanceof List<?>) {
			path = new ArrayList<>((List<?>) memberPath);
		} else if (memberPath instanceof Object[]) {
			path = Arrays.asList(((Object[]) memberPath).clone());
		} else {
			path = Collections.singletonList(memberPath);
		}
		final String dim = dimension;
		final String hier = hierarchy;
		return with(p -> p.grantMembers(dim, hier, path));
	}

	/**
	 * @return new properties with all the grants
	 */
	protected ISubCubeProperties toSubCubeProperties() {
		final SubCubeProperties result = new SubCubeProperties(accessGranted);
		grants.forEach(g -> g.accept(result));
		return result;
	}

	@Override
	public ISubCubeProperties build() {
		return toSubCubeProperties();
	}

	@Override
	public ParentT end() {
		return resultConsumer.apply(toSubCubeProperties());
	}

}
