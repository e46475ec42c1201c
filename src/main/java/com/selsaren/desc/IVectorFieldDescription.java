package com.selsaren.desc;

/**
 * Represents a vector field used in the {@link IStoreDescription store description}.
 */
public interface IVectorFieldDescription extends IFieldDescription {

	/**
	 * Vector fields are never dictionarized.
	 *
	 * @return false
	 */
	@Override
	default boolean isDictionarized() {
		// Fixed to false for every vector field unless an implementation overrides it, whatever
		// tagging was applied while building.
		return false;
	}

	/**
	 * @return The size of the allocated vectors
	 * @see IStoreDescriptionBuilder.IVectorField#ofSize
	 */
	int getSize();

	/**
	 * @return true if the vectors are swapped to disk
	 * @see IStoreDescriptionBuilder.IVectorField#swap()
	 */
	boolean isSwapped();

	/**
	 * @return the directory the vectors are swapped to
	 * @see IStoreDescriptionBuilder.IVectorField#swap(String)
	 */
	String getSwappingDirectory();

	/**
	 * @return the vector block size
	 * @see IStoreDescriptionBuilder.IVectorField#withVectorBlockSize(int)
	 */
	int getVectorBlockSize();

	/**
	 * @return The type of the vector components
	 */
	int getComponentType();

	/**
	 * @return The separator to use during csv parsing
	 * @see IStoreDescriptionBuilder.IVectorField#withDelimiter(String)
	 */
	String getParsingSeparator();
}
