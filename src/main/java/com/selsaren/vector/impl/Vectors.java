package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

import java.util.Objects;

/**
 * Utilities of the vectors.
 */
public class Vectors {

	/** Default number of elements of the blocks in which the vectors are allocated */
	public static final int DEFAULT_BLOCK_SIZE = 32 * 1024;

	private Vectors() {
		// Utility class
	}

	/**
	 * @param contentType the content type of the elements, as given by {@link Types#getContentType(int)}
	 * @return the type of the elements of a vector of this content
	 */
	public static int getComponentTypeFromContentType(final int contentType) {
		switch (contentType) {
		case Types.CONTENT_BOOLEAN:
			return Types.TYPE_BOOLEAN;
		case Types.CONTENT_INT:
			return Types.TYPE_INT;
		case Types.CONTENT_LONG:
			return Types.TYPE_LONG;
		case Types.CONTENT_FLOAT:
			return Types.TYPE_FLOAT;
		case Types.CONTENT_DOUBLE:
			return Types.TYPE_DOUBLE;
		case Types.CONTENT_STRING:
			return Types.TYPE_STRING;
		default:
			return Types.TYPE_OBJECT;
		}
	}

	/**
	 * @param contentType the content type of the elements
	 * @return the settings of in-memory vectors of this content, in blocks of the default size
	 */
	public static IAllocationSettings getDefaultAllocationSettings(final int contentType) {
		return new VectorsAllocationSettings(null, DEFAULT_BLOCK_SIZE, getComponentTypeFromContentType(contentType));
	}

	/**
	 * @param vector a vector
	 * @param obj an object
	 * @return whether the object is a vector of the same component type holding the same elements
	 */
	public static boolean equals(final IVector vector, final Object obj) {
		if (vector == obj) {
			return true;
		}
		if (!(obj instanceof IVector)) {
			return false;
		}
		final IVector other = (IVector) obj;
		final int size = vector.size();
		if (other.size() != size
				|| Types.getContentType(other.getComponentType()) != Types.getContentType(vector.getComponentType())) {
			return false;
		}
		switch (Types.getContentType(vector.getComponentType())) {
		case Types.CONTENT_INT:
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; i++) {
				if (vector.readLong(i) != other.readLong(i)) {
					return false;
				}
			}
			return true;
		case Types.CONTENT_FLOAT:
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; i++) {
				if (Double.compare(vector.readDouble(i), other.readDouble(i)) != 0) {
					return false;
				}
			}
			return true;
		default:
			for (int i = 0; i < size; i++) {
				if (!Objects.equals(vector.read(i), other.read(i))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * @param vector a vector
	 * @return the hash code of its elements, consistent with {@link #equals(IVector, Object)}
	 */
	public static int hashCode(final IVector vector) {
		int hash = 1;
		for (int i = 0; i < vector.size(); i++) {
			hash = 31 * hash + Objects.hashCode(vector.read(i));
		}
		return hash;
	}

	/**
	 * @param vector a vector
	 * @return its elements, printed
	 */
	public static String toString(final IVector vector) {
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < vector.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(vector.read(i));
		}
		return sb.append("]").toString();
	}

}
