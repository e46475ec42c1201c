/*
 * Layers extra measures over an existing measures provider. Lookups and existence checks consult
 * the initial provider first, then fall back to two local maps: one from measure name to measure,
 * and one from post-processed measure to its post-processor. Additional measures come from
 * descriptions given at construction; initAdditionalMeasures turns each post-processor description
 * into a PostProcessedMeasure and hands them, with this provider, to MeasuresUtil.initMeasures. A
 * post-processor can be registered through addPostProcessor only after its measure has been added
 * through addMeasure.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.postprocessing.DuplicateMeasureNameException;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Measures provider that adds some measures on top of an initial measures provider.
 */
public class AdditionalMeasuresProvider implements IWriteableMeasuresProvider {

	/**
	 * Queried first by every lookup, so its measures take precedence over any additional measure
	 * with the same name.
	 */
	protected final IMeasuresProvider initialMeasuresProvider;

	protected final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions;

	/**
	 * Keyed by measure name; filled only by addMeasure, which rejects names already known to
	 * either provider.
	 */
	protected final Map<String, IMeasureMember> additionalMeasures;

	/**
	 * Keyed by the measure object itself, not its name, so lookups rely on that measure's equals
	 * and hashCode.
	 */
	protected final Map<IPostProcessedMeasure, IPostProcessor> additionalPostProcessors;

	/**
	 * The friendly name of this measure provider.
	 */
	protected final String name;


	/**
	 * @param initialMeasuresProvider the measures provider to extend
	 * @param additionalMeasuresDescriptions the descriptions of the additional measures
	 * @param name the friendly name of this measures provider (might be <code>null</code>)
	 */
	public AdditionalMeasuresProvider(final IMeasuresProvider initialMeasuresProvider, final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions, final String name) {
		this.initialMeasuresProvider = initialMeasuresProvider;
		this.additionalMeasuresDescriptions = additionalMeasuresDescriptions;
		// Both maps are presized to the description count; a null descriptions collection fails
		// here with a NullPointerException.
		final int additionalMeasuresSize = additionalMeasuresDescriptions.size();
		this.additionalMeasures = new HashMap<>(additionalMeasuresSize);
		this.additionalPostProcessors = new HashMap<>(additionalMeasuresSize);
		// Defaults to the runtime class's simple name, so a subclass instance reports its own
		// class name from toString.
		this.name = name != null ? name : this.getClass().getSimpleName();
	}

	/**
	 * Any description that is not a post-processor description aborts the whole call with
	 * IllegalArgumentException, before any measure is handed on.
	 */
	public void initAdditionalMeasures(final IActivePivotVersion pivot) throws PostProcessorInitializationException {
		final Collection<IMeasureMember> measuresToAdd = new ArrayList<>(this.additionalMeasuresDescriptions.size());
		for (final IMeasureMemberDescription measureDescription : this.additionalMeasuresDescriptions) {
			if (measureDescription instanceof IPostProcessorDescription) {
				final String measureName = measureDescription.getName();
				// Checks both the initial provider and measures already added, so a clashing name
				// throws DuplicateMeasureNameException before anything is built.
				if (this.containsMeasure(measureName)) {
					throw new DuplicateMeasureNameException(measureName);
				}
				final IPostProcessorDescription ppDesc = (IPostProcessorDescription) measureDescription;
				final PostProcessedMeasure ppMeasure = new PostProcessedMeasure(
						ppDesc.getName(),
						ppDesc.getPluginKey(),
						ppDesc.getFolder(),
						ppDesc.getFormatter(),
						ppDesc.getGroup(),
						ppDesc.isVisible().booleanValue());
				ppMeasure.setProperties(ppDesc.getProperties());
				measuresToAdd.add(ppMeasure);
			} else {
				// Other kind of measures are not supported at the moment
				throw new IllegalArgumentException("Only additional post-processed measures are supported at the moment.");
			}
		}
		// All collected measures go over in one call, with this provider as target and a callback
		// that always returns false.
		MeasuresUtil.initMeasures(measuresToAdd, pivot, this, (m, e) -> false);
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {

		// The initial provider wins: its result is returned whenever it is non-null, and only then
		// is the local map read.
		final IMeasureMember measureMember = this.initialMeasuresProvider.getMeasure(measureName);
		if (measureMember != null) {
			return measureMember;
		}

		// Returns null when the initial provider returned null and no additional measure has this
		// name.
		return this.additionalMeasures.get(measureName);
	}

	@Override
	public IPostProcessor getPostProcessor(IPostProcessedMeasure measure) {
		if (measure == null) {
			throw new NullPointerException("measure is null");
		}
		// Additional post-processors are consulted only when the initial provider, asked only for
		// the measures it contains, returns null. An exception thrown by it propagates unchanged.
		IPostProcessor pp = this.initialMeasuresProvider.containsMeasure(measure.getName())
				? this.initialMeasuresProvider.getPostProcessor(measure) : null;
		// Reached both when the initial provider does not contain the measure and when it returns
		// null for it.
		if (pp == null) {
			pp = this.additionalPostProcessors.get(measure);
			if (pp == null) {
				// The message lists every post-processed measure from both providers, showing
				// which measures would have worked.
				throw new IllegalArgumentException(
						"No post-processor is associated with measure " + measure +
						" The available post-processed measures are " +
						this.getAllPostProcessorsMeasures());
			}
		}
		return pp;
	}

	@Override
	public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {

		final Collection<IPostProcessedMeasure> initialPostProcessorsMeasures = this.initialMeasuresProvider.getAllPostProcessorsMeasures();

		// A set keeps one copy of any measure present in both providers; the result's iteration
		// order is not that of the inputs.
		final Collection<IPostProcessedMeasure> result = new HashSet<>(initialPostProcessorsMeasures.size() + this.additionalPostProcessors.size());

		result.addAll(initialPostProcessorsMeasures);
		result.addAll(this.additionalPostProcessors.keySet());

		return result;
	}

	@Override
	public Collection<String> getAllMeasureNames() {

		final Collection<String> initialMeasureNames = this.initialMeasuresProvider.getAllMeasureNames();

		final Collection<String> result = new HashSet<>(initialMeasureNames.size() + this.additionalMeasures.size());

		result.addAll(initialMeasureNames);
		result.addAll(this.additionalMeasures.keySet());

		return result;
	}

	@Override
	public void addMeasure(IMeasureMember measure) {
		final String measureName = measure.getName();
		// Rejecting names held by the initial provider matters because getMeasure prefers that
		// provider, so an added measure with such a name would never be returned.
		if (this.containsMeasure(measureName)) {
			throw new IllegalArgumentException("You cannot add a measure that already exists : " + measureName);
		}
		this.additionalMeasures.put(measureName, measure);
	}

	@Override
	public void addPostProcessor(IPostProcessedMeasure ppMeasure, IPostProcessor postProcessor) {
		final String measureName = ppMeasure.getName();
		// Requires addMeasure for this name first; this check is by name, while the duplicate
		// check below is by measure object.
		if (!this.additionalMeasures.containsKey(measureName)) {
			throw new IllegalArgumentException("You cannot add a post-processor for a measure that is not an additional measure : " + ppMeasure.getName());
		}
		// A second post-processor for the same measure is refused rather than replacing the first.
		if (this.additionalPostProcessors.containsKey(ppMeasure)) {
			throw new IllegalArgumentException("You cannot add a post-processor that already exists : " + ppMeasure.getName());
		}
		this.additionalPostProcessors.put(ppMeasure, postProcessor);
	}

	@Override
	public boolean containsMeasure(final String measureName) {
		// Short-circuits, so the local map is read only when the initial provider reports no
		// match.
		return this.initialMeasuresProvider.containsMeasure(measureName) || this.additionalMeasures.containsKey(measureName);
	}

	@Override
	public boolean isAdditionalMeasure(String measureName) {
		// Ignores the initial provider, so a measure held there gives false here although
		// containsMeasure gives true.
		return this.additionalMeasures.containsKey(measureName);
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		return this.additionalMeasuresDescriptions;
	}

	@Override
	public IMeasuresProvider getUnderlying() {
		// Skips this layer and returns whatever the initial provider reports as its underlying
		// provider.
		return this.initialMeasuresProvider.getUnderlying();
	}

	@Override
	public IMeasuresProvider restrict(final Collection<String> availableMeasures) {
		// Wraps this provider itself rather than the initial one.
		return new RestrictedMeasuresProvider(this, availableMeasures);
	}

	@Override
	public String toString() {
		return this.name;
	}
}
