package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderBase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.logging.MessagesCore;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.Types;
import com.selsaren.store.selection.ISelection;
import com.selsaren.util.InterruptedTaskException;
import com.selsaren.util.impl.EnvTest;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumnSet;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughQueryContext;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughQueryContext;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.ILocationInterpreter;
import com.syvirel.biz.pivot.query.impl.DefaultLocationInterpreter;
import com.syvirel.biz.pivot.query.impl.DrillthroughPartitionAcceptor;
import com.syvirel.biz.pivot.query.impl.QueryCache;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.ToStringFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation of a drill-through query execution service.
 */
public class DrillthroughExecutor extends ADrillthroughExecutor<DrillthroughSession> {

	/** Plugin key */
	private static final String PLUGIN_KEY = "BASE";

	private static final Logger LOGGER = MessagesCore.getLogger(DrillthroughExecutor.class);

	/**
	 * Captures the text inside the last bracketed segment at the end of a formatter key. For
	 * example, "[Measures].[pnl.SUM]" yields "pnl.SUM".
	 */
	private static final Pattern pattern = Pattern.compile("\\[([^\\[]+)\\]$");

	/** Separator of field path */
	public static final String SEP = ".";

	private final ILocationInterpreter locationInterpreter;

	/**
	 * Constructor
	 */
	public DrillthroughExecutor(final DrillthroughSession context, final Properties developmentTimeProperties) {
		super(context);

		this.locationInterpreter = createLocationInterpreter(developmentTimeProperties);
	}

	/**
	 * Create the drillthrough location interpreter.
	 */
	protected ILocationInterpreter createLocationInterpreter(final Properties developmentTimeProperties) {
		// Get the store and table on which to perform the DrillThrough, it could be a selection of columns (schema projection) or an IStore/ITable pair
		final ISelection factSelection;
		// A missing schema selection session is accepted only under tests, and the interpreter
		// then gets a null selection.
		if (context.getSchemaSelectionSession() == null) {
			EnvTest.ensureCalledWithinTests();
			factSelection = null;
		} else {
			factSelection = context.getCubeSelection();
		}

		return new DefaultLocationInterpreter(factSelection, developmentTimeProperties);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * Compute headers information.
	 *
	 * @param locations to request
	 * @param measures to request
	 * @return List of Structure corresponding to each result field and their dependencies.
	 */
	private IPair<List<IDrillthroughHeader>, List<String>> doExecuteHeaders(final Collection<ILocation> locations,
			final Collection<String> measures,
			final boolean isDrillthroughContinuousQuery) {
		// The aliases of the cube selection are both the field column names and the names used to
		// test whether a dependency is a native field.
		final Collection<String> schemaFieldNames = context.getCubeSelection().getFields().stream().map(AliasedField::getAlias).collect(Collectors.toUnmodifiableList());

		// Create columns based on field
		final List<IDrillthroughColumn> columns = createFieldColumns(schemaFieldNames);

		// Create calculated columns based on configuration
		final IActivePivot pivot = context.getActivePivotVersion();
		// With no drillthrough properties there are no calculated columns, nothing is hidden, and
		// headers sort naturally.
		final IDrillthroughProperties drillthroughProperties = pivot.getContext().get(IDrillthroughProperties.class);
		final List<ICalculatedDrillthroughColumn> calculatedColumns = createCalculatedColumns(drillthroughProperties, createQueryContext(locations, measures));

		columns.addAll(calculatedColumns);

		// Get the comparator of the columns and the list of the hidden columns
		final IComparator<String> comparator = drillthroughProperties != null ? drillthroughProperties.getHeadersComparator() : null;
		// With a null comparator the headers sort in natural String order. A later put with the
		// same name replaces the earlier column, so a calculated column shadows a field column of
		// the same name.
		final TreeMap<String, IDrillthroughColumn> allColumnsMap = new TreeMap<>(comparator);

		List<String> hiddenColumns = Collections.emptyList();
		if (drillthroughProperties != null && drillthroughProperties.getHiddenColumns() != null) {
			hiddenColumns = drillthroughProperties.getHiddenColumns();
		}

		// Compute the headers and collect their underlying fields
		// Which are then used to a compute a list of columns given to the sender, and used to map fields to their respective column
		final Set<String> fieldDependencies = new LinkedHashSet<>();
		for (final IDrillthroughColumn column : columns) {
			allColumnsMap.put(column.getColumnName(), column);
			// We only want the fields of the visible columns
			if (!isDrillthroughContinuousQuery && !isVisible(hiddenColumns, column.getColumnName())) {
				continue;
			}
			if (column.getUnderlyingFields() == null) {
				continue;
			}

			fieldDependencies.addAll(column.getUnderlyingFields());
		}

		final Map<String, IDrillthroughColumn> dependencyMap = computeHeadersDependencies(schemaFieldNames, allColumnsMap,
				fieldDependencies);

		// Compute the calculated columns (if any) if they need other header values to be computed
		if (!calculatedColumns.isEmpty()) {
			// All calculated columns share this one read-only view, which maps each dependency
			// name to its column.
			final Map<String, IDrillthroughColumn> snapshotHeadersMap = Collections.unmodifiableMap(dependencyMap);

			for (final ICalculatedDrillthroughColumn calculatedColumn : calculatedColumns) {
				calculatedColumn.setComputeHelper(snapshotHeadersMap);
			}
		}

		final List<IDrillthroughHeader> results = buildDrillthroughHeader(allColumnsMap, hiddenColumns);

		// Returns the headers in comparator order, together with the fields to fetch in the order
		// they were collected.
		return new Pair<>(results, new ArrayList<>(fieldDependencies));
	}

	private List<IDrillthroughColumn> createFieldColumns(final Collection<String> schemaFieldNames) {
		final List<IDrillthroughColumn> columns = new ArrayList<>();
		for (final String name : schemaFieldNames) {
			// use the underlying field name as the column name
			columns.add(new DrillthroughColumn(name, -1));
		}

		return columns;
	}

	private List<ICalculatedDrillthroughColumn> createCalculatedColumns(
			final IDrillthroughProperties drillthroughProperties,
			final IDrillthroughQueryContext queryContext) {
		final List<ICalculatedDrillthroughColumn> calculatedColumns = new ArrayList<>();
		if (drillthroughProperties == null) {
			return calculatedColumns;
		}

		// Retrieve any calculated columns specified in the configuration
		final List<ICalculatedDrillthroughColumnDescription> calculatedColumnDescriptions =
				drillthroughProperties.getCalculatedColumns() != null
				? new ArrayList<>(drillthroughProperties.getCalculatedColumns())
				: new ArrayList<>();

		// Also generate calculated columns from the calculated column descriptions retrieved
		// from the configuration, and then aggregate into one list of all the descriptions, hence
		// allowing column generation in one go
		final List<ICalculatedDrillthroughColumnDescription> additionalDescriptions = generateCalculatedColumns(queryContext,
				drillthroughProperties.getCalculatedColumnSets());

		// Configured columns come first and generated ones after them. Both are built through the
		// same plugin lookup.
		if (!additionalDescriptions.isEmpty()) {
			calculatedColumnDescriptions.addAll(additionalDescriptions);
		}

		// Generate all the columns
		if (!calculatedColumnDescriptions.isEmpty()) {
			final IExtendedPlugin<ICalculatedDrillthroughColumn> plugin = Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class);

			// The plugin is required only when there is at least one description to build.
			if (plugin == null) {
				throw new IxdaRoRuntimeException("Impossible to create calculated drillthrough columns because the plugin {0} is not defined.",
						ICalculatedDrillthroughColumn.class);
			}

			for (final ICalculatedDrillthroughColumnDescription columnDescription : calculatedColumnDescriptions) {
				// Null descriptions are skipped rather than rejected.
				if (columnDescription != null) {
					@SuppressWarnings("unchecked")
					final IFactoryValue<ICalculatedDrillthroughColumn> factoryValue = plugin.valueOf(columnDescription.getPluginKey());

					if (factoryValue == null) {
						throw new IxdaRoRuntimeException("Impossible to create a calculated drillthrough column because the plugin value {0} is not defined.",
								columnDescription.getPluginKey());
					}

					final ICalculatedDrillthroughColumn column = factoryValue.create(columnDescription.getName(),
							columnDescription.getUnderlyingFields(),
							columnDescription.getProperties());

					calculatedColumns.add(column);
				}
			}
		}

		return calculatedColumns;
	}

	private List<ICalculatedDrillthroughColumnDescription> generateCalculatedColumns(
			final IDrillthroughQueryContext queryContext,
			final List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSetDescriptions) {
		final List<ICalculatedDrillthroughColumnDescription> calculatedColumns = new ArrayList<>();
		if (calculatedColumnSetDescriptions != null && !calculatedColumnSetDescriptions.isEmpty()) {
			/// Get the plugin that creates calculated columns
			final IExtendedPlugin<ICalculatedDrillthroughColumnSet> calculatedColumnSetPlugin = Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class);
			if (calculatedColumnSetPlugin == null) {
				throw new IxdaRoRuntimeException("Impossible to create calculated drillthrough column set because the plugin {0} is not defined.");
			}

			for (final ICalculatedDrillthroughColumnSetDescription calculatedColumnSetDescription : calculatedColumnSetDescriptions) {
				if (calculatedColumnSetDescription != null) {
					@SuppressWarnings("unchecked")
					final IFactoryValue<ICalculatedDrillthroughColumnSet> factoryValue = calculatedColumnSetPlugin
					.valueOf(calculatedColumnSetDescription.getPluginKey());

					if (factoryValue == null) {
						throw new IxdaRoRuntimeException("Impossible to create a calculated drillthrough column set because the plugin value {0} is not defined.");
					}

					final ICalculatedDrillthroughColumnSet calculatedColumnSet = factoryValue.create(calculatedColumnSetDescription.getProperties());

					// Generate calculated column descriptions based on the description of the calculated column set
					LOGGER.finest(calculatedColumnSet.toString() + " starts generating " + ICalculatedDrillthroughColumn.class);

					final Collection<ICalculatedDrillthroughColumnDescription> newPostProcessedDescriptions = calculatedColumnSet.generate(queryContext);
					LOGGER.finest((newPostProcessedDescriptions != null ? newPostProcessedDescriptions.size() : 0)
							+ " " + ICalculatedDrillthroughColumn.class + " generated by " + calculatedColumnSet.toString());

					// A null result from generate counts as no descriptions.
					if (newPostProcessedDescriptions != null) {
						for (final ICalculatedDrillthroughColumnDescription desc : newPostProcessedDescriptions) {
							calculatedColumns.add(desc);
						}
					}
				}
			}
		}

		return calculatedColumns;
	}

	private IDrillthroughQueryContext createQueryContext(final Collection<ILocation> locations,
			final Collection<String> measures) {
		final IActivePivot pivot = context.getActivePivotVersion();

		final Map<String, Map<String, List<ILevelInfo>>> doubleMap = new HashMap<>();
		for (final IHierarchy hierarchy : pivot.getHierarchies()) {
			HierarchiesUtil.addToMap(doubleMap,
					hierarchy.getHierarchyInfo().getDimensionInfo().getName(),
					hierarchy.getHierarchyInfo().getName(),
					HierarchiesUtil.getLevelInfo(hierarchy));
		}

		return new DrillthroughQueryContext(
				pivot.getId(),
				doubleMap,
				locations,
				pivot.getContext(),
				measures);
	}

	private static boolean isVisible(final List<String> hiddenColumns, final String headerName) {
		return !hiddenColumns.contains(headerName);
	}

	/**
	 * Compute headers dependencies, ie create IDrillthroughColumn for each underlying fields associated to a calculated column.
	 *
	 * @param schemaFieldNames List of fields in the database
	 * @param allColumnsMap Map containing all the headers computed so far
	 * @param fieldDependencies List of fields to retrieve
	 */
	private Map<String, IDrillthroughColumn> computeHeadersDependencies(final Collection<String> schemaFieldNames,
			final TreeMap<String, IDrillthroughColumn> allColumnsMap,
			final Set<String> fieldDependencies) {
		final Map<String, IDrillthroughColumn> dependencyMap = new HashMap<>();
		final List<String> unexistingFields = new ArrayList<>();

		// Compute header for fields and initialize dependencyMap
		int index = 0;
		// Only native fields get an index, counted in the order they are first met. Names that are
		// not schema fields are set aside as possible calculated columns.
		for (final String fieldDependency : fieldDependencies) {
			if (schemaFieldNames.contains(fieldDependency)) {
				final IDrillthroughColumn drillthroughColumn = new DrillthroughColumn(fieldDependency, index++);
				// Replaces the -1 placeholder column made by createFieldColumns with the indexed
				// one.
				allColumnsMap.put(fieldDependency, drillthroughColumn);
				dependencyMap.put(fieldDependency, drillthroughColumn);
			} else {
				unexistingFields.add(fieldDependency);
			}
		}

		// Compute header for post-processed properties and properties with underlying post-processed properties
		for (final String unexistingField : unexistingFields) {
			if (allColumnsMap.containsKey(unexistingField)) {
				// unexistingField is a post-processed property
				dependencyMap.put(unexistingField, allColumnsMap.get(unexistingField));

				// Manage fields underlying this post-processed property
				final Set<String> localFieldDependencies = computePropertyFieldDependencies(allColumnsMap.get(unexistingField), schemaFieldNames, allColumnsMap);
				fieldDependencies.addAll(localFieldDependencies);

				for (final String localFieldDependency : localFieldDependencies) {
					if (schemaFieldNames.contains(localFieldDependency)) {
						// A field shared by several properties keeps the single column and index
						// it was first given.
						if (dependencyMap.containsKey(localFieldDependency)) {
							// the underlying field is already initialized (and so already underlies another property)
							dependencyMap.put(localFieldDependency, dependencyMap.get(localFieldDependency));
						} else {
							dependencyMap.put(localFieldDependency, new DrillthroughColumn(localFieldDependency, index++));
						}
					} else if (allColumnsMap.containsKey(localFieldDependency)) {
						// the underlying field is itself a post-processed property
						dependencyMap.put(localFieldDependency, allColumnsMap.get(localFieldDependency));
					} else {
						LOGGER.finest("No " + IDrillthroughColumn.class + " was found for the field " + localFieldDependency);
					}
				}
			}
		}

		// Remove properties fields because there are no fields to return but only post-processed
		fieldDependencies.removeAll(unexistingFields);

		return dependencyMap;
	}

	/**
	 * Returns the native and calculated names reachable through underlying fields, following
	 * calculated ones recursively. For example, A on B and B on field f gives {B, f}. Unknown
	 * names are ignored, and no underlying fields gives an empty set.
	 */
	private Set<String> computePropertyFieldDependencies(
			final IDrillthroughColumn drillthroughColumn,
			final Collection<String> nativeFields,
			final Map<String,IDrillthroughColumn> map) {
		final Collection<String> underlyingFields = drillthroughColumn.getUnderlyingFields();
		if (underlyingFields != null && !underlyingFields.isEmpty()) {
			final Set<String> fields = new HashSet<>();

			for (final String underlyingField : underlyingFields) {
				if (nativeFields.contains(underlyingField)) {
					// underlying field is a native field of the database
					fields.add(underlyingField);
				} else if (map.containsKey(underlyingField)) {
					// underlying field is a post-processed property
					fields.add(underlyingField);

					// Manage the fields underlying the calculated property
					fields.addAll(computePropertyFieldDependencies(map.get(underlyingField), nativeFields, map));
				}
			}

			return fields;
		} else {
			return Collections.emptySet();
		}
	}

	private List<IDrillthroughHeader> buildDrillthroughHeader(final TreeMap<String, IDrillthroughColumn> allColumnsMap, final List<String> hiddenColumns) {
		final IActivePivotSchemaSelectionSession databaseSession = context.getSchemaSelectionSession();

		final List<IDrillthroughHeader> results = new ArrayList<>();
		final NameSuffixer nameSuffixer = new NameSuffixer();

		final var selectionFieldNames = context.getCubeSelection().getFields().stream().map(AliasedField::getAlias).collect(Collectors.toUnmodifiableSet());
		for (final IDrillthroughColumn column : allColumnsMap.values()) {
			// Calculated names are shortened before suffixing, so two calculated columns on the
			// same level appear as "Desk" and "Desk_2".
			final String simplifiedName = column.getInfo() == IDrillthroughColumn.INFO.CALCULATED? extractInternalPostProcessedPropertyName(column.getColumnName()) : column.getColumnName();
			final String name = nameSuffixer.suffix(simplifiedName);

			final String typeString;
			// Only names that are selection fields get their stored data class. Anything else is
			// typed as a generic object.
			if (selectionFieldNames.contains(name)) {
				final var fieldFromSelection = databaseSession.findFieldByAlias(simplifiedName);
				final Class<?> dataClass = fieldFromSelection.getType().getDataClass();
				typeString = dataClass.getSimpleName();
			} else {
				typeString = Types.getTypeString(Types.TYPE_OBJECT);
			}

			final ICubeFormatter formatter = getCubeFormatter();
			final String caption = formatter.getDrillthoughCaption(simplifiedName);
			results.add(new DrillthroughHeader(name, caption, isVisible(hiddenColumns, column.getColumnName()), typeString, column));
		}

		return results;
	}

	private ICubeFormatter getCubeFormatter() {
		final IActivePivotVersion pivot = context.getActivePivotVersion();
		return MdxContextUtil.createCubeFormatter(pivot, pivot.getContext().get(IMdxContext.class));
	}

	@Override
	public List<IDrillthroughHeader> executeHeaders(final Collection<ILocation> locations,
			final Collection<String> measures,
			final boolean isDrillthroughContinuousQuery) {
		return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery).getLeft();
	}

	@Override
	public List<Object[]> execute(
			final List<IDrillthroughHeader> headers,
			final IDrillthroughQuery drillthroughQuery) {
		// Check argument
		final int hierCount = context.getActivePivotVersion().getHierarchies().size() - 1;
		for (final ILocation location : drillthroughQuery.getLocations()) {
			final int locationHierCount = location.getHierarchyCount();
			if (locationHierCount != hierCount) {
				throw new BadArgumentException(
						"Expected location to have " + hierCount + " hierarchies, but only found "
								+ locationHierCount + " hierarchies.");
			}
		}

		// Null or empty headers return no rows without running a query.
		if (headers != null && !headers.isEmpty()) {
			// Keyed by column index, so the required fields come out in index order and not in
			// header order.
			final Map<Integer, String> indexer = new TreeMap<>();

			for (final IDrillthroughHeader header : headers) {
				if(header == null) {
					continue;
				}

				final IDrillthroughColumn dc = header.getColumn();

				// FIELD columns give their own index. Other non-calculated columns add no field.
				if(dc.getInfo() != IDrillthroughColumn.INFO.CALCULATED) {
					if(dc.getInfo() == IDrillthroughColumn.INFO.FIELD) {
						indexer.put(((DrillthroughColumn) dc).getIndex(), dc.getColumnName());
					}
					continue;
				}

				final Map<String, IDrillthroughColumn> attributeAccessors = ((ICalculatedDrillthroughColumn) dc).getComputeHelper();
				if (attributeAccessors == null || attributeAccessors.isEmpty()) {
					LOGGER.finest(dc.getColumnName() + " is a " + ICalculatedDrillthroughColumn.class
							+ " but does not have any attributeAccessors. Make sure it is wanted.");
					break;
				}

				for (final IDrillthroughColumn col : attributeAccessors.values()) {
					if (col.getInfo() == IDrillthroughColumn.INFO.FIELD) {
						indexer.put(((DrillthroughColumn) col).getIndex(), col.getColumnName());
					}
				}

				// If one of the header is a Calculated column, we need to build underlyingFields
				break;
			}

			// Get only necessary fields to execute drillthrough query
			final Set<String> requiredFields = new LinkedHashSet<>(indexer.values());

			return execute(headers, requiredFields, drillthroughQuery);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<Object[]> execute(
			final IDrillthroughQuery drillthroughQuery) {
		// Passing true collects the fields behind hidden columns too. Only the visible headers are
		// then used to build rows.
		final IPair<List<IDrillthroughHeader>, List<String>> result = doExecuteHeaders(
				drillthroughQuery.getLocations(),
				drillthroughQuery.getMeasures(),
				true);
		final List<IDrillthroughHeader> headers = result.getLeft();
		final List<String> fieldDependencies = result.getRight();

		final List<IDrillthroughHeader> visibleHeaders = visibleHeaders(headers);
		if (visibleHeaders.isEmpty()) {
			return Collections.emptyList();
		}

		return execute(visibleHeaders, fieldDependencies, drillthroughQuery);
	}


	private List<Object[]> execute(
			final Collection<IDrillthroughHeader> headers,
			final Collection<String> requiredFields,
			final IDrillthroughQuery drillthroughQuery) {
		// Without locations the result is empty and no store query is sent.
		if (drillthroughQuery.getLocations().isEmpty()) {
			return Collections.emptyList();
		}

		// Check drill through limit behavior
		final IDrillthroughProperties dtProps = context.getActivePivotVersion().getContext().get(IDrillthroughProperties.class);

		boolean checkMaxRows = false;

		// Get how many rows to load from the request
		int maxRows = drillthroughQuery.getMaxResults();

		// Get how many rows to load from the context
		final int globalMaxRows = DrillthroughProperties.getMaxRowsWithDefault(dtProps);

		// Only send the maximum size if given by the context or if the requested size is bigger
		if (globalMaxRows != -1 && (maxRows == -1 || maxRows > globalMaxRows)) {
			if (globalMaxRows != Integer.MAX_VALUE) {
				// Get one extra row in order to detect if the max size has been reached
				maxRows = globalMaxRows + 1;
				checkMaxRows = true;
			} else {
				// Integer.MAX_VALUE is kept as it is, because adding one would overflow to a
				// negative limit.
				maxRows = globalMaxRows;
			}
		}

		final IFormatter[] formatters;
		if (drillthroughQuery.getIsFormatted()) {
			formatters = getFormatters(getCubeFormatter(), headers);
		} else {
			formatters = null;
		}

		final IDatabaseVersion databaseVersion = QueryCache.retrieveDatabaseVersion(context.getActivePivotVersion());

		// The store limit counts the rows the acceptor skips before firstResult. For example,
		// firstResult 20 and maxRows 101 ask for 121 rows. With no limit anywhere, -1 passes
		// through, whatever firstResult, and is turned into 0, meaning unlimited.
		final ListQuery query = createConditionQuery(databaseVersion.getQueryManager(), drillthroughQuery,
				maxRows == -1 ? -1 : maxRows + drillthroughQuery.getFirstResult(), requiredFields);
		final var acceptor = createAcceptor(headers, formatters, drillthroughQuery.getFirstResult(), maxRows, checkMaxRows, DrillthroughProperties.getBehaviorWithDefault(dtProps));

		final var completion = databaseVersion.getQueryRunner().listQuery(query).withAcceptor(acceptor).run();
		// Build the contextValues based query timeout if necessary
		final IQueriesTimeLimit timeout = IQueriesTimeLimit.getFromContext(context.getActivePivotVersion().getContext());
		// Only a positive time limit bounds the wait, and a timeout surfaces as
		// InterruptedTaskException. Otherwise the wait has no bound.
		if (null != timeout && timeout.getTimeLimitInSeconds() > 0) {
				try {
					completion.awaitCompletion(timeout.getTimeLimitInSeconds(), TimeUnit.SECONDS);
				} catch (TimeoutException ex) {
					throw new InterruptedTaskException(ex);
				}
		} else {
			completion.awaitCompletion();
		}

		// Get all the drillthrough rows
		return acceptor.getDrillthroughRows();
	}

	private ListQuery createConditionQuery(
			final IQueryManager queryManager,
			final IDrillthroughQuery drillthroughQuery,
			final int maxRows,
			final Collection<String> requiredFields) {
		final ISelection underlyingView = context.getCubeSelection();
		final String baseStore = underlyingView.getBaseStore();

		// Create the local condition
		final ICondition globalCondition = buildCondition(drillthroughQuery);

		// Check if the limit is set
		final int realMaxRows = maxRows != -1 ? maxRows : 0; // send 0 if -1 to not to limit the size

		// take fields from the database or columns depending on requiredFields
		final List<AliasedField> fieldExpression;
		// No required fields means every field of the cube selection is fetched.
		if((requiredFields != null) && !requiredFields.isEmpty()) {
			fieldExpression = getAliasedFields(requiredFields);
		} else {
			fieldExpression = underlyingView.getFields();
		}

		return queryManager.listQuery()
				.forTable(baseStore)
				.withCondition(globalCondition)
				.withAliasedFields(fieldExpression)
				.withResultsLimit(realMaxRows)
				.withQueryTags(Map.of("category", "drillthrough", "pivot_name", context.getActivePivotVersion().getId()))
				.toQuery();
	}

	/**
	 * Creates the consumer of the Drillthrough listQuery.
	 *
	 * @param headers Headers of the query
	 * @param formatters Formatters of the headers
	 * @param firstRow first row index (included) in the results to return
	 * @param maxRows Maximum number of rows to return
	 * @param checkMaxRows {@code true} if we want to check maxRows
	 * @param dtBehavior behavior of the acceptor once a resource limit is reached
	 * @return the Drillthrough listQuery acceptor
	 */
	protected DrillthroughPartitionAcceptor createAcceptor(
			final Collection<IDrillthroughHeader> headers,
			final IFormatter[] formatters,
			final int firstRow,
			final int maxRows,
			final boolean checkMaxRows,
			final IDrillthroughProperties.DrillthroughBehavior dtBehavior) {
		return new DrillthroughPartitionAcceptor(headers, formatters, firstRow, maxRows, checkMaxRows, dtBehavior);
	}

	/**
	 * Build a local condition that englobe all {@link ILocation#getCoordinates()}. If measures have been specified they will also be translated
	 * into a condition.
	 *
	 * @param drillthroughQuery The query we are converting into a local condition
	 * @return A Condition
	 */
	public ICondition buildCondition(final IDrillthroughQuery drillthroughQuery) {

		final Collection<ILocation> locations = drillthroughQuery.getLocations();

		if (locations != null && !locations.isEmpty()) {
			final IActivePivotVersion pivotVersion = context.getActivePivotVersion();
			final List<? extends IContextValue> ctxValues = drillthroughQuery.getContextValues();
			// Query context values are merged into the pivot context only while the condition is
			// built. The finally block restores the snapshot even when building throws.
			final IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivotVersion.getContext());

			try {
				if (ctxValues != null) {
					pivotVersion.getContext()
							.setAll(ContextUtils.intersectContextValues(oldContextSnapshot, new ContextSnapshot(ctxValues)));
				}

				final ICondition locationsCondition = locationInterpreter.buildCondition(pivotVersion, locations, drillthroughQuery.getMeasures());

				final ICondition filterCondition = securityAndFiltersCondition(
					pivotVersion.getEpochId(),
					pivotVersion.getHierarchies(),
					pivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
					pivotVersion.getContext(),
					context.getCubeSelection());

				final ICondition pivotCondition = context.getSchemaSelectionSession().getCondition();

				// summing up every condition
				final List<ICondition> allConditions = Stream.of(filterCondition, locationsCondition, pivotCondition)
						.filter(Objects::nonNull)
						.collect(Collectors.toUnmodifiableList());

				if (allConditions.isEmpty()) {
					// Reached only when filters, locations and the pivot add no condition, so
					// every row matches.
					return BaseConditions.TRUE;
				} else if (allConditions.size() == 1) {
					return allConditions.get(0);
				} else {
					return BaseConditions.and(allConditions);
				}
			} finally {
				// The context was changed only when ctxValues was non-null, so only then is it
				// restored.
				if (ctxValues != null) {
					pivotVersion.getContext().restore(oldContextSnapshot);
				}
			}
		} else {
			// No location selects nothing, so the condition matches no row.
			return BaseConditions.FALSE;
		}
	}

	private static ICondition securityAndFiltersCondition(
		long epoch,
		List<? extends IHierarchy> hierarchies,
		IHierarchicalMapping hierarchicalMapping,
		IContext context,
		ISelection fieldInfos) {
		final AliasedField[] selectionFieldPerCoordinate = JustInTimeAggregateProviderBase.buildSelectionFieldPerCoordinate(fieldInfos, hierarchicalMapping);

		return JustInTimeAggregateProviderBase.createFilterCondition(
				CubeFilter.getFromContext(context),
				context,
				epoch,
				hierarchies,
				hierarchicalMapping,
				selectionFieldPerCoordinate);
	}

	private List<AliasedField> getAliasedFields(Collection<String> fieldNames) {
		final var factSelection = context.getCubeSelection();
		return fieldNames.stream()
				.map(factSelection::findFieldByAlias)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Get the exposed headers with the header marked as visible.
	 *
	 * @param allHeaders All headers to filter
	 * @return The headers marked as visible.
	 */
	public static List<IDrillthroughHeader> visibleHeaders(final List<IDrillthroughHeader> allHeaders) {
		final List<IDrillthroughHeader> visibleHeaders = new ArrayList<>();
		for (final IDrillthroughHeader header : allHeaders) {
			if (header == null) {
				// Null entries are kept so the positions still line up with the formatters, which
				// also keep a slot for null headers.
				visibleHeaders.add(null);
			} else if (header.isVisible()) {
				visibleHeaders.add(header);
			}
		}
		return visibleHeaders;
	}

	/**
	 * return the Default Drillthrough formatter.
	 *
	 * @return Default Drillthrough formatter
	 */
	public static IFormatter getDefaultFormatter() {

		final IExtendedPlugin<IFormatter> extendPlugin = Registry.getExtendedPlugin(IFormatter.class);
		if (extendPlugin != null) {
			@SuppressWarnings("unchecked")
			final IFactory<IFormatter> factory = (IFactory<IFormatter>) extendPlugin.valueOf("TO_STRING");
			if (factory != null) {
				return factory.create();
			}
		}
		// Used when no IFormatter plugin or no TO_STRING value is registered.
		return ToStringFormatter.INSTANCE;
	}

	/**
	 * Extract the ordered table of cube formatters from the mapping table, from the cube formatter of the active pivot
	 *
	 * @param cubeFormatter the cube formatter of the active pivot
	 * @param headers the ordered table of headers of the DrillThrough query
	 * @return ordered table of cube formatters
	 */
	public static IFormatter[] getFormatters(final ICubeFormatter cubeFormatter, final Collection<IDrillthroughHeader> headers) {
		final List<String> headerNames = new ArrayList<>(headers.size());
		for (final IDrillthroughHeader h : headers) {
			if (null != h) {
				headerNames.add(h.getName());
			} else {
				headerNames.add(null);
			}
		}
		return getFormatters(headerNames, cubeFormatter);
	}

	/**
	 * @return an array of formatters
	 */
	private static IFormatter[] getFormatters(final List<String> headers, final ICubeFormatter cubeFormatter) {
		final IFormatter[] formatters = new IFormatter[headers.size()];
		// Headers with no matching formatter, including null headers, fall back to
		// ToStringFormatter.
		Arrays.fill(formatters, ToStringFormatter.INSTANCE);
		final Map<String, IFormatter> formattersMap = getFormatters(cubeFormatter); // mapName to formatter map
		for (int i = 0; i < formatters.length; i++) {
			final IFormatter f = formattersMap.get(headers.get(i));
			if (null != f) {
				formatters[i] = f;
			}
		}
		return formatters;
	}

	/**
	 * Create the map <Field Names, IFormatter>
	 *
	 * @param cubeFormatter the cube formatter of the Active Pivot used
	 * @return a map of formatters
	 */
	public static Map<String, IFormatter> getFormatters(final ICubeFormatter cubeFormatter) {
		// First extract the formatters stored in the cubeFormat fields
		final Map<String, IFormatter> map = cubeFormatter.getFormatters();

		final Map<String, IFormatter> formatters;
		if (map != null) {
			formatters = new HashMap<>();

			for (final Map.Entry<String, IFormatter> entry : map.entrySet()) {
				// Get the field name of the header
				final Matcher matcher = pattern.matcher(entry.getKey());
				if (matcher.find()) {
					final String group = matcher.group(1);
					// For example, "pnl.SUM" becomes "pnl", and "pnl" is kept whole. Keys that do
					// not end with a bracketed segment get no entry.
					final int index = group.lastIndexOf(SEP); // removes the last segment from the queried name
					final String header = (index!=-1)? group.substring(0,index): group;
					formatters.put(header, entry.getValue());
				}
			}
		} else {
			formatters = Collections.emptyMap();
		}
		return formatters;
	}

	/**
	 * Cuts the name at the first ".<pluginKey>" among the listed keys, tried in list order. For
	 * example, "Desk.CaptionDrillthroughColumn" gives "Desk". A name that contains a key without
	 * the preceding dot is returned unchanged.
	 */
	private static String extractInternalPostProcessedPropertyName(final String internalName) {
		final List<String> availablePluginKey = Arrays.asList(
				"CaptionDrillthroughColumn",
				"NameDrillthroughColumn",
				"MemberValueDrillthroughColumn");

		String pluginKey = null;
		for (final String p: availablePluginKey) {
			if (internalName.contains(p)) {
				pluginKey = p;
				break;
			}
		}
		if (pluginKey != null) {
			final int ind = internalName.indexOf("." + pluginKey);
			if (ind >= 0) {
				return internalName.substring(0, ind);
			}
		}

		return internalName;
	}

	/**
	 * Ensures unique names for the given collection of names
	 */
	public static class NameSuffixer {
		private final Map<String, Integer> counts = new HashMap<>();

		public String suffix(final String name) {
			// The first use of a name returns it unchanged, the second returns "name_2", the third
			// "name_3", and so on. Counts are per instance, so one suffixer must serve a whole
			// header list.
			final Integer count = counts.compute(name, (k, v) -> v == null ? 1 : v + 1);

			if (count == 1) {
				return name;
			} else {
				return name + "_" + count;
			}
		}
	}

	/**
	 * @return the locationInterpreter
	 */
	ILocationInterpreter getLocationInterpreter() {
		return this.locationInterpreter;
	}

}
