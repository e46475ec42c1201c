package com.ixdaro.store.structure.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.schema.DataTable;
import com.ixdaro.database.api.schema.DataTableField;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.store.structure.IDatastoreSchema;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.ixdaro.store.structure.graph.IStructureKey;
import com.ixdaro.store.structure.graph.IndexKey;
import com.ixdaro.store.structure.graph.ReferenceKey;
import com.ixdaro.store.structure.graph.StoreKey;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.OptimizationDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.impl.SecondaryIndexesPartitionFactory;
import com.selsaren.index.impl.UniqueIndexesPartitionFactory;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ColumnarRecordSetFactory;
import com.selsaren.store.impl.DatastoreSchemaMetadata;
import com.selsaren.store.impl.SchemaConfigurationValidator;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Implementation of {@link IInternalDatastoreStructure} based on a graph (see {@link #structure}).
 *
 */
@InternalApi(since = "5.11.0")
public class DatastoreStructure implements IInternalDatastoreStructure {

  /**
   * Used only for the INFO messages about NUMA selectors during partitioning validation.
   */
  static final Logger logger = Logger.getLogger(DatastoreStructure.class.getName());

  /** The default name of the datastore */
  public static final String DATASTORE_QUALIFIER = "datastore";

  /** A generator of unique identifiers for stores of the datastore */
  protected final IntSupplier storeIdGenerator;

  /** A generator of unique identifiers for dictionaries */
  protected final IntSupplier dicIdGenerator;

  /** The holder of the structure */
  protected final DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> structure;

  /** The provider of the dictionaries of the fields */
  private final IDomainDictionaryProvider dictionaryProvider;

  /** The id of this datastore */
  private final String datastoreId;

  /**
   * Constructor.
   *
   * @param dictionaryProvider The provider of the dictionaries of the fields
   * @param databaseId The id of this datastore
   */
  public DatastoreStructure(IDomainDictionaryProvider dictionaryProvider, String databaseId) {
    // Each counter starts at 0 and getAndIncrement hands out 0, 1, 2 and so on. Store ids and
    // dictionary ids come from two independent counters.
    this(
        new DirectedGraph<>(),
        new AtomicInteger(0)::getAndIncrement,
        new AtomicInteger(0)::getAndIncrement,
        databaseId,
        dictionaryProvider);
  }

  /**
   * @return An {@link DatabaseId} with default datastore value.
   */
  public static final DatabaseId generateDatabaseId() {
    return DatabaseId.create(DATASTORE_QUALIFIER);
  }

  /**
   * Full constructor.
   *
   * @param structure the graph holding the structure
   * @param storeIdGenerator the generator of store identifiers
   * @param dicIdGenerator the generator of dictionary identifiers
   * @param datastoreId The id of this datastore
   * @param dictionaryProvider the provider of the dictionaries of the fields
   */
  protected DatastoreStructure(
      DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> structure,
      IntSupplier storeIdGenerator,
      IntSupplier dicIdGenerator,
      String datastoreId,
      IDomainDictionaryProvider dictionaryProvider) {
    super();
    this.structure = structure;
    this.storeIdGenerator = storeIdGenerator;
    this.dicIdGenerator = dicIdGenerator;
    this.datastoreId = datastoreId;
    this.dictionaryProvider = dictionaryProvider;
  }

  /** Copy constructor */
  public DatastoreStructure(DatastoreStructure toCopy) {
    // The graph is cloned, but the id generators are passed as the same objects, so ids taken
    // through the copy and through the original continue one shared sequence.
    this(
        toCopy.structure.clone(),
        toCopy.storeIdGenerator,
        toCopy.dicIdGenerator,
        toCopy.datastoreId,
        toCopy.dictionaryProvider);
  }

  @Override
  public IInternalDatastoreSchemaUpdater edit() {
    return new DatastoreSchemaUpdater(
        this,
        new DomainDictionaryTransaction(
            dictionaryProvider.getOrCreateTransaction(), dictionaryProvider.getDomainKey()));
  }

  @Override
  public IDatastoreSchemaDescription toDescription() {
    List<IStoreDescription> storesDescriptions = new ArrayList<>();
    List<IReferenceDescription> referencesDescriptions = new ArrayList<>();
    forEachStore(
        store -> {
          String storeName = store.getName();
          StoreKey storeKey = new StoreKey(storeName);
          // Index neighbours reached through an edge flagged as key are excluded. The key index is
          // described by the key fields passed to StoreDescription, not as an optimization.
          Set<IStructureKey> neighbours = structure.getEdgesFrom(storeKey).keySet();
          Collection<IOptimizationDescription> optimizations =
              StreamUtil.filter(neighbours, IndexKey.class)
                  .filter(key -> !((StoreIndexType) structure.getEdge(storeKey, key)).isKey())
                  .map(structure::get)
                  .map(IndexDefinition.class::cast)
                  .map(
                      indexDef ->
                          new OptimizationDescription(
                              indexDef.getFieldNames(),
                              indexDef.getType() == IndexType.UNIQUE
                                  ? IOptimizationDescription.Optimization.UNIQUE_INDEX
                                  : IOptimizationDescription.Optimization.SECONDARY_INDEX))
                  .collect(Collectors.toList());
          storesDescriptions.add(
              new StoreDescription(
                  storeName,
                  this.getKeyFields(storeName),
                  this.getStoreFields(storeName),
                  store.getPartitioningDescription(),
                  optimizations,
                  store.updateOnlyIfDifferent(),
                  store.getChunkSize(),
                  store.getDuplicateKeyHandler(),
                  store.getRemoveUnknownKeyListener(),
                  store.getProperties(),
                  store.getNumaSelectorDescription(),
                  store.useIndexCompression()));
          // The last argument is true when the reference points, through a StoreIndexType edge, to
          // one of the owner store's indexes.
          StreamUtil.filter(neighbours, ReferenceKey.class)
              .forEach(
                  refKey -> {
                    ReferenceDefinition ref = (ReferenceDefinition) structure.get(refKey);
                    List<IPair<String, String>> fieldsMapping =
                        ref.getMapping().stream()
                            .map(
                                p ->
                                    new Pair<>(
                                        p.getLeft().getName(),
                                        p.getRight().getName()))
                            .collect(Collectors.toList());
                    referencesDescriptions.add(
                        new ReferenceDescription(
                            storeName,
                            ref.getTargetStoreName(),
                            ref.getName(),
                            fieldsMapping,
                            StreamUtil.filter(neighbours, IndexKey.class)
                                .anyMatch(
                                    indexKey ->
                                        structure.getEdge(refKey, indexKey)
                                            instanceof StoreIndexType)));
                  });
        });

    // Only dictionaries reached from more than one field are listed. A dictionary used by a single
    // field shares nothing and is left out.
    List<Set<StoreField>> sameDictionaryFields =
        StreamUtil.filter(structure.keySet(), DictionaryKey.class)
            .map(
                k ->
                    StreamUtil.filter(structure.getEdgesTo(k).keySet(), FieldKey.class)
                        .map(FieldKey::toStoreField)
                        .collect(Collectors.toSet()))
            .filter(set -> set.size() > 1)
            .collect(Collectors.toList());

    return new DatastoreSchemaDescription(
        storesDescriptions, referencesDescriptions, sameDictionaryFields);
  }

  /** Validates the schema description and the partitioning of the stores */
  protected void validate() {
    // Partitioning is checked only after the schema description passed, because it resolves store
    // metadata, formats and field positions from that schema.
    SchemaConfigurationValidator validator = new SchemaConfigurationValidator(this.toDescription());
    validator.validate();

    this.validatePartitioning();
  }

  public IDirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> getGraph() {
    return this.structure;
  }

  @Override
  public int getStoreCount() {
    return this.structure.keySet(StoreKey.class).size();
  }

  @Override
  public OptionalInt getMaxStoreId() {
    // The result is empty when there are no stores. Ids come from a generator and may have gaps,
    // so the maximum is not the store count.
    return this.structure
        .keySet(StoreKey.class)
        .stream()
        .map(this::getStoreDefinition)
        .mapToInt(StoreDefinition::getId)
        .max();
  }

  @Override
  public int getStoreId(String storeName) {
    return this.getStoreDefinition(storeName).getId();
  }

  /**
   * Returns the names of all stores in the graph.
   *
   * @return a new collection containing all stored names at time of invocation
   */
  @Override
  public Collection<String> getStoreNames() {
    List<String> names = new LinkedList<>();
    forEachStore(s -> names.add(s.getName()));
    return names;
  }

  /**
   * Returns the Store corresponding to the storeName.
   *
   * @param storeName name of the Store to get
   * @return corresponding Store
   * @throws NotFoundException If no store matched storeName
   */
  protected StoreDefinition getStoreDefinition(String storeName) throws NotFoundException {
    return getStoreDefinition(new StoreKey(storeName));
  }

  /**
   * Returns the Store corresponding to the KeyEmbeddable.
   *
   * @param storeKey key of the Store to get
   * @return corresponding Store
   * @throws NotFoundException If no store matched storeName
   */
  protected StoreDefinition getStoreDefinition(StoreKey storeKey) throws NotFoundException {
    StoreDefinition def = this.getNode(storeKey);
    if (null == def) {
      throw new NotFoundException("Unknown store: " + storeKey.getName());
    }
    return def;
  }

  public StoreDefinition getStoreDefinition(String baseStore, JoinPath path) {
    StoreDefinition storeDef = getStoreDefinition(baseStore);
    // An empty path returns the base store itself. Each reference name is looked up only among the
    // references owned by the store reached so far.
    for (String referenceName : path) {
      ReferenceDefinition referenceDef =
          getStoreReferences(storeDef.getName())
              .filter(refDef -> refDef.getName().equals(referenceName))
              .findFirst()
              .orElseThrow(
                  () ->
                      new IllegalArgumentException(
                          "No reference named "
                              + referenceName
                              + " in path "
                              + path
                              + "  from "
                              + baseStore));
      // Each hop moves to the reference's target store, so the path is followed from owner to
      // target.
      storeDef = getStoreDefinition(referenceDef.getTargetStoreName());
    }
    return storeDef;
  }

  /**
   * Returns the Reference corresponding to the ReferenceKey.
   *
   * @param key name of the Reference to get
   * @return corresponding Reference
   * @throws NotFoundException If no store matched storeName
   */
  protected ReferenceDefinition getReferenceDefinition(ReferenceKey key) throws NotFoundException {
    ReferenceDefinition def = this.getNode(key);
    if (null == def) {
      throw new NotFoundException("Unknown reference: " + key);
    }
    return def;
  }

  /**
   * @param fieldKey key of the FieldEmbeddable to get
   * @return value associated to the KeyEmbeddable.
   * @throws NotFoundException If no field matched fieldKey
   */
  protected FieldDefinition getFieldDefinition(FieldKey fieldKey) throws NotFoundException {
    FieldDefinition def = this.getNode(fieldKey);
    if (null != def) {

      return def;
    }

    String storeName = fieldKey.getStore();
    // Looking the store up first makes a missing store report an unknown store rather than an
    // unknown field.
    getStoreDefinition(storeName); // will throw if store doesn't exist either

    throw new NotFoundException(
        String.format(
            "Unknown field %s in store %s. Existing fields are %s.",
            fieldKey.getName(), storeName, getUnorderedFields(storeName)));
  }

  @Override
  public void forEachStoreFromTarget(Consumer<String> consumer) {
    forEachStore(StoreOrder.FROM_TARGETS, def -> consumer.accept(def.getName()));
  }

  /**
   * Processes all stores of this {@link DatastoreStructure} using a {@link Consumer}.
   *
   * <p>This method does not guarantee any processing order over the stores.
   *
   * @param consumer the consumer
   */
  public void forEachStore(Consumer<StoreDefinition> consumer) {
    forEachStore(StoreOrder.ANY, consumer);
  }

  /**
   * Ordering guarantee when going through the stores.
   *
   */
  public static enum StoreOrder {
    /** No ordering guarantee */
    ANY,
    /** Guarantee that owner stores will be processed before target stores */
    FROM_OWNERS,
    /** Guarantee that target stores will be processed before owner stores */
    FROM_TARGETS
  }

  /**
   * Processes all stores of this {@link DatastoreStructure} using a {@link Consumer}. The order can
   * be configured. This ordering guarantee that if an ordering is requested:
   *
   * <ul>
   *   <li>When using {@link StoreOrder#FROM_OWNERS}, whenever the method will process a target
   *       store, it will have already processed all its owner stores
   *   <li>When using {@link StoreOrder#FROM_TARGETS}, whenever the method will process an owner
   *       store, it will have already processed all its target stores
   * </ul>
   *
   * @param order the order in which the stores should be processed.
   * @param consumer the consumer
   */
  public void forEachStore(StoreOrder order, Consumer<StoreDefinition> consumer) {

    // ANY reads the store nodes directly and gives no order. The ordered variants below pay for a
    // graph filter and a visit.
    if (order == StoreOrder.ANY) {
      this.structure.keySet(StoreKey.class).stream()
          .map(this::getStoreDefinition)
          .forEach(consumer);

    } else {
      // Filter out all edges that are not reference edges
      DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> storeGraph =
          structure.filterEdges(ReferenceEdge.class::isInstance);

      // Create a visit orchestrator
      DirectedGraphVisitOrganizer visitOrchestrator = new DirectedGraphVisitOrganizer();

      // Setup the direction of the visit according to the order
      IDirectedGraphVisitor.VisitDirection direction;
      switch (order) {
        case FROM_OWNERS:
          // DIRECT visits owners before the stores they reference, and INDIRECT visits targets
          // first.
          direction = IDirectedGraphVisitor.VisitDirection.DIRECT;
          break;

        case FROM_TARGETS:
          direction = IDirectedGraphVisitor.VisitDirection.INDIRECT;
          break;
        // ANY is handled above, so this branch is reached only by an enum constant added without a
        // matching direction.
        default:
          throw new IllegalArgumentException(
              order + " order not supported for traversing stores.");
      }
      visitOrchestrator.accept(
          storeGraph,
          storeGraph.keySet(StoreKey.class),
          (key, value) -> {
            // Reference nodes are also visited because they sit between stores in the filtered
            // graph; only store nodes are handed to the consumer.
            if (value instanceof StoreDefinition) {
              consumer.accept((StoreDefinition) value);
            }
          },
          direction);
    }
  }

  /**
   * @param storeName the name of the store
   * @return The number of fields in the store
   */
  protected int getStoreFieldCount(String storeName) {
    return this.getUnorderedFields(storeName).size();
  }

  /**
   * Gives information on every field of the given store
   *
   * @param storeName The name of the store
   * @return The descriptions of all fields in the store
   */
  protected List<IFieldDescription> getStoreFields(String storeName) {
    return getStoreFieldDefinitions(storeName).stream()
        .map(FieldDefinition::getDescription)
        .collect(Collectors.toList());
  }

  /**
   * @param storeName the name of the store
   * @return The names of the fields in schema definition order
   */
  protected List<String> getStoreFieldNames(String storeName) {
    return getStoreFieldDefinitions(storeName).stream()
        .map(FieldDefinition::getName)
        .collect(Collectors.toList());
  }

  /**
   * Returns the definition of each field of the given store. Fields are sorted using their index,
   * which is the order in which the user declared them.
   *
   * @param storeName the name of the store
   * @return the sorted field definitions
   */
  protected List<FieldDefinition> getStoreFieldDefinitions(String storeName) {
    // Fields are sorted by declaration index. The record format, allocation settings and field
    // positions all use this order, so their arrays line up position by position.
    return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
        .map(this::getFieldDefinition)
        .sorted(Comparator.comparingInt(FieldDefinition::getIndex)) // try to match schema definition
        // order
        .collect(Collectors.toList());
  }

  protected int[] getFieldPositions(String storeName, List<String> fieldNames) {
    List<String> allFields = getStoreFieldNames(storeName);
    // A name that is not a field of the store yields -1 at its position rather than an exception.
    return fieldNames.stream().mapToInt(allFields::indexOf).toArray();
  }

  @Override
  public IAllocationSettings[] getAllocationSettings(String storeName) {
    return getStoreFields(storeName).stream()
        .map(IFieldDescription::getAllocationSettings)
        .toArray(IAllocationSettings[]::new);
  }

  /**
   * Returns all References Definitions from the provided Store's name.
   *
   * @param storeName name of the Store from which the References should be retrieved
   * @return a {@link Stream} of the References containing Store if any.
   */
  public Stream<ReferenceDefinition> getStoreReferences(String storeName) {
    return StreamUtil.filter(this.structure.getEdgesFrom(new StoreKey(storeName)).keySet(), ReferenceKey.class)
        .map(this.structure::get)
        .map(ReferenceDefinition.class::cast)
        // use a stable stream to yield consistent results on equivalent schema definitions
        .sorted(Comparator.comparing(ReferenceDefinition::getName));
  }

  @Override
  public List<IReferenceMetadata> getReferenceMetadatas(String storeName) {
    return StreamUtil.filter(this.structure.getEdgesFrom(new StoreKey(storeName)).keySet(), ReferenceKey.class)
            .map(this.structure::get)
            .map(ReferenceDefinition.class::cast)
            .map(ReferenceDefinition::getName)
            .sorted()
            .map(ref -> this.getReferenceMetadata(storeName, ref))
            .collect(Collectors.toList());
  }

  /**
   * @param storeName the name of a store
   * @return the eventual stores that reference the store called storeName.
   */
  public Stream<ReferenceDefinition> getReferencingStores(String storeName) {
    return StreamUtil.filter(this.structure.getEdgesTo(new StoreKey(storeName)).keySet(), ReferenceKey.class)
        .map(key -> this.structure.get(key))
        .map(ReferenceDefinition.class::cast)
        // use a stable stream to yield consistent results on equivalent schema definitions
        .sorted(Comparator.comparing(ReferenceDefinition::getName));
  }

  /** {@return a map from field names to parsers of a given store} */
  protected Map<String, String> getStoreParsers(String storeName) {
    return StreamUtil.filter(this.structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
        .map(this::getFieldDefinition)
        .collect(Collectors.toMap(FieldDefinition::getName, FieldDefinition::getParser));
  }

  /**
   * Returns all Indexes of a store.
   *
   * @param storeName The store the indexes should be retrieved from
   * @return The collection of indexes found in the provided store
   */
  protected Set<IndexKey> getIndexes(String storeName) {
    return this.structure
        .getEdgesFrom(new StoreKey(storeName))
        .keySet()
        .stream()
        .filter(IndexKey.class::isInstance)
        .map(IndexKey.class::cast)
        .collect(Collectors.toSet());
  }

  @Override
  public Set<IndexKey> getIndexes(String storeName, IndexType indexType) {
    return getIndexes(storeName).stream()
        .filter(key -> getIndexDefinition(key).getType() == indexType)
        .collect(Collectors.toSet());
  }

  /**
   * Creates an IStoreFormat from a store. See {@link IStoreFormat} for the structure of an
   * IStoreFormat.
   *
   * @param storeName The name of the store the IStoreFormat should describe
   * @return The IStoreFormat for the input the store
   */
  protected IStoreFormat createStoreFormat(String storeName) {
    Optional<IndexKey> indexKey = getKeyIndex(storeName);
    int[] keyFields;

    if (indexKey.isPresent()) {
      // Compute the list of the positions of the key fields in the store
      IndexDefinition indexDefinition = getIndexDefinition(indexKey.get());
      // The key index gives its fields as record positions, matching the declaration order used by
      // the record format.
      keyFields = indexDefinition.getFieldPositions().toArray();
    } else {
      // A store without a key index gets an empty key array, never null.
      keyFields = new int[0];
    }

    return new StoreFormat(storeName, keyFields, this.createRecordFormat(storeName));
  }

  /**
   * Checks if a given field is a key
   *
   * @return true if it is a key, false otherwise
   */
  protected boolean isKeyField(FieldKey fieldKey) {
    Optional<IndexKey> indexKey = getKeyIndex(fieldKey.getStore());
    if (!indexKey.isPresent()) {
      return false;
    }
    return indexKey.get().getFields().contains(fieldKey.getName());
  }

  /**
   * Creates an {@link IRecordFormat} from a store.
   *
   * @param storeName The name of the store the IStoreFormat should describe
   * @return The IRecordFormat for the input the store
   */
  protected IRecordFormat createRecordFormat(String storeName) {
    List<FieldDefinition> storeFields = this.getStoreFieldDefinitions(storeName);
    String[] fieldNames = storeFields.stream().map(FieldDefinition::getName).toArray(String[]::new);
    Object[] defaultValues =
        storeFields.stream()
            .map(
                fieldDef -> {
                  // For a dictionarized field the column holds what the dictionary's map returns,
                  // so the default is stored in that form instead of the raw value.
                  Object defaultValue = fieldDef.getEffectiveDefaultValue();
                  // deal with dictionary
                  Optional<IWritableDictionary<?>> optDictionary =
                      getFieldDictionary(storeName, fieldDef.getName());
                  if (optDictionary.isPresent()) {
                    IWritableDictionary<Object> dictionary =
                        (IWritableDictionary<Object>) optDictionary.get();
                    return dictionary.map(defaultValue);
                  }
                  return defaultValue;
                })
            .toArray();
    Class<?>[] contentClasses =
        storeFields.stream().map(FieldDefinition::getContentClass).toArray(Class[]::new);
    int[] types =
        storeFields.stream()
            .mapToInt(
                fieldDef -> {
                  // The dictionarized flag is part of the column type, so readers know whether a
                  // column holds raw values or dictionary results.
                  boolean isDictionarized = this.hasDictionary(storeName, fieldDef.getName());
                  return Types.createType(
                      fieldDef.getContentType(),
                      isDictionarized,
                      fieldDef.isNullable(),
                      fieldDef.getDescription().canBeEmptyString(),
                      fieldDef.isArray(),
                      fieldDef.isPrimitive());
                })
            .toArray();
    return new RecordFormat(fieldNames, defaultValues, contentClasses, types);
  }

  @Override
  public IDatastoreSchemaMetadata createSchemaMetadata() {
    return new DatastoreSchemaMetadata(createMetadataGraph(), this.asDatabaseSchema());
  }


  @Override
  public IDatastoreSchema asDatabaseSchema() {
    List<IDataTable> tables = StreamUtil.filter(structure.keySet(), StoreKey.class)
        .map(this::getStoreDefinition)
        .map(this::toTable)
        .collect(Collectors.toUnmodifiableList());

    List<ITableJoin> joins = StreamUtil.filter(structure.keySet(), ReferenceKey.class)
        .map(this::getReferenceDefinition)
        .map(this::toTableJoin)
        .collect(Collectors.toUnmodifiableList());

    Map<String, IPartitioningDescription> partitionings = new HashMap<>();
    Map<String, INumaSelectorDescription> numa = new HashMap<>();
    for(IDataTable table : tables) {
      String tableName = table.getName();
      // A store without a partitioning or NUMA description gets no map entry, so absence from
      // these maps means none was configured.
      var partitioningDescription = getPartitioningDescription(tableName);
      partitioningDescription.ifPresent(description -> partitionings.put(tableName, description));
      var numaDescription = getNumaSelectorDescription(tableName);
      numaDescription.ifPresent(description -> numa.put(tableName, description));
    }
    return new DatastoreSchema<>(tables, joins, DatabaseId.from(getDatastoreId()), partitionings, numa);
  }

  private IDataTable toTable(final StoreDefinition storeDef) {
    String storeName = storeDef.getName();
    List<FieldDefinition> storeFields = this.getStoreFieldDefinitions(storeName);
    List<String> keyFields = this.getKeyFields(storeName);
    List<DataTableField> tableFields = storeFields.stream()
        .map(field -> {
          // Built with the dictionarized flag false so that the field type describes the raw
          // value; dictionarization is reported separately in the table field.
          int intType = Types.createType(
              field.getContentType(),
              false,
              field.isNullable(),
              field.getDescription().canBeEmptyString(),
              field.isArray(),
              field.isPrimitive());
          IFieldType fieldType = FieldType.getEquivalentFieldType(
              intType, field.getContentClass(), field.getEffectiveDefaultValue());
          return new DataTableField(field.getName(), storeName, fieldType, field.isDictionarized());
        })
        .collect(Collectors.toList());

    return new DataTable(storeName, keyFields, tableFields);
  }

  private ITableJoin toTableJoin(final ReferenceDefinition ref) {
    Set<ITableJoin.FieldMapping> mapping = ref.getMapping().stream()
        .map(p -> new ITableJoin.FieldMapping(p.getLeft().getName(), p.getRight().getName()))
        .collect(Collectors.toUnmodifiableSet());

    return new TableJoin(ref.getName(), ref.getOwnerStoreName(), ref.getTargetStoreName(), mapping);
  }

  protected IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> createMetadataGraph() {
    DirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> result =
        new DirectedMultiGraph<>();
    // All store nodes are added before any edge, so both ends of every reference edge exist when
    // it is added.
    forEachStore(storeDef -> result.addNode(storeDef.getName(), storeDef.getOrCreateMetadata(this)));
    for (String storeName : result.keySet()) {

      getStoreReferences(storeName)
          .forEach(
              referenceDef ->
                  result.addEdge(
                      storeName,
                      referenceDef.getTargetStoreName(),
                      referenceDef.getOrCreateMetadata(this)));
    }
    return result;
  }

  /**
   * Finds the metadata of the provided store.
   *
   * @return a {@link IStoreMetadata} describing the store of name {@code storeName} of this
   *     datastore
   */
  @Override
  public IStoreMetadata getStoreMetadata(String storeName) {
    StoreDefinition storeDef = getStoreDefinition(storeName);
    return storeDef.getOrCreateMetadata(this);
  }

  @Override
  public StoreInternals getStoreInternals(String storeName) {
    StoreDefinition storeDef = getStoreDefinition(storeName);
    return storeDef.getOrCreateInternals(this);
  }

  /**
   * Finds the metadata of the provided reference.
   *
   * @return a {@link IReferenceMetadata} describing a reference of this datastore
   */
  @Override
  public IReferenceMetadata getReferenceMetadata(String ownerStoreName, String referenceName) {
    ReferenceDefinition referenceDef =
        getReferenceDefinition(new ReferenceKey(referenceName, ownerStoreName));
    return referenceDef.getOrCreateMetadata(this);
  }

  @Override
  public boolean hasDictionary(String storeName, String fieldName) {
    // This reads dictionary edges from the graph, while getFieldDictionary below asks the
    // dictionary provider.
    return this.getFieldDictionaryKey(new FieldKey(storeName, fieldName)).isPresent();
  }

  /**
   * Finds a dictionary of the form:
   *
   * <p>FieldKey -> DictionaryKey
   *
   * <p>For a FieldKey of a field that should be dictionarized
   *
   * @param fieldKey The FieldKey of the dictionarized field
   * @return The DictionaryKey of the dictionary if any
   */
  protected Optional<DictionaryKey> getFieldDictionaryKey(FieldKey fieldKey) {
    List<DictionaryKey> keys = StreamUtil.filter(this.structure.getEdgesFrom(fieldKey).keySet(), DictionaryKey.class)
        .collect(Collectors.toList());
    // No dictionary edge means the field is not dictionarized. More than one edge breaks the
    // one-dictionary-per-field rule, hence the IllegalStateException.
    if (keys.isEmpty()) {
      return Optional.empty();
    }
    if (keys.size() == 1) {
      return Optional.of(keys.get(0));
    }
    throw new IllegalStateException(
        "Too many dictionaries for field "
            + fieldKey.getStore()
            + "/"
            + fieldKey.getName()
            + " ("
            + keys.size()
            + ")");
  }

  @Override
  public Optional<IWritableDictionary<?>> getFieldDictionary(String storeName, String fieldName) {
    return getFieldDictionary(new FieldKey(storeName, fieldName));

  }

  /**
   * Finds the dictionary of a given field.
   *
   * @param fieldKey The FieldKey of the dictionarized field
   * @return The dictionary if any
   */
  protected Optional<IWritableDictionary<?>> getFieldDictionary(FieldKey fieldKey) {
    return dictionaryProvider.getDictionary(
        getDictionaryKeyForField(fieldKey));
  }

  /** {@return the dictionary key of a field of the datastore} */
  protected FieldDomainDictionaryKey getDictionaryKeyForField(FieldKey fieldKey) {
    // The provider is keyed by the store field, not by the DictionaryKey nodes of the graph.
    return FieldDomainDictionaryKey.of(fieldKey.toStoreField());
  }

  /**
   * Finds a dictionary of the form:
   *
   * <p>IndexKey -> DictionaryKey
   *
   * <p>For an IndexKey of an index that should be dictionarized
   *
   * @param indexKey the key of the index
   * @return The DictionaryKey of the dictionary if any
   */
  protected Optional<DictionaryKey> getIndexDictionaryKey(IndexKey indexKey) {
    List<DictionaryKey> keys = StreamUtil.filter(this.structure.getEdgesFrom(indexKey).keySet(), DictionaryKey.class)
        .collect(Collectors.toList());
    if (keys.isEmpty()) {
      return Optional.empty();
    }
    if (keys.size() == 1) {
      return Optional.of(keys.get(0));
    }
    throw new IllegalStateException("Too many dictionaries for index " + indexKey + "(" + keys.size() + ")");
  }

  protected UniqueIndexesPartitionFactory getUniqueIndexesFactory(String storeName) {
    StoreDefinition storeDef = this.getStoreDefinition(storeName);
    return storeDef.getOrCreateUniqueIndexesFactory(this);
  }

  protected SecondaryIndexesPartitionFactory getSecondaryIndexesFactory(String storeName) {
    StoreDefinition storeDef = this.getStoreDefinition(storeName);
    return storeDef.getOrCreateSecondaryIndexesFactory(this);
  }

  /**
   * @param storeName the name of the store
   * @return The key index of a store if any
   */
  protected Optional<IndexKey> getKeyIndex(String storeName) {
    // A store may have several unique indexes; the key index is the one whose incoming
    // StoreIndexType edge is flagged as key.
    return getIndexes(storeName, IndexType.UNIQUE)
        .stream()
        .filter(
            (key) ->
                StreamUtil.filter(this.structure.getEdgesTo(key).values(), StoreIndexType.class)
                    .anyMatch(StoreIndexType::isKey))
        .findFirst();
  }

  @Override
  public Optional<IndexType> getOwnerIndexType(String storeName, String referenceName) {
    Optional<IndexKey> ownerIndexKey = this.getReferenceOwnerIndex(storeName, referenceName);
    return ownerIndexKey.map(
        key -> {
          IndexDefinition indexDef = this.getIndexDefinition(key);
          return indexDef != null ? indexDef.getType() : null;
        });
  }

  @Override
  public IPartitionDictionaryFactory getTargetDictionaryFactory(
      String ownerStoreName, String referenceName) {

    ReferenceKey refKey = new ReferenceKey(referenceName, ownerStoreName);
    IndexKey indexKey = this.getReferenceTargetIndex(refKey);
    DictionaryKey dictionaryKey =
        this.getIndexDictionaryKey(indexKey)
            .orElseThrow(
                () ->
                    new InternalServiceException(
                        "Index " + indexKey + " does not have any dictionary"));
    IndexDictionaryDefinition dictionaryDef =
        (IndexDictionaryDefinition) this.getNode(dictionaryKey);
    // Always asks for a shared factory. A target index is reached from a reference, which is the
    // case isSharedIndexDictionary treats as shared when the reference belongs to another store.
    return dictionaryDef.getOrCreateFactory(true);
  }

  /**
   * @param storeName The store owning the index
   * @param referenceName The reference that may or may not own the index
   * @return The secondary index used by the reference in its owner store, if any
   */
  protected Optional<IndexKey> getReferenceOwnerIndex(String storeName, String referenceName) {
    return this.structure
        .getEdgesFrom(new ReferenceKey(referenceName, storeName))
        .entrySet()
        .stream()
        .filter(
            entry -> {
              // A reference is linked to indexes by typed edges. The SECONDARY one is its index in
              // the owner store, and the UNIQUE one, used below, is its index in the target store.
              if (entry.getValue() instanceof StoreIndexType) {
                StoreIndexType link = (StoreIndexType) entry.getValue();
                return link.getType() == IndexType.SECONDARY;
              }
              return false;
            })
        .map(Map.Entry::getKey)
        .map(IndexKey.class::cast)
        .findFirst();
  }

  protected IndexKey getReferenceTargetIndex(ReferenceKey refKey) {
    return this.structure
            .getEdgesFrom(refKey)
            .entrySet()
            .stream()
            .filter(
                entry -> {
                  if (entry.getValue() instanceof StoreIndexType) {
                    StoreIndexType link = (StoreIndexType) entry.getValue();
                    return link.getType() == IndexType.UNIQUE;
                  }
                  return false;
                })
            .map(Map.Entry::getKey)
            .map(IndexKey.class::cast)
            .findFirst()
            .orElseThrow(
                () -> {
                  String targetStoreName = this.getReferenceDefinition(refKey).getTargetStoreName();
                  return new InternalServiceException(
                      "Reference "
                          + refKey.getName()
                          + " from store "
                          + targetStoreName
                          + " does not define any Unique index in it target store");
                });
  }

  /**
   * @param indexKey the key of the index
   * @return The IndexDefinition associated to an IndexKey
   */
  protected IndexDefinition getIndexDefinition(IndexKey indexKey) {
    return this.getNode(indexKey);
  }

  /**
   * @param indexKey the key of the index
   * @return The dictionary factory of an index
   * @throws InternalServiceException if the index has no dictionary
   */
  protected IPartitionDictionaryFactory getIndexDictionaryFactory(IndexKey indexKey) {
    DictionaryKey dictionaryKey =
        this.getIndexDictionaryKey(indexKey)
            .orElseThrow(() -> new InternalServiceException("No dictionary for index " + indexKey));

    IndexDictionaryDefinition dictionaryDef =
        (IndexDictionaryDefinition) this.getNode(dictionaryKey);

    // The dictionary is shared only when a reference from another store uses this index, so
    // dictionarization matches in both stores.
    boolean shareDictionary = this.isSharedIndexDictionary(indexKey);
    return dictionaryDef.getOrCreateFactory(shareDictionary);
  }

  /**
   * @param indexKey the key of the index
   * @return True if the index is used by a reference owned by another store than the one of the
   *     index. In that case the dictionary has to be shared to ensure consistent dictionarization
   *     in all stores.
   */
  protected boolean isSharedIndexDictionary(IndexKey indexKey) {
    return this.structure.getEdgesTo(indexKey).entrySet().stream()
        .anyMatch(
            entry -> {
              if (entry.getKey() instanceof ReferenceKey) {
                ReferenceKey refKey = (ReferenceKey) entry.getKey();
                // A reference owned by the index's own store does not make the dictionary shared.
                return !refKey.getOwnerStoreName().equals(indexKey.getStore());
              }
              return false;
            });
  }

  /**
   * @param dictionaryKey the key of the dictionary
   * @return True if more than one entry uses the dictionary corresponding to {@code dictionaryKey}.
   */
  protected boolean isSharedFieldDictionary(DictionaryKey dictionaryKey) {
    // All incoming edges count, whether they come from fields or from indexes.
    int entryCount = this.structure.getEdgesTo(dictionaryKey).size();
    return entryCount > 1;
  }

  @Override
  public IPartitioning getPartitioning(String storeName) {
    StoreDefinition storeDef = getStoreDefinition(storeName);
    return storeDef.getOrCreatePartitioning(this);
  }

  @Override
  public IDatastoreNumaNodeSelector getNumaSelector(String storeName) {
    StoreDefinition storeDef = getStoreDefinition(storeName);
    return storeDef.getOrCreateNumaSelector(this);
  }

  @Override
  public String getDatastoreId() {
    return this.datastoreId;
  }

  @Override
  public StoreField getTargetField(ReachableField field) {
    List<String> path = field.getJoinPath().asList();
    String currentStore = field.getBaseStore();
    int i = 0;
    for (String referenceName : field.getJoinPath()) {
      ReferenceDefinition referenceDef =
          (ReferenceDefinition) getNode(new ReferenceKey(referenceName, currentStore));

      // The position in the error message is 0-based and names the first reference that could not
      // be followed from the current store.
      if (null == referenceDef) {
        throw new BadArgumentException(
            String.format(
                "Unknown reference at position %d of the path %s (base store %s)",
                i, path, field.getBaseStore()));
      }

      currentStore = referenceDef.getTargetStoreName();
      ++i;
    }

    String fieldName = field.getFieldName();
    try {
      // Only checks that the field exists. The NotFoundException is rethrown with the full
      // reachable field so the message shows the path that led there.
      getFieldDefinition(new FieldKey(currentStore, fieldName));
    } catch (NotFoundException e) {
      throw new NotFoundException(
          String.format("Unknown %s field in %s store (%s)", fieldName, currentStore, field), e);
    }

    return new StoreField(currentStore, fieldName);
  }

  @Override
  public int getUndictionarizedFieldType(StoreField field) {
    FieldDefinition def = this.getFieldDefinition(new FieldKey(field.getStore(), field.getName()));
    // The type is computed as if the field were not dictionarized, whatever the structure says.
    return getType(def.getDescription(), false);
  }

  /**
   * Computes the integer metadata for the type of a field.
   *
   * @param fieldDescription the descritpion of the field
   * @param hasDictionary whether the field is dictionnaryized
   * @return the integer type of the field
   */
  protected int getType(IFieldDescription fieldDescription, boolean hasDictionary) {
    try {
      ILiteralType type = LiteralType.checkAndGetType(fieldDescription.getDataType());
      return Types.createType(
          type.getContentType(),
          hasDictionary,
          fieldDescription.isNullable(),
          fieldDescription.canBeEmptyString(),
          type.isArray(),
          type.isPrimitive());
    } catch (ConfigurationException e) {
      // The cause and its recommended action are kept; only the message gains the field
      // description.
      throw new ConfigurationException(
          "Field " + fieldDescription + " is of unknown type.", e.getRecommendedAction(), e);
    }
  }

  @Override
  public List<String> getKeyFields(final String storeName) {
    StoreKey storeKey = new StoreKey(storeName);
    // At most one key index is expected, so findAny is used. A store without a key gets an empty
    // list.
    return StreamUtil.filter(this.structure.getEdgesFrom(storeKey).keySet(), IndexKey.class)
            .filter(indexKey -> ((StoreIndexType) this.structure.getEdge(storeKey, indexKey)).isKey())
            .map(this::getIndexDefinition)
            .map(IndexDefinition::getFieldNames)
            .findAny()
            .orElse(Collections.emptyList());
  }

  @Override
  public Collection<String> getUnorderedFields(String storeName) {
    // Graph iteration order, not declaration order; use getStoreFieldNames when positions matter.
    return
        StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
            .map(this::getFieldDefinition)
            .map(FieldDefinition::getName)
            .collect(Collectors.toList());
  }

  @Override
  public Optional<INumaSelectorDescription> getNumaSelectorDescription(String storeName) {
    final StoreDefinition storeDef = getStoreDefinition(storeName);
    return Optional.ofNullable(storeDef.getNumaSelectorDescription());
  }

  @Override
  public Optional<IPartitioningDescription> getPartitioningDescription(final String storeName) {
    final StoreDefinition storeDef = getStoreDefinition(storeName);
    return Optional.ofNullable(storeDef.getPartitioningDescription());
  }

  /**
   * Creates the partitioning scheme for the given store format.
   *
   * @param structure the structure providing the field dictionaries
   * @param storeFormat the format of the store
   * @param desc the partitioning configuration
   * @return the partitioning scheme
   */
  public static IPartitioning createPartitioning(
      IInternalDatastoreStructure structure,
      IStoreFormat storeFormat,
      IPartitioningDescription desc) {
    // A store with no partitioning description gets the single constant partitioning.
    if (desc == null) {
      return ConstantPartitioning.INSTANCE;
    }
    StructureStorePartitioningFormat partitioningFormat = new StructureStorePartitioningFormat(storeFormat);
    // The description is validated against the store format before any partitioning is built from
    // it.
    desc.validate(partitioningFormat);

    final String storeName = storeFormat.getStoreName();
    return desc.toPartitioning(
        partitioningFormat,
        fieldName ->
            (IWritableDictionary) structure
                .getFieldDictionary(storeName, fieldName)
                .orElseThrow(
                    () ->
                        new IllegalArgumentException(
                            "Field " + storeName + "/" + fieldName + " is not dictionarized")));
  }

  /**
   * Compares index keys: indexes with more fields come first, then indexes are ordered by their
   * sorted field names.
   */
  protected static Comparator<IndexKey> INDEX_KEY_COMPARATOR =
      (a, b) -> {
        // The minus sign puts indexes with more fields first. For example, {a, b, c} sorts before
        // {x, y}.
        int countComp = Integer.compare(a.getFields().size(), b.getFields().size());
        if (countComp != 0) {
          return -countComp;
        }
        // Field names are compared after sorting, so declaration order is ignored: [b, a] and [a,
        // b] compare equal. {a, c} against {a, b} compares "c" with "b", so {a, b} comes first.
        List<String> sortedAFields = a.getFields().stream().sorted().collect(Collectors.toList());
        List<String> sortedBFields = b.getFields().stream().sorted().collect(Collectors.toList());
        // Looping over a's size is enough because the count check above already guarantees both
        // lists have the same length.
        final int end = sortedAFields.size();
        for (int i = 0; i < end; ++i) {
          String aField = sortedAFields.get(i);
          String bField = sortedBFields.get(i);
          int fieldComp = aField.compareTo(bField);
          if (fieldComp != 0) {
            return fieldComp;
          }
        }
        return 0;
      };

  @ToString
  @EqualsAndHashCode
  @Getter
  protected static class LazyResource<T> {
    protected T resource;

    protected boolean initialized = false;

    /**
     * Synchronized so that concurrent callers run the builder at most once per resource and all
     * see the same instance.
     */
    public synchronized T getOrCreate(Supplier<T> builder) {
      // The separate flag lets a null built value count as created, so the builder is not called
      // again for it.
      if (this.initialized) {
        return this.resource;
      }

      T newResource = builder.get();
      this.resource = newResource;
      // The resource is assigned before the flag is set; both happen inside the synchronized
      // method, so no caller sees the flag without the value.
      this.initialized = true;
      return newResource;
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> T getNode(Object key) {
    // The cast is unchecked here, so asking for the wrong type fails with ClassCastException only
    // at the caller's assignment.
    return (T) structure.get(key);
  }

  /**
   * Returns the default value from field definition: {@code null} if the field is nullable, else
   * the default value of the description if any, else the global default value of the type.
   */
  public static Object getDefaultValue(IFieldDescription desc, ILiteralType type) {
    // Nullable wins over a declared default: a nullable field with a default still yields null.
    if (desc.isNullable()) {
      return null;
    } else if (desc.getDefault() != null) {
      return desc.getDefault();
    } else {
      return TypeValues.getGlobalDefaultValue(type.getType());
    }
  }

  /**
   * Creates an {@link IPartitionContentFactory} appropriate for a given store.
   *
   * @param recordFormat The format of the records of the store
   * @param chunkSize chunk size of the store
   * @param allocationSettings allocation settings of the store
   * @param storePartitioning partitioning of the store
   * @return the factory
   */
  protected static IPartitionContentFactory<IMultiVersionRecordSet> createRecordSetFactory(
      IRecordFormat recordFormat,
      int chunkSize,
      IAllocationSettings[] allocationSettings,
      IPartitioning storePartitioning) {
    return new ColumnarRecordSetFactory(
        storePartitioning, recordFormat, chunkSize, allocationSettings);
  }

  /**
   * Creates {@link IDictionaryProvider dictionary provider} for a given store.
   *
   * @param structure the structure providing the field dictionaries
   * @param storeFormat the format of the store
   * @return the dictionary providers
   */
  protected static IDictionaryProvider createDictionaryProviders(
      IInternalDatastoreStructure structure, IStoreFormat storeFormat) {
    final int fieldCount = storeFormat.getRecordFormat().getFieldCount();
    final IDictionary<?>[] dictionaries = new IDictionary[fieldCount];
    // The array is indexed by record field position; fields without a dictionary hold null.
    for (int fieldId = 0; fieldId < fieldCount; ++fieldId) {
      dictionaries[fieldId] =
          structure
              .getFieldDictionary(
                  storeFormat.getStoreName(), storeFormat.getRecordFormat().getFieldName(fieldId))
              .orElse(null);
    }
    return new DictionaryProviderFromArray(dictionaries);
  }

  /**
   * Compute the position of the index corresponding to the specified field positions in a list of
   * unique indices.
   *
   * @param uniqueIndexFields a list of arrays of field positions used in unique indices of a store
   * @param keyFields field positions used for key
   * @return the position of the specified index fields in the specified list, if present, else - 1
   *     (no key index)
   * @throws IllegalArgumentException if the specified key fields are not empty but the index is not
   *     present in the array (the index from the IStructureDefinition and the index from the
   *     IStoreFormat are not consistent)
   */
  protected static int findKeyIndexPosition(final List<int[]> uniqueIndexFields, int[] keyFields) {
    // Empty key fields mean no key index, and -1 is returned without scanning.
    if (keyFields.length > 0) {
      OptionalInt position =
          IntStream.range(0, uniqueIndexFields.size())
              .filter(i -> Arrays.equals(uniqueIndexFields.get(i), keyFields))
              .findFirst();
      if (position.isPresent()) {
        return position.getAsInt();
      }
      throw new IllegalArgumentException(
          String.format(
              "Cannot find the position of the key index %s "
                  + "among the existing unique indexes %s",
              Arrays.toString(keyFields),
              uniqueIndexFields.stream()
                  .map(Arrays::toString)
                  .collect(Collectors.joining(", ", "[", "]"))));
    }
    return -1;
  }


  /**
   * Throws if the partitioning configuration of this datastore is invalid.
   */
  protected void validatePartitioning() throws ConfigurationException {
    // Group by (owner, target) pairs
    StreamUtil.filter(structure.values(), ReferenceDefinition.class)
        .collect(Collectors.groupingBy(def -> new Pair<>(def.getOwnerStoreName(), def.getTargetStoreName())))
        .values()
        .forEach(
            refs -> {
              // A groupingBy group is never empty, and all members share owner and target, so the
              // first reference is enough to read both store names.
              final ReferenceDefinition first = refs.iterator().next();
              final String ownerName = first.getOwnerStoreName();
              final String targetName = first.getTargetStoreName();

              final IStoreMetadata ownerMetadata = this.getStoreMetadata(ownerName);
              final IStoreMetadata targetMetadata = this.getStoreMetadata(targetName);

              final IPartitioning ownerPartitioning = ownerMetadata.getPartitioning();
              final IPartitioning targetPartitioning = targetMetadata.getPartitioning();

              // A target with a single partition cannot be split across owner partitions, so any
              // owner partitioning is accepted and the remaining checks for this pair are skipped.
              if (targetPartitioning.getCardinality() == 1) {
                // target store is not partitioned ; always alright
                return;
              }
              // At this point the target has more than one partition. A single-partition owner
              // would reach all of them, which is rejected.
              if (ownerPartitioning.getCardinality() == 1) {
                // owner store is not partitioned, but the target store is partitioned
                throw new ConfigurationException(
                    "Store "
                        + ownerName
                        + " is not partitioned but references partitioned store "
                        + targetName
                        + ".",
                    "Partition "
                        + ownerName
                        + ".");
              }

              final IDatastoreNumaNodeSelector ownerSelector =
                  ownerMetadata.getNumaSelector();
              final IDatastoreNumaNodeSelector targetSelector =
                  targetMetadata.getNumaSelector();

              final TIntCollection ownerPartitioningFields = new QIntSet(-1);
              ownerPartitioningFields.addAll(ownerPartitioning.getPartitioningFields());
              final int[] targetPartitioningFields = targetPartitioning.getPartitioningFields();

              TIntIntMap allFieldMapping = null;
              // Whether at least one reference has the owner's NUMA selector implied by the target's
              var targetSelectorImpliesOwner = false;

              // Every reference between the same two stores is checked on its own: each one must
              // keep a partition of the owner pointing into a single partition of the target. The
              // field mappings are also merged across all of them for the NUMA check after the
              // loop.
              for (ReferenceDefinition ref : refs) {
                // Map fields as they are declared in the references
                final int[] ownerRefFields =
                    ownerMetadata.getStoreFormat().getFieldIndex(ref.getOwnerFields());
                final int[] targetRefFields =
                    targetMetadata.getStoreFormat().getFieldIndex(ref.getTargetFields());
                final TIntIntMap fieldMapping = asMap(ownerRefFields, targetRefFields);

                // The first reference's map is reused as the accumulator and later maps are merged
                // into it. When two references map the same owner field, the later reference's
                // target field overwrites the earlier one.
                if(allFieldMapping == null){
                  allFieldMapping = fieldMapping;
                }else{
                  allFieldMapping.putAll(fieldMapping);
                }

                // Fail if a partition of the owner store may point to several partitions of the target store
                if (!targetPartitioning.isImpliedBy(ownerPartitioning, fieldMapping)) {
                  throw new ConfigurationException(
                      String.format(
                          "Considering reference `%s`, a partition in parent store `%s`"
                              + " may point to more than one partition in target store `%s`"
                              + " : this is not supported.",
                          ref.getName(), ownerName, targetName),
                      String.format(
                          "Review your partitioning scheme configuration:"
                              + " all partitioning fields of `%s` must be used by `%s`,"
                              + " make sure to use compatible partitioning functions.",
                          ownerName, targetName));
                }

                // Check whether the target store's NUMA selector implies the owner store's one
                if (ownerSelector.isImpliedBy(targetSelector, asMap(targetRefFields, ownerRefFields))) {
                  targetSelectorImpliesOwner = true;
                }

                // Check target partitioning fields are in those used be the reference:
                for (int targetPartitioningField : targetPartitioningFields) {
                  boolean usedInRef = false;
                  for (int i = 0; i < targetRefFields.length; i++) {
                    if (targetRefFields[i] == targetPartitioningField) {
                      usedInRef = true;
                      final int ownerField = ownerRefFields[i];
                      if (!ownerPartitioningFields.contains(ownerField)) {
                        // The field in the owner store is not part of the partitioning
                        final String ownerFieldName = ownerMetadata.getFieldNames().get(ownerField);
                        throw new ConfigurationException(
                            "Partitioning on store " + targetName + " includes field "
                                + targetMetadata.getFieldNames().get(targetPartitioningField)
                                + " mapped to field " + ownerFieldName
                                + " of store " + ownerName + " which is not part of partitioning.",
                            "Add field " + ownerFieldName
                                + " of store " + ownerName + " to its partitioning.");
                      }
                      // Only the first occurrence of the partitioning field among the reference's
                      // target fields is checked.
                      break;
                    }
                  }
                  if (!usedInRef) {
                    throw new ConfigurationException(
                        "Partitioning on store " + targetName + " includes field "
                            + targetMetadata.getFieldNames().get(targetPartitioningField)
                            + " not included in the target fields of reference "
                            + ref.getName() + ".",
                        "Remove this field from partitioning.");
                  }

                }
              }

              // The NUMA checks only log at INFO and never fail validation; placement mismatches
              // cost locality, not correctness of the partitioning.
              if(!targetSelector.isImpliedBy(ownerSelector, allFieldMapping)){
                // The owner store's NUMA selector does not imply the target store's one
                logger.log(
                    Level.INFO,
                    "Store \"" + targetName + "\"'s NUMA selector is not implied by the selector of the"
                        + " referencing store \""
                        + ownerName + "\". Two partitions of store \"" + ownerName
                        + "\" on the same NUMA node may reference two partitions of store \""
                        + targetName + "\" that are NOT on the same NUMA node.");
              }

              // This message is logged only if no reference of the pair had the owner's selector
              // implied by the target's.
              if(!targetSelectorImpliesOwner){
                logger.log(
                        Level.INFO,
                        "Store \"" + ownerName + "\"'s NUMA selector is not implied by the selector of the"
                                + " referenced store \""
                                + targetName + "\". Partitions of store \"" + targetName
                                + "\" may be referenced by partitions of \""
                                + ownerName + "\" located on different NUMA nodes.");
              }


            });
  }

  /**
   * Create a map from an array of keys and an array of values of the same size. E.g. [k1,k2,k3]
   * and [v1,v2,v3] would return: {(k1,v1),(k2,v2),(k3,v3)}
   *
   * @param keys map keys
   * @param values map values
   * @return {@link TIntIntMap} with entries mapping keys to values
   * @throws IllegalArgumentException if keys and values do not have the same length, or if keys
   *     contains duplicates
   */
  static TIntIntMap asMap(final int[] keys, final int[] values) {
    // Example: keys [3, 7] with values [0, 1] give {3: 0, 7: 1}. Duplicate values are allowed;
    // only duplicate keys are rejected.
    if (keys.length != values.length) {
      throw new IllegalArgumentException(
          String.format("Not the same size; %d != %d", keys.length, values.length));
    }
    final TIntIntMap mapping = new QIntIntHashMap(keys.length);
    for (int i = 0; i < values.length; ++i) {
      // The check runs before put, so a duplicate key throws instead of silently overwriting the
      // first mapping.
      if (mapping.containsKey(keys[i])) {
        throw new IllegalArgumentException(
            String.format("Duplicate key %d in %s", keys[i], Arrays.toString(keys)));
      }
      mapping.put(keys[i], values[i]);
    }
    return mapping;
  }

}
