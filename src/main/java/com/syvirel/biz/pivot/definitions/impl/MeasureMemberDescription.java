package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

/**
 * Default implementation of {@link IMeasureMemberDescription}.
 *
 * @see IMeasureMemberDescription
 */
public class MeasureMemberDescription implements IMeasureMemberDescription {
	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Measure name */
	protected String name;

	/** Whether this measure is visible */
	protected boolean visible = true;

	/** Folder in which this measure will be displayed in visualization tools */
	protected String folder;

	/** Group in which this measure is displayed */
	protected String measureGroup;

	/** Format String of this measure */
	protected String formatter;

	/** Default constructor */
	public MeasureMemberDescription() {
	}

	/**
	 * Constructor
	 * 
	 * @param name Name of the measure to create
	 */
	public MeasureMemberDescription(String name) {
		this.name = name;
	}

	/**
	 * Copy constructor
	 * 
	 * @param original Original measure to copy
	 */
	public MeasureMemberDescription(IMeasureMemberDescription original) {
		this.name = original.getName();
		// The original must be non-null. A null from its isVisible would fail on unboxing into the
		// primitive field.
		this.visible = original.isVisible();
		this.folder = original.getFolder();
		this.measureGroup = original.getGroup();
		this.formatter = original.getFormatter();
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Only commas are rejected. A null name passes.
		if (this.name != null && this.name.contains(",")) {
			throw new DescriptionException("The measure name " + this.name + " should not contain commas.");
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public MeasureMemberDescription setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public Boolean isVisible() {
		return this.visible;
	}

	@Override
	public MeasureMemberDescription setVisible(Boolean isVisible) {
		// A null argument keeps the current visibility instead of clearing it. The field is a
		// primitive boolean, so isVisible never returns null.
		if (isVisible != null) {
			this.visible = isVisible;
		}
		return this;
	}

	@Override
	public MeasureMemberDescription setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	@Override
	public String getFolder() {
		return this.folder;
	}

	@Override
	public String getGroup() {
		return this.measureGroup;
	}

	@Override
	public MeasureMemberDescription setGroup(String group) {
		this.measureGroup = group;
		return this;
	}

	@Override
	public String getFormatter() {
		return this.formatter;
	}

	@Override
	public MeasureMemberDescription setFormatter(String formatter) {
		this.formatter = formatter;
		return this;
	}

	@Override
	public String toString() {
		// This may return null when no name is set.
		return this.getName();
	}

	@Override
	public MeasureMemberDescription clone() {
		try {
			// This is a shallow copy. Every field is a String or a primitive, so nothing mutable
			// is shared.
			return (MeasureMemberDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof MeasureMemberDescription)) {
			return false;
		}
		MeasureMemberDescription other = (MeasureMemberDescription) o;
		// Asking the other side lets a subclass that overrides canEqual refuse equality with a
		// plain instance, which keeps equals symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		return sameValue(this.isVisible(), other.isVisible())
				&& sameValue(this.getName(), other.getName())
				&& sameValue(this.getFolder(), other.getFolder())
				&& sameValue(this.measureGroup, other.measureGroup)
				&& sameValue(this.getFormatter(), other.getFormatter());
	}

	/**
	 * Whether another object may be equal to this description.
	 *
	 * @param other the other object
	 * @return {@code true} if the other object is a {@link MeasureMemberDescription}
	 */
	protected boolean canEqual(Object other) {
		return other instanceof MeasureMemberDescription;
	}

	@Override
	public int hashCode() {
		// The multiplier is 59 and a null value hashes to 43. It must cover the same five fields
		// as equals, or equal objects could hash differently.
		final int prime = 59;
		int result = 1;
		result = result * prime + valueHash(this.isVisible());
		result = result * prime + valueHash(this.getName());
		result = result * prime + valueHash(this.getFolder());
		result = result * prime + valueHash(this.measureGroup);
		result = result * prime + valueHash(this.getFormatter());
		return result;
	}

	/** Null-safe equality of two values */
	private static boolean sameValue(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/** Hash of a value, {@code 43} for {@code null} */
	private static int valueHash(Object value) {
		return value == null ? 43 : value.hashCode();
	}

}
