/*
 * Keeps every measure-like entry (aggregated, advanced aggregated, native and post-processor) in
 * the single values collection inherited from ADescriptionWithImports, plus an array of default
 * measure IDs. Each getter wraps values in a FilteredList restricted to one type. Each setter
 * removes the entries of its own type from values and appends the new ones, so the groups share
 * storage and ordering. validate walks the four groups in a fixed order and checks that names are
 * unique across all of them together. clone rebuilds the collection by cloning each entry
 * according to its type.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.FilteredList;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Default implementation of {@link IMeasuresDescription}.
 *
 * @see IMeasuresDescription
 * @see IAggregatedMeasureDescription
 * @see INativeMeasureDescription
 */
public class MeasuresDescription extends ADescriptionWithImports<IMeasureMemberDescription> implements IMeasuresDescription {
	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Default measure IDs */
	protected String[] defaultMeasures;

	/**
	 * Starts with an empty array rather than null, so that getDefaultMeasures callers and clone's
	 * array copy find an array when setDefaultMeasures has not been called.
	 */
	public MeasuresDescription() {
		this.defaultMeasures = new String[0];
	}

	@Override
	public List<IPostProcessorDescription> getPostProcessorsDescription() {
		// Built over the shared values collection on each call. It is not a separate list kept in
		// a field.
		FilteredList<IPostProcessorDescription, IMeasureMemberDescription> postProcessor =
				new FilteredList<>(IPostProcessorDescription.class, values);
		return postProcessor;
	}

	@Override
	public void setPostProcessorsDescription(List<IPostProcessorDescription> postProcessor) {
		// Removes all existing post-processors first, so passing null or an empty list clears this
		// group and leaves the other groups in values untouched.
		this.values.removeIf(IPostProcessorDescription.class::isInstance);
		if (postProcessor != null && !postProcessor.isEmpty()) {
			this.values.addAll(postProcessor);
		}
	}

	@Override
	public List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription() {
		FilteredList<IAggregatedMeasureDescription, IMeasureMemberDescription> measures =
				new FilteredList<>(IAggregatedMeasureDescription.class, values);
		return measures;
	}

	@Override
	public List<IAdvancedAggregatedMeasureDescription> getAdvancedAggregatedMeasuresDescription() {
		FilteredList<IAdvancedAggregatedMeasureDescription, IMeasureMemberDescription> measures =
				new FilteredList<>(IAdvancedAggregatedMeasureDescription.class, values);
		return measures;
	}

	@Override
	public void setAggregatedMeasuresDescription(List<IAggregatedMeasureDescription> measures) {
		// Same replace-by-type pattern as for post-processors. A null or empty list leaves no
		// aggregated measures.
		this.values.removeIf(IAggregatedMeasureDescription.class::isInstance);
		if (measures != null && !measures.isEmpty()) {
			this.values.addAll(measures);
		}
	}

	@Override
	public void setAdvancedAggregatedMeasuresDescription(List<IAdvancedAggregatedMeasureDescription> measures) {
		this.values.removeIf(IAdvancedAggregatedMeasureDescription.class::isInstance);
		if (measures != null && !measures.isEmpty()) {
			this.values.addAll(measures);
		}
	}

	@Override
	public String[] getDefaultMeasures() {
		return this.defaultMeasures;
	}

	@Override
	public void setDefaultMeasures(String[] defaultMeasures) {
		this.defaultMeasures = defaultMeasures;
	}

	@Override
	@SneakyThrows
	public IMeasuresDescription clone() {
		MeasuresDescription measures = new MeasuresDescription();
		for (IMeasureMemberDescription value : this.getValues()) {
			// The type checks run in this order, so an entry matching several of them is cloned
			// through the first matching branch. An entry matching none of them aborts the whole
			// clone with an IxdaRoRuntimeException.
			if (IAggregatedMeasureDescription.class.isInstance(value)) {
				measures.getValues().add(IAggregatedMeasureDescription.class.cast(value).clone());
			} else if (IPostProcessorDescription.class.isInstance(value)) {
				measures.getValues().add(IPostProcessorDescription.class.cast(value).clone());
			} else if (INativeMeasureDescription.class.isInstance(value)) {
				measures.getValues().add(INativeMeasureDescription.class.cast(value).clone());
			} else if (IAdvancedAggregatedMeasureDescription.class.isInstance(value)) {
				measures.getValues().add(IAdvancedAggregatedMeasureDescription.class.cast(value).clone());
			} else {
				throw new IxdaRoRuntimeException("The " + IMeasureMemberDescription.class.getName() + " subtype: "
						+ value.getClass().getName() + " is not supported in " + this.getClass().getName() + ".clone() method.");
			}
		}
		// Copies the array so that later changes to the copy's default measure IDs do not affect
		// this description. The String elements themselves are shared.
		measures.setDefaultMeasures(this.getDefaultMeasures().clone());

		return measures;
	}

	@Override
	public List<INativeMeasureDescription> getNativeMeasures() {
		FilteredList<INativeMeasureDescription, IMeasureMemberDescription> nativeMeasures =
				new FilteredList<>(INativeMeasureDescription.class, values);
		return nativeMeasures;
	}

	@Override
	public void setNativeMeasures(List<INativeMeasureDescription> nativeMeasures) {
		// Replace-by-type again: only native measures are dropped before the new ones are
		// appended.
		this.values.removeIf(INativeMeasureDescription.class::isInstance);
		if (nativeMeasures != null && !nativeMeasures.isEmpty()) {
			this.values.addAll(nativeMeasures);
		}
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Shared by all four loops, so a name used by an aggregated measure cannot be reused by an
		// advanced measure, a post-processor or a native measure. Each duplicate is reported in
		// the loop that meets the second occurrence.
		Set<String> registeredMeasures = new HashSet<>();
		if (!this.getAggregatedMeasuresDescription().isEmpty()) {
			int idx = 0;
			for (IAggregatedMeasureDescription description : this.getAggregatedMeasuresDescription()) {
				// Null measure?
				if (description == null) {
					throw new DescriptionException("The aggregated measure with index #" + idx + " must not be null.");
				}

				String name = description.getName();
				// Rejects names with surrounding whitespace. For example, " sales" differs from
				// its trimmed form "sales" and fails, while "net sales" passes because only the
				// ends are checked.
				if (!name.equals(name.trim())) {
					throw new DescriptionException("The name of the aggregated measure with index #" + idx + " is not valid." +
							" Leading or trailing whitespaces is not allowed");
				}

				// Invalid measure?
				try {
					// A DescriptionException from the entry passes through unchanged. Only an
					// IxdaRoRuntimeException is wrapped with the index.
					description.validate();
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("The aggregated measure with index #" + idx +
							" is not valid.", e);
				}
				// Duplicated measure?
				if (registeredMeasures.contains(description.getName())) {
					throw new DescriptionException("There are at least 2 aggregated measures with the same name: " +
							description.getName());
				}
				registeredMeasures.add(description.getName());
				// idx counts only entries that passed every check. Since each failure throws, it
				// equals the position of the entry currently being checked.
				idx++;
			}
		}

		if (!this.getAdvancedAggregatedMeasuresDescription().isEmpty()) {
			int idx = 0;
			// Advanced aggregated measures are checked the same way, against the names already
			// collected from the aggregated measures.
			for (IAdvancedAggregatedMeasureDescription description : this.getAdvancedAggregatedMeasuresDescription()) {
				// Null measure?
				if (description == null) {
					throw new DescriptionException("The advanced aggregated measure with index #" + idx + " must not be null.");
				}

				String name = description.getName();
				if (!name.equals(name.trim())) {
					throw new DescriptionException("The name of the aggregated measure with index #" + idx + " is not valid." +
							" Leading or trailing whitespaces is not allowed");
				}

				// Invalid measure?
				try {
					description.validate();
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("The advanced aggregated measure with index #" + idx +
							" is not valid.", e);
				}
				// Duplicated measure?
				if (registeredMeasures.contains(description.getName())) {
					throw new DescriptionException("There are at least 2 advanced aggregated measures with the same name: " +
							description.getName());
				}
				registeredMeasures.add(description.getName());
				idx++;
			}
		}

		if (!this.getPostProcessorsDescription().isEmpty()) {
			int idx = 0;
			// Post-processors come third, so their names are compared with both kinds of
			// aggregated measure already registered.
			for (IPostProcessorDescription description : this.getPostProcessorsDescription()) {
				// Null measure?
				if (description == null) {
					throw new DescriptionException("The post-processor with index #" + idx + " must not be null.");
				}

				String name = description.getName();
				if (!name.equals(name.trim())) {
					throw new DescriptionException("The name of the post-processor with index #" + idx + " is not valid." +
							" Leading or trailing whitespaces is not allowed");
				}

				// Invalid PP?
				try {
					description.validate();
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("The post-processor with index #" + idx +
							" is not valid.", e);
				}
				// Duplicated PP or measure?
				if (registeredMeasures.contains(description.getName())) {
					throw new DescriptionException(
							"There are at least 2 measures/post-processors with the same name: " +
									description.getName());
				}
				registeredMeasures.add(description.getName());

				idx++;
			}
		}

		if (!this.getNativeMeasures().isEmpty()) {
			int idx = 0;
			// Native measures are checked last, against the names of all three earlier groups.
			for (INativeMeasureDescription description : this.getNativeMeasures()) {
				// Null measure?
				if (description == null) {
					throw new DescriptionException("The native measure with index #" + idx + " must not be null.");
				}

				String name = description.getName();
				if (!name.equals(name.trim())) {
					throw new DescriptionException("The name of the native measure with index #" + idx + " is not valid." +
							" Leading or trailing whitespaces is not allowed");
				}

				// Invalid measure?
				try {
					description.validate();
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("The native measure with index #" + idx +
							" is not valid.", e);
				}
				// Duplicated native measure?
				if (registeredMeasures.contains(description.getName())) {
					throw new DescriptionException(
							"There are at least 2 measures/post-processors/native measures with the same name: " +
									description.getName());
				}
				registeredMeasures.add(description.getName());
				idx++;
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each group's list hash is folded in with prime 31. For example, an empty defaultMeasures
		// array hashes to 1, which makes result 31 * 1 + 1 = 32 after this step.
		result = prime * result + Arrays.hashCode(this.defaultMeasures);
		result = prime * result + this.getAggregatedMeasuresDescription().hashCode();
		result = prime * result + this.getAdvancedAggregatedMeasuresDescription().hashCode();
		result = prime * result + this.getNativeMeasures().hashCode();
		result = prime * result + this.getPostProcessorsDescription().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires exactly the same runtime class, so a subclass instance never equals a
		// MeasuresDescription.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MeasuresDescription other = (MeasuresDescription) obj;
		// Arrays.equals compares the default measure IDs element by element rather than by array
		// identity.
		if (!Arrays.equals(this.defaultMeasures, other.defaultMeasures)) {
			return false;
		}
		// Compares the whole shared values collection at once, which covers every group together.
		return this.getValues().equals(other.getValues());
	}

	@Override
	public String toString() {
		// Reports only counts for the post-processor, aggregated and advanced aggregated groups,
		// not the entries themselves.
		return QfsToStringBuilder.describe(this)
				.appendCount("postProcessors", this.getPostProcessorsDescription())
				.appendCount("measures", this.getAggregatedMeasuresDescription())
				.appendCount("advanced measures", this.getAdvancedAggregatedMeasuresDescription())
				.toString();
	}
}
