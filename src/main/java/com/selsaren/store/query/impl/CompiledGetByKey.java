package com.selsaren.store.query.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.dic.IDictionary;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ICompiledGetByKey;
import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.PlainRecordReaderFromDictionarized;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link ICompiledGetByKey} relying on a multiversion schema.
 *
 */
@InternalApi(since = "6.0.5")
public class CompiledGetByKey implements ICompiledGetByKey {

	/** All dictionaries of the store indexed by id. */
	protected final IDictionaryProvider storeDictionaries;

	/** Store id. */
	protected final int storeId;

	/** Index of the selected fields in the table. */
	protected final int[] selectedFieldIndexes;

	/** Names of the fields composing the key o the store. */
	protected final List<String> parameterNames;

	/** Index of the key in the Store. */
	protected final int keyIndexId;

	/** Stores result record format **/
	protected final IRecordFormat resultFormat;
	/** Stores undictionarized format **/
	protected final IRecordFormat undictionarizedResultFormat;

	/** Dictionary Provider for the result format **/
	protected final IDictionaryProvider resultDictionaries;

	/** The schema. Only used when creating transactional queries */
	protected final IMultiVersionDatastoreSchema schema;

	/** The originating query. */
	protected final GetByKeyQuery query;

	/** Store metadata. */
	private final IStoreMetadata storeMetadata;

	/**
	 * Constructor.
	 *
	 * @param storeMetadata Metadata of the store used in queries.
	 * @param storeDictionaries the dictionaries to use when querying the store.
	 * @param query {@link GetByKeyQuery} query which will be compiled.
	 * @throws IllegalArgumentException if one of the field selected is not a field of the store.
	 * @throws UnsupportedOperationException if the provided store has no unique index.
	 */
	public CompiledGetByKey(
			IStoreMetadata storeMetadata,
			final IDictionaryProvider storeDictionaries,
			GetByKeyQuery query)
			throws IllegalArgumentException, UnsupportedOperationException {
		// Built without a schema, so the transactional runs and getQueryResultFormat, which read
		// the schema, need an instance from toTransactionalGetByKey.
		this(null, storeMetadata, storeDictionaries, query);
	}

	/**
	 * Constructor.
	 *
	 * @param storeMetadata Metadata of the store used in queries.
	 * @param storeDictionaries the dictionaries to use when querying the store.
	 * @param query {@link GetByKeyQuery} query which will be compiled.
	 * @throws IllegalArgumentException if one of the field selected is not a field of the store.
	 * @throws UnsupportedOperationException if the provided store has no unique index.
	 */
	public CompiledGetByKey(
			IMultiVersionDatastoreSchema schema,
			IStoreMetadata storeMetadata,
			final IDictionaryProvider storeDictionaries,
			final GetByKeyQuery query)
			throws IllegalArgumentException, UnsupportedOperationException {
		final List<AliasedField> selectedFields = query.getFields();
		this.schema = schema;

		// Checked before anything else is resolved, so field indexes, dictionaries and the key
		// index always come from the query's own base table.
		if (!storeMetadata.getName().equals(query.getBaseTable())) {
			throw new IllegalArgumentException(String.format("The metadata is not the one of the query's base table: %s != %s",
					storeMetadata.getName(),
					query.getBaseTable()));
		}

		this.storeMetadata = storeMetadata;
		this.query = query;
		this.keyIndexId = findKeyIndex(storeMetadata);

		this.storeDictionaries = storeDictionaries;
		this.storeId = storeMetadata.getId();

		resultFormat = SchemaHelper.getFormat(selectedFields, storeMetadata);

		// Find result format dictionaries.
		final IDictionary<?>[] resultDics = new IDictionary<?>[selectedFields.size()];
		this.selectedFieldIndexes = new int[selectedFields.size()];
		for (int i = 0; i < resultDics.length; i++) {
			final AliasedField field = selectedFields.get(i);
			int fieldId = storeMetadata.getStoreFormat()
					.getRecordFormat()
					.getFieldIndex(DeprecatedDatabaseApi.getExpression(field));

			// A negative field index means the selected expression is not a field of this store.
			if (fieldId < 0) {
				throw new IllegalArgumentException(field + " is not a field of the store " + storeMetadata.getName());
			}
			// resultDics and selectedFieldIndexes are filled at the same position i, matching
			// column i of resultFormat.
			resultDics[i] = storeDictionaries.getDictionary(fieldId);
			selectedFieldIndexes[i] = fieldId;
		}

		// Find result format.
		resultDictionaries = new DictionaryProviderFromArray(resultDics);
		// This is the plain-value view of resultFormat, and the one exposed by getRecordFormat.
		undictionarizedResultFormat = IRecordFormat.undictionarize(resultFormat, resultDictionaries);
		// Parameter names follow the store's key fields, not the selected fields.
		this.parameterNames = storeMetadata.getStoreFormat().getKeyFieldNames();

	}

	private static int findKeyIndex(IStoreMetadata storeMetadata) {
		if (storeMetadata.getStoreFormat().getKeyFields().length == 0) {
			throw new UnsupportedOperationException("The store " + storeMetadata.getName() + " has no key index");
		}

		// Find the index on the key fields
		int indexId = 0;
		// Trove list equality compares elements in order, so the chosen unique index must list
		// exactly the key fields in the same order. With key fields [2, 0], a unique index on [2,
		// 0] matches but one on [0, 2] does not.
		final TIntArrayList fieldIndexes = new TIntArrayList(storeMetadata.getStoreFormat().getKeyFields());
		for (TIntList indexFields : storeMetadata.getUniqueFields()) {
			if (indexFields.equals(fieldIndexes)) {
				// This position in getUniqueFields() is stored as keyIndexId and reused both for
				// the unique fields and for each partition's unique indexes.
				return indexId;
			}
			++indexId;
		}

		// The store has key fields but no unique index over them, which the metadata is expected
		// to always provide.
		throw new InternalServiceException(
				"Could not find the key index of " + storeMetadata.getName() + " " + fieldIndexes);
	}

	/**
	 * Compile a query. A query can only be evaluated once it is compiled.
	 *
	 * @param metadata the schema metadata against which to evaluate the query.
	 * @param query the query to compile.
	 * @return the compiled query.
	 * @throws UnsupportedOperationException if the provided store has no unique index.
	 */
	public static ICompiledGetByKey compileGetByKeyQuery(
			final IDatastoreSchemaQueryMetadata metadata,
			final GetByKeyQuery query)
			throws UnsupportedOperationException {
		final String storeName = query.getBaseTable();

		// Find store metadata.
		final IStoreMetadata store = metadata.getMetadata().getStoreMetadata(storeName);
		final IDictionaryProvider dictionaries = metadata.getDictionaries().getStoreDictionaries(storeName);

		return new CompiledGetByKey(store, dictionaries, query);
	}

	@Override
	public IRecordReader runInVersion(IDatastoreVersion datastoreVersion, final Map<String, Object> key) {
		return runInVersion(
				datastoreVersion,
				createKeyArrayFromMap(datastoreVersion.getSchema().getStore(storeId).getMetadata(), key)
		);
	}

	@Override
	public IRecordReader runInVersion(IDatastoreVersion datastoreVersion, final Object... key) {
		final IDatastoreSchemaVersion schema = datastoreVersion.getSchema();
		final IStoreVersion store = schema.getStore(storeId);
		return run(store, key);
	}

	@Override
	public IRecordReader runInVersionWithDictionarizedKey(
			IDatastoreVersion datastoreVersion,
			final int... dictionarizedKey) {
		final IDatastoreSchemaVersion schema = datastoreVersion.getSchema();
		final IStoreVersion store = schema.getStore(storeId);
		return runWithDictionarizedKey(store, dictionarizedKey);
	}

	/**
	 * The metadata, dictionaries and query are shared; the key index and formats are computed
	 * again by the constructor.
	 */
	public ICompiledGetByKey toTransactionalGetByKey(final IMultiVersionDatastoreSchema schema) {
		return new CompiledGetByKey(
				schema,
				storeMetadata,
				storeDictionaries,
				query);
	}

	@Override
	public IRecordReader runInTransaction(final Map<String, Object> key) {
		return runInTransaction(createKeyArrayFromMap(storeMetadata, key), true);
	}

	@Override
	public IRecordReader runInTransaction(final Object[] key) {
		return runInTransaction(key, true);
	}

	@Override
	public IRecordReader runInTransaction(final Object[] key, final boolean flushStoreTransaction) {
		// Checked only when assertions are enabled; the dictionarized variant below has no such
		// check.
		assert null != this.schema : "This query cannot be used on a transasction";
		IMultiVersionStore multiVersionStore = this.schema.getStore(storeId);
		IStore<? extends IStorePartitionView> store = multiVersionStore.getTransaction();
		// With no open transaction on this store, the read falls back to the latest committed
		// version.
		if (store == null) {
			// There is no transaction left, use the most recent version.
			store = multiVersionStore.getMostRecentVersion();
		} else {
			// Query can be run inside the transaction
			if (flushStoreTransaction) {
				// Only this store's transaction is flushed before the read; callers passing false
				// read the transaction as it stands.
				this.schema.flushStoresTransactions(new int[]{this.storeId});
			}
		}
		return run(store, key);
	}

	@Override
	public IRecordReader runInTransactionWithDictionarizedKey(final int[] dictionarizedKey) {
		return runInTransactionWithDictionarizedKey(dictionarizedKey, true);
	}

	@Override
	public IRecordReader runInTransactionWithDictionarizedKey(final int[] key, final boolean flushStoreTransaction) {
		final IMultiVersionStore multiVersionStore = this.schema.getStore(storeId);
		IStore<? extends IStorePartitionView> store = multiVersionStore.getTransaction();
		if (store == null) {
			// There is no transaction left, use the most recent version.
			store = multiVersionStore.getMostRecentVersion();
		} else {
			// Query can be run inside the transaction
			if (flushStoreTransaction) {
				this.schema.flushStoresTransactions(new int[]{this.storeId});
			}
		}
		return runWithDictionarizedKey(store, key);
	}

	/**
	 * Runs the query!
	 *
	 * @param store a version of the store.
	 * @param key    the key of the record.
	 * @return the record having the given key (as a record reader) or <code>null</code> if no such record exist.
	 * @throws IllegalArgumentException if the key is not of the right size.
	 */
	protected IRecordReader run(final IStore<? extends IStorePartitionView> store, final Object[] key)
			throws IllegalArgumentException {
		// Initialize metadata and size key access
		final IStoreMetadata metadata = store.getMetadata();
		final IStoreFormat storeFormat = metadata.getStoreFormat();
		final TIntList keyIdx = metadata.getUniqueFields()[keyIndexId];
		// The key must have exactly one value per key field, otherwise an IllegalArgumentException
		// is thrown.
		QueryUtil.ensureKeyIsOfRightSize(key.length, keyIdx.size());

		// Write key
		final IWritableRecord keyRecord = storeFormat.getKeyRecordFormat().newRecord();
		for (int i = 0; i < keyIdx.size(); ++i) {
			final int f = keyIdx.get(i);
			// key[i] is paired with the i-th unique-index field, which is the key-field order, so
			// callers must pass values in that order.
			final IDictionary<Object> dic = (IDictionary<Object>) storeDictionaries.getDictionary(f);
			// A value absent from the dictionary was never stored, so null is returned without
			// reading the store.
			final int v = dic.getPosition(key[i]);
			if (v < 0) {
				return null; // no dictionary position means there is not record with the given key
			}
			// The key record is addressed by store field index, not by position in the key.
			keyRecord.write(f, v);
		}

		return getDictionarizedRecordReader(store, metadata, keyRecord);
	}

	protected IRecordReader runWithDictionarizedKey(
			final IStore<? extends IStorePartitionView> store,
			final int[] key)
			throws IllegalArgumentException {
		final IStoreMetadata metadata = store.getMetadata();
		final TIntList keyIdx = metadata.getUniqueFields()[keyIndexId];
		QueryUtil.ensureKeyIsOfRightSize(key.length, keyIdx.size());
		final IWritableRecord writableKeyRecord = metadata.getStoreFormat().getKeyRecordFormat().newRecord();
		for (int i = 0; i < keyIdx.size(); i++) {
			// Dictionarized positions are taken as given; only negative ones are treated as "no
			// record".
			if (key[i] < 0) {
				// no dictionary position means there is not record with the given key
				return null;
			}
			writableKeyRecord.write(keyIdx.get(i), key[i]);
		}

		return getDictionarizedRecordReader(store, metadata, writableKeyRecord);
	}

	protected Object[] createKeyArrayFromMap(final IStoreMetadata storeMetadata, final Map<String, Object> key) {
		final IStoreFormat sf = storeMetadata.getStoreFormat();
		if (sf == null) {
			throw new IllegalArgumentException(SchemaHelper.unknownStoreMessage(
					this.schema.getMetadata(),
					storeMetadata.getName()));
		}
		final int keySize = sf.getKeyFields().length;
		// Only the map size is checked. A map of the right size whose names do not match leaves
		// null values in the array.
		QueryUtil.ensureKeyIsOfRightSize(key.size(), keySize);
		final Object[] keyArray = new Object[keySize];
		final IKeyRecordFormat keyFormat = sf.getKeyRecordFormat();
		final int[] keyFieldsIdx = sf.getKeyFields();
		for (int i = 0; i < keySize; i++) {
			// Values are laid out in key-field order, the order run() expects.
			keyArray[i] = key.get(keyFormat.getFieldName(keyFieldsIdx[i]));
		}
		return keyArray;
	}

	protected PlainRecordReaderFromDictionarized getDictionarizedRecordReader(
			final IStore<? extends IStorePartitionView> store,
			final IStoreMetadata metadata,
			final IWritableRecord keyRecord) {
		// Find the store partition
		final int partition = metadata.getPartitioning().getPartitionId(keyRecord);
		final IStorePartitionView storePartition = store.getPartition(partition);
		if (storePartition == null) {
			// no partition means no records with that key
			return null;
		}

		// Get the row by key
		final int rowIdx = storePartition.getUniqueIndexes()[keyIndexId].getRow(keyRecord);
		// Integer.MAX_VALUE is the value getRow returns when the key is not in the index.
		if (rowIdx == Integer.MAX_VALUE) {
			// Actually no record
			return null;
		}

		// Retrieve the record
		final IRecordReader recordReader = storePartition.getRecords().read(rowIdx);
		final int nbSelectedFieldIndexes = selectedFieldIndexes.length;
		final IWritableRecord writableRecord = this.resultFormat.newRecord();

		// filter the fields
		for (int i = 0; i < nbSelectedFieldIndexes; i++) {
			// Result position i takes store field selectedFieldIndexes[i], still as a dictionary
			// position. The reader below decodes it with resultDictionaries.
			writableRecord.write(i, recordReader.read(selectedFieldIndexes[i]));
		}

		// A new reader is created on every call, so the returned reader is not shared between
		// calls.
		final PlainRecordReaderFromDictionarized dr = new PlainRecordReaderFromDictionarized(
				this.undictionarizedResultFormat,
				this.resultDictionaries);

		dr.setDictionarizedRecord(writableRecord);

		return dr;
	}

	@Override
	public List<String> getParameterNames() {
		return this.parameterNames;
	}

	public IRecordFormat getRecordFormat() {
		return this.undictionarizedResultFormat;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		// Extract the dictionaries from the query metadata.
		final Map<String, IDictionary<Object>> dictionaries = StoreUtils.collectDictionaries(
				query.getBaseTable(),
				query.getFields(),
				this.schema.getQueryMetadata());
		// Compute the corresponding query result format
		return QueryResultFormat.fromPlainFormat(undictionarizedResultFormat, dictionaries);
	}

	@Override
	public GetByKeyQuery getOriginatingQuery() {
		return query;
	}
}
