package com.syvirel.biz.pivot.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.ixdaro.type.StandardTypes;
import com.selsaren.agg.impl.Timestamp;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.array.impl.ChunkArray;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.impl.AggregateProviderBuilder;
import com.selsaren.security.impl.BranchPermissionsManager;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.contribution.impl.FactContributionHolder;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.LevelDomainDictionaryKey;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.UnLimitedRetrievalResultTracker;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CountedCompleter;

/**
 * The parts of a cube built before its start, which refuses without licence: the cube created but
 * not started, its measures hierarchy made by its {@link DimensionsFactory}, the axis hierarchies
 * Geo/Place (country, city) and Money/Currency (currency), and an aggregate provider on them, fed
 * and queried as the cube does.
 */
final class CubeFixture {

	/** The cube summing the quantity. */
	static final IActivePivotDescription CUBE = ActivePivotManagerStartTest.manager("SUM").getSchemas().get(0).getActivePivotSchemaDescription()
			.getActivePivotInstanceDescriptions().get(0).getActivePivotDescription();

	/** Six facts of country, city, currency and quantity: FR 45, DE 27, US 5, 77 in all. */
	static final Object[][] FACTS = { { "FR", "Paris", "EUR", 10d }, { "FR", "Lyon", "EUR", 15d }, { "FR", "Paris", "USD", 20d },
			{ "DE", "Berlin", "EUR", 20d }, { "DE", "Berlin", "USD", 7d }, { "US", "Boston", "USD", 5d } };

	/** Every city in every currency. */
	static final String RANGE = "AllMember\\[*]\\[*]|AllMember\\[*]";

	final IDomainDictionaryProvider dictionaries = new BasicApplicationDictionaryProvider().getOrCreateDictionaryDomain("Cube");

	/** The cube, created but not started. */
	final MultiVersionActivePivot pivot = (MultiVersionActivePivot) IMultiVersionActivePivot.createPivot("Cube", CUBE, null,
			new EpochManager(new KeepLastEpochPolicy()), new PartitioningManager(), SystemTimeSupplier.INSTANCE,
			BranchPermissionsManager.withoutRestrictions(), this.dictionaries);

	/** The measures hierarchy, then Place, then Currency. */
	List<IMultiVersionHierarchy> hierarchies;

	IHierarchicalMapping mapping;

	private long epoch;

	/**
	 * Creates the hierarchies of the cube.
	 *
	 * @param measures the measures, on the field "quantity"; the fact store that types them sits behind the licence
	 * @return this
	 */
	@SuppressWarnings("unchecked")
	CubeFixture withMeasures(final IMeasureMember... measures) throws Exception {
		final List<IMultiVersionHierarchy> created = new ArrayList<>();
		created.add(new DimensionsFactory("Cube", CUBE, null, this.dictionaries) {
			@Override
			protected List<IMeasureMember> createMeasureMembers(final IMeasuresDescription description) {
				return List.of(measures);
			}
		}.createMeasureDimension().getHierarchies().get(0));
		created.add(axis("Geo", "Place", "country", "city"));
		created.add(axis("Money", "Currency", "currency"));
		this.hierarchies = created;
		this.mapping = HierarchicalMapping.fromSession(this.hierarchies, null, this.dictionaries);
		return this;
	}

	private IMultiVersionHierarchy axis(final String dimension, final String hierarchy, final String... names) throws Exception {
		final IHierarchyInfo info = new HierarchyInfo(hierarchy, new Properties(), 1, null, true, false,
				new DimensionInfo(dimension, new Properties(), 1, Set.of(), true, IDimension.DimensionType.REGULAR));
		final List<ILevelInfo> levels = new ArrayList<>(List.of(HierarchiesUtil.buildAllMemberLevelInfo(info, 0)));
		final IWritableDictionary<?>[] levelDictionaries = new IWritableDictionary<?>[names.length + 1];
		for (int l = 1; l <= names.length; l++) {
			levels.add(LevelInfo.builder(names[l - 1], l, info).selectionField(names[l - 1]).dataType(StandardTypes.STRING)
					.comparator(DefinitionUtil.generateOptimizedComparator(null, StandardTypes.STRING)).build());
			this.dictionaries.getOrCreateTransaction().newDictionary(this.dictionaries.getDomainKey(),
					LevelDomainDictionaryKey.of(new LevelIdentifier(dimension, hierarchy, names[l - 1])), Types.TYPE_STRING, null);
		}
		this.dictionaries.getOrCreateTransaction().commit();
		for (int l = 1; l <= names.length; l++) {
			levelDictionaries[l] = this.dictionaries.getDictionary(
					LevelDomainDictionaryKey.of(new LevelIdentifier(dimension, hierarchy, names[l - 1]))).get();
		}
		return Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis")
				.create(info, levels, levelDictionaries);
	}

	/** @return a new aggregate provider of the given type on the hierarchies */
	IMultiVersionAggregateProvider provider(final String type) {
		return new AggregateProviderBuilder(ProviderCoordinate.global("Cube"), this.mapping, this.hierarchies,
				new AggregateProviderDefinition(type), null, null, this.pivot.getBase().getContext()).build();
	}

	/**
	 * Hands facts to a collector of a transaction, dictionarized as the feed of the cube does.
	 *
	 * @param collector the contribution or removal collector of a provider transaction
	 * @param facts rows of country, city, currency and quantity, each on a point of its own
	 */
	@SuppressWarnings("unchecked")
	void collect(final IAggregateCollector collector, final Object[]... facts) throws Exception {
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(3);
		final IChunkDouble quantities = Chunks.allocator(true).allocateChunkDouble(Math.max(facts.length, 1), false);
		for (int f = 0; f < facts.length; f++) {
			final int[] point = new int[3];
			for (int c = 0; c < 3; c++) {
				point[c] = ((IWritableDictionary<Object>) this.mapping.getDictionaries()[c]).map(facts[f][c]);
			}
			points.map(point);
			quantities.writeDouble(f, ((Number) facts[f][3]).doubleValue());
		}
		collector.contribute(new FactContributionHolder(0, points,
				new ChunkArray(new IChunk<?>[] { quantities, new ChunkSingleTimestamp(new Timestamp()) }, new String[] { "quantity", "update" }),
				this.mapping));
	}

	/** @return the version of the provider after a transaction that contributes the facts (rows of country, city, currency and quantity) */
	IndexedAggregateProviderVersion<?> contribute(final IMultiVersionAggregateProvider provider, final Object[]... facts) throws Exception {
		final IAggregateProviderTransaction transaction = provider.getOrCreateTransaction();
		collect(transaction.getContributionCollector(), facts);
		return commit(provider);
	}

	/** @return the version that the pending transaction of the provider commits */
	IndexedAggregateProviderVersion<?> commit(final IMultiVersionAggregateProvider provider) {
		return (IndexedAggregateProviderVersion<?>) provider.commit(new Epoch(++this.epoch, IEpoch.MASTER_BRANCH_NAME, false, this.epoch));
	}

	/** @return the rows of the result, each read as its location=its values of the measures, joined by / */
	static List<String> read(final IInternalAggregatesRetrievalResult result, final String... measures) {
		final List<String> cells = new ArrayList<>();
		for (int row = 0; row < result.getRowIdUpperBound(); row++) {
			final StringJoiner values = new StringJoiner("/", result.getPoint(row) + "=", "");
			for (final String measure : measures) {
				values.add(String.valueOf(result.read(row, result.getMeasureId(measure))));
			}
			cells.add(values.toString());
		}
		return cells;
	}

	/** @return the aggregates of every measure on the location (e.g. {@code AllMember\[*]|AllMember}), retrieved as a query does */
	IInternalAggregatesRetrievalResult retrieve(final IndexedAggregateProviderVersion<?> version, final String location) {
		// The sub-cube of the retrieval is computed by a task under the root task of the query
		final IIndexedAggregateProviderExecutionContext[] context = new IIndexedAggregateProviderExecutionContext[1];
		new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {
			@Override
			protected void computeSafely() {
				context[0] = version.createExecutionContext(this, CubeFilter.NO_FILTER);
				context[0].asyncExec();
			}
		}.invoke();
		final IScopeLocation scope = new ScopeLocation(new Location(location), this.mapping);
		return version.retrieveAggregatesWithoutAnalysisLevels(
				new ScopedAggregatesRetrievalDescription(scope, CubeFilter.NO_FILTER, ((IMeasureHierarchy) this.hierarchies.get(0)).retrieveMembers()),
				StandardScopeLocation.createStandardFromScopeLocation(scope, this.mapping), context[0], UnLimitedRetrievalResultTracker::getInstance);
	}

}
