package com.selsaren.store.ref.impl;

import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

/**
 * Builds concrete references that do not leverage indices on the target store.
 */
public class NoIndexConcreteReferenceFactory extends AConcreteReferenceFactory {

	/**
	 * Creates a new no index reference factory.
	 *
	 * @param metadata         The metadata of the references created by this
	 * 						   factory.
	 * @param dictionaryFactory The function to create dictionaries.
	 */
	public NoIndexConcreteReferenceFactory(
			IReferenceMetadata metadata,
			IPartitionDictionaryFactory dictionaryFactory) {
		super(metadata, dictionaryFactory);
	}

	@Override
	public IMultiVersionConcreteReference create(
			IStoreMetadata ownerStore,
			int ownerPartitionId,
			int targetPartitionId,
			IEpoch epoch) {
		// The mapper is built for the given target partition, so each created reference gets its
		// own mapper. The given epoch is passed through unchanged.
		return new MultiVersionNoIndexConcreteReference(
				this.metadata,
				ownerStore,
				ownerPartitionId,
				targetPartitionId,
				createMapper(targetPartitionId),
				epoch);
	}

}
