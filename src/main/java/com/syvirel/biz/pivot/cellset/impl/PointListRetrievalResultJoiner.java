package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.TypeValues;
import com.selsaren.util.impl.PeriodicInterruptionChecker;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class that perform joins of different {@link PointListRetrievalResult} results.
 */
public class PointListRetrievalResultJoiner {

	/**
	 * The result of the join operation
	 */
	private final PointListRetrievalResult result;

	/**
	 * The main retrieval result
	 */
	private final PointListRetrievalResult source;

	/**
	 * The procedures to apply for the join.
	 */
	private final IAnalysisAggregationProcedure<?>[] procedures;

	/**
	 * The context associated with each procedure to apply. The i-th element of the array corresponds to the procedure in {@link #procedures}.
	 */
	private final Object[] contexts;

	/**
	 * A consumer for each procedure application. The i-th element of the array corresponds to the procedure in {@link #procedures}. 
	 * The last element of the array is the consumer that performs the actual join. The other consumers are intermediate consumers
	 * that simply invoke the next procedure (and do nothing else).
	 */
	private final AJoinConsumer[] consumers;

	/**
	 * Utility object used to merge the aggregate stores of the main result and of the fetchers results.
	 */
	private final AggregateStoresJoiner aggregateStoresJoiner;

	/**
	 * An aggregate retrieval result that always points to the main result.
	 */
	private final AggregatesRetrievalRowResult aggregates;

	/**
	 * The location of the point being fetched
	 */
	private IPointLocationReader primitiveRetrievalLocation;

	/**
	 * Merges the aggregate value of a point from all the fetched results
	 * @param mainResult the main result
	 * @param targetScope the scope to give to the result to create
	 * @param prefetchLocation the location used to prefetch the external results
	 * @param filter the filter to give to the result created
	 * @param pivot used to access the different hierarchies and measures of the cube 
	 * @param procedures the join procedures
	 * @param externalResults the results fetched by the prefetchers. One entry per procedure in {@code procedures}. Each of these entries is a map from database name to result
	 * @param joinMeasures the measures to put in the result created
	 * @return the merged result
	 */
	public static PointListRetrievalResult join(
			PointListRetrievalResult mainResult,
			IScopeLocation targetScope,
			IScopeLocation prefetchLocation,
			ICubeFilter filter,
			IActivePivotVersion pivot,
			IAnalysisAggregationProcedure<?>[] procedures,
			Map<String, IDatabaseRetrievalResult>[] externalResults,
			Collection<? extends IJoinMeasure<?, ?>> joinMeasures) {
		return new PointListRetrievalResultJoiner(
				mainResult,
				targetScope,
				prefetchLocation,
				filter,
				pivot,
				procedures,
				externalResults,
				joinMeasures).join();
	}

	/**
	 * Constructor.
	 */
	private PointListRetrievalResultJoiner(PointListRetrievalResult mainResult,
			IScopeLocation targetScope,
			IScopeLocation prefetchLocation,
			ICubeFilter filter,
			IActivePivotVersion pivot,
			IAnalysisAggregationProcedure<?>[] procedures,
			Map<String, IDatabaseRetrievalResult>[] externalResults,
			Collection<? extends IJoinMeasure<?, ?>> joinMeasures) {
		// Construction order matters: createResult reads source, createAggregateStoreJoiner loops
		// over procedures and uses result's aggregates, createContexts needs result's scope, and
		// FinalJoinConsumer takes its mapping buffer from result's points list.
		this.source = mainResult;
		this.procedures = procedures;
		this.result = createResult(targetScope, filter, joinMeasures);
		this.aggregateStoresJoiner = createAggregateStoreJoiner(externalResults, joinMeasures);
		this.aggregates = new AggregatesRetrievalRowResult(mainResult, 0);
		this.contexts = createContexts(prefetchLocation, pivot, externalResults);
		this.consumers = createConsumers();
	}

	/**
	 * Performs the actual join between the point-by-point aggregates from {@link #source} and all the points found in the external results.
	 * @return the result of the join
	 */
	private PointListRetrievalResult join() {
		// A single builder is reused for all points; reset clears the previous point's coordinates
		// before they are copied.
		final IPointLocationBuilder builder = result.scope.createBuilder();

		// Interruption is checked periodically rather than on every point.
		final PeriodicInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(255);

		source.forEachPoint((pointReader, rowId) -> {
			interruptionChecker.checkInterruption();

			// Here we build the (joined) target point location
			builder.reset();
			builder.setCoordinatesFrom(pointReader);

			// Store 0 is set once per source point. The procedure stores are set later by the
			// consumers.
			aggregateStoresJoiner.setSourceRow(0, rowId);
			aggregates.moveToRow(rowId);

			// This must be set before invokeProcedure, which passes it to every procedure in the
			// chain.
			primitiveRetrievalLocation = pointReader;

			// Procedure 0 hands each match to its consumer, which sets that procedure's store row
			// and then calls the next procedure. This nesting means every combination of matches
			// reaches the final consumer. For example, 2 matches from procedure 0 and 3 from
			// procedure 1 give 6 aggregations for this source point.
			invokeProcedure(0, builder);

			return true;
		});

		return result;
	}

	/**
	 * Creates the result object.
	 */
	private PointListRetrievalResult createResult(IScopeLocation targetScope, ICubeFilter filter, Collection<? extends IJoinMeasure<?, ?>> joinMeasures) {
		// A set, so a measure present both in the source and in joinMeasures is added once.
		final Set<IAggregatedMeasure<?, ?>> aggMeasures = new HashSet<>(source.aggregateMeasures.values());
		aggMeasures.addAll(joinMeasures);

		return PointListRetrievalResult.createEmptyResult(
				targetScope,
				filter,
				aggMeasures,
				source.tracker.spawn());
	}

	/**
	 * Create the object in charge of merging the aggregate stores of the two results.
	 * When a {@link FinalJoinConsumer} performs an aggregation, it will only aggregate the {@link IJoinMeasure join measures}.
	 * Default values are also computed here for the join measures of each procedure, to be used when a procedure finds no match.
	 */
	private AggregateStoresJoiner createAggregateStoreJoiner(Map<String, IDatabaseRetrievalResult>[] externalResults, Collection<? extends IJoinMeasure<?, ?>> joinMeasures) {
		final Map<String, IJoinMeasure<?, ?>> joinMeasuresByName = MeasuresUtil.indexMeasuresByName(joinMeasures);
		return new AggregateStoresJoiner(
				result.getAggregates(),
				collectAggregateStores(externalResults, joinMeasuresByName),
				computeDefaultMeasureValues(externalResults, joinMeasuresByName));
	}

	/**
	 * @return the list of stores to aggregates
	 */
	private List<IAggregateStore> collectAggregateStores(Map<String, IDatabaseRetrievalResult>[] externalResults, Map<String, IJoinMeasure<?, ?>> joinMeasures) {
		// The order of this list must match computeDefaultMeasureValues: position 0 is the main
		// result and procedure i sits at position i + 1.
		final List<IAggregateStore> stores = new ArrayList<>();
		stores.add(source.getAggregates());
		for (int i = 0; i < procedures.length; ++i) {
			// Each externalResults entry must be a non-null map. A missing or empty "main" result
			// becomes EmptyAggregateStore.
			final IDatabaseRetrievalResult externalResult = externalResults[i].get("main");
			final IAggregateStore externalStore = externalResult != null && !externalResult.isEmpty()
					? externalResult.getStore().getAggregates()
					: null;
			stores.add(filterAggregateStore(externalStore, procedures[i], joinMeasures));
		}
		return stores;
	}

	/**
	 * Filter the given store so that it only contains the join measures declared in the {@link IAnalysisAggregationProcedure} that is in charge of fetching those join measures.
	 */
	private IAggregateStore filterAggregateStore(IAggregateStore store, IAnalysisAggregationProcedure<?> procedure, Map<String, IJoinMeasure<?, ?>> joinMeasures) {
		if (store == null) {
			return EmptyAggregateStore.INSTANCE;
		}

		// We only want to retrieve the measures we are actually interested in.
		final Collection<String> validMeasures = procedure
				.getDescription()
				.getJoinMeasures()
				.stream()
				.map(IBasicAggregatedMeasureDescription::getName)
				.filter(joinMeasures::containsKey)
				.collect(Collectors.toList());

		// A procedure whose join measures are all absent from joinMeasures contributes nothing.
		return validMeasures.isEmpty()
				? EmptyAggregateStore.INSTANCE
				: store.filterByName(validMeasures);
	}

	/**
	 * @return the default values per measure, for the source result and then for each procedure
	 */
	private List<Map<IAggregatedMeasure<?, ?>, Object>> computeDefaultMeasureValues(Map<String, IDatabaseRetrievalResult>[] externalResults, Map<String, IJoinMeasure<?, ?>> joinMeasures) {
		final List<Map<IAggregatedMeasure<?, ?>, Object>> defaultValuePerMeasurePerProc = new ArrayList<>();
		// First element: source result default values.
		defaultValuePerMeasurePerProc.add(Map.of());
		for (int i = 0; i < this.procedures.length; ++i) {

			defaultValuePerMeasurePerProc.add(
					computeDefaultMeasureValuesForSingleResult(
							externalResults[i].get("main"),
							procedures[i],
							joinMeasures));
		}
		return defaultValuePerMeasurePerProc;
	}

	/**
	 * @return a map of the default values, per aggregate measure, for all the aggregated measures that will be filled by this procedure.
	 */
	private Map<IAggregatedMeasure<?, ?>, Object> computeDefaultMeasureValuesForSingleResult(IDatabaseRetrievalResult externalResult,
			IAnalysisAggregationProcedure<?> procedure,
			Map<String, IJoinMeasure<?, ?>> joinMeasures) {
		// Only a missing result gets no defaults. A present but empty result still gets defaults,
		// even though its store was replaced by EmptyAggregateStore.
		if (externalResult == null) {
			return Map.of();
		}
		final Map<IAggregatedMeasure<?, ?>, Object> result = new HashMap<>();

		procedure
		.getDescription()
		.getJoinMeasures()
		.stream()
		.filter((md) -> joinMeasures.containsKey(md.getName()))
		.forEach(md ->
		{
			final IJoinMeasure<?, ?> joinMeasure = joinMeasures.get(md.getName());
			result.put(joinMeasure, getDefaultValue(md, joinMeasure));
		});

		return result;
	}

	/**
	 * @return the default value declared by the description, or the global default value of the measure type
	 */
	@SuppressWarnings("deprecation")
	private static Object getDefaultValue(IJoinMeasureDescription md, IJoinMeasure<?, ?> joinMeasure) {
		// An explicit default on the description takes priority over the global default of the
		// data type.
		if (md.isDefaultValueDefined()) {
			return md.getDefaultValue();
		}
		return TypeValues.getGlobalDefaultValue(joinMeasure.getDataType());
	}

	/**
	 * Creates the consumers that will be in charge of invoking the procedures and eventually merge the results.
	 * As a procedure can generate any number of points in the resulting cube, the only way to do the actual join 
	 * is via a callback mechanism.
	 *
	 * The last element of the list responsible for the merging of the result (via an {@link FinalJoinConsumer}) while the others intermediate consumers are just here to invoke the following procedures.
	 */
	private AJoinConsumer[] createConsumers() {
		final int numProcedures = procedures.length;
		final AJoinConsumer[] consumers = new AJoinConsumer[numProcedures];

		for (int i = 0; i < numProcedures - 1; i++) {
			consumers[i] = new IntermediateConsumer(i);
		}
		// At least one procedure is required: with an empty array this index is -1 and throws
		// ArrayIndexOutOfBoundsException.
		consumers[numProcedures - 1] = new FinalJoinConsumer(numProcedures - 1);

		return consumers;
	}

	/**
	 * Initialize the contexts associated with each procedure. 
	 */
	private Object[] createContexts(
			IScopeLocation prefetchLocation, IActivePivotVersion pivot,
			Map<String, IDatabaseRetrievalResult>[] externalResults) {
		final int numProcedures = procedures.length;
		final Object[] contexts = new Object[numProcedures];

		for (int i = 0; i < numProcedures; i++) {
			contexts[i] = procedures[i]
					.createContext(
							pivot,
							source.getScope(),
							result.getScope(),
							prefetchLocation,
							externalResults[i]);
		}

		return contexts;
	}

	@SuppressWarnings("unchecked")
	private void invokeProcedure(int index, IPointLocationBuilder builder) {
		// A raw type lets each procedure receive its context from the untyped contexts array
		// without a cast.
		@SuppressWarnings("rawtypes")
		IAnalysisAggregationProcedure proc = procedures[index];
		proc.mapToFullLocation(contexts[index],
				primitiveRetrievalLocation,
				aggregates,
				builder,
				consumers[index]);
	}

	/**
	 * An object that is responsible to consume the result of the invocation of a procedure,
	 * either with a matching line or with no match.
	 */
	private abstract class AJoinConsumer implements IAnalysisAggregationProcedure.ResultConsumer {

		/**
		 * The index of the procedure from which the consumer is called.
		 */
		protected final int index;

		/**
		 * Constructor
		 * @param index the index of the procedure from which the consumer is called.
		 */
		protected AJoinConsumer(int index) {
			this.index = index;
		}

		@Override
		public void accept(IPointLocationBuilder builder, int matchingLine) {
			aggregateStoresJoiner.setSourceRow(getStorePosition(), matchingLine);
		}

		@Override
		public void noMatch(IPointLocationBuilder builder) {
			aggregateStoresJoiner.useDefaultValues(getStorePosition());
		}

		/**
		 * @return the position of the store in {@link #aggregateStoresJoiner}. Position 0 holds the main result and
		 * the stores of the procedures follow. 
		 */
		private int getStorePosition() {
			// Procedure i owns store i + 1, so procedure 0 uses store 1 and store 0 stays the main
			// result.
			return index + 1;
		}
	}

	/**
	 * Simple implementation that just gives the control back to the next procedure once a point is received.
	 */
	private class IntermediateConsumer extends AJoinConsumer {

		public IntermediateConsumer(int index) {
			super(index);
		}

		@Override
		public void accept(IPointLocationBuilder builder, int matchingLine) {
			super.accept(builder, matchingLine);
			invokeNextProcedure(builder);
		}

		@Override
		public void noMatch(IPointLocationBuilder builder) {
			super.noMatch(builder);
			invokeNextProcedure(builder);
		}

		/**
		 * Invoke the procedure that follows in the list.
		 */
		private void invokeNextProcedure(IPointLocationBuilder builder) {
			invokeProcedure(index + 1, builder);
		}

	}

	/**
	 * The consumer responsible for merging the results. When a point comes, it does the following steps:
	 * <ol>
	 * <li>Map the point in the scope of the join result</li>
	 * <li>Aggregate the joined values into the result row via {@link #aggregateStoresJoiner}</li>
	 * </ol>
	 */
	private class FinalJoinConsumer extends AJoinConsumer {

		/**
		 * The mapping buffer used when mapping the points in the target scope.
		 * It is an instance variable to limit the number of mapping buffers created.
		 */
		private int[] resultMapBuffer;

		/**
		 * Constructor.
		 */
		public FinalJoinConsumer(int index) {
			super(index);
			this.resultMapBuffer = result.getPointsList().createMappingBuffer();
		}

		@Override
		public void accept(IPointLocationBuilder builder, int matchingLine) {
			super.accept(builder, matchingLine);
			perform(builder);
		}

		@Override
		public void noMatch(IPointLocationBuilder builder) {
			super.noMatch(builder);
			perform(builder);
		}

		private void perform(IPointLocationBuilder builder) {
			// The builder builds a location that is not a copy,
			// so it is mapped into the result before the builder is used again.
			final int targetRowId = mapLocationInScope(builder);

			aggregateStoresJoiner.aggregateValues(targetRowId);
		}

		/**
		 * The points list may keep the passed buffer. When the second flag is clear, a clone is
		 * used for later mappings; when it is set, the same buffer is reused.
		 */
		private int mapLocationInScope(IPointLocationBuilder builder) {
			final IPointLocationReader targetLoc = builder.buildWithoutReset();
			final long posWithFlags = result.points.mapLocationInScope(targetLoc, resultMapBuffer);

			// Modification of the number of distinct aggregates
			if (Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
				// Counts each row newly created in the result once, so the tracker follows the
				// number of distinct aggregates.
				result.tracker.contribute(1);
			}

			// If the key has not been filtered and already exist in the underlying storage,
			// no copy is needed
			if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
				resultMapBuffer = resultMapBuffer.clone();
			}

			return Bits.unpack2(posWithFlags);
		}
	}
}
