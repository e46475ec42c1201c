package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IDatastoreView;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Version of a database.
 * <p>
 * Each database version gives the user a {@link UserStoreVersion} when it answers to
 * {@link #getStore(String)}.
 */
public class DatastoreSchemaVersion extends AVersion implements IInternalDatastoreSchemaVersion {

	/**
	 * Associated base.
	 */
	protected final DatastoreSchemaBase base;
	/**
	 * Contains all the {@link IStoreVersion store versions} of the base stores.
	 */
	protected final IInternalStoreVersion[] storeVersions;

	/**
	 * User store versions cache
	 */
	protected final UserStoreVersion[] userStoreVersions;
	/**
	 * Store graph of the {@link IStoreVersion store versions} of this version.
	 */
	protected IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> graph;

	/**
	 * Main constructor
	 */
	public DatastoreSchemaVersion(DatastoreSchemaBase base, IEpoch epoch, IInternalStoreVersion[] stores) {
		// One wrapper is built here per non-null store version, at the same index. getUserStore
		// then always hands out the same wrapper for a store.
		super(epoch);

		this.base = base;
		this.storeVersions = stores;
		// The graph holds the raw versions. Name lookups go through it and are then mapped to the
		// cached wrapper by id.
		this.graph = MultiVersionDatastoreSchema.buildStoreGraph(stores);
		this.userStoreVersions = Arrays.stream(this.storeVersions).
				map(storeVersion -> storeVersion == null ? null : new UserStoreVersion(storeVersion, this)).
				toArray(UserStoreVersion[]::new);
	}

	/**
	 * User store version cache accessor
	 *
	 * @param store the store version, not null
	 * @return the cached user store version of the given store
	 */
	protected UserStoreVersion getUserStore(final IStoreVersion store) {
		// Also reached when getStore(String) is given a name the graph does not return a version
		// for.
		if (store == null) {
			throw new IxdaRoRuntimeException("You cannot get a UserStoreVersion associated to a null version.");
		}

		return this.userStoreVersions[store.getMetadata().getId()];
	}

	@Override
	public IStoreVersion getStore(final int storeId) {
		// Gives null for an id with no store.
		return this.userStoreVersions[storeId];
	}

	@Override
	public IStoreVersion getStore(final String storeName) {
		final IStoreVersion sv = this.graph.get(storeName);
		return getUserStore(sv);
	}

	@Override
	public IStorePartitionVersion getPartition(final String storeName, final int partitionId) {
		return getStore(storeName).getPartition(partitionId);
	}

	@Override
	public List<? extends IStorePartitionVersion> getPartitions(final String storeName) {
		final IStoreVersion store = getStore(storeName);
		return IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);
	}

	@Override
	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		return this.base.getQueryMetadata();
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return this.base.getDictionaryProvider();
	}

	@Override
	public IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> getStoreGraph() {
		// A new view is built on each call, exposing the cached wrappers instead of raw versions.
		return new UserStoreGraph(this.graph, this);
	}

	@Override
	public String toString() {
		return "SchemaV@" + getEpoch().toHumanString() + " " + hashCode();
	}

	/**
	 * Only stores whose epoch moved since before are squashed. A null before makes retrieveStore
	 * give null for every store.
	 */
	@Override
	public void squash(
			final IInternalDatastoreSchemaVersion before,
			final Set<IInternalDatastoreSchemaVersion> forceDestroyedVersions) {
		for (int i = 0; i < this.storeVersions.length; i++) {
			if (this.storeVersions[i] != null) {
				final IInternalStoreVersion storeVersionBefore = retrieveStore(before, i);
				final long epochBefore = SquashUtil.getEpoch(storeVersionBefore);
				final long currentEpoch = this.storeVersions[i].getEpochId();
				if (epochBefore < currentEpoch) {
					// The store was changed between version "before" and the current version.

					// Mark as discarded the store versions of forceDestroyedVersions that are
					// neither at the current epoch nor at the epoch before.
					if (forceDestroyedVersions != null) {
						for (final IInternalDatastoreSchemaVersion forceDestroyedVersion : forceDestroyedVersions) {
							final IInternalStoreVersion sv = retrieveStore(forceDestroyedVersion, i);

							// A store is forcefully discarded if its epoch is not the current nor the epoch before.
							final long destroyedEpoch = SquashUtil.getEpoch(sv);
							// Example: before at 3 and current at 7. A destroyed version holding
							// the store at 5 is marked discarded; one holding it at 3 or 7 is
							// kept.
							if (!(destroyedEpoch == currentEpoch || destroyedEpoch == epochBefore)) {
								sv.markAsDiscarded();
							}
						}
					}

					this.storeVersions[i].squash(storeVersionBefore, null);
				}
			}
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withName("Stores")
				.withCreatorClasses(getClass());
		for (final IStoreVersion storeVersion : this.storeVersions) {
			if (storeVersion != null) {
				final IMemoryStatistic storeVersionMemoryStatistic = storeVersion.getMemoryStatistic();
				builder.withChild(storeVersionMemoryStatistic);
			}
		}
		return builder.build();
	}

	/**
	 * Retrieves the store version of the given version at the provided store ID.
	 *
	 * @param version the schema version
	 * @param storeId the ID of the store
	 * @return the store version if found, <code>null</code> otherwise
	 */
	protected IInternalStoreVersion retrieveStore(final IInternalDatastoreSchemaVersion version, final int storeId) {
		// Assumes every schema version passed in is a DatastoreSchemaVersion. A null version gives
		// a null store.
		DatastoreSchemaVersion v = (DatastoreSchemaVersion) version;
		return v == null ? null : v.storeVersions[storeId];
	}

	@Override
	public DatastoreSchemaVersion rewrite(
			IEpoch newEpoch,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {

		// Ids found only in the new base get a fresh sub-version. Every other id reads
		// storeVersions at the same index, so kept stores must keep their ids.
		DatastoreSchemaBase newBase = rewriteContext.getRewrittenBase(base);
		Set<Integer> existingStoreIds = collectStoreIds(base.getStoreGraph());
		Set<Integer> newStoreIds = collectStoreIds(newBase.getStoreGraph());
		newStoreIds.removeAll(existingStoreIds);
		// Ranging up to the max id keeps array index equal to store id. A base with no store gives
		// -1 and an empty array.
		IInternalStoreVersion[] newStores = IntStream.rangeClosed(0, newBase.getMaxStoreId())
				.mapToObj(
						storeId -> {
							MultiVersionStore mvStore = newBase.getStore(storeId);
							if (mvStore == null) {
								return null;
							}
							String storeName = mvStore.getMetadata().getName();
							// If the store was added, create a StoreVersion for its new version
							if (newStoreIds.contains(mvStore.getMetadata().getId())) {
								return (IInternalStoreVersion) rewriteContext.getSubVersion(
										this,
										new DatastoreVersionKeys.VersionStoreKey(storeName)
								);
							} else { // Else use the old version
								IInternalStoreVersion versionToRewrite = storeVersions[storeId];
								return rewriteContext.getRewrittenVersion(versionToRewrite);
							}
						}
				).toArray(IInternalStoreVersion[]::new);

		return new DatastoreSchemaVersion(newBase, newEpoch, newStores);
	}

	private Set<Integer> collectStoreIds(IDirectedMultiGraph<?, IMultiVersionStore, ?> graph) {
		return graph.values().stream()
				.map(store -> store.getMetadata().getId())
				.collect(Collectors.toCollection(HashSet::new));
	}

	@Override
	public void registerUnderlyingBases(Predicate<IStoreMetadata> storeFilter, Consumer<Object> baseConsumer) {
		// The base is passed on even when the filter rejects every store.
		baseConsumer.accept(base);
		Stream.of(this.storeVersions).
				filter(Objects::nonNull).
				filter(storeVersion -> storeFilter.test(storeVersion.getMetadata())).
				forEach(version -> version.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public IDatastoreSchemaDescription getDescription() {
		return base.datastoreStructure.toDescription();
	}
}
