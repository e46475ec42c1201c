/*
 * Gives a view of another measures provider that exposes only a chosen set of measure names. Each
 * lookup first checks the name against that set and returns null or false for names outside it;
 * otherwise it forwards to the delegate. The list methods filter the delegate's results by the
 * same check. The name collection is held by reference and serves both for filtering and as the
 * answer to getAllMeasureNames.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.ArrayList;
import java.util.Collection;

public class RestrictedMeasuresProvider implements IMeasuresProvider {

	/** the underlying IMeasuresProvider */
	protected IMeasuresProvider delegateMeasuresProvider;

	/** the Collection of available measure names */
	protected Collection<String> availableMeasures;

	/**
	 * Builds a new RestrictedMeasuresProvider
	 * 
	 * @param delegateMeasuresProvider
	 *            the underlying measures provider to restrict
	 * @param availableMeasures
	 *            the available measure names
	 */
	public RestrictedMeasuresProvider(IMeasuresProvider delegateMeasuresProvider, Collection<String> availableMeasures) {
		this.delegateMeasuresProvider = delegateMeasuresProvider;
		this.availableMeasures = availableMeasures;
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {
		// Names outside the restriction yield null without consulting the delegate, even when the
		// delegate holds that measure.
		if (!containsMeasure(measureName)) {
			return null;
		}
		return delegateMeasuresProvider.getMeasure(measureName);
	}

	@Override
	public Collection<String> getAllMeasureNames() {
		// Returns the restriction collection itself, so names that the delegate does not know
		// still appear here.
		return availableMeasures;
	}

	@Override
	public boolean containsMeasure(String measureName) {
		// The filtering methods all go through this check, so the containment rules of the given
		// collection decide membership.
		return availableMeasures.contains(measureName);
	}

	@Override
	public IPostProcessor getPostProcessor(IPostProcessedMeasure measure) {
		if (!containsMeasure(measure.getName())) {
			return null;
		}
		return delegateMeasuresProvider.getPostProcessor(measure);
	}

	@Override
	public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {
		Collection<IPostProcessedMeasure> result = new ArrayList<>(availableMeasures.size());
		// Keeps the delegate's order and drops post-processed measures whose name is outside the
		// restriction.
		for (IPostProcessedMeasure ppMeasure : delegateMeasuresProvider.getAllPostProcessorsMeasures()) {
			if (containsMeasure(ppMeasure.getName())) {
				result.add(ppMeasure);
			}
		}
		return result;
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		Collection<IMeasureMemberDescription> additionalMeasuresDescriptions = delegateMeasuresProvider.getAdditionalMeasuresDescriptions();
		Collection<IMeasureMemberDescription> result = new ArrayList<>(additionalMeasuresDescriptions.size());
		// Example: if the delegate describes additional measures X and Y and only Y is in the
		// restriction, the result holds only Y.
		for (IMeasureMemberDescription description : additionalMeasuresDescriptions) {
			if (containsMeasure(description.getName())) {
				result.add(description);
			}
		}
		return result;
	}

	@Override
	public boolean isAdditionalMeasure(String measureName) {
		if (!containsMeasure(measureName)) {
			return false;
		}
		return delegateMeasuresProvider.isAdditionalMeasure(measureName);
	}

	@Override
	public IMeasuresProvider restrict(Collection<String> availableMeasures) {
		// Wraps the delegate directly, so the new names replace this restriction instead of
		// narrowing it: a name excluded here becomes visible again if it is in the new collection.
		return new RestrictedMeasuresProvider(this.delegateMeasuresProvider, availableMeasures);
	}

	/**
	 * Returns the same restriction applied to the delegate's underlying provider
	 * 
	 * @return this provider if the delegate is its own underlying provider,
	 *         a restricted view of the delegate's underlying provider otherwise
	 */
	@Override
	public IMeasuresProvider getUnderlying() {
		// When the delegate reports itself as its own underlying provider, as
		// SimpleMeasuresProvider does, this view is returned; otherwise the same names are applied
		// to the deeper provider.
		final IMeasuresProvider underlying = delegateMeasuresProvider.getUnderlying();
		if(underlying == delegateMeasuresProvider) {
			return this;
		} else {
			return new RestrictedMeasuresProvider(underlying, availableMeasures);
		}
	}
}
