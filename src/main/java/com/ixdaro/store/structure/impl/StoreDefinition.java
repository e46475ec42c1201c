/*
 * Holds one store's settings, copied from a store description, together with eight lazy holders
 * for the runtime pieces built from them: partitioning, NUMA node selector, thread pool factory,
 * unique and secondary index factories, reference factories, metadata and internals. Each
 * getOrCreate method takes the enclosing DatastoreStructure and hands a creation lambda to its
 * holder, and creators call other getOrCreate methods, so asking for one resource pulls in what it
 * depends on. For example, getOrCreateInternals builds metadata, which builds both index
 * factories, the partitioning and the thread pool, which in turn builds the NUMA selector. The
 * default NUMA selector also reaches into the definitions of referenced stores.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromJoinDescription;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.ixdaro.store.structure.graph.IndexKey;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.impl.SecondaryIndexPartitionFactory;
import com.selsaren.index.impl.SecondaryIndexesPartitionFactory;
import com.selsaren.index.impl.UniqueIndexPartitionFactory;
import com.selsaren.index.impl.UniqueIndexesPartitionFactory;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.pool.impl.StoreThreadPoolFactory;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.impl.NumaNodeUtil;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IConcreteReferenceFactory;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.NoIndexConcreteReferenceFactory;
import com.selsaren.store.ref.impl.SecondaryConcreteReferenceFactory;
import com.selsaren.store.ref.impl.UniqueConcreteReferenceFactory;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * The definition of a store in the datastore IDataStructure.
 * <p>
 * The store resources are not actually created until they are requested, i.e. the {@link #getOrCreateInternals(DatastoreStructure)} method is called.
 *
 * @see DatastoreStructure
 */
//The store resources are created lazily, on first request, once the resources they depend on can be created.
public class StoreDefinition implements IDatastoreStructureDefinition {

    /**
     * Store identifier; it is passed as the first argument of the StoreMetadata built in
     * createMetadata and printed by toString.
     */
    protected final int id;
    protected final String name;
    protected final INumaSelectorDescription numaSelectorDescription;
    protected final IPartitioningDescription partitioningDescription;
    protected final boolean updateOnlyIfDifferent;
    /**
     * Raw configured chunk size, where -1 means "use the default". Read it through
     * computeChunkSize when building, and through getChunkSize only to copy the raw value.
     */
    protected final int chunkSize;
    protected final IDuplicateKeyHandler duplicateKeyHandler;
    protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener;
    protected final Properties properties;
    protected final boolean useIndexCompression;
    /**
     * Holders for the lazily built resources. They are final, but a holder object can be shared
     * between definitions (see from), so whatever one definition builds, the other sees.
     */
    protected final DatastoreStructure.LazyResource<IPartitioning> partitioning;
    /**
     * The constructor and builder call this holder numaNodeSelector, while the field and its
     * getter use numaSelector; from(def) must use the builder name.
     */
    protected final DatastoreStructure.LazyResource<IDatastoreNumaNodeSelector> numaSelector;
    protected final DatastoreStructure.LazyResource<IPartitionThreadPoolFactory> threadPool;
    protected final DatastoreStructure.LazyResource<UniqueIndexesPartitionFactory> uniqueIndexesFactory;
    protected final DatastoreStructure.LazyResource<SecondaryIndexesPartitionFactory> secondaryIndexesFactory;
    protected final DatastoreStructure.LazyResource<List<IConcreteReferenceFactory>> referenceFactories;
    protected final DatastoreStructure.LazyResource<IStoreMetadata> metadata;
    protected final DatastoreStructure.LazyResource<StoreInternals> storeInternals;

    /**
     * Lombok generates StoreDefinitionBuilder from this constructor, with one setter per parameter
     * named exactly as the parameter. Renaming a parameter therefore renames a builder method that
     * from(def) relies on.
     */
    @Builder
    protected StoreDefinition(
            final int id,
            final String name,
            final INumaSelectorDescription numaSelectorDescription,
            final IPartitioningDescription partitioningDescription,
            final boolean updateOnlyIfDifferent,
            final int chunkSize,
            final IDuplicateKeyHandler duplicateKeyHandler,
            final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener,
            final boolean useIndexCompression,
            final Properties properties,
            final DatastoreStructure.LazyResource<IPartitioning> partitioning,
            final DatastoreStructure.LazyResource<IDatastoreNumaNodeSelector> numaNodeSelector,
            final DatastoreStructure.LazyResource<IPartitionThreadPoolFactory> threadPool,
            final DatastoreStructure.LazyResource<UniqueIndexesPartitionFactory> uniqueIndexesFactory,
            final DatastoreStructure.LazyResource<SecondaryIndexesPartitionFactory> secondaryIndexesFactory,
            final DatastoreStructure.LazyResource<List<IConcreteReferenceFactory>> referenceFactories,
            final DatastoreStructure.LazyResource<IStoreMetadata> metadata,
            final DatastoreStructure.LazyResource<StoreInternals> storeInternals) {
        this.id = id;
        this.name = name;
        this.numaSelectorDescription = numaSelectorDescription;
        this.partitioningDescription = partitioningDescription;
        this.updateOnlyIfDifferent = updateOnlyIfDifferent;
        this.chunkSize = chunkSize;
        this.duplicateKeyHandler = duplicateKeyHandler;
        this.removeUnknownKeyListener = removeUnknownKeyListener;
        this.properties = properties;
        this.useIndexCompression = useIndexCompression;
        this.partitioning = partitioning;
        this.numaSelector = numaNodeSelector;
        this.threadPool = threadPool;
        this.uniqueIndexesFactory = uniqueIndexesFactory;
        this.secondaryIndexesFactory = secondaryIndexesFactory;
        this.referenceFactories = referenceFactories;
        this.metadata = metadata;
        this.storeInternals = storeInternals;
    }

    /**
     * Takes every plain setting from the description and gives each of the eight resources its own
     * new, empty holder, so a fresh definition has nothing built and shares nothing with other
     * definitions.
     */
    protected static StoreDefinition fromDescription(final int id, final IStoreDescription description) {
        final String storeName = description.getName();
        return new StoreDefinition(
                id,
                storeName,
                description.getNumaSelector(),
                description.getPartitioning(),
                description.updateOnlyIfDifferent(),
                description.getChunkSize(),
                description.getDuplicateKeyHandler(),
                description.getRemoveUnknownKeyBehavior(),
                description.shouldCompressIndexes(),
                description.getProperties(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>(),
                new DatastoreStructure.LazyResource<>()
        );
    }

    /**
     * Returns a builder prefilled with all of def's values, including the same holder objects, not
     * copies. Anything already built on def is reused by the new definition unless the caller
     * replaces a holder before build(). The two index factory holders and the reference factory
     * holder are read from the fields directly because they have no getters.
     */
    public static StoreDefinitionBuilder from(final StoreDefinition def) {
        return builder().id(def.getId())
                .name(def.getName())
                .numaSelectorDescription(def.getNumaSelectorDescription())
                .partitioningDescription(def.getPartitioningDescription())
                .updateOnlyIfDifferent(def.updateOnlyIfDifferent())
                .chunkSize(def.getChunkSize())
                .duplicateKeyHandler(def.getDuplicateKeyHandler())
                .removeUnknownKeyListener(def.getRemoveUnknownKeyListener())
                .useIndexCompression(def.useIndexCompression())
                .properties(def.getProperties())
                .numaNodeSelector(def.getNumaSelector())
                .partitioning(def.getPartitioning())
                .threadPool(def.getThreadPool())
                .uniqueIndexesFactory(def.uniqueIndexesFactory)
                .secondaryIndexesFactory(def.secondaryIndexesFactory)
                .referenceFactories(def.referenceFactories)
                .metadata(def.getMetadata())
                .storeInternals(def.getStoreInternals());
    }


    public boolean updateOnlyIfDifferent() {
        return updateOnlyIfDifferent;
    }

    public boolean useIndexCompression() {
        return useIndexCompression;
    }

    /**
     * Builds the partitioning at most through this holder; both createMetadata and createInternals
     * go through here, so they see the same partitioning instance.
     */
    protected IPartitioning getOrCreatePartitioning(final DatastoreStructure structure) {
        return partitioning.getOrCreate(() -> createPartitioning(structure));
    }

    /**
     * The store format is rebuilt from the structure by store name, then combined with the
     * configured partitioning description by the structure's static factory.
     */
    protected IPartitioning createPartitioning(final DatastoreStructure structure) {
        final IPartitioningDescription partitioningDescription = getPartitioningDescription();
        final IStoreFormat storeFormat = structure.createStoreFormat(this.name);
        return DatastoreStructure.createPartitioning(structure, storeFormat, partitioningDescription);
    }

    /**
     * Creating the thread pool factory forces the NUMA selector to exist first, because the
     * factory is constructed around it.
     */
    public IPartitionThreadPoolFactory getOrCreateThreadPool(final DatastoreStructure structure) {
        return threadPool.getOrCreate(() -> new StoreThreadPoolFactory(getOrCreateNumaSelector(structure)));
    }

    protected IDatastoreNumaNodeSelector getOrCreateNumaSelector(final DatastoreStructure structure) {
        return numaSelector.getOrCreate(() -> createNumaSelector(structure));
    }

    /**
     * An explicit selector description always wins. Only when none is configured does the store
     * derive its selector from its references, in createDefaultNumaSelector.
     */
    protected IDatastoreNumaNodeSelector createNumaSelector(final DatastoreStructure structure) {
        final INumaSelectorDescription numaSelectorDescription = getNumaSelectorDescription();
        return numaSelectorDescription != null
                ? new NumaSelectorFactory(structure, name).create(numaSelectorDescription)
                : createDefaultNumaSelector(structure, name);
    }

    /**
     * Picks the NUMA placement of the referenced store with the fewest NUMA options. For example,
     * if the references point to stores with selector cardinalities 4 and 2, the reference to the
     * cardinality-2 store is chosen and partitions follow the nodes of that store. If the lowest
     * cardinality is 1, or there are no references, an identity selector over this store's own
     * partitioning is returned instead.
     */
    protected IDatastoreNumaNodeSelector createDefaultNumaSelector(final DatastoreStructure structure, final String storeName) {
        //create the numa selectors of the referenced stores first
        structure.getStoreReferences(storeName)
                .map(referenceDef -> structure.getStoreDefinition(storeName, JoinPath.of(referenceDef.getName())))
                .forEach(targetDef -> targetDef.getOrCreateNumaSelector(structure));
        //identify the reference whose target store has the lowest NUMA selector cardinality
        final Optional<Pair<String, Integer>> bestTarget = structure.getStoreReferences(storeName)
                //associate each reference with the cardinality of its target store's NUMA selector
                .map(referenceDef -> {
                    final StoreDefinition targetInfo = structure.getStoreDefinition(storeName, JoinPath.of(referenceDef.getName()));
                    return new Pair<>(referenceDef.getName(), targetInfo.getNumaSelector().getResource().getCardinality());
                })
                .min(Comparator.comparingInt(Pair::getValue));
        // The join-based selector is used only when some reference exists and its minimal
        // cardinality is not 1; a cardinality of exactly 1 falls back to the identity selector.
        if (!bestTarget.isEmpty() && bestTarget.get().getValue() != 1) {
            final String selectedRefName = bestTarget.get().getKey();
            if (DatastoreStructure.logger.isLoggable(Level.INFO)) {
                DatastoreStructure.logger.log(Level.INFO, "No NUMA selector is defined for the store " + storeName + ". Partitions will use the same NUMA node as the ones of the referenced store " + selectedRefName + '.');
            }
            // The chosen reference name becomes the join of a NumaSelectorFromJoinDescription, so
            // this store's selector is built from the target's placement through the same factory
            // that handles explicit descriptions.
            return new NumaSelectorFactory(structure, storeName).create(new NumaSelectorFromJoinDescription(selectedRefName));
        } else {
            // The fallback looks its own definition up in the structure by name and takes the
            // partitioning the structure holds for that name.
            final StoreDefinition storeDescription = structure.getStoreDefinition(storeName);
            return new NumaNodeUtil.IdentityNumaNodeSelector(structure.getPartitioning(storeDescription.getName()));
        }
    }

    /**
     * Shared entry point for the unique index factory; createMetadata reaches it through this
     * method, so the factory is built once per holder.
     */
    public UniqueIndexesPartitionFactory getOrCreateUniqueIndexesFactory(final DatastoreStructure structure) {
        return uniqueIndexesFactory.getOrCreate(() -> createUniqueIndexesFactory(structure));
    }

    /**
     * Gathers this store's UNIQUE index keys and sorts them with INDEX_KEY_COMPARATOR, so the list
     * order, and therefore the field position order later copied into metadata and searched for
     * the key index, is deterministic. Each index must have a dictionary key, or an
     * InternalServiceException naming the index is thrown.
     */
    protected UniqueIndexesPartitionFactory createUniqueIndexesFactory(final DatastoreStructure structure) {
        final Set<IndexKey> indexKeys = structure.getIndexes(this.name, IInternalDatastoreStructure.IndexType.UNIQUE);
        final List<UniqueIndexPartitionFactory> factories = indexKeys.stream()
                .sorted(DatastoreStructure.INDEX_KEY_COMPARATOR)
                .map(indexKey -> {
                    final DictionaryKey dictionaryKey = structure.getIndexDictionaryKey(indexKey).orElseThrow(() -> new InternalServiceException("Index " + indexKey + " does not have any dictionary"));
                    final IndexDefinition indexDef = structure.getIndexDefinition(indexKey);
                    final IndexDictionaryDefinition dictionaryDef = (IndexDictionaryDefinition) structure.getNode(dictionaryKey);
                    // Only unique indexes ask the structure whether their dictionary is shared;
                    // that flag decides which dictionary factory the index gets.
                    final boolean shareDictionary = structure.isSharedIndexDictionary(indexKey);
                    return indexDef.getOrCreateUniqueFactory(dictionaryDef.getOrCreateFactory(shareDictionary), structure.createRecordFormat(this.name));
                })
                .collect(Collectors.toList());
        // The order of the collected factories is kept here; getFieldPositions on the result is
        // read in that order.
        return new UniqueIndexesPartitionFactory(factories);
    }

    public SecondaryIndexesPartitionFactory getOrCreateSecondaryIndexesFactory(final DatastoreStructure structure) {
        return secondaryIndexesFactory.getOrCreate(() -> createSecondaryIndexesFactory(structure));
    }

    /**
     * Same steps as the unique case for SECONDARY index keys, sorted with the same comparator; a
     * missing dictionary key throws the same InternalServiceException.
     */
    protected SecondaryIndexesPartitionFactory createSecondaryIndexesFactory(final DatastoreStructure structure) {
        final Set<IndexKey> indexKeys = structure.getIndexes(this.name, IInternalDatastoreStructure.IndexType.SECONDARY);
        final List<SecondaryIndexPartitionFactory> factories = indexKeys.stream()
                .sorted(DatastoreStructure.INDEX_KEY_COMPARATOR)
                .map(indexKey -> {
                    final DictionaryKey dictionaryKey = structure.getIndexDictionaryKey(indexKey).orElseThrow(() -> new InternalServiceException("Index " + indexKey + " does not have any dictionary"));
                    final IndexDefinition indexDef = structure.getIndexDefinition(indexKey);
                    final IndexDictionaryDefinition dictionaryDef = (IndexDictionaryDefinition) structure.getNode(dictionaryKey);
                    // Secondary indexes always request a non-shared dictionary factory (false),
                    // unlike unique ones.
                    return indexDef.getOrCreateSecondaryFactory(dictionaryDef.getOrCreateFactory(false), structure.createRecordFormat(this.name));
                })
                .collect(Collectors.toList());
        return new SecondaryIndexesPartitionFactory(factories);
    }

    public List<IConcreteReferenceFactory> getOrCreateReferenceFactories(final DatastoreStructure structure) {
        return referenceFactories.getOrCreate(() -> createReferenceFactories(structure));
    }

    /**
     * Produces one concrete factory per reference metadata the structure lists for this store, in
     * the structure's order.
     */
    protected List<IConcreteReferenceFactory> createReferenceFactories(final DatastoreStructure structure) {
        return structure.getReferenceMetadatas(name)
                .stream()
                .map(reference -> createReferenceFactory(structure, reference))
                .collect(Collectors.toList());
    }

    /**
     * Chooses the factory class from the index type that the owner store has for this reference:
     * no index gives NoIndexConcreteReferenceFactory, UNIQUE gives the unique variant, SECONDARY
     * the secondary one. Any other type throws UnsupportedOperationException. All three get the
     * target dictionary factory looked up by owner store and reference name.
     */
    protected IConcreteReferenceFactory createReferenceFactory(final DatastoreStructure structure, final IReferenceMetadata reference) {
        final String ownerStoreName = reference.getOwnerStoreName();
        final String referenceName = reference.getName();
        final Optional<IInternalDatastoreStructure.IndexType> optOwnerIndexType = structure.getOwnerIndexType(ownerStoreName, referenceName);
        final IPartitionDictionaryFactory dictionaryFactory = structure.getTargetDictionaryFactory(ownerStoreName, referenceName);
        if (optOwnerIndexType.isEmpty()) {
            return new NoIndexConcreteReferenceFactory(reference, dictionaryFactory);
        }
        switch (optOwnerIndexType.get()) {
            case UNIQUE:
                return new UniqueConcreteReferenceFactory(reference, dictionaryFactory);
            case SECONDARY:
                return new SecondaryConcreteReferenceFactory(reference, dictionaryFactory);
            default:
                throw new UnsupportedOperationException("Unsupported index type: " + optOwnerIndexType);
        }
    }

    public IStoreMetadata getOrCreateMetadata(final DatastoreStructure structure) {
        return metadata.getOrCreate(() -> createMetadata(structure));
    }

    /**
     * Builds both index factories first through their holders, so later calls reuse them. Each
     * int[] of field positions is wrapped in a TIntArrayList in the factories' sorted order.
     * Partitioning and thread pool are created here if still missing, and the chunk size is
     * resolved from the -1 sentinel.
     */
    protected IStoreMetadata createMetadata(final DatastoreStructure structure) {
        final UniqueIndexesPartitionFactory uniqueIndexesFactory = getOrCreateUniqueIndexesFactory(structure);
        final SecondaryIndexesPartitionFactory secondaryIndexesFactory = getOrCreateSecondaryIndexesFactory(structure);
        final IStoreFormat storeFormat = structure.createStoreFormat(this.name);
        // Reference metadata come from each reference definition's own lazy getter, so building
        // store metadata also builds the metadata of every outgoing reference.
        final List<IReferenceMetadata> referenceMetadata = structure.getStoreReferences(this.name)
                .map(ref -> ref.getOrCreateMetadata(structure))
                .collect(Collectors.toList());

        return new StoreMetadata(this.id,
                // StoreFormat
                storeFormat,
                // parsers
                structure.getStoreParsers(this.name),
                // uniqueIndices
                uniqueIndexesFactory.getFieldPositions().stream().map(TIntArrayList::new).toArray(TIntList[]::new),
                // secondaryIndices
                secondaryIndexesFactory.getFieldPositions().stream().map(TIntArrayList::new).toArray(TIntList[]::new),
                // partitioning
                getOrCreatePartitioning(structure),
                // thread pool
                getOrCreateThreadPool(structure),
                // update only if different
                updateOnlyIfDifferent(),
                // chunk size
                computeChunkSize(),
                // reference metadata
                referenceMetadata);
    }

    public StoreInternals getOrCreateInternals(final DatastoreStructure structure) {
        return storeInternals.getOrCreate(() -> createInternals(structure));
    }

    /**
     * Takes the store format from the metadata, so calling this builds metadata first if needed.
     * It then adds a record set factory sized by the resolved chunk size, the allocation settings
     * and the shared partitioning.
     */
    protected StoreInternals createInternals(final DatastoreStructure structure) {
        final IStoreFormat storeFormat = getOrCreateMetadata(structure).getStoreFormat();
        final int chunkSize = computeChunkSize();
        final IAllocationSettings[] settings = structure.getAllocationSettings(this.name);
        final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory = DatastoreStructure.createRecordSetFactory(
                storeFormat.getRecordFormat(),
                chunkSize,
                settings,
                getOrCreatePartitioning(structure)
        );
        final IDictionaryProvider dictionaryProvider = DatastoreStructure.createDictionaryProviders(structure, storeFormat);
        // These index factories are requested from the structure by store name rather than through
        // this definition's own getOrCreate methods.
        final UniqueIndexesPartitionFactory uniqueIndexesFactory = structure.getUniqueIndexesFactory(this.name);
        final SecondaryIndexesPartitionFactory secondaryIndexesFactory = structure.getSecondaryIndexesFactory(this.name);

        final List<int[]> uniqueIndexFields = uniqueIndexesFactory.getFieldPositions();
        // Locates which unique index covers exactly the store's key fields, using the sorted field
        // position lists, so the result is an index into that sorted order.
        final int keyIndexPosition = DatastoreStructure.findKeyIndexPosition(uniqueIndexFields, storeFormat.getKeyFields());
        final List<IConcreteReferenceFactory> referencesFactories = getOrCreateReferenceFactories(structure);

        return new StoreInternals(
                // dictionaries
                dictionaryProvider,

                // duplicateKeyHandler
                this.duplicateKeyHandler,

                // remove Unknown Key listener
                this.removeUnknownKeyListener,

                // extra properties
                this.properties,

                // Unique indexes partition factories
                uniqueIndexesFactory,

                // Secondary indexes partition factories
                secondaryIndexesFactory,

                // keyindex position
                keyIndexPosition,

                // record set factory
                recordSetFactory,

                // references factories
                referencesFactories
        );
    }

    /**
     * Resolves the -1 sentinel: a configured -1 becomes Chunks.DEFAULT_CHUNK_SIZE, while a
     * configured 256 stays 256; other values are returned unchanged.
     */
    protected int computeChunkSize() {
        return this.chunkSize == -1 ? Chunks.DEFAULT_CHUNK_SIZE : this.chunkSize;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints only name and id, for example "StoreDefinition [name=trades, id=3]", without
        // triggering any lazy creation.
        final StringBuilder b = new StringBuilder();
        b.append("StoreDefinition [name=");
        b.append(this.name);
        b.append(", id=");
        b.append(this.id);
        b.append("]");
        return b.toString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public INumaSelectorDescription getNumaSelectorDescription() {
        return numaSelectorDescription;
    }

    public IPartitioningDescription getPartitioningDescription() {
        return partitioningDescription;
    }

    /**
     * Returns the raw value, possibly -1; code that builds resources uses computeChunkSize
     * instead.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    public IDuplicateKeyHandler getDuplicateKeyHandler() {
        return duplicateKeyHandler;
    }

    public IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyListener() {
        return removeUnknownKeyListener;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isUseIndexCompression() {
        return useIndexCompression;
    }

    /**
     * Holder getters return the holder objects themselves, not built values. from(def) copies
     * these to share resources, and createDefaultNumaSelector reads another store's NUMA selector
     * holder through getNumaSelector().getResource().
     */
    public DatastoreStructure.LazyResource<IPartitioning> getPartitioning() {
        return partitioning;
    }

    public DatastoreStructure.LazyResource<IDatastoreNumaNodeSelector> getNumaSelector() {
        return numaSelector;
    }

    public DatastoreStructure.LazyResource<IPartitionThreadPoolFactory> getThreadPool() {
        return threadPool;
    }

    public DatastoreStructure.LazyResource<IStoreMetadata> getMetadata() {
        return metadata;
    }

    public DatastoreStructure.LazyResource<StoreInternals> getStoreInternals() {
        return storeInternals;
    }

}
