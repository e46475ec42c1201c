/*
 * Copies each store description with its partitioning cleared and returns a new schema description
 * with the same references and dictionary groups. It implements the post-processor interface
 * directly, so it does not inherit the graph helpers of the abstract base.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Post processor removing any partitioning
 */
public class DeletePartitioningPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		Collection<IStoreDescription> storeDescriptions = new LinkedList<>();
		for (IStoreDescription originalStore : original.getStoreDescriptions()) {
			// A null partitioning makes asDatabaseSchema leave this store out of its partitioning
			// map.
			storeDescriptions.add(StoreDescription.simpleBuilder(originalStore).partitioning(null).build());
		}
		return new DatastoreSchemaDescription(storeDescriptions,
				original.getReferenceDescriptions(),
				original.getDictionaryGroups());
	}

}
