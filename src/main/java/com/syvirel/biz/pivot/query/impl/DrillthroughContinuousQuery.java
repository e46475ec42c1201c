package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.TypeValues;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.PlainRecordReaderFromDictionarized;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * Default subscription to a data cube agent for drillthrough continuous queries.
 *
 */
public class DrillthroughContinuousQuery
		extends AActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate>
		implements IDrillthroughContinuousQuery {

	/** class logger */
	private final static Logger LOGGER = MessagesQueries.getLogger(DrillthroughContinuousQuery.class);

	/** Property to check for the number of rows fetched when posting updates. */
	public static final String DRILLTHROUGH_MAX_ROWS_FOR_UPDATES = "DrillthroughMaxRowsForUpdates";

	/** Default value of {@link #DRILLTHROUGH_MAX_ROWS_FOR_UPDATES} */
	public static final String DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES = "false";

	/** Flag used to apply the number of rows limit. */
	protected boolean checkMaxRows = false;

	/** The effective the number of rows limit */
	protected int maxRows = -1;

	/** If we check the number of rows while posting updates. */
	protected boolean maxRowsForUpdates = Boolean.valueOf(DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES);

	/** The headers used in this drill-through. */
	protected List<IDrillthroughHeader> headers;

	/** The formatters used to format the drillthrough rows. */
	protected IFormatter[] formatters;

	/** The added tuples from records addition. Key is partition id. */
	protected Map<Integer, List<IDrillthroughRow>> added = new TreeMap<>();

	/** The removed tuples. Key is partition id. */
	protected Map<Integer, List<IDrillthroughRow>> removed = new TreeMap<>();

	/** The updated tuples: left holds the old rows, right holds the new rows, both keyed by partition id. */
	protected IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> updated
		= createUpdatedRows();

	/** The condition used to filter drillthrough rows. */
	protected final ICondition condition;

	/**
	 * Object used to deserialize datastore field values.
	 * <p>
	 * It is set only when the pivot is not distributed.
	 */
	protected IDictionaryProvider datastoreFieldDictionaries;

	/** The branch on which this query runs. */
	protected final String branch;

	/**
	 * Default constructor.
	 *
	 * @param name The name of the query
	 * @param query The query being executed
	 * @param pivot The source pivot
	 * @param selectionSession The session of the selection
	 * @throws IxdaRoException Thrown if something goes wrong
	 */
	public DrillthroughContinuousQuery(
			String name,
			IQuery<List<IDrillthroughRow>> query,
			final IMultiVersionActivePivot pivot,
			final IActivePivotSchemaSelectionSession selectionSession) throws IxdaRoException {
		super(name, query, pivot);

		// getQuery() casts to IDrillthroughQuery, so any other query type is rejected here rather
		// than failing later with a ClassCastException.
		if (!(query instanceof IDrillthroughQuery)) {
			throw new IxdaRoRuntimeException(
					"Unexpected drill-through query "
							+ query
							+ ". The drill-through query must implement "
							+ IDrillthroughQuery.class.getSimpleName());
		}
		// A distributed pivot gets no condition, always uses the master branch and leaves
		// datastoreFieldDictionaries null.
		if (pivot.isDistributed()) {
			this.condition = null;
			this.branch = IEpoch.MASTER_BRANCH_NAME;
		} else {
			// Dictionaries of the cube selection fields, used to read the raw values of the records
			final List<AliasedField> fields = selectionSession.getCubeSelection().getFields();
			// One slot per cube selection field, in selection order. A field with no dictionary
			// gets a null slot.
			IDictionary<?>[] datastoreFieldDictionaries = new IDictionary<?>[fields.size()];
			int fieldIdx = 0;
			for (AliasedField field : fields) {
				datastoreFieldDictionaries[fieldIdx++] = selectionSession
						.getCubeStreamedView()
						.getQueryResultFormat()
						.getDictionary(field.getAlias())
						.orElse(null);
			}
			// The provider maps a field position to its dictionary slot, so the record format read
			// later must follow the same field order.
			this.datastoreFieldDictionaries = i -> datastoreFieldDictionaries[i];

			// These casts require the head to be an ActivePivotVersion with a
			// DrillthroughExecutor; other implementations fail here.
			final ActivePivotVersion head = (ActivePivotVersion) pivot.getHead();
			final DrillthroughExecutor drillthroughExecutor = (DrillthroughExecutor) head.getDrillthroughExecutor();
			this.condition = drillthroughExecutor.buildCondition(getQuery());
			this.branch = head.getEpoch().getBranch();
		}
		// readTuple sizes each row from these headers, so they must be set before any record
		// callback runs.
		this.computeDrillthroughHeaders();
	}

	/**
	 * Read max rows parameters from query + drillthrough properties and checks that wrong parameters has not been set in real-time.
	 */
	protected void ensureMaxRowsState() {
		// Reset on each call, so a re-init recomputes the limit from scratch.
		this.checkMaxRows = false;
		this.maxRows = getQuery().getMaxResults();
		// max rows set on the query is not supported in real-time
		if (this.maxRows != -1) {
			throw new IxdaRoRuntimeException(
					"The parameter maxRows is not supported in drillthrough real-time");
		}
		// first result shift is not supported in real-time
		if (getQuery().getFirstResult() != 0) {
			throw new IxdaRoRuntimeException(
					"The parameter firstResult is not supported in drillthrough real-time");
		}
		final IDrillthroughProperties dtProps = this.pivot.getContext().get(IDrillthroughProperties.class);
		final int globalMaxRows = DrillthroughProperties.getMaxRowsWithDefault(dtProps);

		// If globalMaxRows == Integer.MAX_VALUE, we can't add 1 to it, or it would overflow,
		// so no check is applied in that case
		if (globalMaxRows != -1 && (this.maxRows == -1 || this.maxRows > globalMaxRows)) {
			if (globalMaxRows != Integer.MAX_VALUE) {
				this.maxRows = globalMaxRows + 1;
				this.checkMaxRows = true;
			} else {
				this.maxRows = Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Compute the drillthrough headers.
	 *
	 * @throws IxdaRoException If something goes wrong while computing the headers
	 */
	protected void computeDrillthroughHeaders() throws IxdaRoException {
		final List<IDrillthroughHeader> allHeaders = ActivePivotSyncUtils.activePivotSyncExec(
				this.pivot.getHead(),
				new ActivePivotSyncUtils.ASimpleAction<List<IDrillthroughHeader>>() {
					@Override
					protected List<IDrillthroughHeader> execute(IActivePivotVersion pivotVersion)
							throws IxdaRoException {
						return pivotVersion.getDrillthroughExecutor().executeHeaders(
								getQuery().getLocations(),
								getQuery().getMeasures(),
								// We only need headers to know which fields to read and to compute the corresponding tuples
								true);
					}
				},
				null);

		// Prune system headers
		this.headers = DrillthroughExecutor.visibleHeaders(allHeaders);

		// Retrieve the formatters used to format the drillthrough rows
		this.formatters = getQuery().getIsFormatted()
				? DrillthroughExecutor.getFormatters(
						MdxContextUtil.createCubeFormatter(
								this.pivot.getHead(),
								this.pivot.getContext().get(IMdxContext.class)),
						this.headers)
				: null;
	}

	/** @return a newly created pair of empty maps keyed by partition id */
	public static IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> createUpdatedRows() {
		// TreeMaps keep partitions in ascending id order when the maps are flattened by addAll.
		final IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> updated
			= new Pair<>();
		updated.setLeft(new TreeMap<>());
		updated.setRight(new TreeMap<>());
		return updated;
	}

	@Override
	public String getType() {
		return "DRILLTHROUGH";
	}

	@Override
	public IDrillthroughQuery getQuery() {
		return (IDrillthroughQuery) super.getQuery();
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	/**
	 * Gets the parameter and init the superclass state.
	 */
	@Override
	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
		// With null properties, the current flag value (false by default) is kept.
		if (properties != null) {
			this.maxRowsForUpdates = Boolean.parseBoolean(properties
					.getProperty(
							DRILLTHROUGH_MAX_ROWS_FOR_UPDATES,
							DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES));
		}
		// Runs before super.doInit, so invalid maxRows or firstResult settings abort
		// initialisation before the superclass state is set.
		this.ensureMaxRowsState();
		super.doInit(previousState, properties);
	}

	@Override
	protected void register() {
		this.pivot.getDrillthroughContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		this.pivot.getDrillthroughContinuousQueryEngine().unregister(this);
	}

	/**
	 * Initial execution of the continuous query
	 */
	@Override
	public List<IDrillthroughRow> currentView() throws QueryException {
		// Set user contexts
		this.setUpUserContexts();
		try {
			// User contexts are set up for this execution and cleared in finally, even if the row
			// check throws.
			final List<IDrillthroughRow> currentView = this.pivot.execute(this.query);
			if (currentView == null) {
				return Collections.emptyList();
			}	
			final int rowCount = currentView.size();
			// Because maxRows is the limit plus one, this fires only when the row count is
			// strictly above the authorized limit.
			if (this.checkMaxRows && rowCount >= this.maxRows) {
				// maxRows holds the authorized limit plus one
				throw new DrillthroughMaxRowsException(getQuery(),
						"The maximum number of authorized rows ({0}) has been exceeded by a drillthrough",
						this.maxRows - 1, rowCount);
			}
			return currentView;
		} finally {
			// Clear user contexts
			this.clearUserContexts();	
		}
	}

	/**
	 * Adds the record and stages the change
	 */
	@Override
	public void recordsAdded(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records) {
		final Iterator<? extends IRecordReader> it = records.iterator();
		final List<IDrillthroughRow> tmpAdd = new ArrayList<>();
		// One reader is reused for every record. setDictionarizedRecord repoints it, so a tuple
		// must be read before moving to the next record.
		final PlainRecordReaderFromDictionarized plainReader = createPlainValueReader(records.getRecordFormat());

		while (it.hasNext()) {
			plainReader.setDictionarizedRecord(it.next());
			final Object[] tuple = readTuple(plainReader);
			// Rows are staged only for non-null tuples.
			if (tuple != null) {
				tmpAdd.add(Registry.create(IDrillthroughRow.class, tuple));
			}
		}

		this.add(partitionId, tmpAdd);
	}

	/**
	 * Stages added rows for the given partition.
	 * @param partitionId
	 *            the partition Id the rows belong to
	 * @param tmpAdd
	 *            the rows which are added.
	 */
	protected void add(final int partitionId, final List<IDrillthroughRow> tmpAdd) {
		// The lock makes the get/append/put sequence atomic, so two stagings for the same
		// partition cannot lose rows.
		synchronized (this.added) {
			List<IDrillthroughRow> alreadyAdded = this.added.get(partitionId);
			if (alreadyAdded == null) {
				// The caller's list is stored as-is and later appended to, so callers must pass a
				// fresh, mutable list.
				alreadyAdded = tmpAdd;
			} else {
				alreadyAdded.addAll(tmpAdd);
			}
			this.added.put(partitionId, alreadyAdded);
		}
	}

	/**
	 * Add the record to the list of deletions
	 * */
	@Override
	public void recordsDeleted(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records) {
		final boolean activatedTestingLogs = Boolean.parseBoolean(System.getProperty("internal.fortests.realtime.drillthrough.logging"));
		final Iterator<? extends IRecordReader> it = records.iterator();
		final List<IDrillthroughRow> tmpRemove = new ArrayList<>();
		final PlainRecordReaderFromDictionarized plainReader = createPlainValueReader(records.getRecordFormat());

		while (it.hasNext()) {
			plainReader.setDictionarizedRecord(it.next());
			final Object[] tuple = readTuple(plainReader);
			if (tuple != null) {
				tmpRemove.add(Registry.create(IDrillthroughRow.class, tuple));

				if (activatedTestingLogs) {
					LOGGER.log(
							Level.FINEST,
							() -> "Printing Log for TestJsonRealTimeDrillThrough - PIVOT-3980" +
									"\nDeleted DTRow - " +
									"\nremoved" +
									"\n" + Arrays.toString(tuple) + "");
				}
			}
		}

		this.remove(partitionId, tmpRemove);
	}

	/**
	 * Stages removed rows for the given partition.
	 * @param partitionId
	 *            the partition Id the rows belong to
	 * @param tmpRemove
	 *            the rows which are removed.
	 */
	protected void remove(final int partitionId, final List<IDrillthroughRow> tmpRemove) {
		synchronized (this.removed) {
			List<IDrillthroughRow> alreadyRemoved = this.removed.get(partitionId);
			if (alreadyRemoved == null) {
				alreadyRemoved = tmpRemove;
			} else {
				alreadyRemoved.addAll(tmpRemove);
			}
			this.removed.put(partitionId, alreadyRemoved);
		}
	}

	/**
	 * Check the change for this store to register that change in a transaction
	 */
	@Override
	public void recordsUpdated(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues) {

		final boolean activatedTestingLogs = Boolean.parseBoolean(System.getProperty("internal.fortests.realtime.drillthrough.logging"));

		final List<IDrillthroughRow> removals = new ArrayList<>();
		final List<IDrillthroughRow> adds = new ArrayList<>();
		Iterator<? extends IRecordReader> oldIt = oldValues.iterator();
		final Iterator<? extends IRecordReader> newIt = newValues.iterator();
		// The reader is built from the old block's format and also reads the new records, so both
		// blocks must share one record format.
		final PlainRecordReaderFromDictionarized plainReader = createPlainValueReader(oldValues.getRecordFormat());
		// Old and new records are paired by position. Iteration stops at the end of the shorter
		// block.
		while (oldIt.hasNext() && newIt.hasNext()) {
			plainReader.setDictionarizedRecord(oldIt.next());
			final Object[] oldTuple = readTuple(plainReader);
			plainReader.setDictionarizedRecord(newIt.next());
			final Object[] newTuple = readTuple(plainReader);
			// Only when both sides yield a tuple is the change staged as an update. A single-sided
			// change is staged as a plain add or removal instead.
			if (oldTuple != null && newTuple != null) {
				removals.add(Registry.create(IDrillthroughRow.class, oldTuple));
				adds.add(Registry.create(IDrillthroughRow.class, newTuple));

				if (activatedTestingLogs) {
					LOGGER.log(
							Level.WARNING,
							() -> "Printing Log for TestJsonRealTimeDrillThrough - PIVOT-3980" +
									"\nUpdate DTRow - " +
									"\nadded" +
									"\n" + Arrays.toString(newTuple) +
									"\nremoved" +
									"\n" + Arrays.toString(oldTuple) + "");
				}
			}
			// specific addition case
			if (oldTuple == null && newTuple != null) {
				final List<IDrillthroughRow> tmpAdd = new ArrayList<>();
				tmpAdd.add(Registry.create(IDrillthroughRow.class, newTuple));
				this.add(partitionId, tmpAdd);
			}
			// specific deletion case
			if (oldTuple != null && newTuple == null) {
				final List<IDrillthroughRow> tmpRemove = new ArrayList<>();
				tmpRemove.add(Registry.create(IDrillthroughRow.class, oldTuple));
				this.remove(partitionId, tmpRemove);

				if (activatedTestingLogs) {
					LOGGER.log(
							Level.WARNING,
							() -> "Printing Log for TestJsonRealTimeDrillThrough - PIVOT-3980" + "\n" +
									"added" + "\n " + added + "\n" +
									"updated" + "\n " + updated + "\n" +
									"removed" + "\n " + removed);
				}
			}
		}

		// The left map receives the old rows and the right map the new ones. Both are appended
		// under one lock, so the two sides stay aligned per partition.
		synchronized (this.updated) {
			final Map<Integer, List<IDrillthroughRow>> removalMap = this.updated.getLeft();
			List<IDrillthroughRow> alreadyRemoved = removalMap.get(partitionId);
			if (alreadyRemoved == null) {
				alreadyRemoved = removals;
			} else {
				alreadyRemoved.addAll(removals);
			}
			removalMap.put(partitionId, alreadyRemoved);

			final Map<Integer, List<IDrillthroughRow>> addMap = this.updated.getRight();
			List<IDrillthroughRow> alreadyAdded = addMap.get(partitionId);
			if (alreadyAdded == null) {
				alreadyAdded = adds;
			} else {
				alreadyAdded.addAll(adds);
			}
			addMap.put(partitionId, alreadyAdded);
		}

	}

	@NonNull
	private PlainRecordReaderFromDictionarized createPlainValueReader(IRecordFormat readerFormat) {
		return new PlainRecordReaderFromDictionarized(readerFormat, datastoreFieldDictionaries);
	}

	/**
	 * Transform the dropped partition into removal again
	 */
	@Override
	public void partitionDropped(
			final int partitionId,
			final List<int[]> valuesByField,
			final IRecordBlock<? extends IRecordReader> records) {
		// A dropped partition is reported as the deletion of each of its records.
		recordsDeleted(partitionId, records);
	}

	/** Extracts a formatted drillthrough tuple from a record. */
	private Object[] readTuple(final IRecordReader record) {
		// A column whose computation throws gets GLOBAL_DEFAULT_OBJECT, so a single failing column
		// does not drop the whole row.
		final Object[] recordTuple = DrillthroughUtils.tuple(record);
		final Object[] drillthroughRow = new Object[this.headers.size()];
		for (int i = 0; i < this.headers.size(); i++) {
			try {
				drillthroughRow[i] = this.headers.get(i).getColumn().compute(recordTuple);
			} catch (final Exception e) {
				drillthroughRow[i] = TypeValues.GLOBAL_DEFAULT_OBJECT;
			}
		}
		return format(drillthroughRow);
	}

	/**
	 * Reset everything
	 */
	public void clear() {
		this.added.clear();
		this.removed.clear();
		this.updated.getLeft().clear();
		this.updated.getRight().clear();
	}

	/**
	 * Posts the drill through updates to the listeners
	 */
	@Override
	public void transactionCommitted(IEpoch epoch) {
		final boolean activatedTestingLogs = Boolean.parseBoolean(System.getProperty("internal.fortests.realtime.drillthrough.logging"));
		if (activatedTestingLogs) {
			LOGGER.log(
					Level.WARNING,
					() -> "Printing Log for TestJsonRealTimeDrillThrough - PIVOT-3980" + "\n" +
							"added" + "\n " + added + "\n" +
							"updated" + "\n " + updated + "\n" +
							"removed" + "\n " + removed);
		}
		// The maps are TreeMaps, so rows are concatenated in ascending partition id order.
		final List<IDrillthroughRow> totalAdded = addAll(this.added);
		final List<IDrillthroughRow> totalRemoved = addAll(this.removed);

		// The sum is computed as a long so that two large list sizes cannot overflow an int.
		final long rowCount = (long) ((totalAdded == null) ? 0 : totalAdded.size())
				+ ((totalRemoved == null) ? 0 : totalRemoved.size());

		// Only added and removed rows count towards the limit; updated rows do not. The warning is
		// always logged, but the update is skipped only when maxRowsForUpdates is set.
		if (this.checkMaxRows && rowCount >= this.maxRows) {
			LOGGER.warning(
					MessageUtil.formMessage(
							"The maximum number of authorized rows ({0}) has been exceeded by a drillthrough",
							this.maxRows - 1));

			if (this.maxRowsForUpdates) {
				clear();
				return;
			}
		}

		// Each listener gets its own update object, while the added and removed lists are shared
		// by all listeners.
		for (final IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener : this.listeners) {
			final IDrillthroughUpdate update = new DrillthroughUpdate(
					epoch.getId(),
					this,
					null,
					totalAdded,
					totalRemoved,
					new Pair<>(addAll(this.updated.getLeft()), addAll(this.updated.getRight())),
					false);
			listener.viewUpdated(update);
		}
		// Clearing after posting starts the next transaction with empty staging maps.
		clear();
	}

	/**
	 * Collects all the rows of the map into a single list.
	 * @param rows
	 *            the map to read.
	 * @return the list which contains all the rows in the map.
	 */
	public List<IDrillthroughRow> addAll(final Map<Integer, List<IDrillthroughRow>> rows) {
		// The result is always a new list, even when the map is empty.
		final List<IDrillthroughRow> resultRows = new ArrayList<>();
		for (final List<IDrillthroughRow> value : rows.values()) {
			resultRows.addAll(value);
		}
		return resultRows;

	}

	@Override
	public void transactionRolledBack() {
		// On rollback, staged changes are discarded without being posted.
		clear();
	}

	@Override
	public List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	/**
	 * Format the drillthrough tuple using the formatters.
	 *
	 * @param tuple The drillthrough tuple
	 * @return The formatted tuple
	 */
	protected Object[] format(final Object[] tuple) {
		// Avoid unneeded processing
		if (null == tuple) {
			return null;
		}
		// formatters is null when the query is not formatted, so the tuple is returned unchanged.
		if (null == this.formatters) {
			return tuple;
		}
		final Object[] result = new Object[tuple.length];
		for (int i = 0; i < tuple.length; i++) {
			try {
				// Formatters are indexed like the headers, which also give the tuple length. A
				// formatter that throws yields the string "ERROR" for that cell only.
				result[i] = this.formatters[i].format(tuple[i]);
			} catch (final Exception e) {
				result[i] = "ERROR";
			}
		}
		return result;
	}
}
