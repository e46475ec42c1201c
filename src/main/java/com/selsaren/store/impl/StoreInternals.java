package com.selsaren.store.impl;

import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.index.impl.SecondaryIndexesPartitionFactory;
import com.selsaren.index.impl.UniqueIndexesPartitionFactory;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IConcreteReferenceFactory;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Aggregates internal dependencies of the store which are provided by the {@link DatastoreSchema}.
 */
public class StoreInternals {

	/** The dictionary provider */
	protected final IDictionaryProvider dictionaryProvider;

	/** List of references factories */
	protected List<IConcreteReferenceFactory> referencesFactories;

	/** Position of the key index. */
	protected final int keyIndexPosition;

	/** Factory building unique indexes for each partition (can be empty). */
	protected final UniqueIndexesPartitionFactory uniqueIndexesFactory;

	/** Factory building secondary indexes for each partition (can be empty). */
	protected final SecondaryIndexesPartitionFactory secondaryIndexesFactory;

	/** Factory building the record set for each partition */
	protected final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory;

	/** The store specific properties */
	protected final Properties properties;

	/** Behaviour of store to use when receiving a duplicated key. */
	protected final IDuplicateKeyHandler duplicateKeyHandler;

	/** Optional listener to define the behaviour when removing missing keys. */
	protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener;

	/**
	 * Only referencesFactories is null-checked. The other arguments, including the Properties, are
	 * stored as given and not copied.
	 */
	public StoreInternals(
			final IDictionaryProvider dictionaryProvider,
			final IDuplicateKeyHandler duplicateKeyHandler,
			final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener,
			final Properties properties,
			final UniqueIndexesPartitionFactory uniqueIndexesFactory,
			final SecondaryIndexesPartitionFactory secondaryIndexesFactory,
			final int keyIndexPosition,
			final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory,
			final List<IConcreteReferenceFactory> referencesFactories) {
		this.dictionaryProvider = dictionaryProvider;
		this.duplicateKeyHandler = duplicateKeyHandler;
		this.removeUnknownKeyListener = removeUnknownKeyListener;
		this.properties = properties;
		this.keyIndexPosition = keyIndexPosition;
		this.uniqueIndexesFactory = uniqueIndexesFactory;
		this.secondaryIndexesFactory = secondaryIndexesFactory;
		this.recordSetFactory = recordSetFactory;
		// Fails fast with a NullPointerException whose message names the argument.
		this.referencesFactories = Objects.requireNonNull(referencesFactories, "referencesFactories");
	}

	public IDictionaryProvider getDictionaryProvider() {
		return this.dictionaryProvider;
	}

	/**
	 * referencePosition must be between 0 and getReferenceCount() - 1, otherwise List.get throws
	 * IndexOutOfBoundsException.
	 */
	public IConcreteReferenceFactory getReferenceFactory(final int referencePosition) {
		return this.referencesFactories.get(referencePosition);
	}

	public int getReferenceCount() {
		return this.referencesFactories.size();
	}

	public int getKeyIndexPosition() {
		return this.keyIndexPosition;
	}

	public UniqueIndexesPartitionFactory getUniqueIndexesFactory() {
		return this.uniqueIndexesFactory;
	}

	public SecondaryIndexesPartitionFactory getSecondaryIndexesFactory() {
		return this.secondaryIndexesFactory;
	}

	public IPartitionContentFactory<IMultiVersionRecordSet> getRecordSetFactory() {
		return this.recordSetFactory;
	}

	/**
	 * Returns the instance passed to the constructor, so changes made through it are seen by every
	 * holder of that instance.
	 */
	public Properties getProperties() {
		return this.properties;
	}

	public IDuplicateKeyHandler getDuplicateKeyHandler() {
		return this.duplicateKeyHandler;
	}

	public IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyListener() {
		return this.removeUnknownKeyListener;
	}

}
