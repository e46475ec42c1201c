package com.selsaren.desc;

import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Interface for describing a {@link IStore}.
 * 
 */
public interface IStoreDescription {

	/**
	 * @return The store name
	 * @see IStoreDescriptionBuilder#withStoreName
	 */
	String getName();

	/**
	 * @return The fields that constitutes the key of this store.
	 * @see IStoreDescriptionBuilder.ICanAddStaticKey#withKeyFields
	 */
	List<String> getKeyFields();

	/**
	 * @return The list of all the store fields
	 * @see IStoreDescriptionBuilder.ICanAddField#withField
	 * @see IStoreDescriptionBuilder.ICanKeyField#asKeyField
	 */
	List<? extends IFieldDescription> getFields();

	/**
	 * Helper method to get a field from this store.
	 *
	 * @param fieldName
	 * @return the given field description
	 */
	IFieldDescription getField(final String fieldName);

	/**
	 * @return How the partitioning for this store is done.
	 * @see IStoreDescriptionBuilder.IKeyed#withKeyModuloPartitioning
	 */
	IPartitioningDescription getPartitioning();

	/**
	 * The chunk size for each partition.
	 *
	 * @return the chunk size of each partition.
	 * @see IStoreDescriptionBuilder.ICanSpecifyPartitionChunkSize#withChunkSize(int)
	 */
	int getChunkSize();

	/**
	 * @return The list of possible optimization operators to be considered
	 * @see IStoreDescriptionBuilder.ICanHaveIndex#withIndexOn
	 */
	Collection<IOptimizationDescription> getOptimizationDescriptions();

	/**
	 * @return true if adding this record to the store will not create a transaction if an equivalent record
	 * is present.
	 */
	boolean updateOnlyIfDifferent();
	
	/**
	 * @return The handler to use in case two keys are pushed into the store.
	 */
	IDuplicateKeyHandler getDuplicateKeyHandler();

	/**
	 * @return The listener to call when removing records from this store and the record doesn't exist.
	 */
	IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyBehavior();

	/**
	 * @return Properties that are relative to this store.
	 * @see IStoreDescriptionBuilder.ICanHaveAdditionalProperties#withProperties
	 * @see IStoreDescriptionBuilder.ICanHaveAdditionalProperties#withProperty
	 */
	Properties getProperties();

	/**
	 * @return The {@link INumaSelectorDescription} corresponding to the store partitioning.
	 * @see IStoreDescriptionBuilder.ICanSelectNumaBehavior#withNumaNodeSelector
	 */
	INumaSelectorDescription getNumaSelector();

	/**
	 * @return {@code true} if the indexes of this store are compressed.
	 * @see IStoreDescriptionBuilder.ICanCompressIndex#compressIndexes
	 */
	boolean shouldCompressIndexes();
}
