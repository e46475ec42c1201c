package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.impl.PartitioningParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

/**
 * Post processor that adds or modify partitioning of a store.
 */
public class PartitioningPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	/** Name of the store we want to partition */
	protected final String store;
	/** Partitioning we want to apply to the store */
	protected final String partitioning;

	/**
	 * We can have more than one partitioning description we need to replace,
	 * using a map will avoid multiple iterations on the IStoreDescriptions of the datastore schema descritpion.
	 */
	protected final Map<String, String> partitionings;

	/**
	 * Constructor
	 */
	public PartitioningPostProcessor(String _store, String _partitioning) {
		// Single-store mode: leaving partitionings null makes process take the store/partitioning
		// branch.
		this.store = _store;
		this.partitioning = _partitioning;
		this.partitionings = null;
	}

	/**
	 * Constructor
	 */
	public PartitioningPostProcessor(Map<String, String> partitionings) {
		this.store = null;
		this.partitioning = null;
		this.partitionings = partitionings;
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// Keeps the stores in their original order.
		final Collection<IStoreDescription> storeDescriptions = new LinkedList<>();
		final Map<String, String> remaining = partitionings != null ? new HashMap<>(partitionings) : null;
		for (final IStoreDescription originalStore : original.getStoreDescriptions()) {
			if (remaining != null) {
				if (remaining.containsKey(originalStore.getName())) {
					// Removing the entry leaves only unmatched store names in the copy for the
					// check after the loop. The caller's map is left untouched, so every call
					// applies all partitionings.
					final String partitioning = remaining.remove(originalStore.getName());
					final IStoreDescription newStore = StoreDescription.simpleBuilder(originalStore)
							.partitioning(PartitioningParser.parsePartitioning(partitioning))
							.build();
					storeDescriptions.add(newStore);
				} else {
					// Unchanged store description
					storeDescriptions.add(originalStore);
				}
			} else {
				// In single-store mode an unknown store name is not an error; the schema is just
				// returned unchanged.
				if (Objects.equals(store, originalStore.getName())) {
					final IStoreDescription newStore = StoreDescription.simpleBuilder(originalStore)
							.partitioning(PartitioningParser.parsePartitioning(partitioning))
							.build();
					storeDescriptions.add(newStore);
				} else {
					// Unchanged store description
					storeDescriptions.add(originalStore);
				}
			}
		}

		// Any entry left matched no store name. Only map mode fails on this.
		if (remaining != null && !remaining.isEmpty()) {
			throw new ConfigurationException(
					String.format("Some partitioning descriptions refer to stores that do not exist: %s", remaining),
					"Remove the erroneous partitioning description from the post processor");
		}

		return new DatastoreSchemaDescription(
				storeDescriptions,
				original.getReferenceDescriptions(),
				original.getDictionaryGroups()
				);
	}
}
