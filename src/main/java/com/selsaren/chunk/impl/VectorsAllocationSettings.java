package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable {@link IAllocationSettings} of a vector field.
 */
public class VectorsAllocationSettings implements IAllocationSettings, Serializable {

	private static final long serialVersionUID = 1L;

	/** The swap directory, null when the vectors stay in memory */
	protected final String swapDirectory;
	/** The size of the vector blocks */
	protected final int vectorBlockSize;
	/** The type of the components */
	protected final int componentType;

	/**
	 * Constructor.
	 *
	 * @param swapDirectory the swap directory, null when the vectors stay in memory
	 * @param vectorBlockSize the size of the vector blocks
	 * @param componentType the type of the components
	 */
	public VectorsAllocationSettings(final String swapDirectory, final int vectorBlockSize, final int componentType) {
		this.swapDirectory = swapDirectory;
		this.vectorBlockSize = vectorBlockSize;
		this.componentType = componentType;
	}

	@Override
	public String getSwapDirectory() {
		return this.swapDirectory;
	}

	@Override
	public int getVectorBlockSize() {
		return this.vectorBlockSize;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.swapDirectory, this.vectorBlockSize, this.componentType);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VectorsAllocationSettings)) {
			return false;
		}
		final VectorsAllocationSettings other = (VectorsAllocationSettings) obj;
		return this.vectorBlockSize == other.vectorBlockSize && this.componentType == other.componentType
				&& Objects.equals(this.swapDirectory, other.swapDirectory);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [swapDirectory=" + this.swapDirectory + ", vectorBlockSize="
				+ this.vectorBlockSize + ", componentType=" + this.componentType + "]";
	}

}
