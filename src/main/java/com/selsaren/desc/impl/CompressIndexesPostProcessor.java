/*
 * Rebuilds each store description with index compression switched on, while references and
 * dictionary groups pass into the new schema description unchanged.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Post processor that enables compression for all indexes.
 */
public class CompressIndexesPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		Collection<IStoreDescription> newStoreDescs = new ArrayList<>();
		for (IStoreDescription storeDesc: original.getStoreDescriptions()) {
			// Copying through simpleBuilder keeps every other store setting, and the new list
			// follows the original store order.
			newStoreDescs.add(StoreDescription.simpleBuilder(storeDesc).shouldCompressIndexes(true).build());
		}
		return new DatastoreSchemaDescription(newStoreDescs, original.getReferenceDescriptions(), original.getDictionaryGroups());
	}

}
