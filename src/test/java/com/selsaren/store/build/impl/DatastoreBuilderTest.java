package com.selsaren.store.build.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.store.IDatastoreView;
import com.ixdaro.store.structure.IDatastoreStructure;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.impl.DatastoreSchemaFactory;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.SchemaDictionaryProvider;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.plan.impl.StorePartitionUpdateForDeltaQueries;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchemaFactory;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.DatastoreSchemaQueryMetadata;
import com.selsaren.store.impl.MultiVersionStore;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.QueryCompiler;
import com.selsaren.store.query.plan.impl.DatastoreQueryMonitor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.AppendOnlyByteRecordBlock;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.RecordBlock;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.IListenersExceptionsHandler;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Builds a datastore from a schema description: the stores are created, then the licence check of
 * the schema ends the build. The stores built up to that point are then driven directly.
 */
public class DatastoreBuilderTest {

	/** What the schema factory hands to the schema, whose constructor runs the licence check. */
	public static class Built {
		public MultiVersionStore[] stores;
		IDatastoreSchemaMetadata metadata;
		IDictionaryManager dictionaries;
		public CreationContext context;
	}

	/** Builds the description, which must end with the licence refusal. */
	static Built build(final IDatastoreSchemaDescription description) {
		final Built built = new Built();
		final DatastoreBuilder builder = recordingBuilder(built);
		assertThrows(LicenseRuntimeException.class, () -> builder.setSchemaDescription(description).build());
		return built;
	}

	/** @return a datastore builder recording in {@code built} what its schema factory hands to the schema */
	public static DatastoreBuilder recordingBuilder(final Built built) {
		return new DatastoreBuilder() {
			@Override
			protected IDatastoreSchemaFactory createSchemaFactory(final IInternalDatastoreStructure structure,
					final CreationContext creationContext, final IListenersExceptionsHandler handler) {
				return new DatastoreSchemaFactory(structure, creationContext, handler) {
					@Override
					protected IMultiVersionDatastoreSchema createDatastoreSchema(String id, IDatastoreStructure datastoreStructure,
							IDatastoreSchemaMetadata metadata, MultiVersionStore[] stores,
							IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
							IDictionaryManager dictionaryManager, CreationContext context,
							IListenersExceptionsHandler listenersExceptionsHandler) {
						built.stores = stores;
						built.metadata = metadata;
						built.dictionaries = dictionaryManager;
						built.context = context;
						return super.createDatastoreSchema(id, datastoreStructure, metadata, stores, storeGraph,
								dictionaryManager, context, listenersExceptionsHandler);
					}
				};
			}
		};
	}

	static IStoreDescription trades(final String productType) {
		return StoreDescription.builder().withStoreName("Trades")
				.withField("id", "int").asKeyField()
				.withField("product", productType)
				.withField("quantity", "double")
				.withModuloPartitioning("id", 2)
				.build();
	}

	static IStoreDescription products() {
		return StoreDescription.builder().withStoreName("Products")
				.withField("name").asKeyField()
				.withField("price", "double")
				.build();
	}

	@Test
	public void testStoresAreBuiltBeforeTheLicenceRefusal() {
		final Built built = build(DatastoreSchemaDescription.builder()
				.withStore(trades("string"))
				.withStore(products())
				.withReference(ReferenceDescription.builder()
						.fromStore("Trades").toStore("Products").withName("TradeToProduct")
						.withMapping("product", "name")
						.build())
				.build());

		assertEquals(2, built.stores.length);
		final IStoreMetadata trades = built.stores[0].getMetadata();
		assertEquals("Trades", trades.getName());
		assertEquals("Products", built.stores[1].getMetadata().getName());
		assertArrayEquals(new int[] {0}, trades.getStoreFormat().getKeyFields());
		// The modulo partitioning of the description gives two partitions.
		assertEquals(2, trades.getPartitioning().getCardinality());
		final IReferenceMetadata reference = trades.getReferencesMetadata().get(0);
		assertEquals("Products", reference.getTargetStoreName());
		assertArrayEquals(new int[] {1}, reference.getOwnerFieldPositions());
		// Both sides of the reference share one dictionary; the plain double field has none.
		assertNotNull(built.dictionaries.getFieldDictionary("Trades", "product"));
		assertSame(built.dictionaries.getFieldDictionary("Products", "name"),
				built.dictionaries.getFieldDictionary("Trades", "product"));
		assertNull(built.dictionaries.getFieldDictionary("Trades", "quantity"));
		assertTrue(built.context.getEpochManager().isStarted());
	}

	@Test
	public void testCloneHasItsOwnCreationContext() {
		final Built built = new Built();
		final DatastoreBuilder original = recordingBuilder(built);
		final IAdvancedEpochManager cloneManager = new EpochManager(new KeepLastEpochPolicy());
		original.clone().setEpochManager(cloneManager);
		assertThrows(LicenseRuntimeException.class, () -> original
				.setSchemaDescription(DatastoreSchemaDescription.builder().withStore(products()).build()).build());
		// The epoch manager given to the clone does not reach the original.
		assertNotSame(cloneManager, built.context.getEpochManager());
	}

	/** The errors of a description, as the builder reports them before any store is created. */
	@Nested
	public class SchemaErrors {

		private void assertRefused(final Class<? extends RuntimeException> expected, final String messagePart,
				final IDatastoreSchemaDescription description) {
			final RuntimeException error = assertThrows(expected,
					() -> new DatastoreBuilder().setSchemaDescription(description).build());
			assertTrue(error.getMessage().contains(messagePart), error.getMessage());
		}

		@Test
		public void testStoreErrors() {
			assertRefused(ConflictException.class, "Store already exists: Products",
					DatastoreSchemaDescription.builder().withStore(products()).withStore(products()).build());
			// A key field that the store does not hold.
			assertRefused(ConfigurationException.class, "Field code does not exist in store Products",
					DatastoreSchemaDescription.builder().withStore(StoreDescription.builder()
							.withStoreName("Products").withField("name").withKeyFields("code").build()).build());
			// A keyed store is partitioned on its key fields only, so that a key lives in one partition.
			assertRefused(ConfigurationException.class, "the field price cannot be used for the partitioning",
					DatastoreSchemaDescription.builder().withStore(StoreDescription.builder()
							.withStoreName("Products").withField("name").asKeyField().withField("price", "double")
							.withValuePartitioningOn("price").build()).build());
			// A NUMA selector on as many fields as the partitioning, but not on its fields.
			assertRefused(IllegalArgumentException.class, "The field quantity is not used in the partitioning policy",
					DatastoreSchemaDescription.builder().withStore(StoreDescription.builder().withStoreName("Trades")
							.withField("id", "int").asKeyField().withField("quantity", "double")
							.withNumaNodeSelector().withFieldPartitioning("quantity")
							.withModuloPartitioning("id", 2).build()).build());
		}

		@Test
		public void testReferenceErrors() {
			assertRefused(ConfigurationException.class, "Store Nope does not exist",
					DatastoreSchemaDescription.builder().withStore(trades("string"))
							.withReference(ReferenceDescription.builder().fromStore("Trades").toStore("Nope")
									.withName("ref").withMapping("product", "name").build())
							.build());
			assertRefused(ConfigurationException.class, "between two fields of different type",
					DatastoreSchemaDescription.builder().withStore(trades("int")).withStore(products())
							.withReference(ReferenceDescription.builder().fromStore("Trades").toStore("Products")
									.withName("ref").withMapping("product", "name").build())
							.build());
			// Each reference alone is valid, together they form a cycle.
			assertRefused(ConfigurationException.class, "Cyclic references are forbidden",
					DatastoreSchemaDescription.builder()
							.withStore(StoreDescription.builder().withStoreName("A")
									.withField("id").asKeyField().withField("b").build())
							.withStore(StoreDescription.builder().withStoreName("B")
									.withField("id").asKeyField().withField("a").build())
							.withReference(ReferenceDescription.builder().fromStore("A").toStore("B")
									.withName("ab").withMapping("b", "id").build())
							.withReference(ReferenceDescription.builder().fromStore("B").toStore("A")
									.withName("ba").withMapping("a", "id").build())
							.build());
		}
	}

	/** Changes and queries on the records of the built store, through its own transactions. */
	@Nested
	public class StoreTransactions {

		private Built built;
		private MultiVersionStore store;

		@BeforeEach
		public void buildStore() {
			this.built = build(DatastoreSchemaDescription.builder().withStore(trades("string")).build());
			this.store = this.built.stores[0];
		}

		/** The view of the only store that a transaction sees. */
		private IDatastoreTransactionContext transactionContext() {
			return new IDatastoreTransactionContext() {
				@Override
				public int getMaxStoreId() {
					return 0;
				}

				@Override
				public IMultiVersionStore getStore(final String storeName) {
					return StoreTransactions.this.store;
				}

				@Override
				public IMultiVersionStore getStore(final int storeId) {
					return StoreTransactions.this.store;
				}

				@Override
				public List<IMultiVersionStore> getReferencingStores(final String storeName) {
					return List.of();
				}

				@Override
				public List<? extends IStorePartitionView> getPartitions(final String storeName) {
					final IStoreTransaction t = StoreTransactions.this.store.getTransaction();
					return IDatastoreView.collectPartitions(t.getMaxPartitionId(), t::getPartition);
				}

				@Override
				public IStorePartitionView getPartition(final String storeName, final int partitionId) {
					return StoreTransactions.this.store.getTransaction().getPartition(partitionId);
				}
			};
		}

		/** Adds (or removes by key) the tuples in one transaction, committed at a new epoch. */
		@SuppressWarnings("unchecked")
		private void commit(final boolean removal, final Object[]... tuples) {
			final IRecordFormat format = this.store.getMetadata().getStoreFormat().getRecordFormat();
			final IWritableDictionary<?>[] dics = this.built.dictionaries.getDictionaries("Trades");
			final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(tuples.length, format);
			for (int r = 0; r < tuples.length; r++) {
				block.writeStarted(r);
				for (int c = 0; c < format.getFieldCount(); c++) {
					if (dics[c] == null) {
						block.write(r, c, tuples[r][c]);
					} else {
						block.writeInt(r, c, ((IWritableDictionary<Object>) dics[c]).map(tuples[r][c]));
					}
				}
				block.writeComplete(r);
			}
			this.store.setTransactionContext(transactionContext());
			final IStoreTransaction transaction = this.store.getOrCreateTransaction();
			for (final IRecordReader record : block) {
				if (removal) {
					transaction.submitDeletion(record);
				} else {
					transaction.submitRecord(record);
				}
			}
			final CompletionSync sync = new CompletionSync();
			transaction.flushStore(sync);
			sync.invoke();
			this.store.commit(this.built.context.getEpochCreator().createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false));
			this.store.unsetTransactionContext();
		}

		/** @return "product quantity" by id, then the partition of each id, in a version */
		private String read(final IStoreVersion version) {
			final IWritableDictionary<?> keys = this.built.dictionaries.getFieldDictionary("Trades", "id");
			final Map<Object, String> records = new TreeMap<>();
			final Map<Object, Integer> partitions = new TreeMap<>();
			for (int p = 0; p <= version.getMaxPartitionId(); p++) {
				final IRecordSetVersion rows = version.getPartition(p).getRecords();
				for (int row = rows.getNextValidRow(0); row != -1; row = rows.getNextValidRow(row + 1)) {
					final IRecordReader record = rows.read(row);
					final Object id = keys.read(record.readInt(0));
					records.put(id, record.read(1) + " " + record.read(2));
					partitions.put(id, p);
				}
			}
			return records + " " + partitions;
		}

		@Test
		public void testAddUpdateRemoveByKeyKeepsOlderVersions() {
			commit(false, new Object[] {1, "a", 1.0}, new Object[] {2, "b", 2.0}, new Object[] {3, "a", 3.0});
			final IStoreVersion first = this.store.getMostRecentVersion();
			// The modulo partitioning on the key sends consecutive keys to the two partitions.
			assertEquals("{1=a 1.0, 2=b 2.0, 3=a 3.0} {1=0, 2=1, 3=0}", read(first));

			// A record with a known key replaces the former one; a deletion matches the key only.
			commit(false, new Object[] {2, "c", 20.0});
			commit(true, new Object[] {1, "zz", 0.0});
			assertEquals("{2=c 20.0, 3=a 3.0} {2=1, 3=0}", read(this.store.getMostRecentVersion()));
			// The first version still sees its own records.
			assertEquals("{1=a 1.0, 2=b 2.0, 3=a 3.0} {1=0, 2=1, 3=0}", read(first));
		}

		@Test
		public void testRowsDeletedAtTheTargetEpochAreNotReportedAcrossBases() {
			commit(false, new Object[] {1, "a", 1.0}, new Object[] {2, "b", 2.0}, new Object[] {3, "a", 3.0});
			commit(true, new Object[] {1, "a", 1.0});
			final IStoreVersion version = this.store.getMostRecentVersion();
			final StorePartitionUpdateForDeltaQueries update = new StorePartitionUpdateForDeltaQueries("Trades", 0);
			// The previous version has another base, as after a drop: the rows of the target are reported.
			version.getPartition(0).getRecords().findRowsFromVersion(0, version.getPartition(1), update);
			// Key 3 only: key 1 was deleted at the epoch of the version.
			assertEquals(1, update.getNbRecordsAdded());
		}

		@Test
		public void testCompiledQueryOverAllPartitions() {
			commit(false, new Object[] {1, "a", 0.5}, new Object[] {2, "a", 9.0}, new Object[] {3, "b", 7.0},
					new Object[] {4, "a", 3.0});
			final IDatastoreSchemaMetadata metadata = this.built.metadata;
			final Map<String, DictionaryProviderFromArray> providers = Map.of("Trades",
					new DictionaryProviderFromArray(this.built.dictionaries.getDictionaries("Trades")));
			final ICompiledQuery query = new QueryCompiler(new DatastoreSchemaQueryMetadata(metadata,
					new SchemaDictionaryProvider(metadata, providers), new DatastoreQueryMonitor()))
					.visit(new RecordQuery("Trades", BaseConditions.and(
							BaseConditions.equal(FieldPath.of("product"), "a"),
							BaseConditions.greater(FieldPath.of("quantity"), 1.0)), "id", "quantity"));

			final IStoreVersion version = this.store.getMostRecentVersion();
			final IDatastoreView view = new IDatastoreView() {
				@Override
				public List<? extends IStorePartitionView> getPartitions(final String storeName) {
					return IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition);
				}

				@Override
				public IStorePartitionView getPartition(final String storeName, final int partitionId) {
					return version.getPartition(partitionId);
				}
			};
			final Map<Object, Object> result = new TreeMap<>();
			for (int p = 0; p <= version.getMaxPartitionId(); p++) {
				final ICursor cursor = query.getUndictionarizer().undictionarize(query.runOnPartition(view, p));
				while (cursor.next()) {
					result.put(cursor.getRecord().read(0), cursor.getRecord().read(1));
				}
			}
			// The matching records of both partitions, with the selected fields only.
			assertEquals("{2=9.0, 4=3.0}", result.toString());
		}

		@Test
		public void testTransferLeavesPaddedRowsOut() {
			commit(false, new Object[] {1, "a", 1.0});
			final IRecordSetVersion records = this.store.getMostRecentVersion().getPartition(0).getRecords();
			final RecordBlock block = new RecordBlock(this.store.getMetadata().getStoreFormat().getRecordFormat());
			// Integer.MAX_VALUE pads the row of a record that a reference does not find.
			records.getBase().transfer(new int[] {records.getNextValidRow(0), Integer.MAX_VALUE}, new int[] {2}, block,
					new int[] {2}, 2);
			assertEquals(1, block.size());
			assertEquals(1.0, block.getRecord(0).read(2));
		}
	}
}
