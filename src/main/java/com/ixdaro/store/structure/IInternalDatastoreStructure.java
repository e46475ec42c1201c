package com.ixdaro.store.structure;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.store.structure.graph.IndexKey;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Extension of {@link IDatastoreStructure} with internal methods.
 *
 */
public interface IInternalDatastoreStructure extends IDatastoreStructure {

    /**
     * Index kinds ranked by priority, where a higher priority means a more precise kind. UNIQUE
     * (1) therefore outranks SECONDARY (0).
     */
    enum IndexType {
        /** A unique index */
        UNIQUE(1),
        /** Secondary indexes are used to speed up searches and updates */
        SECONDARY(0);

        /** Define more precise index type */
        final int priority;

        IndexType(final int priority) {
            this.priority = priority;
        }

        /**
         * Strict comparison: UNIQUE.isMorePrecise(SECONDARY) is true, while the reverse and any
         * type compared with itself are false. A null argument throws NullPointerException.
         */
        public boolean isMorePrecise(final IndexType otherIndexType) {
            return this.priority > otherIndexType.priority;
        }

        /**
         * Exposes the raw rank. isMorePrecise only uses the relative order of these values, not
         * their size.
         */
        public int getPriority() {
            return priority;
        }
    }

    /**
     * See {@link IDatastoreStructure#edit()}.
     *
     * @return the {@link IInternalDatastoreSchemaUpdater}
     */
    @Override
    IInternalDatastoreSchemaUpdater edit();

    /**
     * Returns the number of stores.
     *
     * @return the number of stores
     */
    int getStoreCount();

    /**
     * Return the highest store id in the structure. Returns empty if there is no store in the structure.
     *
     * @return the highest store id
     */
    OptionalInt getMaxStoreId();

    /**
     * Returns the {@link IWritableDictionary dictionary} for a store field.
     *
     * @param storeName the name of the store
     * @param fieldName the name of the field
     *
     * @return the dictionary for the store field
     */
    Optional<IWritableDictionary<?>> getFieldDictionary(String storeName, String fieldName);

    /**
     * Returns the id of a store.
     *
     * @param storeName the name of the store
     * @return the id of the store
     */
    int getStoreId(String storeName);

    /**
     * Create a {@link IDatastoreSchemaMetadata datastore schema metadata} from this structure.
     *
     * @return the metadata
     */
    IDatastoreSchemaMetadata createSchemaMetadata();

    /**
     * Returns the {@link IStoreMetadata store metadata} associated with a store.
     *
     * @param storeName the name of the store
     * @return the metadata of the store
     */
    IStoreMetadata getStoreMetadata(String storeName);

    /**
     * Utility method to get the internal implementation for a store without casting.
     *
     * @param storeName the name of the store
     * @return the Datastore specific implementation of {@link IStoreMetadata}
     */
    StoreInternals getStoreInternals(String storeName);

    /**
     * Returns the reference metadata associated with a reference.
     *
     * @param storeName the name of a store
     * @param referenceName the name of a reference
     * @return the metadata of the reference
     */
    IReferenceMetadata getReferenceMetadata(String storeName, String referenceName);

    /**
     * Returns all the {@link IReferenceMetadata reference metadatas} of a store.
     *
     * @param storeName the name of the store
     * @return the reference metadatas of the store
     */
    List<IReferenceMetadata> getReferenceMetadatas(String storeName);

    /**
     * Returns the {@link IAllocationSettings allocation settings} of the fields of a store.
     * <p>
     * The index of the allocation settings match the index of their associated field in the store.
     *
     * @param storeName the name of the store
     * @return all the allocation settings of the store
     */
    IAllocationSettings[] getAllocationSettings(String storeName);

    /**
     * Return the keys of the indexes of the given type on a store.
     *
     * @param storeName the store's name
     * @param indexType the type of the index
     * @return all the index associated to the store
     */
    Set<IndexKey> getIndexes(String storeName, IndexType indexType);

    /**
     * Return the indexes of the given type that include a field.
     *
     * @param field     the field
     * @param indexType the index type
     * @return the indexes including the field, possibly empty
     */
    default Collection<IndexKey> getIndexesOnField(StoreField field, IndexType indexType) {
        // The store is taken from the field itself. An index matches when its field list contains
        // the field name anywhere, so composite indexes are included too. Each call builds a new
        // list, which is empty when nothing matches.
        return getIndexes(field.getStore(), indexType).stream()
                .filter(indexKey -> indexKey.getFields().contains(field.getName()))
                .collect(Collectors.toList());
    }


    /**
     * Return the type of the index given its owner field.
     *
     * @param storeName the store name of the index
     * @param fieldName the owner field name of the index
     * @return the type of the owner index, or {@link Optional#empty} if the field owns no index
     */
    Optional<IndexType> getOwnerIndexType(String storeName, String fieldName);

    IPartitionContentFactory<IWritableDictionary<?>> getTargetDictionaryFactory(String storeName, String fieldName);

    /**
     * Returns the partitioning strategy of a store.
     *
     * @param storeName the name of a store
     * @return the partitioning strategy
     */
    IPartitioning getPartitioning(String storeName);

    /**
     * Returns the {@link INumaNodeSelector numa node selector} of a store.
     *
     * @param storeName the name of a store
     * @return the numa node selector
     */
    INumaNodeSelector getNumaSelector(String storeName);

    String getDatastoreId();
}
