package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.structure.IDatastoreSchema;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IFieldTransformer;
import com.ixdaro.store.structure.IInitializeFieldAction;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IStructureUpdatePlan;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateFieldsAction;
import com.ixdaro.store.structure.IUpdatePartitioningAction;
import com.ixdaro.store.structure.IUpdateStoreAction;
import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.store.structure.graph.IStructureKey;
import com.ixdaro.store.structure.graph.IndexKey;
import com.ixdaro.store.structure.graph.ReferenceKey;
import com.ixdaro.store.structure.graph.StoreKey;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.TypeValues;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.impl.HierarchicalPartitioningDescription;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Implementation of {@link IDatastoreSchemaUpdater} and {@link IInternalDatastoreSchemaUpdater}.
 *
 * @see DatastoreSchema
 */
public class DatastoreSchemaUpdater
    extends DatastoreStructure
    implements IInternalDatastoreSchemaUpdater {

  /**
   * The value associated with edges in {@link #structure}. The important information is the
   * key/nodes not the edge content, this is why this object has no fields and only one instance is
   * used, {@link #EMPTY_EDGE}.
   */
  private static final Object EMPTY_EDGE = new Object();

  /**
   * The stores that were added when contributing to this structure. This excludes the stores of the
   * initial structure, if any.
   */
  protected final Set<StoreKey> newStores = new HashSet<>();
  /**
   * The fields that were added when contributing to this structure. This excludes the fields of the
   * initial structure, if any.
   */
  protected final Set<FieldKey> newFields = new HashSet<>();

  /**
   * The indexes that were added when contributing to this structure. This excludes the indexes of
   * the initial structure, if any.
   */
  protected final Set<IndexKey> newIndexes = new HashSet<>();

  /**
   * The dictionaries that were added when contributing to this structure (by
   * {@link #dictionarizeField(StoreField) dictionarizing} fields or creating new indexes or
   * references). This excludes the dictionaries of the initial structure, if any.
   */
  protected final Set<DictionaryKey> newDictionaries = new HashSet<>();

  /**
   * The references that were added when contributing to this structure. This excludes the
   * references of the initial structure, if any.
   */
  protected final Set<ReferenceKey> newReferences = new HashSet<>();

  /**
   * The previous dictionaries (i.e the dictionaries associated with the fields in the initial
   * structure) whose content will have to be redispatched to the new ones.
   */
  protected final Map<FieldKey, IDictionary<?>> previousDictionaries;

  /**
   * Whether the structure has been frozen.
   */
  protected boolean frozen = false;

  /**
   * The actions to perform in order to apply the changes represented by this updater.
   */
  protected final List<IUpdateAction> actions = new ArrayList<>();

  /**
   * The domain dictionary transaction that manages dictionaries for this schema.
   */
  protected final IDomainDictionaryTransaction dictionaryTransaction;

  /**
   * Constructor.
   *
   * @param from
   * @param datastoreDictionaryTransaction
   */
  public DatastoreSchemaUpdater(
      DatastoreStructure from,
      IDomainDictionaryTransaction datastoreDictionaryTransaction) {
    super(from);
    this.previousDictionaries = collectExistingDictionaries(from);
    this.dictionaryTransaction = datastoreDictionaryTransaction;
  }

  /**
   * Creates a map of fields to their dictionaries.
   *
   * @param structure The structure in which to look for dictionaries.
   * @return A map of fields to their dictionaries.
   */
  protected static Map<FieldKey, IDictionary<?>> collectExistingDictionaries(
      DatastoreStructure structure
  ) {
    // This is a snapshot of the initial structure, taken before any edit. Fields without a
    // dictionary are absent, so previousDictionaries.get returns null for new fields and for
    // fields that were not dictionarized. The keys come from a key set, so toMap never sees
    // duplicates.
    return StreamUtil.filter(structure.structure.keySet().stream(), FieldKey.class)
        .map(field -> structure.getFieldDictionary(field)
            .<Map.Entry<FieldKey, IDictionary<?>>>map(dic -> Map.entry(field, dic))
            .orElse(null))
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  public IInternalDatastoreSchemaUpdater edit() {
    // An updater cannot be edited again; edit() is for frozen structures.
    throw new IllegalStateException("This is already an editable structure");
  }

  @Override
  public IDatastoreSchema getCurrentSchema() {
    // The schema is built from a new DatastoreStructure rather than from this updater. That avoids
    // the ensureFrozen check of this class's asDatabaseSchema, so it works while editing.
    return getCurrentStructure().asDatabaseSchema();
  }

  @Override
  public IInternalDatastoreStructure getCurrentStructure() {
    return new DatastoreStructure(this);
  }

  @Override
  public IDomainDictionaryTransaction getCurrentDictionaryTransaction() {
    return dictionaryTransaction;
  }

  @Override
  public IInternalDatastoreStructure freeze() {
    if (!frozen) {
      // The flag is set before validate() and sortActions() because this class's getters
      // (getStoreMetadata, getFieldName, getStoreFieldNames...) call ensureFrozen. A second call
      // skips the commit, validation and sort and only wraps the state again.
      frozen = true;
      dictionaryTransaction.commit();
      validate();
      // Check impacted store
      // If there is a new initialized field a target store the existing partitioning must be kept
      boolean[] isAnyInitializedFieldAction = {false};
      forEachStore(
          StoreOrder.FROM_OWNERS,
          store -> {
            String storeName = store.getName();
            // Avoid computing isAnyInitializedFieldAction each iteration once it has been proven
            // to be true
            if (!isAnyInitializedFieldAction[0]) {
              // Stores are visited from owners to targets. Only stores visited after the first
              // store that has an IInitializeFieldAction are checked for a partitioning update;
              // the store where the flag turns true is not checked in that same pass.
              isAnyInitializedFieldAction[0] =
                  StreamUtil.filter(actions, IInitializeFieldAction.class)
                      .anyMatch(action -> action.getStoreName().equals(storeName));
            } else if (StreamUtil.filter(actions, IUpdatePartitioningAction.class)
                .anyMatch(action -> action.getStoreName().equals(storeName))) {
              throw new IxdaRoRuntimeException(
                  "Updating partitioning of target store "
                      + storeName
                      + " is not supported yet when also adding an initialized field on a"
                      + " corresponding owner store.");
            }
          });
      sortActions();
    }
    return new DatastoreStructure(this);
  }

  private void sortActions() {
    // Positions start at 0 for the first store from forEachStoreFromTarget; an owner gets a higher
    // position than its targets.
    final Map<String, Integer> storePositions = new HashMap<>(getStoreCount());
    this.forEachStoreFromTarget(new Consumer<String>() {
      int pos = -1;
      @Override
      public void accept(String storeName) {
        storePositions.put(storeName, ++pos);
      }
    });
    // We sort actions to have:
    // 1- AddStoresAction to create all stores
    // 2- Other stores update actions: reference, field, index, partitioning, field initialization
    // 3- For each action type, the actions are ordered by their target store position (targets
    // starts with 0, and owners should have a higher id)
    actions.sort(
        Comparator.<IUpdateAction, Boolean>comparing(IUpdateStoreAction.class::isInstance)
            .thenComparing(
                action -> {
                  assert action instanceof IUpdateStoreAction
                      : action;
                  String storeName = ((IUpdateStoreAction) action).getStoreName();
                  return storePositions.get(storeName);
                })
            .thenComparing(IUpdatePartitioningAction.class::isInstance)
            .thenComparing(IInitializeFieldAction.class::isInstance));
  }

  @Override
  public boolean hasNumaSelector() {
    IDatastoreSchema currentSchema = getCurrentSchema();
    // At least one table has a NUMA selector
    return currentSchema.getTables().keySet().stream()
        .map(currentSchema::getNumaSelectorDescription)
        .anyMatch(Optional::isPresent);
  }

  @Override
  public IStructureUpdatePlan buildPlan() {
    // Plans can only be built from a frozen updater, whose actions are already sorted.
    ensureFrozen();

    return new StructureUpdatePlan(
        actions,
        new StoreMetadataHolder(createSchemaMetadata(), this::getStoreInternals)
    );
  }

  protected void ensureNotFrozen() {
    if (frozen) {
      throw new IllegalStateException("Contribution after building the plan is forbidden");
    }
  }

  protected void ensureFrozen() {
    if (!frozen) {
      throw new IllegalStateException("The structure should be frozen");
    }
  }

  /**
   * Returns {@code true} if the given {@link IndexKey} is one of the indexes added by this
   * transaction.
   *
   * @param indexKey The index key to test
   * @return {@code true} if the given index is one of the indexes added by this transaction.
   */
  private boolean isNewIndex(IndexKey indexKey) {
    // Every index of a store created by this updater counts as new, even if it is not in
    // newIndexes.
    return newStores.contains(new StoreKey(indexKey.getStore()))
        || newIndexes.contains(indexKey);
  }

  protected void addAction(IUpdateAction actionToAdd) {
    ensureNotFrozen();

    if (actionToAdd instanceof IUpdateStoreAction) {
      IUpdateStoreAction storeAction = (IUpdateStoreAction) actionToAdd;
      String storeName = storeAction.getStoreName();

      // Actions on a store created by this updater are dropped. The AddStoresAction builds that
      // store with its final structure. Every early return here also skips markStoreAsChanged.
      if (newStores.contains(new StoreKey(storeName))) {
        // A new store already appends on the store
        return;
      }

      if (storeAction instanceof IUpdateFieldsAction) {
        IUpdateFieldsAction fieldsAction = (IUpdateFieldsAction) storeAction;
        Set<String> transformedFieldNames = fieldsAction.getTransformedFieldNames();
        if (!transformedFieldNames.isEmpty()) {
          assert transformedFieldNames.size() == 1 :
              "A newly added IUpdateFieldsAction should not transform more than one field.";
          // An action on a field created by this updater is dropped because the addOrRemoveField
          // action already covers it.
          if (newFields.contains(
              new FieldKey(storeName, transformedFieldNames.iterator().next()))) {
            // A new field already appends on this declaration
            return;
          }
        }
      }
    }
    ListIterator<IUpdateAction> actionIt = actions.listIterator();
    while (actionIt.hasNext()) {
      IUpdateAction currentAction = actionIt.next();

      // Look for a identical action that was already added
      if (currentAction.implies(actionToAdd)) {
        // Nothing to do
        return;
      }

      if (currentAction instanceof IUpdateFieldsAction && actionToAdd instanceof IUpdateFieldsAction) {
        IUpdateFieldsAction currentFieldsAction = (IUpdateFieldsAction) currentAction;
        IUpdateFieldsAction fieldsActionToAdd = (IUpdateFieldsAction) actionToAdd;
        // Field actions on the same store are merged into the earlier action, in place, so one
        // store keeps a single field action and its position in the list. The store was already
        // marked as changed when that earlier action was added.
        if (currentFieldsAction.getStoreName().equals(fieldsActionToAdd.getStoreName())) {
          // Actions on the same store: try to combine them
          IUpdateFieldsAction combination = currentFieldsAction.combine(fieldsActionToAdd);
          // Replace the current action by the combination
          actionIt.set(combination);
          return;
        }
      }
    }

    if (actionToAdd instanceof IUpdateStoreAction) {
      IUpdateStoreAction storeAction = (IUpdateStoreAction) actionToAdd;
      markStoreAsChanged(new StoreKey(storeAction.getStoreName()));
    }

    // Remove useless actions
    actions.removeIf(actionToAdd::implies);

    actions.add(actionToAdd);
  }

  protected void addActions(IUpdateAction... actions) {
    Stream.of(actions)
        .forEach(this::addAction);
  }

  @Override
  public void addStore(IStoreDescription storeDesc) {
    ensureNotFrozen();
    StructureValidator.validate(storeDesc);

    StoreKey storeKey = new StoreKey(storeDesc.getName());
    if (structure.containsKey(storeKey)) {
      throw new ConflictException("Store already exists: " + storeDesc.getName());
    }
    // A store id is only consumed after the name conflict check has passed.
    StoreDefinition storeDef =
        StoreDefinition.fromDescription(storeIdGenerator.getAsInt(), storeDesc);

    // The store is registered in newStores before its fields and key index are added. As a result,
    // the per-field and per-index store actions are dropped by addAction, and only AddStoresAction
    // remains for this store.
    structure.addNode(storeKey, storeDef);
    newStores.add(storeKey);
    // Add fields
    for (IFieldDescription fieldDescription : storeDesc.getFields()) {
      addField(storeDesc.getName(), fieldDescription);
    }
    // Add key index
    if (!storeDesc.getKeyFields().isEmpty()) {
      addIndex(storeDesc.getName(), StoreIndexType.key(), storeDesc.getKeyFields());
    }
    // Add optimizations
    for (IOptimizationDescription optimization : storeDesc.getOptimizationDescriptions()) {
      switch (optimization.getType()) {
        case SECONDARY_INDEX:
          addSecondaryIndex(storeDesc.getName(), optimization.getFieldsNames());
          break;

        case UNIQUE_INDEX:
          addUniqueIndex(storeDesc.getName(), optimization.getFieldsNames());
          break;

        // Only secondary and unique index optimizations are supported; any other type aborts the
        // store addition partway through.
        default:
          throw new IllegalStateException(
              "Unsupported optimization type " + optimization.getType());
      }
    }

    if (null != storeDef.getPartitioningDescription()) {
      // Force all partioning fields to be dictionarized
      forceDictionarization(storeKey, storeDef.getPartitioningDescription());
    }

    // AddStoresAction creates every new store; the actions of a store created here are dropped in
    // addAction.
    addAction(new AddStoresAction());
  }

  private void forceDictionarization(StoreKey storeKey, IPartitioningDescription partitioning) {
    try {
      for (String field : partitioning.getPartitioningFields()) {
        dictionarizeField(new StoreField(storeKey.getName(), field));
      }
    } catch (Exception e) {
      // Any failure while dictionarizing a partitioning field is rethrown as a
      // ConfigurationException about this store's partitioning.
      throw new ConfigurationException(
          "Issue with the partioning of " + storeKey.getName() + " store.",
          "Check the partioning's configuration/expression", e);
    }
  }

  protected Supplier<IStoreMetadata> createStoreMetadataSupplier(String storeName) {
    // These suppliers are only evaluated when the plan runs. The getters they call require the
    // structure to be frozen, so invoking one before freeze() throws IllegalStateException.
    return () -> getStoreMetadata(storeName);
  }

  protected Supplier<StoreInternals> createStoreInternalsSupplier(String storeName) {
    return () -> getStoreInternals(storeName);
  }

  protected Supplier<IAllocationSettings[]> createAllocationSettingsSupplier(String storeName) {
    return () -> getAllocationSettings(storeName);
  }

  protected Supplier<IReferenceMetadata> createReferenceMetadataSupplier(
      String storeName, String referenceName) {
    return () -> getReferenceMetadata(storeName, referenceName);
  }

  @Override
  public void removeTable(String storeName) {
    StoreKey storeKey = new StoreKey(storeName);
    if (!structure.containsKey(storeKey)) {
      throw new NotFoundException("Unknown store " + storeName);
    }

    // The reference check runs first, so a referenced store is rejected before anything is
    // removed.
    ensureStoreIsIsolated(storeKey);

    // The edge keys are copied because the removals below change the edge map of the store node
    // while it is being traversed.
    List<IStructureKey> outgoingEntries = List.copyOf(structure.getEdgesFrom(storeKey).keySet());
    // Remove fields and indices of the store
    StreamUtil.filter(outgoingEntries.stream(), IndexKey.class)
        .forEach(this::doRemoveIndex);
    StreamUtil.filter(outgoingEntries.stream(), FieldKey.class)
        .forEach(this::doRemoveField);
    assert structure.getEdgesFrom(storeKey).isEmpty();

    // Remove the store itself
    structure.removeNode(storeKey);
  }

  /**
   * Ensures that the given store has no incoming or outgoing references.
   *
   * Stores must be isolated before removal.
   *
   * @param storeKey The store key for which to check references. Must refer to an existing store.
   */
  private void ensureStoreIsIsolated(StoreKey storeKey) {
    ensureNoOutgoingReferences(storeKey);
    ensureNoIncomingReferences(storeKey);
  }

  private void ensureNoOutgoingReferences(StoreKey storeKey) {
    List<String> stores = getStoreReferences(storeKey.getName())
        .map(ReferenceDefinition::getTargetStoreName)
        .collect(Collectors.toList());
    if (!stores.isEmpty()) {
      throw new IllegalStateException(
          "Cannot remove store " + storeKey + " because it has references to " + stores);
    }
  }

  private void ensureNoIncomingReferences(StoreKey storeKey) {
    List<String> stores = getReferencingStores(storeKey.getName())
        .map(ReferenceDefinition::getOwnerStoreName)
        .collect(Collectors.toList());
    if (!stores.isEmpty()) {
      throw new IllegalStateException(
          "Cannot remove store " + storeKey + " because it has references from " + stores);
    }
  }

  /**
   * Removes an index and its dictionary if no other nodes share it.
   *
   * The removal is performed immediately.
   *
   * @param indexKey The index for which to remove the dictionary, must exists and no outgoing edges
   *   related to this index should exist currently in the structure.
   */
  private void doRemoveIndex(IndexKey indexKey) {
    Optional<DictionaryKey> optDictionaryKey = getIndexDictionaryKey(indexKey);
    if (optDictionaryKey.isPresent() && !isSharedIndexDictionary(indexKey)) {
      // The index dictionary is dropped only when no other index shares it. Index dictionaries are
      // never recorded in newDictionaries, so there is nothing to untrack.
      doRemoveIndexDictionary(optDictionaryKey.get());
    }
    structure.removeNode(indexKey);
  }

  /**
   * Removes an index dictionary without proceeding to any validation.
   *
   * The removal is performed immediately.
   *
   * @param dictionaryKey The index dictionary to remove, must exist in the structure.
   */
  private void doRemoveIndexDictionary(DictionaryKey dictionaryKey) {
    structure.removeNode(dictionaryKey);
  }

  /**
   * Removes a field and its dictionary if no other nodes share it.
   *
   * The removal is performed immediately.
   *
   * @param fieldKey The field for which to remove the dictionary, must exists and no outgoing edges
   *   related to this field should exist currently in the structure.
   */
  private void doRemoveField(FieldKey fieldKey) {
    Optional<DictionaryKey> optDictionaryKey = getFieldDictionaryKey(fieldKey);
    if (optDictionaryKey.isPresent() && !isSharedFieldDictionary(optDictionaryKey.get())) {
      doRemoveFieldDictionary(optDictionaryKey.get());
    }
    structure.removeNode(fieldKey);
    assert structure.getEdgesFrom(fieldKey).isEmpty();
  }

  /**
   * Removes a dictionary without proceeding to any validation.
   *
   * The removal is performed immediately.
   *
   * @param dictionaryKey The dictionary to remove, must exist in the structure.
   */
  private void doRemoveFieldDictionary(DictionaryKey dictionaryKey) {
    structure.removeNode(dictionaryKey);
    // Only field dictionaries are tracked in newDictionaries, so removing one must also untrack
    // it.
    newDictionaries.remove(dictionaryKey);
  }

  @Override
  public void addField(String storeName, IFieldDescription fieldDescription) {
    ensureNotFrozen();
    StructureValidator.validate(storeName, fieldDescription);

    String fieldName = fieldDescription.getName();
    FieldKey fieldKey = new FieldKey(storeName, fieldName);
    if (structure.containsKey(fieldKey)) {
      throw new ConflictException("Field already exists: " + fieldKey.toString());
    }
    // The new field takes the next position, after all existing fields of the store.
    int fieldIndex = getStoreFieldCount(storeName);
    structure.addNode(fieldKey, new FieldDefinition(fieldIndex, fieldDescription));
    structure.setEdge(new StoreKey(storeName), fieldKey, EMPTY_EDGE);
    newFields.add(fieldKey);

    addAction(UpdateFieldsAction.addOrRemoveField(
        storeName,
        createStoreMetadataSupplier(storeName),
        createAllocationSettingsSupplier(storeName),
        createInitializedFieldPredicate(storeName)));

    // Dictionarization runs after the field action is registered, so the changeDictionary action
    // it adds can combine with the field action on the same store.
    if (fieldDescription.isDictionarized()) {
      dictionarizeField(fieldKey.toStoreField());
    }
  }

  @Override
  public void addField(
      String storeName,
      IFieldDescription fieldDescription,
      ISelection selection,
      IInitializeFieldProcedure procedure) {
    // The selection must start from the store that receives the field. Otherwise the field
    // initialization would read rows of another store.
    if (!selection.getBaseStore().equals(storeName)) {
      throw new IllegalArgumentException("Selection base store "
          + selection.getBaseStore()
          + " must be the same than the updated store "
          + storeName);
    }
    addField(storeName, fieldDescription);

    FieldKey fieldKey = new FieldKey(storeName, fieldDescription.getName());
    addAction(
        new InitializeFieldAction(
            fieldKey,
            createStoreMetadataSupplier(storeName),
            selection,
            procedure,
            () -> new DictionaryProviderFromArray(getDictionariesFromSelection(selection)),
            createDictionaryOrNullSupplier(fieldKey)));
  }

  private IntPredicate createInitializedFieldPredicate(String storeName) {
    // This is evaluated lazily against the final action list. getFieldName requires the structure
    // to be frozen, so the predicate only works once the plan is built.
    return fieldIndex -> {
      String fieldName = getFieldName(storeName, fieldIndex);
      return StreamUtil.filter(actions.stream(), IInitializeFieldAction.class)
          .anyMatch(action -> action.getStoreName().equals(storeName)
              && action.getFieldName().equals(fieldName));
    };
  }

  private IDictionary<Object>[] getDictionariesFromSelection(
      ISelection selection) {
    ensureFrozen();
    String baseStoreName = selection.getBaseStore();
    // Need to access directly in side the function because schema is not built yet
    return selection.getFields().stream()
        .map(aliasedField -> new ReachableField(baseStoreName, aliasedField.getFieldPath()))
        .map(reachableField ->
            SchemaHelper.resolve(getStoreMetadata(baseStoreName), reachableField))
        .map(storeField -> new FieldKey(storeField.getStore(), storeField.getName()))
        .map(this::getFieldDictionary)
        .map(optionalDictionary -> optionalDictionary.orElse(null))
        .toArray(size -> (IDictionary<Object>[]) QfsArrays.genericArray(IDictionary.class, size));
  }

  /**
   * Marks the given store and those of its owners whose references are initialized as changed. Most
   * objects depending on a changed object are also marked as changed (see table below). Objects
   * marked as changed will be rebuilt from scratch during the next schema update, which would have
   * been done anyway or would have been redundant or imply risking consistency issues if not done.
   *
   * <p>The changes are applied immediately.
   *
   * <p>The behavior is summarized by the following table:
   *
   * <table border="1">
   * <tr><td>{@code store}</td><td>changed</td></tr>
   * <tr><td>…{@link StoreDefinition#metadata()}</td><td>changed</td></tr>
   * <tr><td>…{@link StoreDefinition#storeInternals()}</td><td>changed</td></tr>
   * <tr><td>…{@link StoreDefinition#uniqueIndexesFactory()}</td><td>changed</td></tr>
   * <tr><td>…{@link StoreDefinition#secondaryIndexesFactory()}</td><td>changed</td></tr>
   * <tr><td>…{@link StoreDefinition#referenceFactories()}</td><td>changed</td></tr>
   * <tr><td>owner {@code store2}</td><td>changed only if reference
   * {@code store2.ref[store]} is initialized</td></tr>
   * <tr><td>…{@link StoreDefinition#metadata()}</td><td>changed only if it depends
   * on {@code store.metadata} (i.e if it has {@code store2.ref} as an owner)</td></tr>
   * <tr><td>…{@link StoreDefinition#storeInternals()}</td><td>changed only if it
   * depends on {@code store.storeInternals} (i.e if it has {@code store2.ref}
   * as an owner)</td></tr>
   * <tr><td>{@code store2.ref[store]}</td><td>changed only if initialized</td></tr>
   * </table>
   *
   * @param storeKey The key of the concerned store
   */
  protected void markStoreAsChanged(StoreKey storeKey) {
    visitStoreAndOwners(
        storeKey,
        storeDef -> {
          // All lazy store resources are reset, so they are rebuilt from the new definitions.
          // addNode replaces the existing definition for the key.
          StoreDefinition resetDef =
              StoreDefinition.from(storeDef)
                  .metadata(new LazyResource<>())
                  .storeInternals(new LazyResource<>())
                  .uniqueIndexesFactory(new LazyResource<>())
                  .secondaryIndexesFactory(new LazyResource<>())
                  .referenceFactories(new LazyResource<>())
                  .build();
          structure.addNode(new StoreKey(storeDef.getName()), resetDef);
        },
        (incomingRef, ownerDef) -> {
          // The walk continues into an owner only through initialized references. An uninitialized
          // reference has nothing to rebuild.
          if (incomingRef.getMetadata().isInitialized()) {
            // We visit owner stores whose references are initialized
            ReferenceDefinition resetDef =
                ReferenceDefinition.from(incomingRef)
                    .metadata(new LazyResource<>())
                    .build();
            structure.addNode(
                new ReferenceKey(incomingRef.getName(), incomingRef.getOwnerStoreName()),
                resetDef);
            return true;
          } else {
            return false;
          }
        });
  }

  /**
   * Discards the NUMA selector of the given store and its owners.
   *
   * @param startStoreKey The key of the store from which to start propagating the invalidation.
   */
  protected void invalidateNumaSelectors(StoreKey startStoreKey) {
    visitStoreAndOwners(
        startStoreKey,
        storeDef -> {
          // Only selectors that were already materialized need a reset; all owners are visited
          // regardless.
          if (storeDef.getNumaSelector().isInitialized()) {
            StoreDefinition resetDef =
                StoreDefinition.from(storeDef)
                    .numaNodeSelector(new LazyResource<>())
                    .build();
            structure.addNode(new StoreKey(resetDef.getName()), resetDef);
          }
        },
        (refDef, ownerDef) -> true); // Visit all owners
  }

  protected void invalidateIndexDictionary(IndexKey indexKey) {
    DictionaryKey dictionaryKey =
        getIndexDictionaryKey(indexKey)
            .orElseThrow(() -> new IllegalStateException(
                "Index " + indexKey + " does not have a dictionary"));

    // Replace the dictionary content
    IndexDictionaryDefinition currentDef =
        (IndexDictionaryDefinition) getNode(dictionaryKey);
    // A dictionary whose factory was never materialized holds no content to discard, so it is
    // kept.
    if (!currentDef.factory.isInitialized()) {
      // Nothing to do
      return;
    }
    // We need to remove the factory resource to prevent further materialization of the dictionary
    // The easiest is to create a new, fresh dictionary and to replace previous one by the new one
    // in the structure
    DictionaryKey newDictionaryKey = createIndexDictionary(indexKey);
    // Incoming edges move to the new dictionary before the old node is removed, so the index keeps
    // a dictionary. createIndexDictionary also resets the index factory.
    relink(dictionaryKey, newDictionaryKey);
    structure.removeNode(dictionaryKey);
  }

  /**
   * Redirects the edges ending with {@code previousKey} to {@code newKey}.
   *
   * @param previousKey The node to replace
   * @param newKey The node to use as a replacement
   */
  protected void relink(IStructureKey previousKey, IStructureKey newKey) {
    // Only incoming edges are copied; edges going out of previousKey are not moved to newKey.
    structure.getEdgesTo(previousKey).forEach((from, edge) -> structure.setEdge(from, newKey, edge));
  }

  /**
   * Visits the specified {@link StoreDefinition store} and its tree of owners (i.e. the stores
   * whose {@link ReferenceDefinition references} point to the initial store).
   *
   * @param startStoreKey The key of the store to start from
   * @param visitAction The action that should be executed for each visited store
   * @param visitOwner The predicate that indicates whether an owner shall be recursively visited
   */
  protected void visitStoreAndOwners(
      StoreKey startStoreKey,
      Consumer<StoreDefinition> visitAction,
      BiPredicate<ReferenceDefinition, StoreDefinition> visitOwner) {
    // This is a breadth-first walk over owners. The path is store <- reference <- owner store,
    // since edges go owner -> reference -> target. The visited set means a store reached through
    // several references, or through a cycle, is processed once. visitOwner is tested when the
    // owner is queued, not when it is processed.
    Queue<StoreKey> storesToUpdate = new LinkedList<>();
    Set<StoreKey> visited = new HashSet<>();
    storesToUpdate.offer(startStoreKey);
    for (StoreKey storeKey = storesToUpdate.poll(); storeKey != null; storeKey = storesToUpdate.poll()) {
      StoreDefinition storeDefinition = getStoreDefinition(storeKey);
      if (visited.add(storeKey)) {
        visitAction.accept(storeDefinition);
        StreamUtil.filter(structure.getEdgesTo(storeKey).keySet(), ReferenceKey.class)
            .flatMap(
                refKey -> {
                  ReferenceDefinition referenceDef = getReferenceDefinition(refKey);
                  return StreamUtil.filter(structure.getEdgesTo(refKey).keySet(), StoreKey.class)
                      .filter(ownerKey -> visitOwner.test(referenceDef, getStoreDefinition(ownerKey)));
                })
            .forEach(storesToUpdate::add);
      }
    }
  }

  @Override
  public void removeField(StoreField field) {
    FieldKey fieldKey = new FieldKey(field.getStore(), field.getName());
    if (newFields.contains(fieldKey)) {
      throw new ConflictException("Cannot remove a field that was just created: " + fieldKey);
    }
    throw new UnsupportedOperationException("TODO later");
  }

  @Override
  public void removeJoin(String sourceTable, String joinName) {
    throw new UnsupportedOperationException("PIVOT-5648");
  }

  protected DictionaryKey createFieldDictionaryKey(DictionaryConfiguration config) {
    DictionaryKey dictionaryKey = generateDictionaryKey();
    FieldDictionaryDefinition dictionaryDef =
        new FieldDictionaryDefinition(dictionaryKey, config);
    structure.addNode(dictionaryKey, dictionaryDef);
    newDictionaries.add(dictionaryKey);
    return dictionaryKey;
  }

  protected DictionaryKey generateDictionaryKey() {
    return new DictionaryKey(dicIdGenerator.getAsInt());
  }

  @Override
  public void dictionarizeField(StoreField field) {
    ensureNotFrozen();
    // This is a no-op for a field that already has a dictionary, so callers may dictionarize the
    // same field more than once, for example createIndex and forceDictionarization.
    if (hasDictionary(field.getStore(), field.getName())) {
      // Nothing to do
      return;
    }
    FieldKey fieldKey = new FieldKey(field.getStore(), field.getName());
    FieldDefinition fieldDefinition = markFieldAsDictionarized(fieldKey);
    DictionaryKey dictionaryKey =
        createFieldDictionaryKey(fieldDefinition.getDictionaryConfig());
    doDictionarizeField(fieldKey, dictionaryKey);
  }

  @Override
  public void dictionarizeField(ReachableField field) {
    dictionarizeField(getTargetField(field));
  }

  /**
   * Marks the specified field as dictionarized.
   *
   * The change is applied immediately.
   *
   * @param fieldKey The field to mark as dictionarized
   * @return The new definition of the field
   */
  protected FieldDefinition markFieldAsDictionarized(FieldKey fieldKey) {
    FieldDefinition newDefinition = getFieldDefinition(fieldKey).dictionarize();
    structure.addNode(fieldKey, newDefinition);
    return newDefinition;
  }

  /**
   * Dictionarizes the given field and update the related actions.
   *
   * @param fieldKey The field to dictionarise
   * @param dictionaryKey A new dictionary used by the field
   */
  protected void doDictionarizeField(FieldKey fieldKey, DictionaryKey dictionaryKey) {
    // Precondition: the field has no dictionary yet. Callers must mark the field as dictionarized
    // first, as dictionarizeField and unifyDictionaries do.
    assert !hasDictionary(fieldKey.getStore(), fieldKey.getName()) : fieldKey;

    String storeName = fieldKey.getStore();
    structure.setEdge(fieldKey, dictionaryKey, EMPTY_EDGE);
    FieldDomainDictionaryKey fieldDomainKey = getDictionaryKeyForField(fieldKey);
    FieldDictionaryDefinition fieldDicDef =
        (FieldDictionaryDefinition) getNode(dictionaryKey);
    // The new dictionary is registered in the domain transaction under the field's key. It is
    // committed in freeze().
    dictionaryTransaction.newDictionary(fieldDomainKey, fieldDicDef.getConfig());
    addAction(
        UpdateFieldsAction.changeDictionary(
            fieldKey,
            createStoreMetadataSupplier(storeName),
            createAllocationSettingsSupplier(storeName),
            createInitializedFieldPredicate(storeName),
            previousDictionaries.get(fieldKey),
            createDictionarySupplier(fieldKey)));
  }

  protected Supplier<IWritableDictionary<Object>> createDictionarySupplier(FieldKey field) {
    // Resolution happens when the action runs. It throws if the field has lost its dictionary by
    // then; the OrNull variant below returns null instead.
    return () -> (IWritableDictionary<Object>) getFieldDictionary(field)
        .orElseThrow(() -> new IllegalStateException("Cannot find dictionary for " + field));
  }

  protected Supplier<IWritableDictionary<Object>> createDictionaryOrNullSupplier(FieldKey field) {
    return () -> (IWritableDictionary<Object>) getFieldDictionary(field).orElse(null);
  }

  @Override
  public void makeFieldNonNullableWithDefaultValue(StoreField field) {
    FieldKey fieldKey = new FieldKey(field.getStore(), field.getName());
    FieldDefinition fieldDefinition = getFieldDefinition(fieldKey);
    if (!fieldDefinition.isNullable()) {
      // Nothing to do
      return;
    }
    Object defaultValue = TypeValues.getGlobalDefaultValue(fieldDefinition.getLiteralType().getType());
    if (null == defaultValue) {
      throw new UnsupportedOperationException(
          "Cannot find a default value for field " + field);
    }
    makeFieldNonNullable(fieldKey, defaultValue);
  }

  @Override
  public void makeFieldNonNullable(StoreField field, Object defaultValue) {
    Objects.requireNonNull(defaultValue, "Cannot set a field as non-nullable with null as default value.");
    FieldKey fieldKey = new FieldKey(field.getStore(), field.getName());
    FieldDefinition fieldDefinition = getFieldDefinition(fieldKey);
    boolean isNewStore = newStores.contains(new StoreKey(field.getStore()));
    // A field of a store created by this updater is always re-set. An existing non-nullable field
    // is only accepted again with an equal default (compared with equals). A different default is
    // rejected.
    boolean isAlreadyNonNullable = !isNewStore && !fieldDefinition.isNullable();
    if (isAlreadyNonNullable) {
      // Already non-nullable, throw exception if the value differ.
      if(!defaultValue.equals(fieldDefinition.getEffectiveDefaultValue())) {
        throw new UnsupportedOperationException(
            "Cannot change the default value of field " +
                    fieldDefinition.getName() + " from " +
                    fieldDefinition.getEffectiveDefaultValue() + " to " + defaultValue + ".");
      }
      return;
    }
    //field is new OR it is nullable, make it non-nullable
    makeFieldNonNullable(fieldKey, defaultValue);
  }

  private void makeFieldNonNullable(FieldKey fieldKey, Object defaultValue) {
    StoreField storeField = fieldKey.toStoreField();
    // Make sure the field is not already used by an existing index.
    if (isUsedByExistingIndex(storeField, IndexType.UNIQUE)) {
      throw new ConflictException("Field " + storeField + " cannot be set to non-nullable "
              + "because it is involved in a unique index: this might cause duplicates "
      + "within an index.");
    }
    ensureNotFrozen();
    FieldDefinition newFieldDefinition = getFieldDefinition(fieldKey)
            .makeNonNullable(defaultValue);
    structure.addNode(fieldKey, newFieldDefinition);
    String storeName = fieldKey.getStore();
    Supplier<IStoreMetadata> storeMetadataSupplier = createStoreMetadataSupplier(storeName);
    Supplier<IAllocationSettings[]> allocationSettingsSupplier =
        createAllocationSettingsSupplier(storeName);
    IntPredicate initializedFieldPredicate = createInitializedFieldPredicate(storeName);
    // A field that had a dictionary in the initial structure gets its values redispatched into its
    // current dictionary, and the indexes on it are rebuilt, before the non-null change.
    if (previousDictionaries.containsKey(fieldKey)) {
      addAction(
              UpdateFieldsAction.changeDictionary(
                      fieldKey,
                      storeMetadataSupplier,
                      allocationSettingsSupplier,
                      initializedFieldPredicate,
                      previousDictionaries.get(fieldKey),
                      createDictionarySupplier(fieldKey)));
      rebuildRelatedIndexes(Collections.singleton(fieldKey));
    }
    addAction(
            UpdateFieldsAction.makeNonNullable(
                    fieldKey,
                    storeMetadataSupplier,
                    allocationSettingsSupplier,
                    initializedFieldPredicate,
                    defaultValue));
  }

  @Override
  public void rejectEmptyString(StoreField field) {
    ensureNotFrozen();
    // The field is made non-nullable first, so an effective default exists for replacing empty
    // values. The definition is then re-read, because that call replaced it.
    makeFieldNonNullableWithDefaultValue(field);

    String storeName = field.getStore();
    FieldKey fieldKey = new FieldKey(storeName, field.getName());
    FieldDefinition fieldDefinition = getFieldDefinition(fieldKey);
    if (!fieldDefinition.getDescription().canBeEmptyString()) {
      // Nothing to do
      return;
    }
    Object defaultValue = fieldDefinition.getEffectiveDefaultValue();
    if (null == defaultValue) {
      throw new InternalServiceException(
          "Cannot find a default value for field " + field);
    }

    FieldDefinition newFieldDefinition = fieldDefinition.rejectEmptyString();
    structure.addNode(fieldKey, newFieldDefinition);
    Supplier<IStoreMetadata> storeMetadataSupplier = createStoreMetadataSupplier(storeName);
    Supplier<IAllocationSettings[]> allocationSettingsSupplier =
        createAllocationSettingsSupplier(storeName);
    IntPredicate initializedFieldPredicate = createInitializedFieldPredicate(storeName);
    if (previousDictionaries.containsKey(fieldKey)) {
      addAction(
          UpdateFieldsAction.changeDictionary(
              fieldKey,
              storeMetadataSupplier,
              allocationSettingsSupplier,
              initializedFieldPredicate,
              previousDictionaries.get(fieldKey),
              createDictionarySupplier(fieldKey)));
    }
    // Using IUpdateFieldsAction to keep the position of the field.
    addAction(
        UpdateFieldsAction.changeType(
            fieldKey,
            storeMetadataSupplier,
            allocationSettingsSupplier,
            initializedFieldPredicate,
            (src, dest) -> {
              Object value = src.read();
              // Null, and any value whose toString() is empty, becomes the default. For example,
              // "" becomes the default while "a" is kept. This applies to any value type, not only
              // strings.
              if (null == value || value.toString().isEmpty()) {
                dest.write(defaultValue);
              } else {
                dest.write(value);
              }
            }));
  }

  /**
   * Indicates whether there is an index of the specified type defined on the given field in a
   * previous schema (before contributing to this updater).
   *
   * @param field The concerned field.
   * @param indexType
   * @return {@code true} if there is an index of type {@code indexType} on the field.
   */
  private boolean isUsedByExistingIndex(StoreField field, IndexType indexType) {
    Collection<IndexKey> indexesUsingField = getIndexesOnField(field, indexType);
    // With no index of that type, the result is false. Otherwise it is true only when none of
    // those indexes was added or rebuilt by this updater.
    if (indexesUsingField.isEmpty()) {
      return false;
    }
    return indexesUsingField.stream()
        .noneMatch(this::isNewIndex);
  }

  @Override
  public void changeFieldType(StoreField field, String type, ICellFunction transformation) {
    ensureNotFrozen();

    String storeName = field.getStore();
    FieldKey fieldKey = new FieldKey(storeName, field.getName());
    FieldDefinition currentFieldDefinition = getFieldDefinition(fieldKey);
    if (currentFieldDefinition.hasType(type)) {
      // Nothing to do
      return;
    }
    FieldDefinition newFieldDefinition = rebuildFieldDefinition(fieldKey, type, transformation);

    Optional<DictionaryKey> optCurrentDictionaryKey = getFieldDictionaryKey(fieldKey);
    if (optCurrentDictionaryKey.isPresent()) {
      // Dictionary update
      // No need to connect the dic side as the new content comes from a connected dictionary
      dictionaryTransaction.editDictionary(
          FieldDomainDictionaryKey.of(field), newFieldDefinition.getDictionaryConfig());
      DictionaryKey currentDicKey = optCurrentDictionaryKey.get();
      Collection<FieldKey> linkedFields = findLinkedFields(currentDicKey);
      assert linkedFields.contains(fieldKey);
      // Building the next dictionary and replacing it for all the links
      DictionaryKey nextDictionaryKey =
          createFieldDictionaryKey(newFieldDefinition.getDictionaryConfig());

      // Instantiate new definitions
      linkedFields.stream()
          .filter(Predicate.not(fieldKey::equals))
          .forEach(linkedField -> rebuildFieldDefinition(linkedField, type, transformation));
      linkedFields.forEach(
          linkedField -> replaceDictionary(
              linkedField, currentDicKey, nextDictionaryKey));
      linkedFields.forEach(
          linkedField -> addActionsToChangeTypeOfDictionarizedField(linkedField, transformation));
      // Index rebuilds are scheduled after every linked field points to the new dictionary, so the
      // rebuild reads the final links.
      rebuildRelatedIndexes(linkedFields);

      // Remove the dictionary that is no longer used
      removePreviousDictionary(currentDicKey);
    } else {
      // No dictionary: simple change of type
      addAction(
          UpdateFieldsAction.changeType(
              fieldKey,
              createStoreMetadataSupplier(storeName),
              createAllocationSettingsSupplier(storeName),
              createInitializedFieldPredicate(storeName),
              transformation));
    }
  }

  /**
   * Finds all the fields that are linked to the given dictionary.
   *
   * @param dictionaryKey The dictionary for which to find the linked fields
   * @return A collection of the linked fields
   */
  private Collection<FieldKey> findLinkedFields(DictionaryKey dictionaryKey) {
    return StreamUtil.filter(structure.getEdgesTo(dictionaryKey).keySet().stream(), FieldKey.class)
            .collect(Collectors.toList());
  }

  /**
   * Updates the type of a field.
   *
   * The update is performed immediately.
   *
   * @param fieldKey The field to update, must exist in the structure.
   * @param newDataType The expected datatype.
   * @param transformation The transformation to apply between source and target data type.
   * @return The new definition.
   */
  private FieldDefinition rebuildFieldDefinition(FieldKey fieldKey, String newDataType, ICellFunction transformation) {
    FieldDefinition currentFieldDefinition = getFieldDefinition(fieldKey);
    FieldDefinition newFieldDefinition =
        currentFieldDefinition.changeType(newDataType, transformation);
    structure.addNode(fieldKey, newFieldDefinition);
    return newFieldDefinition;
  }

  /**
   * Replaces a dictionary with another in the structure, while keeping the dictionary edge.
   *
   * The replacement is performed immediately.
   *
   * @param fieldKey The fields whose dictionary to replace
   * @param previousDictionaryKey The key of the dictionary to replace
   * @param nextDictionaryKey The key to replace the dictionary with
   */
  private void replaceDictionary(FieldKey fieldKey, DictionaryKey previousDictionaryKey, DictionaryKey nextDictionaryKey) {
    structure.removeEdge(fieldKey, previousDictionaryKey);
    structure.setEdge(fieldKey, nextDictionaryKey, EMPTY_EDGE);
  }

  private void addActionsToChangeTypeOfDictionarizedField(
      FieldKey fieldKey, ICellFunction transformation) {
    String storeName = fieldKey.getStore();
    Supplier<IStoreMetadata> storeMetadataSupplier = createStoreMetadataSupplier(storeName);
    Supplier<IAllocationSettings[]> allocationSettingsSupplier =
        createAllocationSettingsSupplier(storeName);
    IntPredicate initializedFieldPredicate = createInitializedFieldPredicate(storeName);
    IDictionary<?> previousDictionary = previousDictionaries.get(fieldKey);
    Supplier<IWritableDictionary<Object>> nextDictionarySupplier =
        createDictionarySupplier(fieldKey);
    // The dictionary change is added before the type change. Both target the same store, so
    // addAction combines them into one field action.
    addActions(
        UpdateFieldsAction.changeDictionary(
            fieldKey,
            storeMetadataSupplier,
            allocationSettingsSupplier,
            initializedFieldPredicate,
            previousDictionary,
            nextDictionarySupplier),
        UpdateFieldsAction.changeType(
            fieldKey,
            storeMetadataSupplier,
            allocationSettingsSupplier,
            initializedFieldPredicate,
            transformation));

  }

  public void addUniqueIndex(String storeName, Collection<String> fields) {
    ensureNotFrozen();
    addIndex(storeName, StoreIndexType.unique(), fields);
  }

  @Override
  public void addSecondaryIndex(String storeName, Collection<String> fields) {
    ensureNotFrozen();
    addIndex(storeName, StoreIndexType.secondary(), fields);
  }

  protected IndexKey addIndex(
      String storeName, StoreIndexType type, Collection<String> fields) {
    StructureValidator.validateIndex(this, storeName, fields);

    // A store has at most one key index.
    if (type.isKey() && getKeyIndex(storeName).isPresent()) {
      throw new ConflictException("There is already a key index on " + storeName);
    }
    // The key holds the fields as a set, so ["a","b"] and ["b","a"] name the same index, and
    // duplicate names collapse.
    IndexKey indexKey = new IndexKey(storeName, new HashSet<>(fields));
    if (structure.containsKey(indexKey)) {
      // Redeclaring an existing index can only upgrade its type; it never creates a second index
      // on the same fields.
      updateIndex(indexKey, type.getType());
    } else {
      createIndex(indexKey, type);
    }
    return indexKey;
  }

  protected void createIndex(IndexKey indexKey, StoreIndexType indexLink) {
    String storeName = indexKey.getStore();
    StoreKey storeKey = new StoreKey(storeName);
    int chunkSize = getStoreDefinition(storeKey).getChunkSize();
    // Fields must be in the store field order (so use store fields as the source)
    List<String> fieldNames =
        getStoreFields(storeName).stream()
            .map(IFieldDescription::getName)
            .filter(name -> indexKey.getFields().contains(name))
            .collect(Collectors.toList());
    IndexDefinition indexDef =
        new IndexDefinition(
            indexKey,
            chunkSize,
            indexLink.getType(),
            fieldNames);
    structure.addNode(indexKey, indexDef);
    // The edge from the store carries the index type; the index-to-field edges below are what
    // getRelatedIndexes follows back from a field.
    structure.setEdge(storeKey, indexKey, indexLink);
    newIndexes.add(indexKey);

    // Add edges between the index entry and the fields
    for (String fieldName : indexKey.getFields()) {
      FieldKey fieldKey = new FieldKey(storeName, fieldName);
      structure.setEdge(indexKey, fieldKey, EMPTY_EDGE);
      // Index fields should be dictionarized
      // The call is duplicated with #forceDictionarization if it's a partitioning field.
      dictionarizeField(new StoreField(storeName, fieldName));
    }

    // Create a dictionary for this index, and add the link
    // When the materialization of the dictionary will be called, the data will be loaded into the
    // dictionary if a schema with a previous version of the store will be used.
    DictionaryKey indexDictionaryKey = createIndexDictionary(indexKey);
    structure.setEdge(indexKey, indexDictionaryKey, EMPTY_EDGE);

    Supplier<IStoreMetadata> metadataSupplier = createStoreMetadataSupplier(storeName);
    addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            getIndexTypeSupplier(indexKey),
            getIndexPositionSupplier(indexKey)));
  }

  protected void updateIndex(IndexKey indexKey, IndexType type) {
    IndexDefinition indexDef = getIndexDefinition(indexKey);
    // A type that is not more precise leaves the index unchanged with no action. An upgrade marks
    // the index as new so it is fully rebuilt.
    if (!type.isMorePrecise(indexDef.getType())) {
      // Already defined: nothing to do
      return;
    }
    IndexDefinition upgradedDef = indexDef.upgradeType(type);
    structure.addNode(indexKey, upgradedDef);
    newIndexes.add(indexKey);

    String storeName = indexKey.getStore();
    Supplier<IStoreMetadata> metadataSupplier = createStoreMetadataSupplier(storeName);
    addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            getIndexTypeSupplier(indexKey),
            getIndexPositionSupplier(indexKey)));
  }

  protected IndexKey removeIndex(String storeName, StoreIndexType type, Collection<String> fields) {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  protected Supplier<IndexType> getIndexTypeSupplier(IndexKey indexKey) {
    return () -> ((IndexDefinition) getNode(indexKey)).getType();
  }

  protected IntSupplier getIndexPositionSupplier(IndexKey indexKey) {
    return () -> {
      // The position is resolved lazily against the built metadata, by matching field-name sets.
      // For example, index fields {b, a} match the entry [0, 1] when the record format names
      // positions 0 and 1 "a" and "b". Types other than UNIQUE and SECONDARY throw.
      IStoreMetadata metadata = getStoreMetadata(indexKey.getStore());
      IndexType type = ((IndexDefinition) getNode(indexKey)).getType();
      TIntList[] allIndexedFieldPositions;
      switch (type) {
        case UNIQUE:
          allIndexedFieldPositions = metadata.getUniqueFields();
          break;
        case SECONDARY:
          allIndexedFieldPositions = metadata.getSecondaryFields();
          break;
        default:
          throw new IllegalStateException(type + " " + indexKey);
      }
      IRecordFormat format = metadata.getStoreFormat().getRecordFormat();
      Set<String> indexFieldNames = indexKey.getFields();
      for (int i = 0; i < allIndexedFieldPositions.length; i++) {
        TIntList positions = allIndexedFieldPositions[i];
        Set<String> names = IntStream.of(positions.toArray())
            .mapToObj(format::getFieldName)
            .collect(Collectors.toSet());
        if (indexFieldNames.equals(names)) {
          return i;
        }
      }
      // Reaching this point means the metadata has no unique or secondary entry for these fields.
      throw new InternalServiceException(
          "No index on fields " + indexFieldNames + " in store " + indexKey.getStore());
    };
  }

  protected Collection<IndexKey> findIndexes(String storeName) {
    // Keep only the index nodes among the edges going from the store node
    return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), IndexKey.class)
            .collect(Collectors.toList());
  }

  protected DictionaryKey createIndexDictionary(IndexKey indexKey) {
    String storeName = indexKey.getStore();

    DictionaryKey dictionaryKey = generateDictionaryKey();
    StoreDefinition storeDef = getStoreDefinition(storeName);
    IndexDictionaryDefinition dictionaryDef =
        new IndexDictionaryDefinition(
            dictionaryKey, indexKey.getFields(), storeDef.useIndexCompression());
    structure.addNode(dictionaryKey, dictionaryDef);

    // Reset the index factory to rebuild the content, because what is now present is outdated
    IndexDefinition indexDef = getIndexDefinition(indexKey);
    // Replacing the dictionary makes the current index content stale, so the index factory is
    // reset and rebuilt.
    IndexDefinition resetIndexDef = indexDef.resetFactory();
    structure.addNode(indexKey, resetIndexDef);

    return dictionaryKey;
  }

  @Override
  public void addJoin(TableJoin join) {
    // Each mapping becomes a pair of (owner field, target field), as the reference description
    // expects.
    List<? extends IPair<String, String>> pairs
        = join.getFieldMappings().stream().map(ITableJoin.FieldMapping::asPair).collect(Collectors.toUnmodifiableList());
    final ReferenceDescription ref
        = new ReferenceDescription(join.getSourceTableName(), join.getTargetTableName(), join.getName(), pairs);
    addJoin(ref);
  }

  @Override
  public void addJoin(IReferenceDescription reference) {
    ensureNotFrozen();
    StructureValidator.validate(this, reference);

    String refName = reference.getName();
    String ownerStoreName = reference.getOwnerStore();
    ReferenceKey refKey = new ReferenceKey(refName, ownerStoreName);

    ReferenceDefinition previous = (ReferenceDefinition) this.getNode(refKey);
    // Re-adding a reference with the same name and an equivalent definition is a no-op. A
    // different definition raises ConflictException.
    if (null != previous) {
      checkCompatibleDefinitions(reference, ownerStoreName, refName, previous);
      return; // reference with same name and same properties already exists.
    }
    String targetStoreName = reference.getTargetStore();
    // Build fields mapping
    List<IPair<FieldKey, FieldKey>> fieldMapping = new ArrayList<>();
    for (IPair<String, String> entry : reference.getFieldsMapping()) {
      FieldKey ownerFieldKey = new FieldKey(ownerStoreName, entry.getLeft());
      FieldKey targetFieldKey = new FieldKey(targetStoreName, entry.getRight());
      fieldMapping.add(new Pair<>(ownerFieldKey, targetFieldKey));
    }
    ReferenceDefinition referenceDef =
        new ReferenceDefinition(refName, ownerStoreName, targetStoreName, fieldMapping);
    structure.addNode(refKey, referenceDef);
    newReferences.add(refKey);
    // Create edges for the reference
    structure.setEdge(new StoreKey(ownerStoreName), refKey, new ReferenceEdge(referenceDef.getOwnerFields()));
    structure.setEdge(refKey, new StoreKey(targetStoreName), new ReferenceEdge(referenceDef.getTargetFields()));

    // Pair the fields dictionaries for the mapping
    Set<FieldKey> impactedFields = new HashSet<>();
    for (IPair<FieldKey, FieldKey> pair : fieldMapping) {
      FieldKey ownerFieldKey = pair.getLeft();
      FieldKey targetFieldKey = pair.getRight();
      // Each mapped owner/target field pair ends up sharing one dictionary. The fields whose
      // dictionary moved are gathered for the index update below.
      Collection<FieldKey> changes = unifyDictionaries(ownerFieldKey, targetFieldKey);
      impactedFields.addAll(changes);
    }

    if (reference.isIndexed()) {
      // Add an secondary index in the owner store
      // This changes references to the dictionary corresponding to the term (in the index)
      // So all references to an index dictionary need to be redirected
      StoreIndexType ownerIndexLink = StoreIndexType.secondary();
      IndexKey ownerIndexKey =
          addIndex(ownerStoreName, ownerIndexLink, referenceDef.getOwnerFields());
      // The reference is linked to its owner-side index, so a rebuild of that index re-initializes
      // the reference.
      structure.setEdge(refKey, ownerIndexKey, ownerIndexLink);
    }

    // Add an unique index in the target store (ideally, it is a key)
    // This changes references to the dictionary corresponding to the term (in the index)
    // So all references to an index dictionary need to be redirected
    StoreIndexType targetIndexLink = StoreIndexType.unique();
    IndexKey targetIndexKey =
        addIndex(targetStoreName, targetIndexLink, referenceDef.getTargetFields());
    // This is read before the reference edge to the target index is added just below. The result
    // therefore only reflects links that existed before this reference was added.
    boolean isAlreadyShared = isSharedIndexDictionary(targetIndexKey);
    structure.setEdge(refKey, targetIndexKey, targetIndexLink);

    // Index rebuilds are scheduled only after all dictionaries are unified, so each index sees the
    // final dictionaries.
    notifyIndexesToUpdateFieldDictionaries(impactedFields);

    // Add the actions related to the creation of the reference
    // If the reference targets an existing index then there is no need to add a
    // SetIndexDictionariesConcurrentAction
    Supplier<IStoreMetadata> ownerStoreMetadataSupplier =
        createStoreMetadataSupplier(ownerStoreName);
    Supplier<IReferenceMetadata> refMetadataSupplier =
        createReferenceMetadataSupplier(ownerStoreName, refName);
    // An index created by this updater, or one whose dictionary is already shared, needs no
    // concurrent index dictionary action.
    if (!isNewIndex(targetIndexKey) && !isAlreadyShared) {
      addAction(
          new SetIndexDictionariesConcurrentAction(
              targetIndexKey,
              createStoreMetadataSupplier(targetStoreName),
              refMetadataSupplier,
              () -> getIndexDictionaryFactory(targetIndexKey)));
    }
    addActions(
        new AddReferenceAction(ownerStoreName, refName, ownerStoreMetadataSupplier, refMetadataSupplier),
        new InitializeReferenceAction(ownerStoreName, refName, ownerStoreMetadataSupplier, refMetadataSupplier));
  }

  /**
   * Checks if the given reference description is consistent with an existing one and throws and
   * exception otherwise.
   *
   * @param reference The reference description to check.
   * @param ownerStoreName The name of the owner store.
   * @param refName The name of the reference definition.
   * @param previous The previous existing reference definition.
   */
  private void checkCompatibleDefinitions(IReferenceDescription reference, String ownerStoreName, String refName, ReferenceDefinition previous) {
    if (!previous.isEquivalent(reference)) {
      throw new ConflictException(String.format("There is already a reference named %s on %s", refName, ownerStoreName));
    }
    // We have to check that the index on the reference still exists
    if(reference.isIndexed()) {
      // The owner index is identified by the set of owner fields in the mapping, as addIndex keys
      // it.
      IndexKey indexKey = new IndexKey(ownerStoreName, reference.getFieldsMapping().stream()
        .map(IPair::getLeft)
        .collect(Collectors.toSet()));
        // An equivalent indexed reference is only accepted again if its owner index still exists.
        if(!structure.containsKey(indexKey)) {
          throw new UnsupportedOperationException("Call addIndex instead");
        }
    }
  }

  @Override
  public void useSameDictionary(StoreField field1, StoreField field2) {
    ensureNotFrozen();
    // Sharing a dictionary with itself only means dictionarizing the field.
    if (field1.equals(field2)) {
      // Just dictionarize it, if not done already
      dictionarizeField(field1);
      return;
    }
    FieldKey f1 = new FieldKey(field1.getStore(), field1.getName());
    FieldKey f2 = new FieldKey(field2.getStore(), field2.getName());
    Optional<DictionaryKey> dic1 = getFieldDictionaryKey(f1);
    // This is a no-op only when both fields already have the same dictionary; two fields without
    // dictionaries still go through unifyDictionaries.
    if (dic1.isPresent() && Objects.equals(dic1, getFieldDictionaryKey(f2))) {
      // Already sharing the same dictionary
      return;
    }
    Collection<FieldKey> impactedFields = unifyDictionaries(f1, f2);
    notifyIndexesToUpdateFieldDictionaries(impactedFields);
  }

  @Override
  public void useSameDictionary(StoreField field1, ReachableField field2) {
    StoreField resolved2 = getTargetField(field2);
    useSameDictionary(field1, resolved2);
  }

  @Override
  public void useSameDictionary(ReachableField field1, ReachableField field2) {
    StoreField resolved1 = getTargetField(field1);
    useSameDictionary(resolved1, field2);
  }

  /**
   * Mixes the two dictionaries of the two fields (i.e. there will be only one dictionary once
   * the method is over).
   *
   * @param ownerFieldKey The key of one field (usually the "owner" in a foreign key relation)
   * @param targetFieldKey The key of the other field (usually the "target" in a foreign key
   *                       relation)
   * @return the fields whose dictionary could have been modified.
   */
  protected Collection<FieldKey> unifyDictionaries(FieldKey ownerFieldKey, FieldKey targetFieldKey) {
    DictionaryKey ownerDic = getFieldDictionaryKey(ownerFieldKey).orElse(null);
    DictionaryKey targetDic = getFieldDictionaryKey(targetFieldKey).orElse(null);

    // invertedMerge decides the argument order of mergeDictionaries below. It is true when the
    // owner side adopts the target's dictionary.
    boolean invertedMerge;
    Collection<FieldKey> collectedImpactedFields;
    if (null != ownerDic && null != targetDic) {
      // Merge the dictionary configs
      Pair<Boolean, Collection<FieldKey>> data =
          mergeFieldDictionaries(ownerFieldKey, targetFieldKey, ownerDic, targetDic);
        invertedMerge = data.getLeft();
        collectedImpactedFields = data.getRight();
    } else if (null == ownerDic && null == targetDic) {
      collectedImpactedFields = dictionarizeBothFields(ownerFieldKey, targetFieldKey);
      invertedMerge = false;
    } else {
      // A field already has a dictionary: find the field that does not have a dictionary
      FieldKey fieldWithoutDic;
      DictionaryKey dicKey;
      // The dictionary that already exists is kept, and the field without one joins it. When only
      // the owner lacks a dictionary, the merge is inverted.
      if (null == targetDic) {
        fieldWithoutDic = targetFieldKey;
        dicKey = ownerDic;
        invertedMerge = false;
      } else {
        fieldWithoutDic = ownerFieldKey;
        dicKey = targetDic;
        invertedMerge = true;
      }
      // Merge the dictionary configuration
      FieldDefinition fieldWithoutDicDef = markFieldAsDictionarized(fieldWithoutDic);
      FieldDictionaryDefinition dicDef =
          (FieldDictionaryDefinition) getNode(dicKey);
      DictionaryConfiguration dicConfig = dicDef.getConfig();
      // A compatible configuration reuses the existing dictionary as it is. Otherwise a dictionary
      // with the merged configuration replaces it for every field that used it, and for the field
      // that had none.
      if (dicConfig.isCompatible(fieldWithoutDicDef.getDictionaryConfig())) {
        // Use the existing dictionary
        doDictionarizeField(fieldWithoutDic, dicKey);
        collectedImpactedFields =
            Collections.singleton(fieldWithoutDic == ownerFieldKey ? ownerFieldKey : targetFieldKey);
      } else {
        // Build new dictionary
        DictionaryConfiguration config = DictionaryConfiguration.merge(
            fieldWithoutDicDef.getDictionaryConfig(), dicConfig);
        DictionaryKey newDictionaryKey = createFieldDictionaryKey(config);
        doDictionarizeField(fieldWithoutDic, newDictionaryKey);
        Set<FieldKey> impactedFields = new HashSet<>();
        impactedFields.add(fieldWithoutDic);
        // Replace the dictionary
        impactedFields.addAll(replaceFieldDictionary(dicKey, newDictionaryKey));
        collectedImpactedFields = impactedFields;
      }
    }
    // The domain transaction is told about the merge whichever branch ran above.
    dictionaryTransaction.mergeDictionaries(
        getDictionaryKeyForField(invertedMerge ? targetFieldKey : ownerFieldKey),
        getDictionaryKeyForField(invertedMerge ? ownerFieldKey : targetFieldKey));
    return collectedImpactedFields;
  }

  /**
   * Replaces one of the two dictionaries by the other, merging the two in the process if
   * necessary to avoid dispatching again one of the dictionary.
   *
   * @param ownerFieldKey The owner field (i.e. mapping to the foreign key)
   * @param targetFieldKey The target field (i.e. mapping to the original key)
   * @param ownerDic The dictionary used by the owner field
   * @param targetDic The dictionary used by the target field
   * @return A {@link Pair}. If the pair left is true, the owner and target field should be swapped
   *   in the reference action; the pair right is the list of {@link FieldKey fields} impacted by
   *   this change
   */
  protected Pair<Boolean, Collection<FieldKey>> mergeFieldDictionaries(
      FieldKey ownerFieldKey,
      FieldKey targetFieldKey,
      DictionaryKey ownerDic,
      DictionaryKey targetDic) {
    // Fields that already share a dictionary need no action and report no impacted field.
    if (ownerDic.equals(targetDic)) {
      // Already sharing the same dictionary
      return new Pair<>(false, Collections.emptyList());
    }
    DictionaryConfiguration ownerConfig =
        ((FieldDictionaryDefinition) getNode(ownerDic))
            .getConfig();
    DictionaryConfiguration targetConfig =
        ((FieldDictionaryDefinition) getNode(targetDic))
            .getConfig();
    if (ownerConfig.isCompatible(targetConfig)) {
      // With compatible configurations, one dictionary replaces the other.
      // selectFieldToRedictionarize picks which side is rebuilt.
      FieldKey selectedField = selectFieldToRedictionarize(ownerFieldKey, targetFieldKey);
      if (selectedField.equals(targetFieldKey)) {
        // Use the owner dictionary
        return new Pair<>(false, replaceFieldDictionary(targetDic, ownerDic));
      }
      return new Pair<>(true, replaceFieldDictionary(ownerDic, targetDic));
    }
    DictionaryConfiguration mergedParams =
        DictionaryConfiguration.merge(ownerConfig, targetConfig);
    // When the merged configuration equals one side's configuration, that side's dictionary is
    // kept; only when it equals neither is a fresh dictionary created for both.
    if (mergedParams.equals(ownerConfig)) {
      // Use the owner dictionary
      return new Pair<>(false, replaceFieldDictionary(targetDic, ownerDic));
    } else if (mergedParams.equals(targetConfig)) {
      // Use the target dictionary
      return new Pair<>(true, replaceFieldDictionary(ownerDic, targetDic));
    }

    // Create a new dictionary
    DictionaryKey newDictionaryKey = createFieldDictionaryKey(mergedParams);
    Set<FieldKey> impactedFields = new HashSet<>();
    impactedFields.addAll(replaceFieldDictionary(ownerDic, newDictionaryKey));
    impactedFields.addAll(replaceFieldDictionary(targetDic, newDictionaryKey));
    return new Pair<>(false, impactedFields);
  }

  /**
   * Adds dictionary to two fields that both did not have one before. The two fields will have the
   * same dictionary (a new one).
   *
   * <p>Both fields are marked as dictionarized and related actions are added to execute the
   * dictionarization.
   *
   * <p>The update is performed immediately.
   *
   * @param ownerFieldKey The key of the "owner" field (used as the foreign key in references)
   * @param targetFieldKey The key of the "target" field (used as the key field in an indexed store)
   * @return The two fields that were dictionarized.
   */
  protected Collection<FieldKey> dictionarizeBothFields(FieldKey ownerFieldKey, FieldKey targetFieldKey) {
    // Mark the fields as dictionarized
    FieldDefinition def1 = markFieldAsDictionarized(ownerFieldKey);
    FieldDefinition def2 = markFieldAsDictionarized(targetFieldKey);
    // Create a shared dictionary
    DictionaryConfiguration dicConfig =
        DictionaryConfiguration.merge(def1.getDictionaryConfig(), def2.getDictionaryConfig());
    // Both fields get one new dictionary whose configuration merges both field configurations;
    // doDictionarizeField adds an action for each field.
    DictionaryKey newDictionaryKey = createFieldDictionaryKey(dicConfig);
    doDictionarizeField(ownerFieldKey, newDictionaryKey);
    doDictionarizeField(targetFieldKey, newDictionaryKey);

    return Arrays.asList(ownerFieldKey, targetFieldKey);
  }

  /**
   * All fields that have the first dictionary as a dictionary get the second one instead. The first
   * dictionary is discarded.
   *
   * @param toReplace The dictionary to be replaced
   * @param successor The dictionary that should be used instead of {@code toReplace}
   * @return The fields that have the dictionary {@code successor} as a the main dictionary
   */
  protected Set<FieldKey> replaceFieldDictionary(DictionaryKey toReplace, DictionaryKey successor) {
    Map<IStructureKey, Object> dictionaryUsers = structure.getEdgesTo(toReplace);
    Set<FieldKey> impactedFields =
        StreamUtil.filter(dictionaryUsers.keySet(), FieldKey.class).collect(Collectors.toSet());
    Set<String> impactedStores = new HashSet<>();
    for (FieldKey fieldKey : impactedFields) {
      String storeName = fieldKey.getStore();
      // A partitioning field changes dictionary, so the partitioning of its store is applied again
      // below.
      if (isUsedForPartitioning(fieldKey)) {
        // The store might need to update its partitioning
        impactedStores.add(storeName);
      }
      // Replace the link in the graph
      structure.removeEdge(fieldKey, toReplace);
      structure.setEdge(fieldKey, successor, EMPTY_EDGE);

      // Only fields that had a dictionary in the initial structure need their existing values
      // moved into the successor; fields created here have nothing to redispatch.
      if (previousDictionaries.containsKey(fieldKey)) {
        // Initialize dictionary
        addAction(
            UpdateFieldsAction.changeDictionary(
                fieldKey,
                createStoreMetadataSupplier(storeName),
                createAllocationSettingsSupplier(storeName),
                createInitializedFieldPredicate(storeName),
                previousDictionaries.get(fieldKey),
                createDictionarySupplier(fieldKey)));
      }
    }

    // This throws if anything other than the moved fields still points to the old dictionary.
    removePreviousDictionary(toReplace);

    for (String storeName : impactedStores) {
      // The partitioning might have changed, update it
      IPartitioningDescription partitioningDesc =
          getStoreDefinition(storeName).getPartitioningDescription();
      // The current description is re-applied as it is, which resets the partitioning and adds the
      // matching actions.
      doChangePartitioning(storeName, partitioningDesc);
    }

    // Only field users are returned; non-field nodes are not moved.
    return impactedFields;
  }

  /**
   * Builds or reinit indexes related to the given fields, if required.
   *
   * @param fields The fields for which to check related indexes
   */
  protected void notifyIndexesToUpdateFieldDictionaries(Collection<FieldKey> fields) {
    Set<IndexKey> impactedIndexKeys = getRelatedIndexes(fields);

    impactedIndexKeys.stream()
        .filter(indexKey -> !newStores.contains(new StoreKey(indexKey.getStore())))
        .map(
            indexKey -> {
              invalidateIndexDictionary(indexKey);
              String storeName = indexKey.getStore();
              // The map is keyed by field name. An index key holds a set of names, so there are no
              // duplicates for toMap.
              Map<String, RebuildIndexDictionaryAction.DictionaryChange> dictionaryChanges =
                  indexKey.getFields().stream()
                      .collect(
                          Collectors.toMap(
                              Function.identity(),
                              fieldName -> {
                                FieldKey fieldKey = new FieldKey(storeName, fieldName);
                                return new RebuildIndexDictionaryAction.DictionaryChange(
                                    fieldName,
                                    previousDictionaries.get(fieldKey),
                                    createDictionarySupplier(fieldKey),
                                    createFieldTransformationSupplier(fieldKey));
                              }));
              return new RebuildIndexDictionaryAction(
                  indexKey,
                  getIndexTypeSupplier(indexKey),
                  createStoreMetadataSupplier(storeName),
                  () -> getIndexDictionaryFactory(indexKey),
                  dictionaryChanges);
            })
        .forEach(this::addAction);

    // References are rebound for every impacted index, including those of stores created by this
    // updater.
    impactedIndexKeys.forEach(this::rebindReferencesToTargetIndexDictionary);
  }

  /**
   * Finds the indexes on each of the given fields and returns a set of their keys.
   *
   * @param fields
   *          The fields whose indexes to find
   * @return A collection of the keys of the indexes, each index not appearing more than once.
   */
  private Set<IndexKey> getRelatedIndexes(Collection<FieldKey> fields) {
    // Index nodes hold edges to their fields, so the indexes of a field are the IndexKey sources
    // of its incoming edges; the set removes duplicates.
    return StreamUtil.filter(fields.stream()
            .map(structure::getEdgesTo)
            .map(Map::keySet)
            .flatMap(Collection::stream),
        IndexKey.class).collect(Collectors.toSet());
  }

  /**
   * Creates a supplier that fetches the {@link ICellFunction} currently registered for the given
   * field.
   *
   * @param fieldKey
   */
  private Supplier<Optional<ICellFunction>> createFieldTransformationSupplier(FieldKey fieldKey) {
    // The transformation is looked up when the rebuild runs, so it reflects the combined field
    // actions. An empty Optional means no transformer is registered for the field.
    return () -> StreamUtil.filter(actions.stream(), IUpdateFieldsAction.class)
        .filter(action -> action.getStoreName().equals(fieldKey.getStore()))
        .flatMap(action -> action.getFieldTransformers().stream())
        .filter(transformer -> transformer.getFieldName().equals(fieldKey.getName()))
        .map(IFieldTransformer::getOrCreateTransformation)
        .findFirst();
  }

  /**
   * Rebinds references to index dictionaries for all the unique indexes defined in the related
   * store.
   *
   * @param targetStoreName The store whose unique indexes rely on dictionaries to reset with the
   *   indexes.
   */
  protected void rebindReferencesToTargetIndexDictionary(String targetStoreName) {
    // Only unique indexes are considered, the side that references target.
    getIndexes(targetStoreName, IndexType.UNIQUE)
        .forEach(this::rebindReferencesToTargetIndexDictionary);
  }

  /**
   * Rebinds the reference pointing on an index owned (targeted) by the initial store to the
   * new index dictionary. This method works with unique indexes and indexes without dictionary.
   *
   * @param indexKey The index whose associated references need to be rebound.
   */
  protected void rebindReferencesToTargetIndexDictionary(IndexKey indexKey) {
    String targetStoreName = indexKey.getStore();
    // References owned by the index's own store, and references added by this updater, are
    // skipped; the latter are wired when they are initialized.
    StreamUtil.filter(structure.getEdgesTo(indexKey).keySet(), ReferenceKey.class)
        .filter(refKey -> !refKey.getOwnerStoreName().equals(targetStoreName))
        // This method can be called after the addition of a reference
        // and since the action reconnects the dictionaries for the references,
        // there would be no need for this action
        .filter(ref -> !newReferences.contains(ref))
        .map(
            refKey -> {
              // Retrieve target dictionary
              Function<Integer, IWritableDictionary<?>> indexDictionarySupplier =
                  partitionId ->
                      (IWritableDictionary<?>) getIndexDictionaryFactory(indexKey).create(partitionId);
              return new RebindTargetDictionaryAction(
                  refKey.getOwnerStoreName(),
                  refKey.getName(),
                  createStoreMetadataSupplier(refKey.getOwnerStoreName()),
                  indexDictionarySupplier);
            })
        .forEach(this::addAction);
  }

  /**
   * Remove a dictionary that is supposed to be not used anymore.
   *
   * @param toReplace the dictionary to be removed.
   * @throws IllegalStateException If something is still using this dictionary
   */
  protected void removePreviousDictionary(DictionaryKey toReplace) {
    // Check that the dictionary is safe to discard
    Map<IStructureKey, Object> users = structure.getEdgesTo(toReplace);
    if (users.isEmpty()) {
      doRemoveFieldDictionary(toReplace);
    } else {
      throw new IllegalStateException(
          "Elements are still using the old dictionary: " + users.keySet());
    }
  }

  /**
   * Lists fields whose dictionary is the given one.
   *
   * @param dictionaryKey The dictionary to look for.
   * @return A list of fields that are using the given dictionary.
   */
  protected List<FieldKey> findFieldsUsingDictionary(DictionaryKey dictionaryKey) {
    return StreamUtil.filter(structure.getEdgesTo(dictionaryKey).keySet().stream(), FieldKey.class)
            .collect(Collectors.toList());
  }

  /**
   * Determines which of the two fields is best to start the redictionarization process.
   *
   * @param ownerFieldKey The key for the owner field of the reference
   * @param targetFieldKey The key for the target field of the reference
   * @return The key of the field to redictionarize to group the two fields.
   */
  protected FieldKey selectFieldToRedictionarize(FieldKey ownerFieldKey, FieldKey targetFieldKey) {
    // Both fields must already have a dictionary; orElseThrow raises NoSuchElementException
    // otherwise.
    DictionaryKey ownerDic = getFieldDictionaryKey(ownerFieldKey).orElseThrow();
    DictionaryKey targetDic = getFieldDictionaryKey(targetFieldKey).orElseThrow();

    if (newDictionaries.contains(targetDic) && newDictionaries.contains(ownerDic)) {
      // Both dictionaries are new, so change the dictionary of the target
      // This is equivalent to the case where none of the dictionaries are new, but this
      // case reduces a little the number of loaded elements
      return targetFieldKey;
    }
    // A dictionary created by this updater holds no data yet, so the field using it is the one
    // switched to the existing dictionary.
    if (newDictionaries.contains(ownerDic)) {
      // The new dictionary is stateless, use the old one and change the owner
      // This will avoid one loading and one dispatch
      return ownerFieldKey;
    }
    if (newDictionaries.contains(targetDic)) {
      // The new dictionary is stateless, use the old one and change the target
      // This will avoid one loading and one dispatch
      return targetFieldKey;
    }

    List<FieldKey> ownerDicFields = findFieldsUsingDictionary(ownerDic);
    List<FieldKey> targetDicFields = findFieldsUsingDictionary(targetDic);

    // The side that is not used for partitioning is preferred for rebuilding, so no partitioning
    // is recomputed. If both sides are used for partitioning, or neither is, the scores decide.
    boolean ownerUsedForPartitioning = ownerDicFields.stream().anyMatch(this::isUsedForPartitioning);
    boolean targetUsedForPartitioning = targetDicFields.stream().anyMatch(this::isUsedForPartitioning);
    //List the weight of the stores
    Map<String, Integer> storeHeights = getStoreHeights();

    double ownerScore = rateDictionary(storeHeights, ownerDicFields);
    double targetScore = rateDictionary(storeHeights, targetDicFields);

    if (ownerUsedForPartitioning == targetUsedForPartitioning) {
      // Use the scores
      return ownerScore < targetScore ? ownerFieldKey : targetFieldKey;
    } else if (ownerUsedForPartitioning) {
      return targetFieldKey;
    }
    return ownerFieldKey;
  }

  /**
   * For each store, compute their height in the reference tree.
   *
   * @return each store height.
   */
  protected Map<String, Integer> getStoreHeights() {
    Map<String, Integer> heights = new HashMap<>();
    // Targets are visited first, so their heights are already known. A missing entry counts as -1,
    // so a store with no references gets height 0 and a store referencing a height-1 store gets 2.
    forEachStoreFromTarget(
        storeName -> {
          int childHeight =
              getStoreReferences(storeName)
                  .mapToInt(refDef -> heights.getOrDefault(refDef.getTargetStoreName(), -1))
                  .max()
                  .orElse(-1);
          heights.put(storeName, childHeight + 1);
        });
    return heights;
  }

  /**
   * Rates the dictionary corresponding to the given fields.
   *
   * @param storeHeights A map giving a height for each store.
   * @param fields The fields corresponding to the dictionary.
   * @return If higher than another one, the dictionary should be preferred.
   */
  protected double rateDictionary(Map<String, Integer> storeHeights, Collection<FieldKey> fields) {
    // Each field counts 10^height of its store, so fields in higher stores dominate. For example,
    // fields in stores of height 0 and 2 score 1 + 100 = 101.
    return fields.stream()
      .mapToDouble(fieldKey -> Math.pow(10D, storeHeights.get(fieldKey.getStore())))
      .sum();
  }

  /**
   * Checks whether the given field is used for partitioning by the {@link StoreDefinition store}
   * defining it.
   *
   * @param fieldKey The key of the field to check
   * @return {@code true} if the field is used for partitioning
   */
  protected boolean isUsedForPartitioning(FieldKey fieldKey) {
    StoreDefinition storeDef = getStoreDefinition(fieldKey.getStore());
    IPartitioningDescription partitioningDesc = storeDef.getPartitioningDescription();
    // A store without partitioning uses no field for it.
    if (null == partitioningDesc) {
      return false;
    }
    if((partitioningDesc instanceof HierarchicalPartitioningDescription) && isKeyField(fieldKey)){
      HierarchicalPartitioningDescription desc = (HierarchicalPartitioningDescription) partitioningDesc;
      // With partitioning on all key fields, any key field counts, including fields the
      // description does not list explicitly.
      if (desc.hasPartitioningOnAllKeyFields()) {
        // The field can be an hidden partitioning field.
        // We rely on description also handling the case of hidden partitioning fields
        return true;
      }
    }
    return partitioningDesc.isUsedForPartitioning(fieldKey.getName());
  }

  @Override
  public void changePartitioning(String storeName, @NonNull IPartitioningDescription partitioningDesc) {
    // @NonNull rejects null here. A null description, meaning no partitioning, only comes from
    // removePartitioning.
    doChangePartitioning(storeName, partitioningDesc);
  }

  private void doChangePartitioning(String storeName, IPartitioningDescription partitioningDesc) {
    ensureNotFrozen();
    StoreKey storeKey = new StoreKey(storeName);
    StoreDefinition storeDef = getStoreDefinition(storeKey);

    StoreDefinition resetDef =
        StoreDefinition.from(storeDef)
            .partitioningDescription(partitioningDesc)
            .partitioning(new LazyResource<>())
            .build();
    structure.addNode(storeKey, resetDef);

    // NUMA selectors of this store and all its owners depend on the partitioning, so they are
    // reset.
    invalidateNumaSelectors(storeKey);

    addAction(
        new UpdatePartitioningAction(
            storeName,
            createStoreMetadataSupplier(storeName),
            createStoreInternalsSupplier(storeName),
            createAllocationSettingsSupplier(storeName)));

    // Invalidate the dictionaries of the existing indexes
    findIndexes(storeName).stream()
        .filter(indexKey -> !newIndexes.contains(indexKey))
        .forEach(this::invalidateIndexDictionary);
    // Update references
    // If one of the field in the partitioning has changed, the index on store is rebuilt
    rebindReferencesToTargetIndexDictionary(storeName);

    // References have to be recreated
    getReferencingStores(storeName).forEach(refDef -> {
      String ownerStoreName = refDef.getOwnerStoreName();
      String refName = refDef.getName();
      addAction(
          new InitializeReferenceAction(
              ownerStoreName, refName, createStoreMetadataSupplier(ownerStoreName),
              createReferenceMetadataSupplier(ownerStoreName, refName)));
    });
  }

  @Override
  public void removePartitioning(String storeName) {
    doChangePartitioning(storeName, null);
  }

  @Override
  public void rebuildAllFieldDictionaries(String storeName) {
    Set<String> fieldNames = getStoreFields(storeName).stream()
      .map(IFieldDescription::getName)
      .collect(Collectors.toSet());
    // Fields without a dictionary are skipped silently by the per-field rebuild.
    rebuildFieldDictionary(storeName, fieldNames);
  }

  @Override
  public void rebuildFieldDictionary(String storeName, Collection<String> fields) {
    fields.forEach(field -> rebuildFieldDictionary(storeName, field));
  }

  /**
   * Replaces the dictionary linked to an concerned field,
   * clearing it in the process and regenerating according to new entries.
   *
   * @param storeName The name of the concerned store. Must be an existing store.
   * @param field The name of the concerned field. Must be an dictionarized field.
   */
  protected void rebuildFieldDictionary(String storeName, String field) {
    ensureNotFrozen();
    // Get intial field key
    FieldKey initialFieldKey = new FieldKey(storeName, field);

    // If there is no dictionary for said field in store description,
    // then nothing to do and returning early
    DictionaryKey dictKey = getFieldDictionaryKey(initialFieldKey).orElse(null);
    if (dictKey == null) {
      return; // TECHNICAL DEBT : Maybe we should throw exception at this point
    }

    // Get dictionary configuration of initial dictionary
    DictionaryConfiguration dictionaryConfiguration =
        ((FieldDictionaryDefinition) getNode(dictKey)).getConfig();
    // The configuration is unchanged; the field gets a new, empty dictionary node that every field
    // sharing the old one moves to.
    dictionaryTransaction.editDictionary(FieldDomainDictionaryKey.of(initialFieldKey.toStoreField()), dictionaryConfiguration);

    // Create a new dictionary object from dict configuration
    // Impacted fields are all those that were previously linked to old dict
    final DictionaryKey newDict = createFieldDictionaryKey(dictionaryConfiguration);

    // replace old dictionary by the new one
    Set<FieldKey> impactedFields = replaceFieldDictionary(dictKey, newDict);

    // then rebuild other things like impacted indexes
    // This behavior should mirror the one found in notifyIndexesToUpdateFieldDictionaries.
    rebuildRelatedIndexes(impactedFields);
  }

  private void rebuildRelatedIndexes(Collection<FieldKey> fields) {
    getRelatedIndexes(fields)
        .stream()
        .filter(indexKey -> !newStores.contains(new StoreKey(indexKey.getStore())))
        .forEach(this::rebuildIndex);
  }

  @Override
  public void rebuildIndex(String store, Set<String> fields) {
    rebuildIndex(new IndexKey(store, fields));
  }

  protected void rebuildIndex(IndexKey indexKey) {
    if (!structure.containsKey(indexKey)) {
      // An unknown index is ignored without error.
      return; // TECHNICAL DEBT : Maybe we should throw an exception here...
    }
    // Marking the index as new makes later partitioning changes skip its dictionary, and makes the
    // unique-index check in makeFieldNonNullable ignore it.
    newIndexes.add(indexKey);

    invalidateIndexDictionary(indexKey);

    String storeName = indexKey.getStore();

    Supplier<IStoreMetadata> metadataSupplier = createStoreMetadataSupplier(storeName);
    addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            getIndexTypeSupplier(indexKey),
            getIndexPositionSupplier(indexKey)));

    rebindReferencesToTargetIndexDictionary(indexKey);

    // References have to be recreated
    Set<ReferenceKey> referencesToReset = getReferencesUsingIndex(indexKey);
    referencesToReset.forEach(refKey -> addAction(
        new InitializeReferenceAction(refKey.getOwnerStoreName(), refKey.getName(),
            createStoreMetadataSupplier(refKey.getOwnerStoreName()),
            createReferenceMetadataSupplier(refKey.getOwnerStoreName(), refKey.getName()))));
  }

  /**
   * Finds the references connecting an owner store with a table that has the given index.
   *
   * @param indexKey
   */
  private Set<ReferenceKey> getReferencesUsingIndex(IndexKey indexKey) {
    return StreamUtil.filter(structure.getEdgesTo(indexKey).keySet().stream(), ReferenceKey.class)
        .collect(Collectors.toSet());
  }

  @Override
  public void updateNumaSelector(String storeName, INumaSelectorDescription desc) {
    ensureNotFrozen();
    StoreKey storeKey = new StoreKey(storeName);
    // The selectors of the store and its owners are reset before the new description is stored.
    invalidateNumaSelectors(storeKey);

    StoreDefinition storeDef = getStoreDefinition(storeKey);
    StoreDefinition newStoreDef =
        StoreDefinition.from(storeDef).numaSelectorDescription(desc).build();
    structure.addNode(storeKey, newStoreDef);
  }

  @Override
  public IDatastoreSchemaMetadata createSchemaMetadata() {
    ensureFrozen();
    return super.createSchemaMetadata();
  }

  @Override
  public IDatastoreSchema asDatabaseSchema() {
    ensureFrozen();
    return super.asDatabaseSchema();
  }

  @Override
  protected IStoreFormat createStoreFormat(String storeName) {
    ensureFrozen();
    return super.createStoreFormat(storeName);
  }

  @Override
  protected IRecordFormat createRecordFormat(String storeName) {
    ensureFrozen();
    return super.createRecordFormat(storeName);
  }

  @Override
  protected List<FieldDefinition> getStoreFieldDefinitions(String storeName) {
    ensureFrozen();
    return super.getStoreFieldDefinitions(storeName);
  }

  @Override
  protected List<IFieldDescription> getStoreFields(String storeName) {
    // This skips the frozen check on purpose: it calls super.getStoreFieldDefinitions directly,
    // not the override above, because createIndex and rebuildAllFieldDictionaries need the field
    // list while the structure is still being edited.
    return super.getStoreFieldDefinitions(storeName).stream()
        .map(FieldDefinition::getDescription)
        .collect(Collectors.toList());
  }

  @Override
  protected List<String> getStoreFieldNames(String storeName) {
    ensureFrozen();
    return super.getStoreFieldNames(storeName);
  }

  protected String getFieldName(String storeName, int fieldIndex) {
    ensureFrozen();
    // This throws NoSuchElementException when no field of the store has that position.
    return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
        .map(this::getFieldDefinition)
        .filter(fieldDefinition -> fieldDefinition.getIndex() == fieldIndex)
        .map(FieldDefinition::getName)
        .findFirst()
        .orElseThrow();
  }

  @Override
  public IStoreMetadata getStoreMetadata(String storeName) {
    ensureFrozen();
    return super.getStoreMetadata(storeName);
  }

  @Override
  public StoreInternals getStoreInternals(String storeName) {
    ensureFrozen();
    return super.getStoreInternals(storeName);
  }

  @Override
  public IReferenceMetadata getReferenceMetadata(String ownerStoreName, String referenceName) {
    ensureFrozen();
    return super.getReferenceMetadata(ownerStoreName, referenceName);
  }

  @Override
  public IAllocationSettings[] getAllocationSettings(String storeName) {
    ensureFrozen();
    return super.getAllocationSettings(storeName);
  }

  @Override
  public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField storeField) {
    // The key is translated through the domain transaction and does not require the structure to
    // be frozen.
    return dictionaryTransaction.toGlobalDictionaryKey(FieldDomainDictionaryKey.of(storeField));
  }
}
