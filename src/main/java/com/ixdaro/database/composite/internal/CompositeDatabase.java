/*
 * Joins an external alterable database and a local in-memory datastore into one database. The
 * constructor first checks that the two can be combined, then builds a version accessor spanning
 * both and registers it on the datastore's transaction manager. It then creates the local, schema
 * and data transaction managers around one shared lock, plus a streamer that merges both sides.
 * Schema, query and dictionary lookups go through the master-branch head of that accessor,
 * per-table statistics go to whichever side holds the table, and close shuts down both sides while
 * collecting their errors.
 */
package com.ixdaro.database.composite.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.composite.internal.refresh.CompositeDataTransactionManager;
import com.ixdaro.database.composite.internal.structural.CompositeStructuralSchemaTransactionManager;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.composite.private_.CompositeQueryManager;
import com.ixdaro.database.composite.private_.stream.CompositeDataStreamer;
import com.ixdaro.database.composite.private_.structural.DecoratedDatastoreTransactionManager;
import com.ixdaro.database.composite.private_.structural.NarrowedDatastore;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastore;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.AlterableTransactionManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the composite database.
 */
public class CompositeDatabase implements ICompositeDatabase {

	/**
	 * Qualifier from which of creates the composite database id.
	 */
	protected static final String COMPOSITE_QUALIFIER = "composite";

	/** id of the composite database */
	private final DatabaseId id;

	/** Underlying external database. This reference is protected for tests purpose */
	protected final IAlterableDatabase externalDatabase;
	/** Underlying Datastore containing the local stores */
	private final IDatastore datastore;

	/**
	 * Versions spanning both underlying databases; the constructor also registers it as a listener
	 * on datastore transactions.
	 */
	private final CompositeVersionAccessor versionAccessor;
	/**
	 * Wraps the datastore's transaction manager with the read lock of the shared composite lock.
	 */
	private final DecoratedDatastoreTransactionManager localTransactionManager;
	/**
	 * Schema transaction manager; it holds the write lock of the shared composite lock.
	 */
	private final CompositeStructuralSchemaTransactionManager structuralManager;
	/**
	 * Data transaction manager over the external database; it also takes the write lock of the
	 * shared composite lock.
	 */
	private final CompositeDataTransactionManager dataTransactionManager;
	/**
	 * Streams data from both sides, each tagged with its database id.
	 */
	private final IInternalDataStreamer dataStreamer;

	/**
	 * Builds a new composite database.
	 *
	 * @param creationContext database instance creation context
	 * @param externalDatabase a managed internal database
	 * @param localDatabase     a {@link IDatastore} trimmed of the stores of the external database.
	 * @return the new composite database
	 */
	public static CompositeDatabase of(
			final CreationContext creationContext,
			final IAlterableDatabase externalDatabase,
			final IDatastore localDatabase
	) {
		// The id comes only from the fixed qualifier, not from either underlying database.
		final DatabaseId databaseId = DatabaseId.create(COMPOSITE_QUALIFIER);
		return new CompositeDatabase(
				databaseId,
				creationContext,
				externalDatabase,
				localDatabase
		);
	}

	/**
	 * Only the external database's aggregate tables are returned; the local datastore contributes
	 * none.
	 */
	@Override
	public List<InternalAggregateTable> getAggregateTables() {
		return this.externalDatabase.getAggregateTables();
	}

	/**
	 * Expected a database without any relation with any existing external database (a fresh one)
	 *
	 * @param externalDatabase existing initial database
	 * @param datastore        a {@link IDatastore} trimmed of the stores of the external database.
	 */
	protected CompositeDatabase(
			final DatabaseId id,
			final CreationContext creationContext,
			final IAlterableDatabase externalDatabase,
			final IDatastore datastore
	) {
		// This check runs before any field is set or any listener is registered, so a rejected
		// pair leaves the datastore's transaction manager untouched.
		checkComposability(externalDatabase, datastore);
		this.id = id;
		this.externalDatabase = externalDatabase;
		this.datastore = datastore;
		// The datastore is accessed as an internal database so the constructor can reach its
		// version accessor, id and streamer.
		final IInternalDatabase datastoreAsDatabase = BackdoorGetter.access(datastore);

		this.versionAccessor = new CompositeVersionAccessor(
				creationContext,
				this.externalDatabase.getVersionAccessor(),
				this.externalDatabase.getId(),
				datastoreAsDatabase.getVersionAccessor(),
				datastoreAsDatabase.getId(),
				this.id
		);

		// The datastore's manager must be an AlterableTransactionManager, because it is cast to
		// one below for both the local and schema managers; any other type makes construction fail
		// with ClassCastException.
		final ITransactionManager datastoreTransactionManager = this.datastore.getTransactionManager();
		// Register the listeners of the database
		datastoreTransactionManager.addTransactionListener(this.versionAccessor);

		// Create the composite transaction lock with all its sub Locks
		final CompositeTransactionLock compositeTransactionLock = new CompositeTransactionLock();

		// Create the local and schema transaction managers
		this.localTransactionManager = new DecoratedDatastoreTransactionManager(
				compositeTransactionLock.getDatastoreDataUpdateLock(),
				(AlterableTransactionManager) datastoreTransactionManager
		);
		// Maps each underlying database id to a dictionary domain key, one for each side.
		final Map<DatabaseId, IDomainKey> databaseDomains = buildDatabaseDomains(
				externalDatabase,
				datastoreAsDatabase,
				creationContext.getDictionaryProvider()
		);
		// Needs the domain map and the raw datastore manager, and receives the schema lock, which
		// is the write side of the composite lock.
		this.structuralManager = new CompositeStructuralSchemaTransactionManager(
				creationContext,
				compositeTransactionLock.getSchemaTransactionLock(),
				(AlterableTransactionManager) datastoreTransactionManager,
				this.externalDatabase.schemaTransactionManager(),
				versionAccessor,
				databaseDomains
		);

		// Create the data transaction manager,
		// taking care of refreshing the in-memory datastores
		this.dataTransactionManager = new CompositeDataTransactionManager(
				compositeTransactionLock.getDatabaseDataUpdateLock(),
				this.datastore,
				this.versionAccessor,
				this.externalDatabase.getDataTransactionManager()
		);

		// Built last, so every other field is already assigned when this instance is handed to the
		// streamer.
		this.dataStreamer = new CompositeDataStreamer(
				this,
				externalDatabase.getDataStreamer(),
				externalDatabase.getId(),
				datastoreAsDatabase.getDataStreamer(),
				datastoreAsDatabase.getId()
		);
	}

	/**
	 * We ensure here that we can compose the provided arguments.
	 *
	 * @param externalDatabase managed internal database
	 * @param localDatabase    {@link IDatastore} trimmed of the stores of the external database
	 * @throws UnsupportedOperationException if it is not possible to compose the given sources
	 */
	private void checkComposability(final IAlterableDatabase externalDatabase, final IDatastore localDatabase) {
		// An external database that is itself a datastore is rejected with
		// IllegalArgumentException before any names are compared.
		if (externalDatabase instanceof IDatastore) {
			throw new IllegalArgumentException("Cannot compose two datastores!");
		}

		// Detect duplicated names
		final List<String> duplicatedTableNames = Stream
				.concat(
						externalDatabase.getEntityResolver().getSchema().getTables().values().stream().map(IDataTable::getName),
						localDatabase.getEntityResolver().getSchema().getTables().values().stream().map(IDataTable::getName))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
				.entrySet()
				.stream()
				.filter(p -> p.getValue() > 1L)
				.map(Map.Entry::getKey)
				.collect(Collectors.toUnmodifiableList());

		// Names are counted across both schemas. For example, external tables A and B with local
		// tables B and C give counts A=1, B=2 and C=1, so the list is [B] and
		// UnsupportedOperationException is thrown.
		if (!duplicatedTableNames.isEmpty()) {
			throw new UnsupportedOperationException(
					"Could not compose database with table duplicatedTableNames " + duplicatedTableNames);
		}
	}

	/**
	 * Domain names are built from the prefix DATABASE for the external side or DATASTORE for the
	 * local side, plus each id's string, and getOrCreate reuses an existing domain of that name.
	 * Map.of throws IllegalArgumentException if both ids are equal.
	 */
	private Map<DatabaseId, IDomainKey> buildDatabaseDomains(
			final IAlterableDatabase externalDatabase,
			final IInternalDatabase datastoreAsDatabase,
			final IApplicationDictionaryProvider dictionaryProvider
	) {
		return Map.of(
				externalDatabase.getId(),
				dictionaryProvider
						.getOrCreateDictionaryDomain(
								IApplicationDictionaryProvider.createSpecificDomainName(
										"DATABASE",
										externalDatabase.getId().getId()))
						.getDomainKey(),
				datastoreAsDatabase.getId(),
				dictionaryProvider
						.getOrCreateDictionaryDomain(
								IApplicationDictionaryProvider.createSpecificDomainName(
										"DATASTORE",
										datastoreAsDatabase.getId().getId()))
						.getDomainKey()
		);
	}

	/**
	 * Read from the master-branch head on every call, so it follows the current master head.
	 */
	@Override
	public CompositeDatabaseSchemaEntityResolver getEntityResolver() {
		return getVersionAccessor().getHead(IEpoch.MASTER_BRANCH_NAME).getEntityResolver();
	}

	@Override
	public IInternalQueryManager getQueryManager() {
		// Creates a new query manager on each call, bound to the master head as read at that
		// moment.
		return new CompositeQueryManager(getVersionAccessor().getHead(IEpoch.MASTER_BRANCH_NAME));
	}

	@Override
	public CompositeVersionAccessor getVersionAccessor() {
		return this.versionAccessor;
	}

	@Override
	public IInternalDataStreamer getDataStreamer() {
		return this.dataStreamer;
	}

	@Override
	public CompositeStructuralSchemaTransactionManager schemaTransactionManager() {
		return this.structuralManager;
	}

	@Override
	public CompositeDataTransactionManager getDataTransactionManager() {
		return this.dataTransactionManager;
	}

	@Override
	public ITransactionManager getInMemoryTransactionManager() {
		return this.localTransactionManager;
	}

	@Override
	public IDatastore getDatastore() {
		// Creates a new wrapper on each call that pairs the datastore with the locked local
		// transaction manager instead of the datastore's own manager.
		return new NarrowedDatastore(this.datastore, this.localTransactionManager);
	}

	@Override
	public Optional<IDictionary<Object>> extractDictionary(final StoreField storeField) {
		// Finds which underlying version owns the field's store on the master head.
		final IInternalDatabaseVersion databaseVersion = this
				.getVersionAccessor()
				.getHead(IEpoch.MASTER_BRANCH_NAME)
				.getUnderlyingVersion(storeField.getStore());
		// For external fields the version must be an ASqlDataVersion, or the cast fails; map(v ->
		// v) only widens the Optional's element type to IDictionary<Object>.
		if (databaseVersion.getDatabaseId().equals(this.externalDatabase.getId())) {
			return ((ASqlDataVersion) databaseVersion).resolveDictionary(storeField).map(v -> v);
		} else {
			// Local fields read the datastore's dictionary, and a null result becomes an empty
			// Optional.
			return Optional.ofNullable(this.datastore.getQueryMetadata().getDictionaries().getDictionary(storeField));
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The epoch is read from the master head once, so the epoch id and branch attributes
		// describe the same epoch.
		final IEpoch currentEpoch = this.getVersionAccessor().getMasterHead().getEpoch();

		return new DefaultMemoryStatistic.Builder()
				.withName("Composite Database")
				.withChildren(this.datastore.getMemoryStatistic(), this.externalDatabase.getMemoryStatistic())
				.withCurrentDate()
				.withCreatorClasses(this.getClass())
				.withAttribute("epoch", currentEpoch.getId())
				.withAttribute("branch", currentEpoch.getBranch())
				.build();
	}

	@Override
	public IMemoryStatistic getMemoryStatisticForTable(final String tableName) {
		// Delegates to the side chosen by getUnderlyingDatabase.
		return this.getUnderlyingDatabase(tableName).getMemoryStatisticForTable(tableName);
	}

	@Override
	public IMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName) {
		return this.getUnderlyingDatabase(tableName).getDictionaryMemoryStatisticForTable(tableName);
	}

	@Override
	public void close() {
		// Closes the datastore first, then the external database. Failures are returned as values
		// instead of thrown, so the second close still runs when the first fails.
		final List<Throwable> errors = Stream.of(BackdoorGetter.access(this.datastore), this.externalDatabase)
				.map(CompositeDatabase::closeUnderlyingDatabase)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		if (!errors.isEmpty()) {
			// Every collected failure is attached as a suppressed exception on one exception that
			// names this composite id.
			final IxdaRoRuntimeException exception = new IxdaRoRuntimeException(
					"Cannot close database " + this.getId() + " because of errors closing its underlying databases.");
			errors.forEach(exception::addSuppressed);
			throw exception;
		}
	}

	private static Throwable closeUnderlyingDatabase(final IInternalDatabase database) {
		try {
			database.close();
			return null;
		} catch (final RuntimeException | AssertionError e) {
			return new IxdaRoRuntimeException("Cannot close database " + database.getId(), e);
		}
	}

	/**
	 * A table found in the local datastore selects the datastore; any other name, including one
	 * that neither side holds, goes to the external database.
	 */
	private IInternalDatabase getUnderlyingDatabase(final String tableName) {
		return this.datastore.getEntityResolver().findTable(tableName) != null
				? (IInternalDatabase) this.datastore
				: this.externalDatabase;
	}

	@Override
	public DatabaseId getId() {
		return this.id;
	}
}
