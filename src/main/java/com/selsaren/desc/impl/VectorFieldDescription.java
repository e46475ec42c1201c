package com.selsaren.desc.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IVectorFieldDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.fwk.format.impl.AVectorParser;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Description of a vector field. The data type string and content class are cached and must be
 * rebuilt whenever the component type, size or parsing separator changes.
 */
public class VectorFieldDescription implements IVectorFieldDescription {
	/** Name of the field */
	protected String name;
	/**
	 * Data type of the field, cached in order to avoid it being computed every time {@link #getDataType()}
	 * is called. Needs to be recomputed in all setters of all parameters used in {@link #buildDataType()}
	 */
	protected String dataType;
	/** Default value of the vector field */
	protected Object defaultValue;
	/** True if the field can be null */
	protected boolean nullable;
	/** Expected content class of the partial vector */
	protected Class<?> contentClass;
	/** Custom allocation settings (optional) */
	protected IAllocationSettings allocationSettings;

	// Vector specific content
	/** The component type of the vector field */
	protected String componentType;
	/** The size of the vector, if provided. */
	protected int size = -1;
	/**
	 * Whether the vector is swapped
	 */
	protected boolean swapped = false;
	/**
	 * The directory used to persist swapped vector files,
	 * or null if the default (temporary) directory is used
	 */
	protected String configuredSwappingDirectory = null;
	/**
	 * The actual directory used to persist swapped vector files,
	 * or null if {@link #configuredSwappingDirectory} is null
	 * or swapping has not been enabled yet for this vector.
	 * Computed on a need basis (when swapping is actually enabled for a vector).
	 */
	protected volatile String actualSwappingDirectory = null;
	/** The custom block size of leaf vectors. -1 if default size is used. */
	protected int vectorBlockSize = -1;
	/** The parsing separator, expected when parsing the vector. */
	protected String parsingSeparator = String.valueOf(AVectorParser.getDefaultDelimiter());

	/** The default (temporary) swap directory, created lazily and shared by all vector fields. */
	protected static volatile String defaultSwapDirectory = null;

	/**
	 * Constructor
	 * @param name Name of the field
	 * @param dataType Component type of the vector
	 */
	public VectorFieldDescription(String name, String dataType) {
		this.name = name;
		this.nullable = true;
		this.defaultValue = null;
		componentType = dataType;
		// Must run here so that getDataType and getContentClass are set from construction.
		updateDataType();
	}


	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public Object getDefault() {
		return defaultValue;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public Class<?> getContentClass() {
		return contentClass;
	}

	@Override
	public boolean canBeEmptyString() {
		return true;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * Get the default swap directory, lazily creating it as a new temporary directory on first call.
	 *
	 * @return the default swap directory.
	 * @throws IxdaRoRuntimeException if unable to create the temporary directory
	 */
	public static String getDefaultSwapDirectory() {
		// Double-checked locking: the volatile field makes the created path visible to every
		// thread, and the outer check skips the lock once it is set.
		if (defaultSwapDirectory == null) {
			synchronized (VectorFieldDescription.class) {
				if (defaultSwapDirectory == null) {
					try {
						// Created once per JVM and shared by every swapped field that has no
						// configured directory.
						defaultSwapDirectory = Files.createTempDirectory("activepivot_swap").toAbsolutePath().toString();
					} catch (final IOException e) {
						throw new IxdaRoRuntimeException("Unable to create a default swap directory", e);
					}
				}
			}
		}
		return defaultSwapDirectory;
	}

	/**
	 * Get the determined swap directory.
	 * If a swap directory is configured, lazily create inside of it a directory named after the current
	 * process start time.
	 *
	 * @return the swap directory, or null if no swap directory is configured.
	 * @throws ConfigurationException if unable to create the swap directory inside of the configured directory
	 */
	public String getOrCreateActualSwapDirectory() {
		if (configuredSwappingDirectory == null) {
			return null;
		} else if (actualSwappingDirectory == null) {
			synchronized (this) {
				if (actualSwappingDirectory == null) {
					try {
						// The subfolder is named after the JVM start time in milliseconds, so each
						// process run gets its own folder under the configured directory. Example:
						// configured "/swap" gives "/swap/<start millis>".
						final Path p = Paths.get(configuredSwappingDirectory, String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
						actualSwappingDirectory = p.toAbsolutePath().toString();

						// createDirectory throws if the path exists, and fields sharing a
						// configured directory resolve to the same path, so later fields reuse it.
						// The configured directory itself must already exist.
						if (!Files.exists(p)) {
							Files.createDirectory(p);
						}
					} catch (IOException e) {
						throw new ConfigurationException(
								"Unable to create the swap directory.",
								"Make sure activepivot has the read/write permissions to the " + configuredSwappingDirectory + " directory.",
								e);
					}
				}
			}
		}
		return actualSwappingDirectory;
	}
	
	/**
	 * Cached data type update.
	 * Used when a setter is invoked and the value of the current data type change.
	 */
	protected void updateDataType() {
		dataType = buildDataType();
		// The content class is derived from the data type string, so both are always updated
		// together.
		contentClass =  FieldDescription.getDefaultContentClass(dataType);
	}

	/**
	 * Return the data type based on the current parameters of the field.
	 *
	 * @return a string of the generated data type
	 */
	protected String buildDataType() {
		// Example: component "double", size 3, separator ";" gives "double[3][;]". With size -1 it
		// gives "double[][;]".
		return componentType
				+ "["
				+ ((size != -1) ? Integer.valueOf(size) : "")
				+ "][" + parsingSeparator + "]";
	}

	public void setSwapped(boolean swap) {
		this.swapped = swap;
	}

	public void setSize(int size) {
		this.size = size;
		updateDataType();
		// An existing default must still match the new fixed length.
		validateDefaultValue(this.defaultValue); // To validate the size of this default value (if any)
	}

	public void setSwappingDirectory(String swappingDirectory) {
		this.configuredSwappingDirectory = swappingDirectory;
	}

	public void setVectorBlockSize(int vectorBlockSize) {
		// Only checked against the current size. A size set afterwards is checked when
		// getVectorBlockSize is called.
		checkVectorBlockSize(vectorBlockSize);
		this.vectorBlockSize = vectorBlockSize;
	}

	protected void checkVectorBlockSize(int vectorBlockSize) {
		// Size -1 means no fixed size, so any block is accepted. With size 3, a block of 12 passes
		// and 10 throws.
		if (this.size != -1 && vectorBlockSize % this.size != 0) {
			throw new ConfigurationException(
					"Trying to set a custom block (" + vectorBlockSize + ") size that isn't a multiple of the size of the vector ("
					+ this.size + ").",
					"Please pick a block size that is a multiple of your vectors size.");
		}
	}

	public void setParsingSeparator(String parsingSeparator) {
		this.parsingSeparator = parsingSeparator;
		updateDataType();
	}

	/**
	 * @return the size of the vector,
	 * or -1 if the size is not fixed.
	 */
	@Override
	public int getSize() {
		return size;
	}

	@Override
	public boolean isSwapped() {
		return swapped;
	}

	@Override
	public String getSwappingDirectory() {
		if (swapped && configuredSwappingDirectory == null) {
			// Scenario 1: no configured swap directory and swap enabled
			// => Fallback to the default (temporary) swap directory
			return getDefaultSwapDirectory();
		} else if (!swapped && configuredSwappingDirectory != null) {
			// Scenario 2: configured swap directory but no swapping
			// ==> Inconsistent case, exception thrown at store configuration
			throw new ConfigurationException(
					"The field " + this.getName() + " has a swap directory defined, although swap is disabled.",
					"Please don't set a swap directory for non-swapped field, or enable swap.");
		} else {
			// Scenario 3: no swap directory and no swapping: will give a null directory.
			// Scenario 4: configured swap directory and swap enabled.
			return getOrCreateActualSwapDirectory();
		}
	}

	@Override
	public int getVectorBlockSize() {
		final int componentType = getComponentType();

		// Only primitives types can have a custom vector block size.
		if (vectorBlockSize == -1 && Types.isPrimitive(componentType)) {
			// A computed block size is stored in the field, so later calls return it without
			// recomputing.
			if (size < 0) {
				// Just use the default
				this.vectorBlockSize = Vectors.DEFAULT_BLOCK_SIZE;
			} else {
				// Double the vector's size until it reaches the default block size, keeping a multiple of the size
				int vectorBlockSize = size;
				// Doubling keeps the block a multiple of size. It ends at the first size·2^k not
				// below the default, or at size itself if size is already at least the default.
				while (vectorBlockSize < Vectors.DEFAULT_BLOCK_SIZE) {
					vectorBlockSize <<= 1;
				}
				this.vectorBlockSize = vectorBlockSize;
			}
		}

		// We finally do a check on the found vector block size
		if (vectorBlockSize != -1) {
			checkVectorBlockSize(vectorBlockSize);
		}

		return vectorBlockSize;
	}

	@Override
	public String getParsingSeparator() {
		return parsingSeparator;
	}

	// Specialized API specific to vector fields
	public void setDefaultValue(Object defaultValue) {
		// Validated before storing, so a rejected value leaves the previous default in place.
		validateDefaultValue(defaultValue);

		this.defaultValue = defaultValue;
		if (defaultValue != null) {
			// A non-null default makes the field non-nullable. Setting null afterwards does not
			// make it nullable again.
			this.nullable = false;
		}
	}

	/**
	 * Validates the content of the field's default value, if any.
	 *
	 * @param defaultValue the default value to validate
	 */
	protected void validateDefaultValue(Object defaultValue) {
		// Default value must either be null, an array or a vector
		if (defaultValue != null && !defaultValue.getClass().isArray() && !(defaultValue instanceof IVector)) {
			throw new ConfigurationException(
					"Only null, arrays or IVectors are accepted as the default value for a vector field. Was " + defaultValue + ".",
					"Please use a default value of a proper type.");
		}

		// Validate the default value size (if any), when it is an array
		if (defaultValue != null && defaultValue.getClass().isArray()) {
			// Array.getLength handles primitive arrays too, so any component type passes here;
			// only the length is checked.
			final int arrayLength = Array.getLength(defaultValue);
			validateDefaultValueSize(defaultValue, arrayLength);
		}

		if (defaultValue instanceof IVector) {
			final int arrayLength = ((IVector) defaultValue).size();
			validateDefaultValueSize(defaultValue, arrayLength);
		}
	}

	/**
	 * If the vector has a fixed size, checks that the size of the default value is equal
	 *
	 * @param defaultValue the default value
	 * @param defaultValueSize the size of the default value
	 */
	protected void validateDefaultValueSize(Object defaultValue, int defaultValueSize) {
		// Size -1 accepts a default of any length.
		if (size != -1 && size != defaultValueSize) {
			throw new ConfigurationException(
					"Trying to set a default value of size " + defaultValueSize + " on a vector field " + this.getName() + " of fixed size " + size + ". Default value:" + defaultValue + ".",
					"Please use a default value of correct size, or don't set a size for this vector field.");
		}
	}

	@Override
	public int getComponentType() {
		// The data type string must resolve in the literal type registry, otherwise the component
		// type cannot be derived.
		final int contentType = ILiteralType.fromRegistry(getDataType()).getContentType();
		return Vectors.getComponentTypeFromContentType(contentType);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof VectorFieldDescription)) {
			return false;
		}
		final VectorFieldDescription other = (VectorFieldDescription) o;
		// canEqual lets a subclass refuse equality with a plain instance while keeping equals
		// symmetric.
		return other.canEqual(this)
				&& isNullable() == other.isNullable()
				&& getSize() == other.getSize()
				&& isSwapped() == other.isSwapped()
				&& getVectorBlockSize() == other.getVectorBlockSize()
				&& Objects.equals(getName(), other.getName())
				&& Objects.equals(getDataType(), other.getDataType())
				&& Objects.equals(defaultValue, other.defaultValue)
				&& Objects.equals(getContentClass(), other.getContentClass())
				&& Objects.equals(getAllocationSettings(), other.getAllocationSettings())
				&& Objects.equals(configuredSwappingDirectory, other.configuredSwappingDirectory)
				&& Objects.equals(actualSwappingDirectory, other.actualSwappingDirectory)
				&& Objects.equals(getParsingSeparator(), other.getParsingSeparator())
				&& getComponentType() == other.getComponentType();
	}

	protected boolean canEqual(Object other) {
		return other instanceof VectorFieldDescription;
	}

	@Override
	public int hashCode() {
		// Must hash the same members that equals compares, or equal descriptions could hash
		// differently.
		final int prime = 59;
		int result = 1;
		result = result * prime + (isNullable() ? 79 : 97);
		result = result * prime + getSize();
		result = result * prime + (isSwapped() ? 79 : 97);
		result = result * prime + getVectorBlockSize();
		result = result * prime + hashOf(getName());
		result = result * prime + hashOf(getDataType());
		result = result * prime + hashOf(defaultValue);
		result = result * prime + hashOf(getContentClass());
		result = result * prime + hashOf(getAllocationSettings());
		result = result * prime + hashOf(configuredSwappingDirectory);
		result = result * prime + hashOf(actualSwappingDirectory);
		result = result * prime + hashOf(getParsingSeparator());
		result = result * prime + getComponentType();
		return result;
	}

	/** Hash of a possibly null value, 43 standing for null. */
	private static int hashOf(Object value) {
		return value == null ? 43 : value.hashCode();
	}

	@Override
	public String toString() {
		return "VectorFieldDescription(name=" + getName() + ")";
	}

}
