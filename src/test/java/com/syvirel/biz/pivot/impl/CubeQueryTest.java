package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.ixdaro.type.StandardTypes;
import com.selsaren.agg.impl.AvgFunction;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.agg.impl.SumFunction;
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
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.impl.AggregateProviderBuilder;
import com.selsaren.security.impl.BranchPermissionsManager;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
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
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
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
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

import org.junit.jupiter.api.Test;

/**
 * Drives the parts of a cube built before its start, which refuses without licence: its query
 * manager, and an aggregate provider on its hierarchies, fed and queried as the cube does.
 */
public class CubeQueryTest {

	/** The cube summing the quantity. */
	private static final IActivePivotDescription CUBE = ActivePivotManagerStartTest.manager("SUM").getSchemas().get(0).getActivePivotSchemaDescription()
			.getActivePivotInstanceDescriptions().get(0).getActivePivotDescription();

	private final IDomainDictionaryProvider dictionaries = new BasicApplicationDictionaryProvider().getOrCreateDictionaryDomain("Cube");

	/** The cube, created but not started. */
	private final MultiVersionActivePivot pivot = (MultiVersionActivePivot) IMultiVersionActivePivot.createPivot("Cube", CUBE, null,
			new EpochManager(new KeepLastEpochPolicy()), new PartitioningManager(), SystemTimeSupplier.INSTANCE,
			BranchPermissionsManager.withoutRestrictions(), this.dictionaries);

	@Test
	public void testTheQueryManagerSupportsTheSyncActionAndTheMapQueries() {
		assertTrue(this.pivot.queryManager.getSupportedQueries().contains(ActivePivotSyncActionQuery.PLUGIN_KEY));
		assertTrue(this.pivot.queryManager.getSupportedQueries().contains("MAP_GET_AGGREGATES"));
		assertTrue(this.pivot.queryManager.getSupportedQueries().contains("MAP_DRILLTHROUGH"));
	}

	@Test
	public void testAnAverageMeasureIsValid() {
		// The description is validated before the database of the manager is needed
		final NullPointerException noDatabase = assertThrows(NullPointerException.class,
				() -> new ActivePivotManagerBuilder(ActivePivotManagerStartTest.manager("AVG")).setCreationContext(CreationContext.builder().build()).build());
		assertEquals("No database has been set on the builder.", noDatabase.getMessage());
	}

	/** @return the measures hierarchy, then the place hierarchy, as the dimensions factory creates them */
	@SuppressWarnings("unchecked")
	private List<IMultiVersionHierarchy> hierarchies() throws Exception {
		final IMultiVersionHierarchy measures = new DimensionsFactory("Cube", CUBE, null, this.dictionaries) {
			// The fact store that types the field of the measure sits behind the licence: the type is given here
			@Override
			protected List<IMeasureMember> createMeasureMembers(final IMeasuresDescription description) {
				return List.of(IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true),
						IAggregatedMeasure.create("quantity", "quantity.AVG", Types.TYPE_DOUBLE, new AvgFunction(), null, null, null, true),
						IAggregatedMeasure.create("quantity", "quantity.DISTINCT_COUNT", Types.TYPE_DOUBLE, new DistinctCountFunction(), null, null, null, true));
			}
		}.createMeasureDimension().getHierarchies().get(0);

		final IHierarchyInfo info = new HierarchyInfo("Place", new Properties(), 1, null, true, false,
				new DimensionInfo("Geo", new Properties(), 1, Set.of(), true, IDimension.DimensionType.REGULAR));
		final List<ILevelInfo> levels = new ArrayList<>(List.of(HierarchiesUtil.buildAllMemberLevelInfo(info, 0)));
		final IWritableDictionary<?>[] levelDictionaries = new IWritableDictionary<?>[3];
		final String[] names = { null, "country", "city" };
		for (int l = 1; l < 3; l++) {
			levels.add(LevelInfo.builder(names[l], l, info).selectionField(names[l]).dataType(StandardTypes.STRING)
					.comparator(DefinitionUtil.generateOptimizedComparator(null, StandardTypes.STRING)).build());
			this.dictionaries.getOrCreateTransaction().newDictionary(this.dictionaries.getDomainKey(),
					LevelDomainDictionaryKey.of(new LevelIdentifier("Geo", "Place", names[l])), Types.TYPE_STRING, null);
		}
		this.dictionaries.getOrCreateTransaction().commit();
		for (int l = 1; l < 3; l++) {
			levelDictionaries[l] = this.dictionaries.getDictionary(LevelDomainDictionaryKey.of(new LevelIdentifier("Geo", "Place", names[l]))).get();
		}
		return List.of(measures, (IMultiVersionHierarchy) Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis")
				.create(info, levels, levelDictionaries));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testRangeRetrievalGivesTheLocationsOfItsPoints() throws Exception {
		final List<IMultiVersionHierarchy> hierarchies = hierarchies();
		final IHierarchicalMapping mapping = HierarchicalMapping.fromSession(hierarchies, null, this.dictionaries);
		final IMultiVersionAggregateProvider provider = new AggregateProviderBuilder(ProviderCoordinate.global("Cube"), mapping,
				hierarchies, new AggregateProviderDefinition("BITMAP"), null, null, this.pivot.getBase().getContext()).build();

		// Three facts, dictionarized as the feed of the cube does: FR\Paris 10, DE\Berlin 20 and FR\Lyon 30
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(2);
		final IChunkDouble quantities = Chunks.allocator(true).allocateChunkDouble(3, false);
		final String[][] facts = { { "FR", "Paris" }, { "DE", "Berlin" }, { "FR", "Lyon" } };
		for (int f = 0; f < facts.length; f++) {
			points.map(new int[] { ((IWritableDictionary<Object>) mapping.getDictionaries()[0]).map(facts[f][0]),
					((IWritableDictionary<Object>) mapping.getDictionaries()[1]).map(facts[f][1]) });
			quantities.writeDouble(f, 10d * (f + 1));
		}
		provider.getOrCreateTransaction().getContributionCollector().contribute(new FactContributionHolder(0, points,
				new ChunkArray(new IChunk<?>[] { quantities, new ChunkSingleTimestamp(new Timestamp()) }, new String[] { "quantity", "update" }),
				mapping));
		final IndexedAggregateProviderVersion<?> version =
				(IndexedAggregateProviderVersion<?>) provider.commit(new Epoch(1, IEpoch.MASTER_BRANCH_NAME, false, 1));

		// The sub-cube of the retrieval is computed by a task under the root task of the query
		final IIndexedAggregateProviderExecutionContext[] context = new IIndexedAggregateProviderExecutionContext[1];
		new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {
			@Override
			protected void computeSafely() {
				context[0] = version.createExecutionContext(this, CubeFilter.NO_FILTER);
				context[0].asyncExec();
			}
		}.invoke();

		// AllMember\* : one point per country, whose average and distinct count are read as the query code reads them
		final IScopeLocation scope = new ScopeLocation(new Location(new Object[][] { { "AllMember", null } }), mapping);
		final IInternalAggregatesRetrievalResult result = version.retrieveAggregatesWithoutAnalysisLevels(
				new ScopedAggregatesRetrievalDescription(scope, CubeFilter.NO_FILTER, ((IMeasureHierarchy) hierarchies.get(0)).retrieveMembers()),
				StandardScopeLocation.createStandardFromScopeLocation(scope, mapping), context[0], UnLimitedRetrievalResultTracker::getInstance);
		final List<String> read = new ArrayList<>();
		for (int row = 0; row < result.getRowIdUpperBound(); row++) {
			read.add(result.getPoint(row) + "=" + result.getColumn(result.getMeasureId("quantity.SUM")).read(row) + "/"
					+ result.read(row, result.getMeasureId("quantity.AVG")) + "/" + result.read(row, result.getMeasureId("quantity.DISTINCT_COUNT")));
		}
		assertEquals(List.of("AllMember\\FR=40.0/20.0/2", "AllMember\\DE=20.0/20.0/1"), read);
		assertEquals("AllMember", result.getCoordinate(0, 0, 0));

		// Copied value by value into an empty cell set, as the continuous queries do, and read by location
		final ScopedCellSet cells = new ScopedCellSet();
		result.copyInCellSet(cells);
		assertEquals(20d, cells.getCellValue(result.getPoint(0).asImmutable(), "quantity.AVG"));
	}

}
