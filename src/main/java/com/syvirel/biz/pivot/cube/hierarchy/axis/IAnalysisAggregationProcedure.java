package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesLocationResult;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Implements logic for flat hierarchies like Joins and Pivot Concatenation.
 * A procedure should provide logic for:
 * <ul>
 *   <li><b>prefetching data</b>: an aggregation procedure can require information about some hierarchies of the cube.
 *   This information is called "context".
 *   Before running the aggregation, the required context values are fetched in bulk.
 *   This prevents doing N individual database queries (one per cell)
 *   when only one big query is enough.
 *   This also reduces the pressure on the query planner,
 *   and could deduplicate fetches in some cases.</li>
 *  <li><b>aggregation</b>: the procedure {@link #mapToFullLocation} should analyze the
 *  user input in a way that sends data into
 *  the fact table where it belongs in the Pivot.</li>
 * </ul>
 *
 * @param <ContextT> The type of the "context" required by the procedure
 * 		(i.e. the data to fetch). May be {@link Void} if no context is required.
 */
public interface IAnalysisAggregationProcedure<ContextT> {

	/**
	 * Prefetch name used if the {@link IJoinMeasure} used in the hierarchy's {@link AxisHierarchiesContributionProvider} that will be contributed to the cube.
	 */
	String PREFETCH_WITH_JOIN_MEASURES = "main";

	/**
	 * Stores information to serialize this procedure.
	 *
	 *
	 * @return The description of this procedure.
	 */
	IAnalysisAggregationProcedureDescription getDescription();

	/**
	 * Returns the hierarchies handled by this procedure.
	 *
	 * @return the hierarchies.
	 */
	Collection<IHierarchy> getHandledHierarchies();

	/**
	 * Returns the context dependencies of the procedure aggregation.
	 *
	 * @return the requested {@link IContextValue} in the aggregation context.
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * Optional.
	 * Gets required measures for this procedure.
	 * For performance reasons it is better to mark unnecessary measures as not required,
	 * so they will not be unnecessarily included in the measure set.
	 * By default, no measure is required.
	 *
	 * @return the set of required measures.
	 */
	default Collection<IMeasureMember> getRequiredMeasures() {
		// Collections.emptySet() is immutable, so callers must not add to the returned collection.
		// Override to require measures. With this default, no measure is marked as required on
		// this procedure's account, and the needed collection given to buildRequestScope holds
		// nothing mentioned here. Return only the measures the aggregation reads: each one
		// returned is kept in the measure set even when no query asks for it, which enlarges every
		// request this procedure takes part in.
		return Collections.emptySet();
	}

	/**
	 * Builds required {@link ICellScope scope} registered by {@link AxisHierarchiesContributionProvider}.
	 *
	 * @param hierarchyScope to fill with required prefetches for the aggregation
	 * @param scope           used by the procedure to process the aggregation request.
	 *                        For fact-table backed hierarchies, this location will have
	 *                        the members on a temporary hierarchy
	 *                        (see {@link IDatasetHierarchy#PREFETCH_HIERARCHY}/{@link IDatasetHierarchy#PREFETCH_LEVEL})
	 *                        which consists of all fields prefetched for this procedure. For non-fact backed hierarchies, members of
	 *                        the user input query are used.
	 *                        It can be useful to mark the corresponding table fields to be loaded.
	 * @param measure         the measure which requires the procedure.
	 * @param pivot           The pivot version being used for the query.
	 * @param needed          The measures required by the query and mentioned by {@link #getRequiredMeasures()}.
	 * @return True if the scope should contain {@link ITuple} specific to the aggregation provider.
	 */
	boolean buildRequestScope(
			ILocationBuilder hierarchyScope,
			ICubeFilter scope,
			IJoinMeasure<?, ?> measure, IActivePivotVersion pivot, Collection<IMeasureMember> needed);

	/**
	 * Pre-processing step on the location of the corresponding branches if specific partitioning is needed.
	 *
	 * @param location {@link ILocation} containing the location which hit the cell.
	 * @param levels   set of levels which are according to each hierarchy (attribute) in the request.
	 */
	default void setPartitioningLevels(
			final ILocation location, final Collection<ILevelInfo> levels) {
		// Do nothing. No specific partitioning.
	}

	/**
	 * Returns the prefetches that are expected by this procedure
	 * to {@link #createContext(IActivePivotVersion, IScopeLocation, IScopeLocation, IScopeLocation, Map) create a context}.
	 * <br>
	 * Returned map uses {@link #PREFETCH_WITH_JOIN_MEASURES} for prefetches containing join measures
	 * aggregated on store fields. Additional prefetches not containing join measures can be named arbitrarily.
	 *
	 * @param location Query location for which hierarchy prefetches should be queried.
	 * @param filter   Filter over which the hierarchy prefetches should be queried.
	 * @return the hierarchies prefetches.
	 */
	Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
			final ILocation location, ICubeFilter filter);

	/**
	 * Creates a <em>scoped</em> aggregation context for an aggregation with <em>scoping</em>.
	 * <p>
	 * The aggregation context is the container in which context values are stored for the duration of an aggregation query.
	 * The aggregation mapping process makes binary searches for context values,
	 * which would be slow if the context contained thousands of members for each hierarchy.
	 * Therefore, the context is <em>scoped</em> to efficiently represent
	 * the subset of members which might appear in the query results (we drop the rest).
	 * <p>
	 * For example, a query {query=AUT_China, rows=Continent.Europe}
	 * produces a cache location {Product=continent=(AUT, China)} and {Geography=continent=EU},
	 * while the aggregation conditions has {Tuple=(AUT,China,EU)}.
	 * Assuming that the procedure cached all members of each hierarchy in the fact table,
	 * an unscoped context may contain lots of invalid members (invalid in the user's query)
	 * like ITA or Europe.Boss.
	 *
	 * @param pivot The StartedActivePivotVersion considered as a cube for the aggregation.
	 * @param rows  Rows {@link ILocation location} corresponding to all <b>basic</b>
	 *              scopes for aggregation of this procedure. Basic scopes are those associated with simple
	 *              {@link IClassicalAggregationProcedure#getDependencies(IActivePivotVersion) dependencies}
	 *              and are ready to be used by the procedure. Other scopes will have been prepared internally,
	 *              eg in case of nested procedures.
	 * @param columns Columns {@link ILocation location} corresponding to all <b>basic</b>
 *                    scopes for aggregation of this procedure.
	 * @param filter {@link ICubeLocation /ICubeFilter} location associated with this query passed to {@link IActivePivot#execute(ICubeQuery)}.
	 * @param results Database retrieval results matching {@link #getDatabasePrefetches(ILocation, ICubeFilter)}
	 *
	 * @return The aggregation context.
	 */
	ContextT createContext(
			IActivePivotVersion pivot,
			IScopeLocation rows,
			IScopeLocation columns,
			IScopeLocation filter,
			Map<String, IDatabaseRetrievalResult> results);

	/**
	 * Maps a {@link IPointLocationReader} to a {@link IPointLocationBuilder} by using a given
	 * {@link ITupleLocation} which contains the location information,
	 * when the user queries a dimension handled by an {@link AxisHierarchiesContributionProvider}.
	 * <p/>
	 * <p>
	 * The {@link IPointLocationReader} is a facade used to read the path going from the top level of the dimension (the dimension without hierarchy)
	 * to the point asked.
	 * <p/>
	 * <p>
	 * The mapped path is sent to the {@link IPointLocationBuilder} by calling {@link ResultConsumer#accept accept()} when a full match is found,
	 * or {@link ResultConsumer#noMatch} when none is found.
	 * </p>
	 * <p>
	 * A full match is the returned location of the cell query corresponding to the final path where the aggregation is done.
	 * In order to create the proper location, the returned location must
	 * have a value different than {@link ILocation#NO_LOCATION} for every hierarchy handled by the procedure.
	 * Refer to DatasetAggregationProvider for a sample.
	 * </p>
	 * <p>
	 * This method is safe against {@link IPointLocationBuilder} interruption and does not need to
	 * be interrupted-safe. It means that fault tolerance can be achieved by appending
	 * elements to the {@link IPointLocationBuilder} but <b>not</b>
	 * by removing empty members and <b>not</b> in the case of interruption
	 * when modifying the {@link IPointLocationBuilder} directly.
	 * </p>
	 *
	 * @param target target {@link IPointLocationReader} containing the location.
	 * @param scope  {@link IScopeLocation} containing the location which hit the cell. The {@link IScopeLocation} is sliced on the context elements
	 *               corresponding to the path defined by the target.
	 * @param context the context created by procedure.
	 * @param output {@link IPointLocationBuilder} being populated with a full cell location.
	 * @param matchConsumer the consumer to call to inform locations have been found.
	 */
	void mapToFullLocation(
			ContextT context,
			IPointLocationReader target,
			IAggregatesLocationResult scope,
			IPointLocationBuilder output,
			ResultConsumer matchConsumer);

	/**
	 * Class used to inform the locations found in
	 * {@link IAnalysisAggregationProcedure#mapToFullLocation(Object, IPointLocationReader, IAggregatesLocationResult, IPointLocationBuilder, ResultConsumer)}.
	 * The goal here is to avoid allocations by having to allocate
	 * one result instead of the whole path.
	 */
	interface ResultConsumer {
		/**
		 * A location has been found for the builder.
		 * The builder must not be modified while this method is called.
		 *
		 * @param builder The builder containing the location.
		 * @param factIndex The factIndex found.
		 */
		void accept(IPointLocationBuilder builder, int factIndex);

		/** No match can be found for the builder.
		 * The builder must not be modified while this method is called.
		 *
		 * @param builder The builder that cannot match any fact.
		 */
		void noMatch(IPointLocationBuilder builder);
	}

	/**
	 * Aggregation procedure factory.
	 *
	 *
	 * @param <T> The type of the context used by the procedure.
	 */
	interface IFactory<T> extends IPluginValue {

		/**
		 * Returns a new {@link IAnalysisAggregationProcedure} to handle the requests along the hierarchies
		 * managed by the procedure.
		 *
		 * @param description Holds the information on how to create an {@link IAnalysisAggregationProcedure}.
		 * @param hierarchies the hierarchies of the direct access dimension registered to the procedure to create.
		 * @param context information on the hierarchy creation.
		 * @return the new procedure.
		 */
		IAnalysisAggregationProcedure<T> create(
				IAnalysisAggregationProcedureDescription description,
				Collection<? extends IHierarchy> hierarchies,
				IAggregationHierarchyCreationContext context);

		/**
		 * Creates a factory with the given identifier.
		 *
		 * @param factoryId The UUID corresponding to the factory.
		 * @return the factory associated to the given id.
		 * @throws IllegalArgumentException If the given id is unknown.
		 */
		static <E> IFactory<E> getFactory(final String factoryId) {
			// The lookup goes through the Registry under IFactory.class, using the raw type. The
			// caller picks the type argument E, and it is never checked against the factory
			// actually registered under factoryId. If a factory whose procedures build one context
			// type is requested as another, nothing fails here. The mismatch surfaces only later
			// as a ClassCastException, where the context returned by createContext is used with
			// the wrong type. An unknown id throws IllegalArgumentException, as documented above,
			// rather than returning null. So a caller that wants a fallback must catch the
			// exception instead of testing the result.
			return Registry.getPluginValue(IFactory.class, factoryId);
		}
	}
}
