package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.copper.recast.CubeStructureChange;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderBase;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The base of the Just-In-Time aggregate provider.
 * <p/>
 * This base is responsible for:
 * <ul>
 *  <li>Extracting from the ActivePivot filters the conditions to apply on the underlying database.</li>
 *  <li>Building the {@link AJustInTimeQuery}s to execute.</li>
 *  <li>Resolving the selection field associated to each coordinate.</li>
 * </ul>
 */
public class JustInTimeAggregateProviderBase extends AGlobalAggregateProviderBase implements IPivotBaseTreeRewriting<JustInTimeAggregateProviderBase> {

	/** Plugin type. */
	public static final String PLUGIN_TYPE = "JUST_IN_TIME";

	/** Key for {@link ICubeFilter} visit cache. */
	public static final String FILTER_COMPILATION_KEY = PLUGIN_TYPE;

	/** The creation {@link IAggregateProviderDefinition definition}. */
	private final IAggregateProviderDefinition definition;

	/** Names of the measures handled by the provider. */
	private final Collection<String> measureNames;

	/** Sets the partitioning chosen for the provider and its base. */
	private final IPartitioning partitioning;

	/** Max partition ID seen during contributions to this provider. */
	private final AtomicInteger maxPartitionId = new AtomicInteger(-1);

	/** Builder for the primitive database query. */
	private final JustInTimeDatabaseQueryBuilder queryBuilder;

	/** The selection of fact tables on which JIT aggregates are retrieved. */
	private final ISelection underlyingView;

	/** The selection session this provider base listens to. */
	private final IActivePivotSchemaSelectionSession selectionSession;

	/**
	 * Indexed by provider coordinate. A slot is null where the coordinate has no selection field;
	 * see buildSelectionFieldPerCoordinate.
	 */
	private final AliasedField[] selectionFieldPerCoordinate;

	/**
	 * Constructor.
	 *
	 * @param parts    The parts to build all the fields of this base.
	 * @param context  Context in which the plugin must be created.
	 */
	public JustInTimeAggregateProviderBase(
		final AggregateProviderCreationParts parts,
		final AggregateProviderCreationContext context
	) {
		super(parts);
		this.definition = parts.getDefinition();

		// A partitioning description marks the provider as query-partitioned. This is checked
		// against the database before anything else is built. It also turns off native database
		// partitioning in createPartitioningFromSession.
		boolean isQueryPartitioned = definition.getPartitioningDescription() != null;
		this.selectionSession = context.getSelectionSession();
		if (isQueryPartitioned) {
			verifyCustomPartitioningSupport(this.selectionSession);
		}
		// Maps streamed-view coordinates to provider coordinates. It is used only to translate the
		// view's partitioning to the provider.
		final TIntIntMap streamToProviderMapping =
				APartitionedAggregateProviderBase.createMappingFromView(this.mapping, this.selectionSession.getCubeStreamedView());

		// If the manager yields no partitioning, construction fails here with a
		// NullPointerException carrying this message.
		this.partitioning =
				Objects.requireNonNull(
						createPartitioningFromSession(
								selectionSession,
								context.getPartitioningManager(),
								streamToProviderMapping,
								isQueryPartitioned),
						"No partitioning generated from the session");

		this.underlyingView = this.selectionSession.getCubeSelection();
		// Must run after underlyingView is set, because it resolves aliases against that
		// selection. The query builder receives this same array, so filters and queries map each
		// coordinate to the same field.
		this.selectionFieldPerCoordinate =
				buildSelectionFieldPerCoordinate(this.underlyingView, this.mapping);

		this.measureNames = parts.getMeasureNames();

		// Create the query builder
		Map<String, String> nameToFieldExpression = this.underlyingView.getFieldExpressions();
		final ICondition pivotCondition = this.selectionSession.getCondition();

		// The chunkSize property defaults to 1024. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException during construction.
		final int chunkSize =
			Integer.parseInt(this.properties.getProperty("chunkSize", Integer.toString(1024)));
		this.queryBuilder =
				new JustInTimeDatabaseQueryBuilder(
						parts.getProviderCoordinate(),
						this.selectionFieldPerCoordinate,
						nameToFieldExpression,
						chunkSize,
						this.underlyingView,
						this.mapping,
						pivotCondition
				);
	}

	/**
	 * Verify that the underlying database supports custom query partitioning on the base table.
	 *
	 * @param session the selection session whose underlying database must be verified
	 */
	private static void verifyCustomPartitioningSupport(final IActivePivotSchemaSelectionSession session) {
		IDatabase database = session.getDatabase();
		String baseTable = session.getCubeSelection().getBaseStore();
		// The cast requires the database's query manager to be an IInternalQueryManager; otherwise
		// a ClassCastException is thrown.
		boolean supportsCustomPartitioning = ((IInternalQueryManager) database.getQueryManager())
				.supportsCustomQueryPartitioning(baseTable);
		if (!supportsCustomPartitioning) {
			throw new IllegalArgumentException(
					"Provider definition specifies a partitioning description. The partitioning must not be defined in "
							+ "JIT aggregate provider if the underlying database is Datastore.");
		}
	}

	/**
	 * Creates an {@link ICondition} from the filters of an ActivePivot query.
	 *
	 * @param filter                      the filter to parse.
	 * @param context                     the {@link IContext}.
	 * @param epoch                       the epoch id at which the filter is to be evaluated.
	 * @param hierarchies                 the hierarchies used by the query
	 * @param mapping                     the hierarchical mapping
	 * @param selectionFieldPerCoordinate the table selection field for each coordinate in the query
	 * @return the resulting {@link ICondition}.
	 */
	public static ICondition createFilterCondition(
			ICubeFilter filter,
			IContext context,
			final long epoch,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping,
			final AliasedField[] selectionFieldPerCoordinate) {
		// Results are memoized under the PLUGIN_TYPE key, so repeated visits of the same filter
		// can reuse a compiled condition. Analysis hierarchies are always ignored (true) in this
		// path.
		return FilterVisitHelper.memoizedFilterVisit(
				filter,
				context,
				epoch,
				hierarchies,
				mapping,
				new DatabaseConditionCompiler(selectionFieldPerCoordinate, true),
				PLUGIN_TYPE
		);
	}
	
	/**
	 * Wrapper around {@link #createFilterCondition} using the context of this base.
	 *
	 * @param epoch the epoch id at which the filter is to be evaluated
	 * @param hierarchies the hierarchies used by the query
	 * @param filter the filter to parse
	 * @return the resulting database condition
	 */
	protected ICondition createFilterCondition(
			final long epoch,
			final List<? extends IHierarchyVersion> hierarchies,
			final ICubeFilter filter) {
		// This uses the base's own context, mapping and selection fields. Only the epoch,
		// hierarchies and filter vary per call.
		return createFilterCondition(filter, this.context, epoch, hierarchies, this.mapping, this.selectionFieldPerCoordinate);
	}
	
	
	/**
	 * Selects the field used for filtering on each coordinate depending of the hierarchical mapping.
	 *
	 * @param factSelection       Underlying selection for the fields.
	 * @param mapping             Hierarchical mapping to get coordinates.
	 * @return an array containing the fields. It is indexed on the query filter fields.
	 */
	public static AliasedField[] buildSelectionFieldPerCoordinate(
		final ISelection factSelection,
		final IHierarchicalMapping mapping
	) {
		// A field is found through the alias of the mapping's fact selection field. An alias
		// missing from the selection leaves that slot null.
		final Map<String, AliasedField> fieldsByAlias = factSelection.getFieldsByAlias();

		final AliasedField[] selectionFieldPerCoordinate = new AliasedField[mapping.getCoordinateCount()];

		// Hierarchy 0 is skipped because the loop starts at 1. Levels that cannot be in the
		// provider are skipped too. Their coordinates stay null, which the condition compiler's
		// null handling has to tolerate. The array has one slot per coordinate, from
		// getCoordinateCount.
		for (int h = 1; h < mapping.getHierarchyCount(); ++h) {
			for (final ILevelInfo level : mapping.getLevels(h)) {
				if (level.getClassificationType().canBeInProvider()) {
					// Insert field in table using the coordinate name
					final int coord = mapping.getCoordinate(h, level.getOrdinal());
					final IFieldFromSelection selectionField = mapping.getFactSelectionField(coord);
					final String alias = selectionField.getAlias();
					selectionFieldPerCoordinate[coord] = fieldsByAlias.get(alias);
				}
			}
		}

		return selectionFieldPerCoordinate;
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	/**
	 * Translates the partitioning of the cube streamed view into the partitioning of the provider.
	 *
	 * @param sessionSelection the selection session
	 * @param partitioningManager used to create the translated {@link IPartitioning}
	 * @param factToProviderMapping the mapping of fact coordinates to provider coordinates
	 * @param isQueryPartitioned indicates if the provider has a partitioning description
	 * @return the partitioning to use
	 */
	protected IPartitioning createPartitioningFromSession(
			final IActivePivotSchemaSelectionSession sessionSelection,
			final IPartitioningManager partitioningManager,
			final TIntIntMap factToProviderMapping,
			boolean isQueryPartitioned) {

		// The native database partitioning is only used when no partitioning description is given
		final boolean useDatabaseNativePartitioning = !isQueryPartitioned;
		final IStreamedView factStreamView = sessionSelection.getCubeStreamedView();
		// With a partitioning description, the translation is told not to use the database's
		// native partitioning.
		return partitioningManager.createTranslatedPartitioning(
				factStreamView.getPartitioning(), factToProviderMapping, useDatabaseNativePartitioning);
	}

	/**
	 * Create an {@link AJustInTimeQuery} to retrieve the measures value and
	 * the existence of the given coordinates.
	 *
	 * @param retrieval         the retrieval description
	 * @param context           ActivePivot execution context
	 * @param trackerSupplier   a factory to create a {@link IRetrievalResultTracker}
	 * @param requestPartitioning the partitioning used to execute the query, may or may not be the same as {@link #partitioning}
	 * @return the built {@link AJustInTimeQuery}.
	 */
	public AJustInTimeQuery createQuery(
			final IScopedAggregatesRetrievalDescription retrieval,
			final IAggregateProviderExecutionContext context,
			final Supplier<IRetrievalResultTracker> trackerSupplier,
			final IPartitioning requestPartitioning) {
		checkDatabase();
		return this.queryBuilder.createQuery(retrieval, context, trackerSupplier, requestPartitioning);
	}

	private void checkDatabase() {
		if (this.underlyingView == null) {
			throw new IxdaRoRuntimeException("No database set for Just-In-Time aggregate provider.");
		}
	}

	@Override
	public JustInTimeAggregateProviderBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// Rebuilding runs the whole constructor again against the rewritten mapping and context,
		// which includes partitioning, selection fields and the query builder. The max partition
		// id is the only runtime state carried over.
		final JustInTimeAggregateProviderBase newBase =
				new JustInTimeAggregateProviderBase(
						new AggregateProviderCreationParts(
								this.coordinate,
								this.definition,
								context.getHierarchicalMapping(this.coordinate),
								this.mvHierarchies,
								this.definedMeasureNames,
								this.contributionFilter,
								context.getRewrittenBase((ActivePivotContext) this.context)),
						context.getAggregateProviderContext()
				);
		// The new base starts at -1, and updateMaxPartitionId only raises the value, so this
		// copies the old maximum across.
		newBase.updateMaxPartitionId(this.maxPartitionId.get());
		return newBase;
	}
	
	public JustInTimeAggregateProviderBase spawnForNewCubeStructure(final CubeStructureChange change) {
		// Same as rewriteBase, except every structural input comes from the change, including a
		// new selection session and partitioning manager.
		final JustInTimeAggregateProviderBase newBase =
				new JustInTimeAggregateProviderBase(
						new AggregateProviderCreationParts(
								this.coordinate,
								this.definition,
								change.getHierarchicalMapping(),
								change.getHierarchies(),
								this.definedMeasureNames,
								this.contributionFilter,
								change.getContext()),
						new AggregateProviderCreationContext(
								change.getSelectionSession(),
								change.getPartitioningManager()));
		newBase.updateMaxPartitionId(this.maxPartitionId.get());
		return newBase;
	}

	protected IAggregateProviderExecutionContext createExecutionContext(
			final long epoch,
			final IDatabaseVersion databaseVersion,
			final List<? extends IHierarchyVersion> hierarchies,
			final ICubeFilter filter) {
		// The sub-cube filter is compiled once here, at the given epoch, and kept in the execution
		// context for the query to use.
		return new ExecutionContext(databaseVersion, this.createFilterCondition(epoch, hierarchies, filter));
	}

	/**
	 * Get the selection session this base is attached to.
	 *
	 * @return the selection session
	 */
	public IActivePivotSchemaSelectionSession getSelectionSession() {
		return this.selectionSession;
	}

	void updateMaxPartitionId(int maxPartitionId) {
		// Taking the max keeps the value from ever decreasing. Concurrent updates of 3 and 5 leave
		// 5 whatever their order, and the starting -1 means no partition has been seen yet.
		this.maxPartitionId.accumulateAndGet(maxPartitionId, Math::max);
	}

	Collection<String> getMeasureNames() {
		return measureNames;
	}

	AtomicInteger getMaxPartitionId() {
		return maxPartitionId;
	}

	/**
	 * Just-In-Time specific {@link IAggregateProviderExecutionContext}.
	 */
	public static class ExecutionContext implements IAggregateProviderExecutionContext{

		/** Database version to execute the query in. */
		private final IDatabaseVersion databaseVersion;

		/** Conditions resulting from the sub-cube filters. */
		private final ICondition subCubeConditions;

		/**
		 * Constructor.
		 *
		 * @param databaseVersion   Database version to execute the query in.
		 * @param subCubeConditions Conditions resulting from the sub-cube filters.
		 */
		public ExecutionContext(
			final IDatabaseVersion databaseVersion,
			final ICondition subCubeConditions) {
			super();
			this.databaseVersion = databaseVersion;
			this.subCubeConditions = subCubeConditions;
		}

		/**
		 * Get {@link #databaseVersion}.
		 *
		 * @return {@link #databaseVersion}.
		 */
		public IDatabaseVersion getDatabaseVersion() {
			return this.databaseVersion;
		}

		/**
		 * Get {@link #subCubeConditions}.
		 *
		 * @return {@link #subCubeConditions}.
		 */
		public ICondition getSubCubeConditions() {
			return this.subCubeConditions;
		}

		@Override
		public void asyncExec() {
			// DO NOTHING.
		}
	}
}
