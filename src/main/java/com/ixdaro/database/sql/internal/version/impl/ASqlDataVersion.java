package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.ISqlConfiguration;
import com.ixdaro.database.sql.internal.query.impl.SqlQueryManager;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;
import java.util.Optional;

/**
 * Common base of {@link IInternalDatabaseVersion} implementations for SQL databases.
 */
public abstract class ASqlDataVersion implements IInternalDatabaseVersion {
	
	/** The schema of this version. */
	protected final SqlDataSchema schema;
	/** The epoch of this version. */
	protected final IEpoch epoch;
	/** A mapping from table names to their SQL view. */
	protected final Map<String, String> sqlViewByTable;
	/** The provider for {@link IDomainDictionary dictionaries}. */
	protected final IDomainDictionaryProvider dictionaryProvider;
	
	/**
	 * @return The configuration of this database.
	 */
	public abstract ISqlConfiguration getConfiguration();

	@Override
	public SqlDatabaseEntityResolver getEntityResolver() {
		// Builds a new resolver over this version's schema on every call. Nothing is cached, so
		// callers wanting one instance across several lookups should keep it.
		return new SqlDatabaseEntityResolver(this.schema);
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}
	
	@Override
	public long getEpochId() {
		return this.epoch.getId();
	}
	
	@Override
	public IInternalQueryManager getQueryManager() {
		// The query manager gets its own freshly built resolver. It does not share one with other
		// calls.
		return new SqlQueryManager(this, getEntityResolver());
	}
	
	@Override
	public IMemoryStatistic getMemoryStatisticsForTable(final String tableName) {
		// Only identifying attributes are reported here: table name, epoch id and branch. No
		// memory size is measured.
		return new DefaultMemoryStatistic.Builder()
				.withName("Store")
				.withCreatorClasses(getClass())
				.withAttribute("storeName", tableName)
				.withAttribute("epoch", getEpochId())
				.withAttribute("branch", getEpoch().getBranch())
				.build();
	}

	public String getSqlView(ISqlDataTable table) {
		// The lookup is by table name. The result is null when the map given to the constructor
		// has no entry for that name.
		return this.sqlViewByTable.get(table.getName());
	}

	public Optional<IWritableDictionary<Object>> resolveDictionary(ReachableField field) {
		// Both field overloads first resolve to an ISqlFieldDescription, then share the same
		// dictionary lookup.
		return this.resolveDictionary(getEntityResolver().getField(field));
	}

	public Optional<IWritableDictionary<Object>> resolveDictionary(StoreField field) {
		return this.resolveDictionary(getEntityResolver().getField(field));
	}

	public Optional<IWritableDictionary<Object>> resolveDictionary(ISqlFieldDescription field) {
		// The identity map lets the provider's Optional be typed as IWritableDictionary<Object>.
		// The result is empty whenever the provider returns an empty Optional.
		return this.dictionaryProvider.getDictionary(field.getDictionaryKey()).map(v -> (IWritableDictionary<Object>) v);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param schema The schema of this version.
	 * @param epoch The epoch of this version.
	 * @param sqlViewByTable A mapping from table names to their SQL view.
	 * @param dictionaryProvider The provider for {@link IDomainDictionary dictionaries}.
	 */
	public ASqlDataVersion(
			final SqlDataSchema schema,
			final IEpoch epoch,
			final Map<String, String> sqlViewByTable,
			final IDomainDictionaryProvider dictionaryProvider) {
		// The view map is kept as passed in and is not copied here.
		this.schema = schema;
		this.epoch = epoch;
		this.sqlViewByTable = sqlViewByTable;
		this.dictionaryProvider = dictionaryProvider;
	}

}
