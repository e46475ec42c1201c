package com.selsaren.store.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * API for schema metadata management.
 *
 */
public class SchemaHelper {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private SchemaHelper() {
    }

    /**
     * Returns an error message to be used when a fieldPath consists of an unknown store.
     *
     * @param schemaMetadata the schema metadata
     * @param unknownStore   the unknown store from the fieldPath
     * @return the error message
     */
    public static String unknownStoreMessage(
            IDatastoreSchemaMetadata schemaMetadata,
            String unknownStore
    ) {
        return "There is no store named '" + unknownStore
                + "' in the schema, available stores are: '" + schemaMetadata.getStoreNames()
                + ".";
    }

    /**
     * Returns the dictionary corresponding to the given field.
     *
     * @param queryMetadata Schema query metadata
     * @param field  Field
     * @return The dictionary
     */
    public static final IDictionary<?> getDictionary(
            final IDatastoreSchemaQueryMetadata queryMetadata,
            final ReachableField field
    ) {
        final StoreField storeField = SchemaHelper.resolve(queryMetadata.getMetadata(), field);
        final ISchemaDictionaryProvider dictionaries = queryMetadata.getDictionaries();
        return dictionaries.getDictionary(
                storeField.getStore(),
                storeField.getName()
        );
    }

    /**
     * Returns the actual dictionary corresponding to the given field name.
     *
     * @param queryMetadata Schema query metadata
     * @param storeId ID of the store containing the field
     * @param fieldId ID of the field
     *
     * @return The dictionary
     */
    public static IWritableDictionary<Object> getWritableDictionary(
            final IDatastoreSchemaQueryMetadata queryMetadata,
            final int storeId,
            final int fieldId) {
        return (IWritableDictionary<Object>) queryMetadata.getDictionaries().getDictionary(
                storeId,
                fieldId
        );
    }

    /**
     * Creates the minimal {@link RecordFormat record format} for a given {@link ISelection selection}.
     *
     * @param queryMetadata The schema query metadata
     * @param selection     The selection to build upon
     *
     * @return A new record format
     *
     * @throws IllegalArgumentException if the base store of the selection does not exist
     */
    public static IRecordFormat getFormat(
            final IDatastoreSchemaQueryMetadata queryMetadata,
            final ISelection selection
    ) {
        // The base store is checked here so an unknown store fails with the schema-wide store
        // list, before any per-field checks run.
        final IStoreMetadata store = queryMetadata.getMetadata().getStoreMetadata(selection.getBaseStore());
        if (null == store) {
            throw new IllegalArgumentException(unknownStoreMessage(
                    queryMetadata.getMetadata(),
                    selection.getBaseStore()
            ));
        }
        return getFormat(selection.getFields(), store);
    }

    /**
     * Creates the minimal {@link RecordFormat record format} from an ordered collection of aliased fields.
     *
     * @param fields                The collection of aliased fields
     * @param baseStoreMetadata Metadata of the base store of the given fields
     *
     * @return The built format
     */
    public static IRecordFormat getFormat(
            final List<AliasedField> fields,
            final IStoreMetadata baseStoreMetadata
    ) throws IllegalArgumentException {
        final int[] typesArray = new int[fields.size()];
        final Object[] defaultValues = new Object[fields.size()];
        final Class<?>[] contentClasses = new Class[fields.size()];
        int fieldId = 0;

        for (final AliasedField field : fields) {
            // Each aliased path is anchored at the base store, so getStoreMetadata below cannot
            // fail on a base store name mismatch.
            ReachableField reachableField = new ReachableField(
                    baseStoreMetadata.getName(),
                    field.getFieldPath()
            );
            IStoreMetadata store = getStoreMetadata(baseStoreMetadata, reachableField);
            if (store == null) {
                throw new IllegalArgumentException(
                        explainPathError(baseStoreMetadata, reachableField)
                );
            }
            String fieldName = reachableField.getFieldName();
            int fieldIndex = store.getFieldIndex(fieldName);
            if (fieldIndex == -1) {
                throw new IllegalArgumentException(
                        "There is no field named '" + fieldName
                                + "' in store " + store.getName()
                );
            }
            // Type, default and content class come from the store that owns the field, not from
            // the base store, so fields reached through references keep their own types.
            contentClasses[fieldId] = store.getStoreFormat().getRecordFormat().getContentClass(fieldIndex);
            typesArray[fieldId] = store.getStoreFormat().getRecordFormat().getType(fieldIndex);
            defaultValues[fieldId] = store.getStoreFormat().getRecordFormat().getDefault(fieldIndex);
            // Advances in step with the loop so the three arrays stay aligned with the aliases
            // built below.
            fieldId++;
        }

        // The format uses aliases rather than store field names, so two aliases may point at the
        // same field.
        final String[] fieldNames = fields
                .stream()
                .map(AliasedField::getAlias)
                .toArray(String[]::new);

        return new RecordFormat(fieldNames, defaultValues, contentClasses, typesArray);
    }

    /**
     * Creates the minimal {@link RecordFormat record format} from an ordered collection of field names.
     * <p>
     * Field names can be dot separated paths to target a field in a reference.
     *
     * @param baseStoreMetadata Metadata of the base store
     * @param fieldNames              The collection of field names
     *
     * @return The built format
     */
    @Deprecated(forRemoval = true)
    public static IRecordFormat getFormat(
            final IStoreMetadata baseStoreMetadata,
            final List<String> fieldNames
    ) throws IllegalArgumentException {
        final List<AliasedField> fields = DeprecatedDatabaseApi.convert(fieldNames);
        return getFormat(
                fields,
                baseStoreMetadata
        );
    }

    /**
     * Retrieves a {@link IStoreMetadata store metadata} by its name.
     * Similar to {@link IDatastoreSchemaMetadata#getStoreMetadata(String)} yet handles fully separated joins.
     *
     * @param schemaMetadata Metadata of the schema containing the stores
     * @param field Field
     *
     * @return The metadata of the requested store. Return null if the field path does not exist.
     */
    public static IStoreMetadata getStoreMetadata(
            final IDatastoreSchemaMetadata schemaMetadata,
            final ReachableField field
    ) {
        IStoreMetadata baseStore = SchemaHelper.getStoreMetadataOrFail(
                field.getBaseStore(),
                schemaMetadata
        );
        return getStoreMetadata(baseStore, field);
    }

    /**
     * Retrieves the {@link IStoreMetadata store metadata} that holds a given reachable field.
     * Similar to {@link IDatastoreSchemaMetadata#getStoreMetadata(String)} yet handles fully separated joins.
     *
     * @param baseStoreMetadata Metadata of the base store
     * @param field Field
     *
     * @return The metadata of the requested store. Return null if the field path does not exist.
     */
    public static IStoreMetadata getStoreMetadata(
            final IStoreMetadata baseStoreMetadata,
            final ReachableField field
    ) {
        if (!baseStoreMetadata.getName().equals(field.getBaseStore())) {
            throw new IllegalArgumentException(
                    baseStoreMetadata.getName() + " != " + field.getBaseStore());
        }
        // The field name is appended last because the recursion treats the final element as a
        // field and every earlier one as a reference. For joinPath [r1, r2] and field f the path
        // is [r1, r2, f].
        final List<String> joinPath = field.getJoinPath().asList();
        final List<String> fullPath = new ArrayList<>(joinPath.size() + 1);
        fullPath.addAll(joinPath);
        fullPath.add(field.getFieldName());
        return getStoreMetadata(
                baseStoreMetadata,
                fullPath.toArray(new String[0])
        );
    }

    /**
     * Starts the walk at the first path element. The path is never empty here because it always
     * ends with the field name.
     */
    private static final IStoreMetadata getStoreMetadata(final IStoreMetadata baseStoreMetadata, final String[] path) {
        return getStoreMetadata(baseStoreMetadata, path, 0);
    }

    private static final IStoreMetadata getStoreMetadata(
            final IStoreMetadata currentStoreMetadata,
            final String[] path,
            int position
    ) {
        // Last element: stop following references and check the current store holds the field.
        if (position == path.length - 1) {
            String fieldName = path[path.length - 1];
            if (currentStoreMetadata.getStoreFormat().getFieldIndex(fieldName) > -1) {
                return currentStoreMetadata;
            }
            return null;
        }

        // Follows the first reference whose name matches. If no reference matches, the result is
        // null and no exception is thrown.
        String referenceName = path[position];
        for (IReferenceMetadata reference : currentStoreMetadata.getReferencesMetadata()) {
            if (reference.getName().equals(referenceName)) {
                return getStoreMetadata(reference.getTargetStoreMetadata(), path, position + 1);
            }
        }

        return null;
    }

    /**
     * Retrieves a {@link IStoreMetadata store metadata} by its name, or throws a {@link ConfigurationException} if not possible.
     *
     * @param storeName      The name of the store to look up
     * @param schemaMetadata The metadata where the store should exist
     *
     * @return The metadata of the requested store
     */
    public static IStoreMetadata getStoreMetadataOrFail(
            final String storeName,
            final IDatastoreSchemaMetadata schemaMetadata
    ) throws ConfigurationException {
        final IStoreMetadata store = schemaMetadata.getStoreMetadata(storeName);
        if (store == null) {
            throw new ConfigurationException(
                    "There is no store named '" + storeName + "' in the schema.",
                    "Check spelling, available stores are: '" + schemaMetadata.getStoreNames()
            );
        }
        return store;
    }

    /**
     * Resolve a field expressed as a path of references and field name to a {@link StoreField store field}.
     *
     * @param schemaMetadata Metadata of the schema containing the store of the field
     * @param field Field
     *
     * @return The resolved store field
     * @throws IllegalArgumentException If the resolving fails
     */
    public static StoreField resolve(
            final IDatastoreSchemaMetadata schemaMetadata,
            final ReachableField field
    ) {
        final IStoreMetadata storeMetadata = getStoreMetadata(schemaMetadata, field);
        final StoreField storeField = doResolve(storeMetadata, field);
        if (storeField != null) {
            return storeField;
        }
        throw new IllegalArgumentException(
                field + ": " + explainPathError(schemaMetadata, field)
        );
    }

    /**
     * Resolve a field expressed as a path of references and field name to a {@link StoreField store field}.
     *
     * @param baseStoreMetadata Metadata of the base store of the field
     * @param field Field
     *
     * @return The resolved store field
     * @throws IllegalArgumentException If the resolving fails
     */
    public static StoreField resolve(
            final IStoreMetadata baseStoreMetadata,
            final ReachableField field
    ) {
        final IStoreMetadata storeMetadata = getStoreMetadata(baseStoreMetadata, field);
        final StoreField storeField = doResolve(storeMetadata, field);
        if (storeField != null) {
            return storeField;
        }
        throw new IllegalArgumentException(
                field + ": " + explainPathError(baseStoreMetadata, field)
        );
    }

    /**
     * Resolves the given field in the given store metadata.
     *
     * @param storeMetadata Metadata of the store containing the field
     * @param field Field
     *
     * @return The resolved store field, or null if the store is null or does not have the field
     */
    private static StoreField doResolve(IStoreMetadata storeMetadata, ReachableField field) {
        // A null store means the path did not resolve; this check also covers a store found
        // without the field.
        if (null != storeMetadata && storeMetadata.getFieldIndex(field.getFieldName()) > -1) {
            return new StoreField(storeMetadata.getName(), field.getFieldName());
        }
        return null;
    }

    /**
     * Returns the target store of the given reference path.
     *
     * <p>
     * To see a reference chain as:<br>
     * {@code A  ->  B -> C -> D -> ... Y} <br>
     * use {@link #getTargetStoreFromReferenceChain(IStoreMetadata, JoinPath)} with the path
     * {@code <ref_AtoB, ref_BtoC, ref_CtoD, ...>}.<br>
     * </p>
     *
     * <p>
     * This method also verifies that all the references in the given path exist.
     * If one of them does not exist, an exception will be thrown.
     * </p>
     *
     * @param baseStoreMetadata     The store at the root of the path.
     * @param path                  The path of references to follow.
     *
     * @return The store targeted by the path.
     */
    public static IStoreMetadata getTargetStoreFromReferenceChain(
            final IStoreMetadata baseStoreMetadata,
            final JoinPath path
    ) {
        // An empty path is the base store itself and needs no reference lookup.
        if (path.isEmpty()) {
            return baseStoreMetadata;
        }
        return getTargetStoreFromReferenceChain(baseStoreMetadata, path.asList().toArray(new String[0]));
    }

    @Deprecated(forRemoval = true)
    private static IStoreMetadata getTargetStoreFromReferenceChain(
            final IStoreMetadata baseStoreMetadata,
            final String[] fieldPath
    ) {
        // The last entry is the store reached by the final reference. The chain always holds the
        // root, so this index is never negative.
        final IStoreMetadata[] stores = getStoresInReferencesChain(baseStoreMetadata, fieldPath);
        return stores[stores.length - 1];
    }

    /**
     * Returns the list of stores contained in the reference chain.
     *
     * <p>
     * To see a reference chain as:<br>
     * {@code A  ->  B -> C -> D -> ... Y} <br>
     * use {@link #getStoresInReferencesChain(IStoreMetadata, String[])} with the path
     * {@code <ref_AtoB, ref_BtoC, ref_CtoD, ...>}.<br>
     * </p>
     *
     * <p>
     * This method also verifies that all the references exist.
     * If one of them does not exist, an exception will be thrown.
     * </p>
     *
     * @param rootMetadata The store at the root of the field path.
     * @param fieldPath    The field path to navigate along.
     *
     * @return The list of stores in the initial order. Contains at least the store refering to all the others.
     */
    @Deprecated(forRemoval = true)
    /* package-private */ static IStoreMetadata[] getStoresInReferencesChain(
            final IStoreMetadata rootMetadata,
            final String[] fieldPath
    ) {
        // The root goes first, so the result has one entry per reference plus one.
        IStoreMetadata currentStore = rootMetadata;
        final List<IStoreMetadata> stores = new ArrayList<>();
        stores.add(currentStore);

        referencesPart:
        for (final String pathPart : fieldPath) {
            for (final IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
                if (reference.getName().equals(pathPart)) {
                    currentStore = reference.getTargetStoreMetadata();
                    stores.add(currentStore);
                    continue referencesPart;
                }
            }
        }

        // With every reference matched, size is length + 1. For [a, b] the result is [root, target
        // of a, target of b].
        if (stores.size() != fieldPath.length + 1) { // +1 because rootMetadata doesn't
            // appear in the fieldPath itself
            throw new IllegalArgumentException(
                    "The given fieldPath " + Arrays.toString(
                            fieldPath) + " contains a reference that does not exist."
            );
        }

        return stores.toArray(new IStoreMetadata[0]);
    }

    /**
     * Returns the list of stores contained in the reference chain.
     *
     * @param schemaMetadata The schema where the field path exists.
     * @param field          The field to reach thanks to its path
     *
     * @return The list of stores in the initial order. Starts with the root.
     */
    public static IStoreMetadata[] getStoresInFieldPath(
            final IDatastoreSchemaMetadata schemaMetadata,
            final ReachableField field
    ) {
        // The field name is appended to the join path because the path overload below expects the
        // field as the last element.
        final String[] path = field
                .getJoinPath()
                .append(field.getFieldName())
                .asList()
                .toArray(String[]::new);
        return getStoresInFieldPath(
                getStoreMetadataOrFail(field.getBaseStore(), schemaMetadata),
                path
        );
    }

    /**
     * Returns the list of stores contained in the field path.
     *
     * <p>
     * To see a reference chain as:<br>
     * {@code A  ->  B -> C -> D -> ... Y} <br>
     * use {@link #getStoresInFieldPath(IStoreMetadata, String[])}
     * with the path {@code <ref_AtoB, ref_BtoC, ref_CtoD, ..., field>}.<br>
     * </p>
     *
     * <p>
     * This method also verifies that all the references exist and that the last store has the field.
     * If one of those conditions is not respected, an exception will be thrown.
     * </p>
     *
     * @param rootMetadata The store at the root of the field path.
     * @param fieldPath    The field path to navigate along.
     *
     * @return The list of stores in the initial order. Starts with the root.
     */
    @Deprecated(forRemoval = true)
    /* package-private */ static IStoreMetadata[] getStoresInFieldPath(
            final IStoreMetadata rootMetadata,
            final String[] fieldPath
    ) {
        IStoreMetadata currentStore = rootMetadata;
        final List<IStoreMetadata> stores = new ArrayList<>();
        stores.add(currentStore);

        // An empty path returns only the root, and no field check is made.
        if (fieldPath.length == 0) {
            return stores.toArray(new IStoreMetadata[0]);
        }

        referencesPart:
        for (int i = 0; i < fieldPath.length - 1; i++) {
            for (final IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
                if (reference.getName().equals(fieldPath[i])) {
                    currentStore = reference.getTargetStoreMetadata();
                    stores.add(currentStore);
                    continue referencesPart;
                }
            }
        }

        // Runs before the reference count check, so when a reference is missing and the last store
        // reached also lacks the field, this field error is the one reported.
        if (currentStore.getFieldIndex(fieldPath[fieldPath.length - 1]) < 0) {
            throw new IllegalArgumentException(
                    "The given fieldPath " + Arrays.toString(
                            fieldPath) + " ends with a field that does not exist in the target store."
                            + currentStore
            );
        }

        // Only references add stores, so a fully resolved path of n elements gives n stores. For
        // [a, b, price] the result is [root, target of a, target of b].
        if (stores.size() != fieldPath.length) {
            throw new IllegalArgumentException(
                    "The given fieldPath " + Arrays.toString(
                            fieldPath) + " contains a reference that does not exist."
            );
        }

        return stores.toArray(new IStoreMetadata[0]);
    }

    /**
     * Returns a message explaining an error in a selection path.
     */
    public static final String explainPathError(final IDatastoreSchemaMetadata schemaMetadata, final ReachableField field) {
        // Unknown base store is reported as a message rather than thrown.
        IStoreMetadata store = schemaMetadata.getStoreMetadata(field.getBaseStore());
        if (null == store) {
            return "Store " + field.getBaseStore() + " does not exist";
        }
        return explainPathError(store, field);
    }

    /**
     * Returns a message explaining an error in a selection path.
     */
    public static final String explainPathError(final IStoreMetadata baseStoreMetadata, final ReachableField field) {
        if (!baseStoreMetadata.getName().equals(field.getBaseStore())) {
            throw new IllegalArgumentException(
                    baseStoreMetadata.getName() + " != " + field.getBaseStore());
        }

        IStoreMetadata currentStore = baseStoreMetadata;

        referencesPart:
        for (final String refName : field.getJoinPath()) {
            // Fresh per path step. When no reference matches, it holds every reference name of the
            // current store.
            List<String> availableReferences = new LinkedList<>();
            for (final IReferenceMetadata ref : currentStore.getReferencesMetadata()) {
                if (ref.getName().equals(refName)) {
                    currentStore = ref.getTargetStoreMetadata();
                    continue referencesPart;
                }
                availableReferences.add(ref.getName());
            }
            return "Store " + currentStore.getName() + " has no reference named " + refName
                    + ", its references are " + availableReferences;
        }

        // All references resolved, so only the final field can be at fault.
        final IRecordFormat rf = currentStore.getStoreFormat().getRecordFormat();
        if (rf.getFieldIndex(field.getFieldName()) < 0) {
            return "Store " + currentStore.getName() + " has no field named " + field.getFieldName()
                    + ", its fields are " + rf.getFieldNames();
        }

        return null;
    }

}
