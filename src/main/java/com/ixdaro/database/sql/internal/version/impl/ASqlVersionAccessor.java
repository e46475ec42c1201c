package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.security.IBranchPermissionsManager;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Common implementation of {@link ISqlVersionAccessor}.
 * 
 * @param <V> Kind of {@link ASqlDataVersion}.
 */
public abstract class ASqlVersionAccessor<V extends ASqlDataVersion> implements ISqlVersionAccessor<V> {

	/** Epoch creator for this database. */
	protected final IEpochCreator epochCreator;
	/** Permissions manager for this database. */
	protected final IBranchPermissionsManager branchPermissionsManager;
	/** The provider for {@link IDomainDictionary dictionaries}. */
	protected final IDomainDictionaryProvider dictionaryProvider;

	/** Mutable holder of versions. */
	private volatile VersionHolder<V> versionHolder;

	/**
	 * Constructor.
	 * 
	 * @param creationContext User settings for creation.
	 * @param dictionaryProvider The provider for {@link IDomainDictionary dictionaries}.
	 */
	protected ASqlVersionAccessor(
			final CreationContext creationContext,
			final IDomainDictionaryProvider dictionaryProvider) {
		// Starts with no branch and no version. getHead(null) before the first publish makes
		// Collections.max throw NoSuchElementException on the empty collection.
		this.versionHolder = new VersionHolder<>(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
		this.epochCreator = creationContext.getEpochCreator();
		this.branchPermissionsManager = creationContext.getBranchPermissionsManager();
		this.dictionaryProvider = dictionaryProvider;
	}
	
	@Override
	public Set<String> getBranches() {
		return this.versionHolder.getBranches();
	}
	
	@Override
	public V getHead(final String branch) {
		return this.versionHolder.getHead(branch);
	}
	
	@Override
	public V getVersion(final long epoch) {
		return this.versionHolder.getVersion(epoch);
	}
	
	@Override
	public void forEachVersion(final IVersionProcedure<IInternalDatabaseVersion> procedure) {
		this.versionHolder.forEachVersion(procedure);
	}
	
	@Override
	public Map<String, IInternalDatabaseVersion> snapshotHeads() {
		// Heads are read one branch at a time, not atomically. A publish running concurrently can
		// leave the snapshot mixing heads from before and after it.
		return this.getBranches().stream()
				.collect(Collectors.toMap(Function.identity(), this::getHead));
	}
	
	@Override
	public IBranchPermissionsManager getBranchPermissionsManager() {
		return this.branchPermissionsManager;
	}

	@Override
	public IEpoch createNewEpoch(final String branchName) {
		return this.epochCreator.createNewEpoch(branchName, false);
	}

	/**
	 * Create and publish a version on the master branch.
	 * 
	 * @param dataSchema The schema of the database.
	 */
	protected void createMasterBranch(final SqlDataSchema dataSchema) {
		// The epoch is created first so the new master version carries it.
		final UnpublishedVersion<V> version = this.createUnpublishedVersion(
				this.createNewEpoch(IEpoch.MASTER_BRANCH_NAME),
				dataSchema,
				schemaToSqlView(dataSchema));
		this.publishNewVersion(version);
	}
	
	@Override
	public void updateSchema(final SqlDataSchema newSchema, final IEpochMapper epochMapper) {
		// The whole state is rebuilt rather than edited in place. After the swap, each branch
		// keeps exactly one version at its rewritten epoch. Older epochs are dropped, and
		// getVersion for them throws UnknownEpochException. The holder is fully built before the
		// volatile write, so readers see either the old state or the new one, never a mix.
		final ConcurrentHashMap<Long, V> newVersionByEpoch = new ConcurrentHashMap<>();
		final ConcurrentHashMap<String, Long> newLastEpochByBranch = new ConcurrentHashMap<>();
		
		// Computed once and shared by every branch, since all branches get the same new schema.
		final Map<String, String> sqlViews = schemaToSqlView(newSchema);
		
		for (final String branch : this.versionHolder.getBranches()) {
			final UnpublishedVersion<V> version = createUnpublishedVersion(
					epochMapper.getRewrittenEpoch(branch),
					newSchema,
					sqlViews);
			newVersionByEpoch.put(version.getEpoch().getId(), version.getUnderlying());
			newLastEpochByBranch.put(branch, version.getEpoch().getId());
		}
		
		/* Swap the versionHolder */
		this.versionHolder = new VersionHolder<>(newVersionByEpoch, newLastEpochByBranch);
	}

	/**
	 * Subclass hook: must build a version bound to exactly the given epoch, schema and view map.
	 */
	protected abstract V createVersion(
			final IEpoch epoch,
			final SqlDataSchema dataSchema,
			final Map<String, String> sqlViewByTable);

	private UnpublishedVersion<V> createUnpublishedVersion(
			final IEpoch epoch,
			final SqlDataSchema schema,
			final Map<String, String> sqlViewByTable) {
		return new UnpublishedVersion<>(createVersion(epoch, schema, sqlViewByTable));
	}
		
	@Override
	public UnpublishedVersion<V> createNewUnpublishedVersion(String branch) {
		// The new version inherits the schema of the branch's current head and recomputes its
		// views from that schema.
		final SqlDataSchema schema = this.getHead(branch).getEntityResolver().getSchema();
		return this.createUnpublishedVersion(
				this.createNewEpoch(branch),
				schema,
				this.schemaToSqlView(schema));
	}

	@Override
	public void publishNewVersion(final UnpublishedVersion<V> version) {
		this.versionHolder.publishNewVersion(version);
	}
	
	private Map<String, String> schemaToSqlView(final SqlDataSchema dataSchema) {
		// Produces one entry per table, keyed as in getTables. Each value is the external table's
		// resolved query expression.
		return QfsCollections.mapValues(
				dataSchema.getTables(),
				v -> v.getExternalTable().resolveQueryExpression());
	}
	
	/** Utility class handling concurrent access to versions. */
	private static class VersionHolder<V extends ASqlDataVersion> {
		
		/** Mapping from epoch to version. */
		private final ConcurrentHashMap<Long, V> versionByEpoch;
		/** Mapping from branch to epoch of its last version. */
		private final ConcurrentHashMap<String, Long> lastEpochByBranch;
		
		/**
		 * @return The known branches.
		 */
		public Set<String> getBranches() {
			// Returns an immutable copy, so later publishes do not change a set already handed
			// out.
			return Set.copyOf(lastEpochByBranch.keySet());
		}
		
		/**
		 * Get the version at the head of a branch.
		 * 
		 * @param branch The branch to get the head of.
		 * @return The {@link IDatabaseVersion version} at the specified branch, or the most recent version if no branch is specified.
		 */
		public V getHead(final String branch) {
			// A null branch means the version with the greatest epoch across all branches, ordered
			// by IEpoch comparison.
			if (null == branch) {
				return Collections.max(
						this.versionByEpoch.values(),
						Comparator.comparing(ASqlDataVersion::getEpoch));
			}
			
			final Long epoch = this.lastEpochByBranch.get(branch);
			if (null == epoch) {
				throw new UnknownBranchException("There is no branch \"{0}\".", branch);
			}
			return this.getVersion(epoch);
		}
		
		/**
		 * @param epoch The ID of the epoch of the queried version.
		 * @return The {@link IDatabaseVersion version} at the given {@link IEpoch epoch}.
		 * 
		 * @throws UnknownEpochException if the provided epoch does not match any existing epoch.
		 */
		public V getVersion(final long epoch) {
			final V version = this.versionByEpoch.get(epoch);
			
			if (version == null) {
				throw new UnknownEpochException("Could not find version matching epoch " + epoch);
			}
			
			return version;
		}
		
		/**
		 * Apply a procedure to each version, from the highest epoch ID to the lowest.
		 * 
		 * @param procedure The procedure to apply.
		 */
		public void forEachVersion(final IVersionProcedure<IInternalDatabaseVersion> procedure) {
			// Sorted by epoch id, highest first. The stream over the concurrent map is weakly
			// consistent, so a version published during the walk may or may not be visited.
			this.versionByEpoch.entrySet().stream()
					.sorted(Collections.reverseOrder(Map.Entry.comparingByKey()))
					.map(Map.Entry::getValue)
					.forEach(procedure::execute);
		}
		
		/**
		 * Publish a new version, making it visible.
		 * 
		 * @param version The new version to make visible.
		 */
		public void publishNewVersion(final UnpublishedVersion<V> version) {
			// Publishing an epoch id that is already present is rejected, so a published version
			// is never replaced.
			if(null != this.versionByEpoch.get(version.getEpochId())) {
				throw new IxdaRoRuntimeException("Version has already been published");
			}

			final String branch = version.getEpoch().getBranch();
			
			// The version is stored before the branch pointer moves. Any epoch reachable from
			// lastEpochByBranch therefore already resolves in versionByEpoch.
			this.versionByEpoch.put(version.getEpochId(), version.getUnderlying());
			// The branch head moves to this epoch unconditionally. It is not compared with the
			// current head.
			this.lastEpochByBranch.put(branch, version.getEpochId());
		}
		
		/**
		 * Constructor.
		 * 
		 * @param versionByEpoch Mapping from epoch to version.
		 * @param lastEpochByBranch Mapping from branch to epoch of its last version.
		 */
		public VersionHolder(
				final ConcurrentHashMap<Long, V> versionByEpoch,
				final ConcurrentHashMap<String, Long> lastEpochByBranch) {
			this.versionByEpoch = versionByEpoch;
			this.lastEpochByBranch = lastEpochByBranch;
		}
		
	}
	
}
