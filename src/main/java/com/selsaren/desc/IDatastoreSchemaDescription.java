package com.selsaren.desc;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.store.structure.IDatastoreSchema;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Interface to implement to describe all the stores, references and dictionary groups that will form a {@link IDatastoreSchema}.
 * 
 */
public interface IDatastoreSchemaDescription {

	/**
	 * @return All {@link IStoreDescription} that needs to be defined in this schema.
	 */
	Collection<? extends IStoreDescription> getStoreDescriptions();
	
	/**
	 * @param name Name of the store to get
	 * @return The store with the given name if found.
	 */
	default Optional<IStoreDescription> getStore(String name) {
		// Returns the first store whose name equals the given one, or an empty Optional. A null
		// name matches a store whose name is null. The cast only narrows the wildcard element
		// type.
		return getStoreDescriptions().stream()
			.filter(store -> Objects.equals(store.getName(), name))
			.map(IStoreDescription.class::cast)
			.findFirst();
	}
	
	/**
	 * @return All {@link IReferenceDescription} that needs to be defined in this schema.
	 */
	Collection<? extends IReferenceDescription> getReferenceDescriptions();

	/**
	 * @return The groups of fields sharing the same dictionary in this schema
	 */
	Collection<Set<StoreField>> getDictionaryGroups();
	
	/**
	 * 
	 * @return the {@link IDatastoreSchema} corresponding to this description.
	 */
	IDatastoreSchema asDatabaseSchema();
}
