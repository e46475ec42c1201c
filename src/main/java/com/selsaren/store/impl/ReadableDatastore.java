/*
 * Serves read-only views of a multi-version datastore, taking epochs, branch heads, metadata, the
 * epoch manager and dictionaries from the schema passed in. Views for the most recent epoch and
 * for branch heads are built through createVersion. Only the most recent view is cached, through a
 * weak reference, and it is rebuilt once its epoch falls behind the schema's. The JMX members show
 * epochs, a schema summary and child beans. They also run a text query: it parses comma-separated
 * equality criteria and field paths, runs a list query on one branch head, and returns a header
 * line followed by comma-joined rows.
 */
package com.selsaren.store.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.store.impl.QueryManagerAdapter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionUtil;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.HeadInfo;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides base implementation of {@link IReadableDatastore}.
 *
 */
@InternalApi(since = "6.0.5")
public abstract class ReadableDatastore implements IReadableDatastore {

	/**
	 * The schema of the datastore.
	 */
	protected final IMultiVersionDatastoreSchema schema;
    /**
	 * The branch permission manager.
     */
    protected final IBranchPermissionsManager branchPermissionsManager;
	/**
	 * Weak reference on the latest version
	 */
    protected volatile WeakReference<IDatastoreVersion> latest;
    /**
     * Latest version of master branch.
     */
	protected volatile WeakReference<IDatastoreVersion> head;

	/**
	 * The schema and the permissions manager are fixed for the object's lifetime.
	 */
	protected ReadableDatastore(IMultiVersionDatastoreSchema schema, IBranchPermissionsManager branchPermissionsManager) {
		this.schema = schema;
        this.branchPermissionsManager = branchPermissionsManager;
		// A null cache makes the first getMostRecentVersion call build a view.
		this.latest = null;
	}

	@Override
	public IBranchPermissionsManager getBranchPermissionsManager() {
	    return this.branchPermissionsManager;
    }

	@JmxAttribute(desc = "Epoch of the current version")
	public long getCurrentEpoch() {
		// This reads the schema directly, not the cached view, so it reports the newest epoch even
		// before a view for it has been built.
		return schema.getMostRecentVersion().getEpochId();
	}

	@JmxAttribute(desc = "Epoch of the oldest version")
	public long getOldestEpoch() {
		return schema.getVersionHistory().getOldestEpoch();
	}

	@Override
	public IDatastoreVersion getMostRecentVersion() {
		// The volatile field is read once into a local, so the null check and the later get act on
		// the same reference even if another thread replaces the field meanwhile.
		final WeakReference<IDatastoreVersion> current = latest;
		if (current != null) {
			// Retrieve the latest version
			final IDatastoreVersion currentD = current.get();

			// The cached view is reused only if it has not been collected and its epoch still
			// matches the schema. For example, a cached epoch of 7 against a schema at epoch 8
			// falls through and a new view is built.
			if (currentD != null && currentD.getEpochId() == schema.getMostRecentVersion().getEpochId()) {
				return currentD;
			}
		}

		// Create a new latest version
		final IDatastoreVersion dv = createVersion(schema.getMostRecentVersion());
		// Callers racing here may each build a view; the last write wins. Because the reference is
		// weak, an unused view can be collected and rebuilt on the next call.
		latest = new WeakReference<>(dv);
		return dv;
	}

	@Override
	public IDatastoreVersion getHead(final String branch) throws UnknownBranchException {
		// Each call builds a new view and caches nothing; unknown branch names surface as
		// UnknownBranchException.
		return createVersion(schema.getHead(branch));
	}

	@Override
	public Map<String, IHeadInfo<IDatastoreVersion>> getHeadInfos() {
		// Each head is wrapped in a new view while its parent branch name is kept. The keys come
		// from a map, so toMap meets no duplicate keys.
		return schema.getHeadInfos().entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey,
				entry -> new HeadInfo<>(
						createVersion(entry.getValue().getVersion()),
						entry.getValue().getParentBranch())));
	}

	@Override
	public Map<String, IDatabaseVersion> getHeads() {
		// This goes through getHeadInfos, so every call builds a view per branch and then keeps
		// only the views.
		return getHeadInfos().entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> entry.getValue().getVersion()));
	}

	@Override
	public Set<String> getBranches() {
		return schema.getBranches();
	}

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		// A new resolver is built on every call from the current query metadata.
		return new DatabaseEntityResolver<>(getQueryMetadata().getMetadata().asDatabaseSchema());
	}

	@Override
	public IInternalQueryManager getQueryManager() {
		return new QueryManagerAdapter(getEntityResolver(), this.getQueryMetadata());
	}

	/**
	 * Subclasses may override this to supply their own view type. The default pairs the schema
	 * version with the schema's shared version history.
	 */
	protected IDatastoreVersion createVersion(final IInternalDatastoreSchemaVersion schemaVersion) {
		return new DatastoreVersion(schemaVersion, schema.getVersionHistory());
	}

	public IMultiVersionDatastoreSchema getSchema() {
		return schema;
	}

	@Override
	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		return schema.getQueryMetadata();
	}

	@Override
	public IAdvancedEpochManager getEpochManager() {
		return schema.getEpochManager();
	}

	@Override
	public IMemoryStatistic getMemoryStatisticForStore(final int storeIndex) {
		final IMultiVersionDatastoreSchema schema = getSchema();
		final IMultiVersionStore store = schema.getStore(storeIndex);
		// The dictionary statistic is appended onto this store-level statistic, so the returned
		// object covers both.
		final IMemoryStatistic stat = store.getMostRecentVersion().getMemoryStatistic();
		// The dictionary manager is queried by store name, so the index is first turned into a
		// name through the metadata.
		final String storeName = getQueryMetadata().getMetadata().getStoreMetadata(storeIndex).getName();
		final IMemoryStatistic dicoStat = schema.getDictionaryManager().getMemoryStatisticForStore(storeName);
		stat.append(dicoStat);
		return stat;
	}

	@JmxOperation(desc = "Execute a query on the datastore."
			+ " Criteria of the form " + "fieldA=value1,ref1/fieldB=value2."
			+ " Fields of the form " + "fieldA,ref1/fieldB."
			+ " Can be empty, in this case all fields will be returned", params = {
				"baseStore",
				"branch",
				"criteria",
				"fields" })
	public Collection<String> executeQuery(
			String baseStore,
			String branch,
			String criteria,
			String fields) {
		// Keep it simple: no functions, no parentheses, only '=' and 'AND'.
		final String conditionSeparator = ",";
		final String fieldSeparator = ",";
		// Criteria and fields share the comma as separator, and each criterion is split on '='
		// into a path and its value text.
		final String operandSeparator = "=";

		// Determine the datastore version to use in the analysis
		if (null == branch || branch.isEmpty()) {
			// A null or empty branch defaults to the master branch.
			branch = IEpoch.MASTER_BRANCH_NAME;
		}
		// The head is resolved once and used both for parsing operands and for running the query,
		// so the two agree on one version.
		final IDatastoreVersion v = getHead(branch);

		final ICondition condition;
		if (null != criteria && !criteria.isEmpty()) {

			// Parse the criteria
			final String[] strConditions = criteria.split(conditionSeparator);
			final ICondition[] conditions = new ICondition[strConditions.length];
			for (int i = 0; i < strConditions.length; i++) {
				final String strCondition = strConditions[i];
				// For example "ref1/fieldB=42" gives the path "ref1/fieldB" and the text "42".
				// That text is then parsed against the base store's schema in this version.
				final String[] strConditionOperands = strCondition.split(operandSeparator);
				final String path = strConditionOperands[0];
				final Object operand;
				try {
					operand = DatastoreQueryHelper.parseStrOperand(v.getSchema(), baseStore, path, strConditionOperands[1]);
				} catch (Exception e) {
					// A parse failure is rethrown with the operand and path in the message, and
					// the cause is kept.
					throw new IllegalArgumentException("Could not parse operand '" + strConditionOperands[1] + "' for path " + path + ".", e);
				}
				conditions[i] = BaseConditions.equal(DatastoreSchemaDescriptionUtil.toPath(path), operand);
			}

			condition = BaseConditions.and(conditions);
		} else {
			// With no criteria, the query matches every record.
			condition = BaseConditions.TRUE;
		}

		// Parse the fields
		final List<String> selectedFields;
		if (null != fields && !fields.isEmpty()) {
			selectedFields = Arrays.asList(fields.split(fieldSeparator));
		} else {
			// With no fields given, the helper derives the field list for the base store from the
			// store graph.
			selectedFields = DatastoreQueryHelper.getAllFields(schema.getMetadata().getStoreGraph(), baseStore);
		}

		// Create a query.
		final ListQuery query = v.getQueryManager()
				.listQuery()
				.forTable(baseStore)
				.withCondition(condition)
				.withAliasedFields(selectedFields.stream()
						.map(DatastoreSchemaDescriptionUtil::toPath)
						.map(path -> AliasedField.create(DeprecatedDatabaseApi.getExpression(path), path))
						.collect(Collectors.toList()))
				.toQuery();

		// Execute the query
		try (final ICursor result = v.getQueryRunner()
				.listQuery(query)
				.run()) {

			final Collection<String> strResult = new ArrayList<>();
			// Headers and values are both taken from the cursor's record format, so their column
			// order matches.
			final IRecordFormat rf = result.getRecordFormat();
			final int fieldCount = rf.getFieldCount();

			// Do not print anything if there are no results
			if (result.hasNext()) {

				// Add the headers
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < fieldCount; i++) {
					// A comma goes before every field except the first; fields "a" and "b" give
					// "a,b".
					if (i != 0) {
						sb.append(",");
					}
					sb.append(rf.getFieldName(i));
				}
				strResult.add(sb.toString());

				// Add all the records
				while (result.next()) {
					final IRecordReader r = result.getRecord();

					sb = new StringBuilder();
					for (int i = 0; i < fieldCount; i++) {
						if (i != 0) {
							sb.append(",");
						}
						// Values are appended through StringBuilder, so a null value is written as
						// "null".
						sb.append(r.read(i));
					}
					strResult.add(sb.toString());
				}
			}
			// Try-with-resources closes the cursor whether this returns or throws.
			return strResult;
		}
	}

	@JmxOperation(name = "Summary of latest version in the master branch", desc = "Collect all information about the latest version (slow)", params = {})
	public String summary() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);

		// The summary always describes the master branch head and is written into the in-memory
		// stream.
		SmartSchemaPrinter.printSchema(getHead(IEpoch.MASTER_BRANCH_NAME).getSchema(), ps);

		return baos.toString();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();
		// The map keys become the display names of the child JMX beans.
		children.put("Datastore schema", schema);
		children.put("Field dictionaries", schema.getDictionaryManager());
		return children;
	}

	@Override
	public IDatastoreVersion getVersion(String branch, long epoch) throws AbandonedEpochException {
		final IMultiVersionDatastoreSchema schema = getSchema();
		// The view is looked up by epoch alone through the schema and built directly rather than
		// through createVersion.
		final IInternalDatastoreSchemaVersion schemaVersion = schema.getVersion(epoch);

		// Create a new datastore version
		return new DatastoreVersion(schemaVersion, schema.getVersionHistory());
	}

}
