package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Represents the description of a dimension.
 *
 */
public class AxisDimensionDescription implements IAxisDimensionDescription {

	/** Serial version UID */
	protected static final long serialVersionUID = 213541561234534L;

	/** Name of the dimension */
	protected String name;

	/** Hierarchies of the dimension */
	protected List<IHierarchyDescription> hierarchies = new ArrayList<>();

	/**
	 * Measure groups associated to this dimension.
	 */
	protected String measureGroups;


	/**
	 * The index of the default hierarchy (the index from the List of hierarchies).
	 */
	protected int defaultHierarchyIdx = -1;

	/**
	 * The visibility of the dimension.
	 */
	protected boolean visible = true;

	/**
	 * The type of the dimension.
	 */
	protected IDimension.DimensionType dimensionType;

	/**
	 * The properties of the dimension.
	 */
	protected Properties properties;

	/**
	 * Create an empty ActivePivot dimension description.
	 */
	public AxisDimensionDescription() {
		this(null);
	}


	/**
	 * Create an ActivePivot dimension description.
	 *
	 * @param name a name.
	 */
	public AxisDimensionDescription(String name) {
		this.name = name;
	}

	/**
	 * Create an ActivePivot dimension description.
	 *
	 * @param name a name.
	 * @param hierarchies a list of hierarchies.
	 */
	public AxisDimensionDescription(String name, List<IHierarchyDescription> hierarchies) {
		this(name);
		// The list must be non-null, since setHierarchies iterates over it.
		setHierarchies(hierarchies);
	}

	/**
	 * Returns the index of the default hierarchy
	 *
	 * @return The index of the default hierarchy
	 */
	@Override
	public int getDefaultHierarchyIndex() {
		return defaultHierarchyIdx;
	}

	@Override
	public List<IHierarchyDescription> getHierarchies() {
		return hierarchies;
	}

	@Override
	public void setHierarchies(List<IHierarchyDescription> hierarchies) {
		this.hierarchies = hierarchies;
		// Recomputes the index from the new list alone. Because the computation turns "no default"
		// into 0, after this call the index is never -1.
		defaultHierarchyIdx = computeDefaultHierarchyIndex(hierarchies, -1);
	}

	/**
	 * Returns index of the default hierarchy in the list {@code hierarchies}.
	 * @param hierarchies the hierarchies of the dimension
	 * @param defaultHierarchyIdx the currently known default index, or -1 if none
	 * @return index of the default hierarchy, 0 if no hierarchy is default.
	 */
	protected int computeDefaultHierarchyIndex(List<IHierarchyDescription> hierarchies, int defaultHierarchyIdx) {
		// Store the default hierarchy index  & Search for a hierarchy that is default
		for (int i = 0; i < hierarchies.size(); i++) {
			IHierarchyDescription hier = hierarchies.get(i);
			if (hier.isDefaultHierarchy()) {
				// check that no other default hierarchy is stored
				if (defaultHierarchyIdx == -1) {
					defaultHierarchyIdx = i;
				} else {
					// A known index equal to i is accepted, so recomputing over the same list does
					// not throw.
					if (defaultHierarchyIdx != i) {
						throw new IxdaRoRuntimeException(
								"Two hierarchies cannot be default at the same time." +
										" Hierarchy at index " + defaultHierarchyIdx + " and hierarchy at index " + i);
					}
				}
			}
		}
		// Never returns -1. Worked examples: [A, B*, C] with -1 gives 1. [A, B] with -1 gives 0.
		// [A, B*] with a known index of 0 throws.
		return defaultHierarchyIdx == -1 ? 0 : defaultHierarchyIdx;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(Boolean visible) {
		// The field is a primitive boolean, so passing null throws NullPointerException on
		// unboxing.
		this.visible = visible;
	}

	@Override
	public void setMeasureGroups(String measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String getMeasureGroups() {
		return measureGroups;
	}

	@Override
	public IDimension.DimensionType getDimensionType() {
		return dimensionType;
	}

	@Override
	public void setDimensionType(IDimension.DimensionType dimensionType) {
		this.dimensionType = dimensionType;
	}

	@Override
	public AxisDimensionDescription clone() {
		try {
			// The shallow copy carries the name, visibility, type, measure groups and default
			// index over as they are. Only the properties and hierarchies are copied deeply.
			final AxisDimensionDescription clone = (AxisDimensionDescription) super.clone();

			clone.properties = QfsProperties.clone(properties);

			if (null != hierarchies) {
				final List<IHierarchyDescription> hierarchiesClone = new ArrayList<>(hierarchies.size());
				for (IHierarchyDescription hier : hierarchies) {
					hierarchiesClone.add(hier.clone());
				}
				clone.hierarchies = hierarchiesClone;
			}

			return clone;

		} catch (CloneNotSupportedException ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the hierarchies and the name take part in equality and hashing. Visibility, type,
		// properties, measure groups and the default index are ignored.
		result = prime * result + ((hierarchies == null) ? 0 : hierarchies.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		AxisDimensionDescription other = (AxisDimensionDescription) obj;
		if (hierarchies == null) {
			if (other.hierarchies != null) return false;
		} else if (!hierarchies.equals(other.hierarchies)) return false;
		if (name == null) {
			return other.name == null;
		} else return name.equals(other.name);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (name == null) {
			throw new DescriptionException("The name must not be null.");
		}

		if (hierarchies != null && !hierarchies.isEmpty()) {
			final Set<String> hierarchyNames = new HashSet<>();
			String defaultHierarchyName = null;
			int idx = 0;
			for (IHierarchyDescription axisHierarchyDescription : hierarchies) {
				if (axisHierarchyDescription == null) {
					throw new DescriptionException("Invalid dimension description with name " + name +
							": The hierarchy of index #" + idx + " must not be null.");
				}

				final String hierarchyName = axisHierarchyDescription.getName();

				// Verify that only one hierarchy is declared default
				if (axisHierarchyDescription.isDefaultHierarchy()) {
					// The first default hierarchy found is remembered, and a second one fails
					// here.
					if (defaultHierarchyName != null) {
						throw new DescriptionException("Invalid dimension description with name " + name +
								": The hierarchy name" + hierarchyName +
								" is default hierarchy. " +
								"  And " + defaultHierarchyName + " is also a default hierarchy ");
					}
					defaultHierarchyName = hierarchyName;
				}

				try {
					// Each hierarchy is validated with the dimension name as its parameter.
					axisHierarchyDescription.validate(getName());
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("Invalid dimension description with name " + name +
							": The hierarchy of index #" + idx + " is not valid.", e);
				}

				// A hidden dimension cannot contain a visible hierarchy.
				// A visible dimension can contain invisible hierarchy.
				if (!this.isVisible() && axisHierarchyDescription.isVisible()) {
					throw new DescriptionException("Invalid dimension description with name " + name +
							": The hierarchy of index #" + idx + " and name " + axisHierarchyDescription.getName() + "  is visible but the dimension is not.");
				}

				// In the epoch dimension, the epoch hierarchy name is reserved.
				if (IDimension.EPOCH_DIMENSION_NAME.equals(name) && IHierarchy.EPOCH_HIERARCHY_NAME.equals(hierarchyName)) {
					throw new DescriptionException("Invalid dimension description with name " + name +
							": The hierarchy of index #" + idx + " cannot be called " + IHierarchy.EPOCH_HIERARCHY_NAME + ". This name is reserved.");
				}

				// Uniqueness is checked last, so an invalid duplicate reports its validation error
				// instead.
				if (!hierarchyNames.add(hierarchyName)) {
					throw new DescriptionException("Invalid dimension description with name " + name +
							": The hierarchy name " + hierarchyName + " was used more than once.");
				}
				++idx;
			}
			// setHierarchies always leaves a non-negative index, so this runs only when the list
			// never went through it.
			if (defaultHierarchyIdx == -1) {
				try {
					defaultHierarchyIdx = computeDefaultHierarchyIndex(getHierarchies(), -1);
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("Invalid dimension description with name " + name, e);
				}
			}
		} else {
			throw new DescriptionException("Invalid dimension description with name " +
					name + ": The hierarchies list must contain at least one valid hierarchy.");
		}
	}

	/**
	 * Modify the index of the default hierarchy
	 *
	 * @param defaultHierarchyIdx  The new index of the default hierarchy
	 */
	public void putDefaultHierarchyIndex(int defaultHierarchyIdx) {
		// Not checked against the list or against the hierarchies' own default flags.
		this.defaultHierarchyIdx = defaultHierarchyIdx;
	}

	@Override
	public AxisDimensionDescription setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Splits the list of measure groups associated to a dimension.
	 *
	 * @param groupsDescription Raw comma-separated description of the measure groups
	 * @return The set of all measure groups of the dimension, or null if the description is null
	 */
	public static Set<String> splitDimensionMeasureGroups(String groupsDescription) {
		// Splits on commas without trimming, so "a, b" gives "a" and " b".
		return groupsDescription == null ? null : QfsArrays.mutableSet(groupsDescription.split(","));
	}

	@Override
	public String toString() {
		return "AxisDimensionDescription(name=" + this.getName() + ")";
	}
}
