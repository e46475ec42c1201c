/*
 * Holds measures in a map keyed by name and post-processors in a map keyed by post-processed
 * measure, both filled through addMeasure and addPostProcessor. It reports no additional measures
 * and is its own underlying provider. restrict wraps it in a RestrictedMeasuresProvider, which
 * stops unwrapping when it reaches this class.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleMeasuresProvider implements IWriteableMeasuresProvider {

	/** Available measures */
	protected final Map<String, IMeasureMember> availableMeasures;
	/** {@link IPostProcessedMeasure} to {@link IPostProcessor} map */
	protected final Map<IPostProcessedMeasure, IPostProcessor> postProcessors;

	/**
	 * Instantiates an empty SimpleMeasuresProvider
	 */
	public SimpleMeasuresProvider() {
		this.availableMeasures = new HashMap<String, IMeasureMember>();
		this.postProcessors = new HashMap<IPostProcessedMeasure, IPostProcessor>();
	}

	/**
	 * Instantiates a new SimpleMeasuresProvider with the given base measures
	 * 
	 * @param baseMeasures
	 *            the base measures
	 */
	public SimpleMeasuresProvider(Map<String, IMeasureMember> baseMeasures) {
		// The given map is kept, not copied, so addMeasure writes into the caller's map and
		// changes the caller makes show up here.
		this.availableMeasures = baseMeasures;
		this.postProcessors = new HashMap<IPostProcessedMeasure, IPostProcessor>();
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {
		return availableMeasures.get(measureName);
	}

	@Override
	public Collection<String> getAllMeasureNames() {
		// Returns the map's live key view, so measures added later appear in collections already
		// handed out.
		return availableMeasures.keySet();
	}

	@Override
	public boolean containsMeasure(String measureName) {
		return availableMeasures.containsKey(measureName);
	}

	@Override
	public IPostProcessor getPostProcessor(IPostProcessedMeasure measure) {
		// The lookup relies on the equals and hashCode of IPostProcessedMeasure, so the argument
		// must match the key given to addPostProcessor under those rules.
		return postProcessors.get(measure);
	}

	@Override
	public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {
		return postProcessors.keySet();
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		// A new empty list on each call, matching isAdditionalMeasure always answering false.
		return Collections.emptyList();
	}

	@Override
	public boolean isAdditionalMeasure(String measureName) {
		return false;
	}

	@Override
	public void addMeasure(IMeasureMember measure) {
		// Keyed by the measure's own name: adding a second measure with the same name replaces the
		// first.
		availableMeasures.put(measure.getName(), measure);
	}

	@Override
	public void addPostProcessor(IPostProcessedMeasure ppMeasure, IPostProcessor postProcessor) {
		// A second post-processor for an equal measure replaces the first.
		postProcessors.put(ppMeasure, postProcessor);
	}

	@Override
	public IMeasuresProvider getUnderlying() {
		return this;
	}

	@Override
	public IMeasuresProvider restrict(Collection<String> availableMeasures) {
		return new RestrictedMeasuresProvider(this, availableMeasures);
	}

	@Override
	public String toString() {
		// Prints only the class name, not the measures held.
		return getClass().getSimpleName();
	}
}
