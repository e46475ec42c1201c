package com.selsaren.desc.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.fwk.Registry;

import lombok.NonNull;

/**
 * Description of a field used to define an {@link StoreDescription}.
 */
public class FieldDescription implements IFieldDescription {

	@NonNull
	protected final String name;
	@NonNull
	protected final String dataType;
	protected final Object defaultValue;
	protected final boolean nullable;
	protected final boolean supportEmptyString;
	protected final boolean isDictionarized;
	protected final Class<?> contentClass;
	protected final IAllocationSettings allocationSettings;

	/**
	 * Constructor
	 *
	 * @param name
	 *            The field name
	 * @param dataType
	 *            The field type
	 * @param nullable
	 *            Whether the field can be null or not
	 * @param supportEmptyString
	 *            Whether an empty string value is allowed.
	 * @param isDictionarized
	 *            Whether this field is dictionarized or not
	 * @param defaultValue
	 *            The default value for this field
	 * @param contentClass
	 *            The class of this field
	 * @param allocationSettings
	 *            The allocation settings suitable to the field type.
	 */
	public FieldDescription(
			String name,
			String dataType,
			boolean nullable,
			boolean supportEmptyString,
			boolean isDictionarized,
			Object defaultValue,
			Class<?> contentClass,
			IAllocationSettings allocationSettings) {
		// The name is validated before any field is assigned, so an invalid name fails
		// construction. A null name passes this check.
		checkName(name);
		this.name = name;
		this.dataType = dataType;
		this.nullable = nullable;
		this.supportEmptyString = supportEmptyString;
		this.isDictionarized = isDictionarized;
		this.defaultValue = defaultValue;
		this.contentClass = contentClass;
		this.allocationSettings = allocationSettings;
	}

	/**
	 * Creates a builder from an {@link IFieldDescription}.
	 * @param description The {@link IFieldDescription} to use as a base.
	 * @return The new {@link FieldDescriptionBuilder} to chain on.
	 */
	public static FieldDescriptionBuilder from(IFieldDescription description) {
		// Copies all eight properties, including content class and allocation settings. build()
		// then keeps them and derives defaults from the data type only where they are null.
		return FieldDescription
				.builder()
				.name(description.getName())
				.dataType(description.getDataType())
				.nullable(description.isNullable())
				.supportEmptyString(description.canBeEmptyString())
				.isDictionarized(description.isDictionarized())
				.defaultValue(description.getDefault())
				.contentClass(description.getContentClass())
				.allocationSettings(description.getAllocationSettings());
	}

	/**
	 * Constructor with default, non-dictionarized and supporting if applicable empty strings
	 *
	 * @param name
	 *            The field name
	 * @param dataType
	 *            The field type
	 * @param nullable
	 *            Whether the field can be null or not
	 * @param defaultValue
	 *            The default value for this field
	 */
	public FieldDescription(
			String name,
			String dataType,
			boolean nullable,
			Object defaultValue) {
		// Defaults: empty strings allowed, not dictionarized. Content class and allocation
		// settings are derived from dataType.
		this(name, dataType, nullable, true, false, defaultValue, getDefaultContentClass(dataType), getDefaultAllocationSettings(dataType));
	}

	/**
	 * Constructor with default, non-dictionarized, a null default value and supporting if applicable empty strings
	 *
	 * @param name
	 *            The field name
	 * @param dataType
	 *            The field type
	 */
	public FieldDescription(String name, String dataType) {
		// Not nullable, with a null default value.
		this(name, dataType, false, null);
	}

	/**
	 * Null is accepted. Any name containing PATH_SEPARATOR is rejected, because the error message
	 * treats that separator as forbidden in datastore schema names.
	 */
	protected static void checkName(String name) {
		if (name != null && name.contains(IDatastoreSchemaVersion.PATH_SEPARATOR)) {
			throw new IllegalArgumentException("The field " + name + " contains the forbidden datastore schema separator \"" + IDatastoreSchemaVersion.PATH_SEPARATOR + "\".");
		}
	}

	/**
	 * Get the default content class for a field, based on its datatype.
	 *
	 * @param dataType
	 *            Datatype of the field
	 * @return the default content class associated with this datatype.
	 */
	public static Class<?> getDefaultContentClass(final String dataType) {
		// A null dataType, or a lookup that yields null, falls back to Object.class.
		ILiteralType literal = dataType != null ? Registry.getPlugin(ILiteralType.class).valueOf(dataType) : null;
		// Default class for undefined types
		return literal == null ? Object.class : literal.getContentClass();
	}

	/**
	 * Returns the default allocation settings for a field, based on its dataTypes.
	 *
	 * @param dataType Datatype of the field
	 * @return The default allocation settings for array types, {@code null} otherwise.
	 */
	public static IAllocationSettings getDefaultAllocationSettings(final String dataType) {
		// Only array types get allocation settings, taken from their element type. Scalar types
		// get null.
		ILiteralType literal = LiteralType.checkAndGetType(dataType);
		if (literal.isArray()) {
			return Vectors.getDefaultAllocationSettings(literal.getContentType());
		}
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public boolean canBeEmptyString() {
		return supportEmptyString;
	}

	@Override
	public boolean isDictionarized() {
		return isDictionarized;
	}

	@Override
	public Object getDefault() {
		return defaultValue;
	}

	@Override
	public Class<?> getContentClass() {
		return contentClass;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * Uses the same fields as equals. supportEmptyString and isDictionarized are in neither, so
	 * descriptions differing only there are equal. Keep both methods in step when adding a field.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (allocationSettings == null ? 0 : allocationSettings.hashCode());
		result = prime * result + (contentClass == null ? 0 : contentClass.hashCode());
		result = prime * result + (dataType == null ? 0 : dataType.hashCode());
		result = prime * result + (defaultValue == null ? 0 : defaultValue.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (nullable ? 1231 : 1237);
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
		// An exact class match is required, so a subclass instance is never equal to a plain
		// FieldDescription.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FieldDescription other = (FieldDescription) obj;
		if (allocationSettings == null) {
			if (other.allocationSettings != null) {
				return false;
			}
		} else if (!allocationSettings.equals(other.allocationSettings)) {
			return false;
		}
		if (contentClass == null) {
			if (other.contentClass != null) {
				return false;
			}
		} else if (!contentClass.equals(other.contentClass)) {
			return false;
		}
		if (dataType == null) {
			if (other.dataType != null) {
				return false;
			}
		} else if (!dataType.equals(other.dataType)) {
			return false;
		}
		if (defaultValue == null) {
			if (other.defaultValue != null) {
				return false;
			}
		} else if (!defaultValue.equals(other.defaultValue)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return nullable == other.nullable;
	}

	/**
	 * Builder of {@link FieldDescription}.
	 * Typically call {@link #builder()}.
	 */
	public static class FieldDescriptionBuilder {
		private String name;
		private Class<?> contentClass;
		private IAllocationSettings allocationSettings;
		private boolean nullable = false;
		private boolean isDictionarized = false;
		private boolean supportEmptyString = true;
		private Object defaultValue = null;
		/**
		 * The other defaults match the two-argument constructor: not nullable, empty strings
		 * allowed, not dictionarized, null default.
		 */
		private String dataType = "string"; // NOSONAR

		/**
		 * Sets the data type. The content and allocation settings will be those from this data type except if overridden.
		 * @param dataType The data type.
		 *
		 * @return this builder.
		 */
		public FieldDescriptionBuilder dataType(String dataType) {
			this.dataType = dataType;
			return this;
		}

		/**
		 * Builds the {@link FieldDescription}.
		 * @return the {@link FieldDescription}.
		 */
		public FieldDescription build() {
			// Defaults are resolved at build time, so dataType may be set before or after the
			// other setters. An explicit content class or allocation setting always wins over the
			// one derived from the type.
			IAllocationSettings settings = allocationSettings != null ? allocationSettings : getDefaultAllocationSettings(dataType);
			Class<?> contentClass = this.contentClass != null ? this.contentClass : getDefaultContentClass(dataType);
			return new FieldDescription(name, dataType, nullable, supportEmptyString, isDictionarized, defaultValue, contentClass, settings);
		}

		/**
		 * Not public; instances come from builder() or from().
		 */
		FieldDescriptionBuilder() {
		}

		public FieldDescriptionBuilder name(String name) {
			this.name = name;
			return this;
		}

		public FieldDescriptionBuilder nullable(boolean nullable) {
			this.nullable = nullable;
			return this;
		}

		public FieldDescriptionBuilder supportEmptyString(boolean supportEmptyString) {
			this.supportEmptyString = supportEmptyString;
			return this;
		}

		public FieldDescriptionBuilder isDictionarized(boolean isDictionarized) {
			this.isDictionarized = isDictionarized;
			return this;
		}

		public FieldDescriptionBuilder defaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public FieldDescriptionBuilder contentClass(Class<?> contentClass) {
			this.contentClass = contentClass;
			return this;
		}

		public FieldDescriptionBuilder allocationSettings(IAllocationSettings allocationSettings) {
			this.allocationSettings = allocationSettings;
			return this;
		}

		@Override
		public String toString() {
			return "FieldDescription.FieldDescriptionBuilder(name=" + this.name + ", dataType=" + this.dataType + ", nullable=" + this.nullable + ", supportEmptyString="
					+ this.supportEmptyString + ", isDictionarized=" + this.isDictionarized + ", defaultValue=" + this.defaultValue + ", contentClass=" + this.contentClass
					+ ", allocationSettings=" + this.allocationSettings + ")";
		}
	}

	/**
	 * Creates a new builder.
	 * @return the builder.
	 */
	public static FieldDescriptionBuilder builder() {
		return new FieldDescriptionBuilder();
	}

	@Override
	public String toString() {
		// Shows only name and data type, not every field equals compares.
		return "FieldDescription(name=" + getName() + ", dataType=" + getDataType() + ")";
	}
}
