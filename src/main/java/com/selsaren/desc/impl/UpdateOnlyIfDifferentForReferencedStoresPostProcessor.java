package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Post processor that sets {@link StoreDescription#updateOnlyIfDifferent()}
 * to true for all referenced stores and to false for all other stores.
 */
public class UpdateOnlyIfDifferentForReferencedStoresPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {
	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// Create a set of all referenced stores.
		final Set <String> referencedStores = new HashSet<>();
		for (final IReferenceDescription refDesc : original.getReferenceDescriptions()) {
			// Only reference targets count; an owner store is included only if it is also some
			// reference's target.
			referencedStores.add(refDesc.getTargetStore());
		}

		// Create the new collection of store descriptios and return the new SchemaDesc
		final Collection<IStoreDescription> newStoreDescs = new ArrayList<>();
		// Keeps the stores in their original order.
		for (final IStoreDescription storeDesc : original.getStoreDescriptions()) {
			newStoreDescs.add(
					StoreDescription.simpleBuilder(storeDesc)
						.updateOnlyIfDifferent(referencedStores.contains(storeDesc.getName()))
						.build());
		}
		return new DatastoreSchemaDescription(
				newStoreDescs,
				original.getReferenceDescriptions(),
				original.getDictionaryGroups()
				);
	}
}
