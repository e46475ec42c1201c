/*
 * Holds a dimension's fixed metadata: name, properties, ordinal, default visibility, measure
 * groups and dimension type. Instances come either from the validating constructor or from the
 * builder returned by builder(name, ordinal), whose build() passes its fields straight to that
 * constructor. Equality and hashing cover ordinal, name, type, groups and visibility but not
 * properties, so two infos that differ only in properties are equal.
 */
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * {@link IDimensionInfo} implementation.
 *
 */
public class DimensionInfo implements IDimensionInfo {
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Dimension's unique identifier */
	protected final String name;

	/** Dimension's associated metadata, shared with the user/client */
	protected final Properties properties;

	/** Dimension's ordinal */
	protected final int ordinal;

	/** Default visibility of the dimension */
	protected final boolean visible;

	/** Immutable set of the dimension's measure groups. */
	protected final Set<String> groups;

	/** Dimension type */
	protected final IDimension.DimensionType dimensionType;

	/**
	 * Until a setter is called, visible is true, ordinal is -1, type is REGULAR, and name,
	 * properties and measure groups are null; build() without a name therefore fails in the
	 * constructor's null check.
	 */
	public static class DimensionInfoBuilder {

		private String name;
		private Properties properties;
		private Set<String> measureGroups;
		private boolean visible = true;
		private int ordinal = -1;
		private IDimension.DimensionType dimensionType = IDimension.DimensionType.REGULAR;

		/**
		 * Package-private, so code outside this package obtains a builder only through
		 * builder(name, ordinal).
		 */
		DimensionInfoBuilder() {}

		public DimensionInfoBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public DimensionInfoBuilder properties(final Properties props) {
			this.properties = props;
			return this;
		}

		public DimensionInfoBuilder ordinal(final int ordinal) {
			this.ordinal = ordinal;
			return this;
		}

		public DimensionInfoBuilder measureGroups(final Set<String> measureGroups) {
			this.measureGroups = measureGroups;
			return this;
		}

		public DimensionInfoBuilder visible(final boolean visible) {
			this.visible = visible;
			return this;
		}

		public DimensionInfoBuilder dimensionType(final IDimension.DimensionType type) {
			this.dimensionType = type;
			return this;
		}

		/**
		 * The constructor copies the measure groups, so changing the set passed to measureGroups
		 * after build() does not affect the built info.
		 */
		public DimensionInfo build() {
			return new DimensionInfo(this.name, this.properties, this.ordinal, this.measureGroups, this.visible, this.dimensionType);
		}

		@Override
		public String toString() {
			return "DimensionInfo.DimensionInfoBuilder(name=" + this.name + ", properties=" + this.properties + ", ordinal="
					+ this.ordinal + ", measureGroups=" + this.measureGroups + ", visible=" + this.visible + ", dimensionType="
					+ this.dimensionType + ")";
		}

	}

	/**
	 * Constructor
	 */
	public DimensionInfo(final String name,
	                     final Properties properties,
	                     final int ordinal,
	                     final Set<String> measureGroups,
	                     final boolean visible,
	                     final IDimension.DimensionType type) {
		// Only null and "" are rejected; a name made of spaces passes, since only isEmpty is
		// checked.
		if (null == name) {
			throw new IllegalArgumentException("The name of a dimension cannot be null");
		} else if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a dimension cannot be empty");
		}
		this.name = name;
		// Properties are kept by reference, not copied, and getProperties hands out that same
		// object.
		this.properties = properties;
		this.ordinal = ordinal;
		this.visible = visible;
		// Groups are copied and wrapped as unmodifiable, and null becomes an empty set, so this
		// field is never null and callers of getGroups cannot change it.
		this.groups = Collections.unmodifiableSet(measureGroups != null ? new HashSet<>(measureGroups) : new HashSet<>());
		// A null type falls back to REGULAR, the same default the builder uses.
		if (type != null) {
			this.dimensionType = type;
		} else {
			this.dimensionType = IDimension.DimensionType.REGULAR;
		}
	}
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public int getOrdinal() {
		return this.ordinal;
	}

	@Override
	public boolean getDefaultVisibility() {
		return this.visible;
	}

	@Override
	public Set<String> getGroups() {
		return this.groups;
	}

	@Override
	public IDimension.DimensionType getDimensionType() {
		return this.dimensionType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.dimensionType == null) ? 0 : this.dimensionType.hashCode());
		result = prime * result + ((this.groups == null) ? 0 : this.groups.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + this.ordinal;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; each field is
		// folded in as result = 31 * result + fieldHash, starting from 1.
		result = prime * result + (this.visible ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final DimensionInfo other = (DimensionInfo) obj;
		if (this.ordinal != other.ordinal) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if (this.dimensionType != other.dimensionType) {
			return false;
		}
		if (this.groups == null) {
			if (other.groups != null) {
				return false;
			}
		} else if (!this.groups.equals(other.groups)) {
			return false;
		}
		if (this.visible != other.visible) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("id", this.name)
				.append("ordinal", Integer.valueOf(this.ordinal))
				.toString();
	}

	/**
	 * Presets name and ordinal; every other field keeps the builder default until its setter is
	 * called.
	 */
	public static DimensionInfoBuilder builder(String name, int ordinal) {
		return new DimensionInfoBuilder().name(name).ordinal(ordinal);
	}

}
