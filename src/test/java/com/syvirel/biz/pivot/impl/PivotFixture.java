package com.syvirel.biz.pivot.impl;

import com.ixdaro.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.ixdaro.type.StandardTypes;
import com.selsaren.agg.impl.Timestamp;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.array.impl.ChunkArray;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.security.impl.BranchPermissionsManager;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.Types;
import com.selsaren.store.impl.FieldFromDatastoreSelection;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.contribution.impl.ColumnWrappingPointList;
import com.syvirel.biz.pivot.contribution.impl.FactContributionHolder;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.LevelDomainDictionaryKey;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.function.BiFunction;

/**
 * A cube of Geo/Place (country, city) and Currency/Currency (ccy), with the measures
 * contributors.COUNT and quantity.SUM, MIN and MAX, built before its start, which refuses without
 * licence: the pivot is created on a stand-in of its selection session (field types, the cube
 * selection, a single partition, its database) and initialized, its hierarchies and aggregate
 * provider are fed through their transactions and committed; its versions are then queried as the
 * query manager does once its licence check has let a query through.
 */
final class PivotFixture {

	/** The fields of the selection. */
	static final String[] FIELDS = { "country", "city", "ccy", "quantity" };

	/** The facts of country, city, currency and quantity: FR 45 (Paris 15, Lyon 30), DE 27, US 5; EUR 65, USD 12. */
	static final Object[][] FACTS = { { "FR", "Paris", "EUR", 10d }, { "FR", "Paris", "EUR", 5d }, { "FR", "Lyon", "EUR", 30d },
			{ "DE", "Berlin", "EUR", 20d }, { "DE", "Berlin", "USD", 7d }, { "US", "NYC", "USD", 5d } };

	/** The cube. */
	static final IActivePivotDescription CUBE = new SimpleManagerDescriptionBuilder("Manager", Empty.list(), Empty.list())
			.withSchema()
			.withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades").withFields(FIELDS).build())
			.withCube("Cube", c -> c.withContributorsCount()
					.withAggregatedMeasure().sum("quantity")
					.withAggregatedMeasure().withField("quantity").withAggregationFunction("MIN")
					.withAggregatedMeasure().withField("quantity").withAggregationFunction("MAX")
					.withDimension("Geo").withHierarchy("Place").withLevels("country", "city")
					.withDimension("Currency").withHierarchy("Currency").withLevels("ccy")
					.withAggregateProvider().withType("BITMAP"))
			.build().getSchemas().get(0).getActivePivotSchemaDescription().getActivePivotInstanceDescriptions().get(0).getActivePivotDescription();

	/** The pivot, initialized and never started. */
	final MultiVersionActivePivot pivot;

	/** The answers of the head version of the database of the selection, by method name. */
	private final BiFunction<String, Object[], Object> database;

	private long epoch;

	/** Creates the pivot on a database that answers nothing. */
	PivotFixture() throws Exception {
		this((method, arguments) -> null);
	}

	/**
	 * Creates the pivot.
	 *
	 * @param database the answers of the head version of the database of the selection, by method name
	 */
	PivotFixture(final BiFunction<String, Object[], Object> database) throws Exception {
		this.database = database;
		final IDomainDictionaryProvider dictionaries = new BasicApplicationDictionaryProvider().getOrCreateDictionaryDomain("Cube");
		for (final String[] level : new String[][] { { "Geo", "Place", "country" }, { "Geo", "Place", "city" }, { "Currency", "Currency", "ccy" } }) {
			dictionaries.getOrCreateTransaction().newDictionary(dictionaries.getDomainKey(),
					LevelDomainDictionaryKey.of(new LevelIdentifier(level[0], level[1], level[2])), Types.TYPE_STRING, null);
		}
		dictionaries.getOrCreateTransaction().commit();
		this.pivot = (MultiVersionActivePivot) IMultiVersionActivePivot.createPivot("Cube", CUBE, session(),
				new EpochManager(new KeepLastEpochPolicy()), new PartitioningManager(), SystemTimeSupplier.INSTANCE,
				BranchPermissionsManager.withoutRestrictions(), dictionaries);
		this.pivot.init(null);
	}

	/**
	 * @return a stand-in of an interface answering by method name, and with an empty value or
	 *         {@code null} where the answer is {@code null}
	 */
	@SuppressWarnings("unchecked")
	static <T> T standIn(final Class<T> type, final BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(PivotFixture.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "toString":
				return type.getSimpleName();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == arguments[0];
			default:
				final Object result = answer.apply(method.getName(), arguments);
				final Class<?> returned = method.getReturnType();
				if (result != null || !returned.isPrimitive() && !Collection.class.isAssignableFrom(returned)
						&& returned != Map.class && returned != Optional.class) {
					return result;
				}
				return returned == boolean.class ? false : returned == int.class ? 0 : returned == long.class ? 0L
						: Map.class.isAssignableFrom(returned) ? new HashMap<>() : returned == Optional.class ? Optional.empty()
								: Set.class.isAssignableFrom(returned) ? Set.of() : new ArrayList<>();
			}
		});
	}

	/** @return the stand-in of the selection session of the cube */
	private IActivePivotSchemaSelectionSession session() {
		final RecordFormat format = new RecordFormat(FIELDS,
				new int[] { Types.TYPE_STRING_DIC, Types.TYPE_STRING_DIC, Types.TYPE_STRING_DIC, Types.TYPE_DOUBLE });
		final IQueryResultFormat resultFormat = standIn(IQueryResultFormat.class,
				(method, arguments) -> method.equals("getDictionarizedRecordFormat") || method.equals("getPlainRecordFormat") ? format : null);
		final IStreamedView view = standIn(IStreamedView.class, (method, arguments) -> method.equals("getPartitioning")
				? ConstantPartitioning.INSTANCE : method.equals("getQueryResultFormat") ? resultFormat : null);
		final Map<String, AliasedField> byAlias = new LinkedHashMap<>();
		for (final String field : FIELDS) {
			byAlias.put(field, AliasedField.fromFieldName(field));
		}
		final ISelection selection = standIn(ISelection.class, (method, arguments) -> {
			switch (method) {
			case "getFields":
				return new ArrayList<>(byAlias.values());
			case "getBaseStore":
				return "Trades";
			case "getFieldsByAlias":
				return byAlias;
			case "findFieldByAlias":
				return byAlias.get(arguments[0]);
			default:
				return null;
			}
		});
		final IInternalDatabaseVersion head = standIn(IInternalDatabaseVersion.class, this.database);
		final IVersionAccessor versions = standIn(IVersionAccessor.class, (method, arguments) -> method.equals("getHead") ? head : null);
		final IInternalDatabase database = standIn(IInternalDatabase.class,
				(method, arguments) -> method.equals("getVersionAccessor") ? versions : null);
		return standIn(IActivePivotSchemaSelectionSession.class, (method, arguments) -> {
			switch (method) {
			case "findFieldByAlias":
				final int field = Arrays.asList(FIELDS).indexOf(arguments[0]);
				return field < 0 ? null : new FieldFromDatastoreSelection(FIELDS[field], field == 3 ? StandardTypes.DOUBLE : StandardTypes.STRING, field);
			case "getCubeStreamedView":
				return view;
			case "getCubeSelection":
				return selection;
			case "getInternalDatabase":
				return database;
			case "getSelectionMapping":
				return standIn(ISelectionMapping.class, (name, none) -> null);
			default:
				return null;
			}
		});
	}

	/**
	 * Feeds facts into the hierarchies and the aggregate provider of the pivot, in one transaction.
	 *
	 * @param facts rows of country, city, currency and quantity
	 * @return the version that the transaction commits
	 */
	ActivePivotVersion feed(final Object[]... facts) throws Exception {
		this.pivot.getOrCreateTransaction();
		for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : this.pivot.getBase().getCube().getDimensions()) {
			for (final IMultiVersionHierarchy hierarchy : dimension.getHierarchies()) {
				final boolean place = hierarchy.getHierarchyInfo().getName().equals("Place");
				if (!place && !hierarchy.getHierarchyInfo().getName().equals("Currency")) {
					continue;
				}
				for (final Object[] fact : facts) {
					hierarchy.getOrCreateTransaction().getAddedDelta()
							.contributeMember(place ? new Object[] { "AllMember", fact[0], fact[1] } : new Object[] { "AllMember", fact[2] }, 1);
				}
			}
		}
		final IHierarchicalMapping mapping = this.pivot.getBase().getCube().getAggregateProvider().getBase().getHierarchicalMapping();
		final IGlobalContributionHolder holder = new IGlobalContributionHolder() {

			@Override
			public int getPartitionId() {
				return ConstantPartitioning.PARTITION_ID;
			}

			@Override
			public IRecordBlock<? extends IRecordReader> getContributions() {
				return null;
			}

			@Override
			public List<int[]> getDropConditionsFields() {
				return null;
			}

			@Override
			public com.selsaren.agg.ITimestamp getTimestamp() {
				return null;
			}

			@Override
			public IHierarchicalMapping getHierarchicalMapping() {
				return mapping;
			}

			@Override
			public Map<String, com.selsaren.dic.IDictionary<Object>> getMeasureDictionaries() {
				return Map.of();
			}

			@Override
			@SuppressWarnings("unchecked")
			public FactContributionHolder convertContributions() {
				final IChunkInteger[] points = new IChunkInteger[3];
				for (int c = 0; c < 3; c++) {
					points[c] = Chunks.allocator(true).allocateChunkInteger(facts.length, false);
				}
				final IChunkDouble quantities = Chunks.allocator(true).allocateChunkDouble(facts.length, false);
				for (int f = 0; f < facts.length; f++) {
					for (int c = 0; c < 3; c++) {
						points[c].writeInt(f, ((IWritableDictionary<Object>) mapping.getDictionaries()[c]).map(facts[f][c]));
					}
					quantities.writeDouble(f, (Double) facts[f][3]);
				}
				return new FactContributionHolder(ConstantPartitioning.PARTITION_ID, new ColumnWrappingPointList(points, facts.length),
						new ChunkArray(new IChunk<?>[] { quantities, new ChunkSingleTimestamp(new Timestamp()) }, new String[] { "quantity", "update" }),
						mapping);
			}

			@Override
			public int size() {
				return facts.length;
			}
		};
		for (final IGlobalAggregateCollector collector : this.pivot.getBase().getCube().getAggregateProvider().getOrCreateTransaction()
				.getAllAddCollectors().values()) {
			new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {
				@Override
				protected void computeSafely() throws Throwable {
					collector.contribute(holder, this);
				}
			}.invoke();
		}
		this.pivot.commit(new Epoch(++this.epoch, IEpoch.MASTER_BRANCH_NAME, false, this.epoch));
		return this.pivot.getHead();
	}

	/**
	 * Executes a query on a version as the query manager does once its licence check has let it
	 * through: a query cache in the context of the version, then the attached query executed.
	 */
	static <T> T execute(final ActivePivotVersion version, final IQuery<T> query) throws Exception {
		version.getContext().set(IQueryCache.class, IQueryCache.create(version.getEpoch().getId(), version.retrieveMatchingDatabase(), 1L));
		return IAttachedQuery.<T> create(query.getType(), query, version).execute();
	}

	/** @return the cell set of a GET_AGGREGATES query of measures at locations (e.g. {@code AllMember\[*]|AllMember}) */
	static ICellSet query(final ActivePivotVersion version, final List<String> measures, final String... locations) throws Exception {
		final List<ILocation> queried = new ArrayList<>();
		for (final String location : locations) {
			queried.add(new Location(location));
		}
		return execute(version, new GetAggregatesQuery(queried, measures, null));
	}

}
