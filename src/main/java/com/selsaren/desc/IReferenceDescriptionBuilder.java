package com.selsaren.desc;

/**
 * Interface for a reference.
 * 
 */
public interface IReferenceDescriptionBuilder {

	/**
	 * Defines the owner store of the reference.
	 * @param storeFromName
	 * @return the next interface
	 */
	IHasFromStore fromStore(String storeFromName);

	/**
	 * Interface for a reference
	 * 
	 */
	public interface IHasFromStore {
		
		/**
		 * Defines the target store for the reference.
		 * @return the next interface
		 */
		IHasStores toStore(String storeToName);
	}

	/**
	 * Interface for a reference
	 * 
	 */
	public interface IHasStores {

		/**
		 * Defines the name of the references
		 * @param name
		 * @return the next interface
		 */
		IHasName withName(String name);
	}

	/**
	 * Interface for a reference
	 * 
	 */
	public interface IHasName {
		
		/**
		 * Sets the field mapping between the two stores. If this mapping is enforced, the two fields will be dictionary-encoded together.
		 * @param ownerFieldName
		 * @param referencedFieldName
		 * @return the next interface
		 */
		IHasMapping withMapping(String ownerFieldName, String referencedFieldName);
	}

	/**
	 * Interface for a reference
	 * 
	 */
	public interface IHasMapping extends IHasName{
		
		/**
		 * Disables the indexing of the owner field.
		 * @return the next interface.
		 */
		IHasMapping dontIndexOwner();
		
		/**
		 * @return The built instance of {@link IReferenceDescription}.
		 */
		IReferenceDescription build();
	}
}
