/*
 * Describes an epoch dimension as a mutable bean with three Boolean flags (dimension enabled,
 * epoch level enabled, visible), two formatter names, two comparator descriptions, a folder and
 * measure groups. The constructors all chain to the three-argument one, so the flags start
 * non-null, and the Boolean setters turn null into the class defaults so they stay non-null.
 * validate checks the nested comparators first and then rejects an enabled epoch level on a
 * disabled dimension. clone, equals and hashCode all cover the same nine fields.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;

/**
 * Default implementation of {@link IEpochDimensionDescription}
 *
 */
public class EpochDimensionDescription implements IEpochDimensionDescription {

	/**
	 * Fixed value for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 56L;

	/** The default value of whether this description is enabled. */
	protected static final boolean DEFAULT_ENABLED = true;

	/** The default value of whether the epoch level is enabled. */
	protected static final boolean DEFAULT_EPOCH_LEVEL_ENABLED = false;

	/** The default value of whether this description is visible. */
	protected static final boolean DEFAULT_VISIBLE = true;

	/** Whether this description is enabled. */
	protected Boolean enabled;

	/** Whether this description has the level activated. */
	protected Boolean epochLevelEnabled;

	/** Whether this description is visible. */
	protected Boolean visible;

	/** The name of the measure group to which this dimension is associated. */
	protected String measureGroups;

	/** The name of the folder in which this dimension exists. */
	protected String folder;

	/**
	 * Formatter names for the branch and epoch levels; unlike the Boolean flags they have no
	 * default, stay null until set and are stored without any check.
	 */
	protected String branchLevelFormatter;
	protected String epochLevelFormatter;
	/** The {@link IComparatorDescription} used to sort on the level. */
	protected IComparatorDescription branchLevelComparator;
	/** The {@link IComparatorDescription} used to sort on the level. */
	protected IComparatorDescription epochLevelComparator;

	/**
	 * Creates an enabled and visible {@link EpochDimensionDescription}.
	 */
	public EpochDimensionDescription() {
		// These literals match DEFAULT_ENABLED, DEFAULT_EPOCH_LEVEL_ENABLED and DEFAULT_VISIBLE
		// but are written out, so changing those constants does not change what this constructor
		// produces.
		this(true, /* epochLevelEnabled */ false, true);
	}

	/**
	 * Creates an {@link EpochDimensionDescription} without any level.
	 *
	 * @param epochDimEnabled
	 * @param visible
	 */
	public EpochDimensionDescription(final boolean epochDimEnabled, final boolean visible) {
		this(epochDimEnabled, false, visible);
	}

	/**
	 * Creates an {@link EpochDimensionDescription}.
	 *
	 * @param epochDimEnabled
	 * @param epochLevelEnabled
	 * @param visible
	 */
	public EpochDimensionDescription(final boolean epochDimEnabled,
			final boolean epochLevelEnabled, final boolean visible) {
		// The primitive arguments are boxed, so all three flags are non-null right after
		// construction.
		this.enabled = epochDimEnabled;
		this.epochLevelEnabled = epochLevelEnabled;
		this.visible = visible;
	}

	@Override
	public Boolean isEnabled() {
		return enabled;
	}

	@Override
	public Boolean isEpochLevelEnabled() {
		return epochLevelEnabled;
	}


	@Override
	public void setEnabled(final Boolean enable) {
		// A null argument resets the flag to the default (true) instead of storing null, which
		// keeps the unboxing in validate away from a null.
		this.enabled = enable != null ? enable : DEFAULT_ENABLED;
	}

	@Override
	public void setEpochLevelEnabled(final Boolean epochLevelEnabled) {
		// Null here means reset to false, not leave unchanged: calling setEpochLevelEnabled(null)
		// after setEpochLevelEnabled(true) turns the level off.
		this.epochLevelEnabled = epochLevelEnabled != null ? epochLevelEnabled : DEFAULT_EPOCH_LEVEL_ENABLED;
	}

	@Override
	public IComparatorDescription getEpochLevelComparator() {
		return epochLevelComparator;
	}

	@Override
	public void setEpochLevelComparator(final IComparatorDescription epochLevelComparator) {
		// No check is made here; the comparator's own rules are enforced only when validate runs.
		this.epochLevelComparator = epochLevelComparator;
	}

	@Override
	public IComparatorDescription getBranchLevelComparator() {
		return branchLevelComparator;
	}

	@Override
	public void setBranchLevelComparator(IComparatorDescription branchLevelComparator) {
		this.branchLevelComparator = branchLevelComparator;
	}

	@Override
	public Boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(final Boolean visible) {
		this.visible = visible != null ? visible : DEFAULT_VISIBLE;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public void setFolder(final String folder) {
		this.folder = folder;
	}

	@Override
	public String getMeasureGroups() {
		return measureGroups;
	}

	@Override
	public void setMeasureGroups(String measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String getEpochLevelFormatter() {
		return epochLevelFormatter;
	}

	@Override
	public void setEpochLevelFormatter(String formatter) {
		this.epochLevelFormatter = formatter;
	}

	@Override
	public String getBranchLevelFormatter() {
		return this.branchLevelFormatter;
	}

	@Override
	public void setBranchLevelFormatter(String newFormatter) {
		this.branchLevelFormatter = newFormatter;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The comparators are checked before the flags, so when both are wrong the comparator's
		// DescriptionException is the one reported; each comparator receives the same parameters
		// passed to this method.
		if (branchLevelComparator != null) {
			branchLevelComparator.validate(parameters);
		}
		if (epochLevelComparator != null) {
			epochLevelComparator.validate(parameters);
		}
		// Both flags are unboxed here. With enabled=true the level may be true or false; with
		// enabled=false and the level false it passes; enabled=false with the level true throws,
		// and that is the only rejected combination.
		if (epochLevelEnabled && !enabled) {
			throw new DescriptionException(
					"The epoch dimension cannot be disabled when the epoch level is enabled.");
		}
	}

	@Override
	public IEpochDimensionDescription clone() {
		try {
			// Object.clone makes a field-by-field copy, so the clone shares the two comparator
			// instances with this object; replacing a comparator through a setter affects only one
			// object.
			return (IEpochDimensionDescription) super.clone();
		} catch (final CloneNotSupportedException e) {
			// A CloneNotSupportedException is swallowed, and the caller sees only a null result.
			return null;
		}
	}

	/**
	 * Reads the same fields as equals, in the same set, so equal descriptions hash alike.
	 * epochLevelEnabled is read by both.
	 */
	@Override
	public int hashCode() {
		// Each field's hash is added after the running total is multiplied by 31, so field order
		// matters and int overflow simply wraps; a null field adds 0, matching equals, where two
		// nulls are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((branchLevelComparator == null) ? 0 : branchLevelComparator.hashCode());
		result = prime * result + ((branchLevelFormatter == null) ? 0 : branchLevelFormatter.hashCode());
		result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
		result = prime * result + ((epochLevelEnabled == null) ? 0 : epochLevelEnabled.hashCode());
		result = prime * result + ((epochLevelComparator == null) ? 0 : epochLevelComparator.hashCode());
		result = prime * result + ((epochLevelFormatter == null) ? 0 : epochLevelFormatter.hashCode());
		result = prime * result + ((folder == null) ? 0 : folder.hashCode());
		result = prime * result + ((measureGroups == null) ? 0 : measureGroups.hashCode());
		result = prime * result + ((visible == null) ? 0 : visible.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		// The getClass test above makes this cast succeed, and it means a subclass instance never
		// equals a base instance even when every field is the same.
		final EpochDimensionDescription other = (EpochDimensionDescription) obj;
		if (branchLevelComparator == null) {
			if (other.branchLevelComparator != null) {
				return false;
			}
		} else if (!branchLevelComparator.equals(other.branchLevelComparator)) {
			return false;
		}
		if (branchLevelFormatter == null) {
			if (other.branchLevelFormatter != null) {
				return false;
			}
		} else if (!branchLevelFormatter.equals(other.branchLevelFormatter)) {
			return false;
		}
		// Compared with Boolean.equals, so a null flag equals only another null and never false.
		if (enabled == null) {
			if (other.enabled != null) {
				return false;
			}
		} else if (!enabled.equals(other.enabled)) {
			return false;
		}
		if (epochLevelEnabled == null) {
			if (other.epochLevelEnabled != null) {
				return false;
			}
		} else if (!epochLevelEnabled.equals(other.epochLevelEnabled)) {
			return false;
		}
		if (epochLevelComparator == null) {
			if (other.epochLevelComparator != null) {
				return false;
			}
		} else if (!epochLevelComparator.equals(other.epochLevelComparator)) {
			return false;
		}
		if (epochLevelFormatter == null) {
			if (other.epochLevelFormatter != null) {
				return false;
			}
		} else if (!epochLevelFormatter.equals(other.epochLevelFormatter)) {
			return false;
		}
		if (folder == null) {
			if (other.folder != null) {
				return false;
			}
		} else if (!folder.equals(other.folder)) {
			return false;
		}
		if (measureGroups == null) {
			if (other.measureGroups != null) {
				return false;
			}
		} else if (!measureGroups.equals(other.measureGroups)) {
			return false;
		}
		if (visible == null) {
			if (other.visible != null) {
				return false;
			}
		} else if (!visible.equals(other.visible)) {
			return false;
		}
		return true;
	}
}
