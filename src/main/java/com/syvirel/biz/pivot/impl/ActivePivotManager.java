package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.intf.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.CatalogDescription;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default {@link IActivePivotManager} {@link IAgent}
 *
 */
public class ActivePivotManager extends AAtomicAgent implements IActivePivotManager, IInternalActivePivotManager {

	/** Logger */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotManager.class);

	/** Name of this manager */
	protected final String name;

	/** The stores */
	protected final Map<String, IActivePivotSchema> schemas;

	/** The views */
	protected final Map<String, ICatalog> catalogs;

	/** The indexed active pivots (built on-the-fly) */
	protected final Map<String, IMultiVersionActivePivot> activePivots;

	/** The CheckExpiredQueriesTask. */
	protected CheckExpiredQueriesTask expiredQueriesTask;

	
	/** the store structure */
	private IActivePivotManagerStructure structure;

	/**
	 * Basic constructor.
	 *
	 * @param name Name of the ActivePivot manager
	 * @param structure the store structure
	 * @param schemas the schemas by id
	 * @param catalogs the catalogs by id
	 */
	protected ActivePivotManager(final String name, final IActivePivotManagerStructure structure, Map<String, IActivePivotSchema> schemas, Map<String, ICatalog> catalogs) {

		this.name = name;
		this.structure = structure;

		// Map.copyOf gives immutable copies and rejects null keys or values. Its iteration order
		// is unspecified, so schemas start, stop and init in no particular order.
		this.catalogs = Map.copyOf(catalogs);
		this.schemas = Map.copyOf(schemas);
		// Indexing reads the caller's map, not the copy, so pivot order follows the caller's
		// schema order.
		this.activePivots = indexPivots(schemas);
	}

	/**
	 * The manager starts with no schemas, catalogs or pivots, and the structure stays null.
	 */
	protected ActivePivotManager(String name) {
		this.name = name;

		this.catalogs = Map.of();
		this.schemas = Map.of();
		this.activePivots = Map.of();
	}

	/**
	 * Pivot ids share one namespace across schemas. On a duplicate id the later schema's pivot
	 * replaces the earlier one at its first position, and only a warning is logged.
	 */
	private static Map<String, IMultiVersionActivePivot> indexPivots(Map<String, IActivePivotSchema> schemas) {
		final Map<String, IMultiVersionActivePivot> pivots = new LinkedHashMap<>();
		for (IActivePivotSchema schema : schemas.values())
			for (String pivotId : schema.getPivotIds())
				if (null != pivots.put(pivotId, schema.retrieveActivePivot(pivotId))) {
					LOGGER.log(
							Level.WARNING,
							"There are more than one activepivot instance with the same id {0}. Undesired configuration.",
							pivotId);
				}
		return Collections.unmodifiableMap(pivots);
	}


	/**
	 * Sets the current store structure to the specified one.
	 *
	 * @param nextStructure the new structure
	 */
	@DeprecatedApi(forRemoval="true", rationale = "PIVOT-6752 To be replaced by manager base. Should this go into internal manager interface.")
	public synchronized void replacePreviousStructure(IActivePivotManagerStructure nextStructure) {
		this.structure = nextStructure;
	}

	@Override
	public String getActivePivotVersion() {
		return "6.0.7-20230728-132734";
	}

	@Override
	public String getType() {
		return "ActivePivotManager";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// There is one child statistic per indexed pivot. A pivot displaced by a duplicate id is
		// not included.
		IMemoryStatisticBuilder stats = new DefaultMemoryStatistic.Builder()
				.withName("Manager")
				.withCreatorClasses(getClass())
				.withCurrentDate()
				.withAttribute("managerId", name)
				.withAttribute("type", getType());

		for (IMultiVersionActivePivot pivot : activePivots.values())
			stats.withChild(pivot.getMemoryStatistic());

		return stats.build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doInit(final IAgent.State previousState, final Properties props) throws AgentException {

		// Make sure to assign a properties reference
		this.properties = props == null ? new Properties() : props;

		// Init all stores
		for (IActivePivotSchema schema : schemas.values()) {
			schema.init(this.properties);
		}

		LOGGER.log(Level.INFO, "[{0}]: Initialized", name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStart(final IAgent.State previousState) throws AgentException {

		// Start stores one after another
		// Relay start to children if all good
		List<String> failedSchemas = new ArrayList<>();
		// Both lists grow together, so index i of one matches index i of the other. Every schema
		// is tried even after a failure, and schemas that started stay started. All failures are
		// logged, then the first one is thrown.
		List<AgentException> schemaExceptions = new ArrayList<>();
		for (IActivePivotSchema schema : schemas.values()) {
			try {
				schema.start();
			} catch (AgentException e) {
				failedSchemas.add(schema.getId());
				schemaExceptions.add(e);
			}
		}

		// Throw an exception if one of the sub-stores failed to start
		// It has been relayed to the active pivot manager, thus the manager is not in a state
		// different than the schema store that had an issue.
		if (!failedSchemas.isEmpty()) {
			for (int i = 0; i < failedSchemas.size(); i++) {
				final String schemaId = failedSchemas.get(i);
				AgentException ae = schemaExceptions.get(i);
				final String msg = MessageUtil.formMessage(
						"Agent exception raised by schema {0} when manager changed its state.",
						schemaId);
				ActivePivotManager.LOGGER.log(Level.SEVERE, msg, ae);
			}
			throw schemaExceptions.get(0);
		}

		// The checker is only created once every schema has started. After a failed start it stays
		// null, which doStop checks.
		this.expiredQueriesTask = new CheckExpiredQueriesTask(this);
		this.expiredQueriesTask.start();

		LOGGER.log(Level.INFO, "[{0}]: Started", getDescription().getName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doPause(final IAgent.State previousState) throws AgentException {
		// Pause and resume always throw an unchecked exception rather than an AgentException.
		throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doResume(final IAgent.State previousState) throws AgentException {
		throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStop(final IAgent.State previousState) throws AgentException {
		// The checker is stopped before the schemas, so it no longer polls pivots while they shut
		// down.
		if (this.expiredQueriesTask != null) {
			this.expiredQueriesTask.stop();
		}

		// Close all stores
		// Relay stop to children if all good
		List<String> failedSchemas = new ArrayList<>();
		List<AgentException> schemaExceptions = new ArrayList<>();
		for (IActivePivotSchema schema : schemas.values()) {
			try {
				schema.stop();
			} catch (AgentException e) {
				failedSchemas.add(schema.getId());
				schemaExceptions.add(e);
			}
		}

		// Throw an exception if one of the sub-stores failed to stop
		// It has been relayed to the active pivot manager, thus the manager is not in a state
		// different than the schema store that had an issue.
		if (!failedSchemas.isEmpty()) {
			for (int i = 0; i < failedSchemas.size(); i++) {
				final String schemaId = failedSchemas.get(i);
				AgentException ae = schemaExceptions.get(i);

				final String msg = MessageUtil.formMessage(
						"Agent exception raised when schema {0} was closed by the manager.",
						schemaId);
				LOGGER.log(Level.SEVERE, msg, ae);
			}
			throw schemaExceptions.get(0);
		}

		LOGGER.log(Level.INFO, "[{0}]: Stopped", getDescription().getName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IActivePivotManagerDescription getDescription() {
		// A fresh description is built on every call. Sorting by id makes its order independent of
		// the map iteration order.
		final ActivePivotManagerDescription desc = new ActivePivotManagerDescription();
		desc.setName(name);

		// Stores
		List<IActivePivotSchemaInstanceDescription> schemas = new ArrayList<IActivePivotSchemaInstanceDescription>();
		for (IActivePivotSchema schema : this.schemas.values()) {
			IActivePivotSchemaDescription asd = schema.getDescription();
			IActivePivotSchemaInstanceDescription sid = new ActivePivotSchemaInstanceDescription(schema.getId(), asd);
			schemas.add(sid);
		}
		// Sort by id
		schemas.sort(Comparator.comparing(IActivePivotSchemaInstanceDescription::getId));
		desc.setSchemas(schemas);

		// Catalogs
		List<ICatalogDescription> catalogs = new ArrayList<ICatalogDescription>();
		for (ICatalog catalog : this.catalogs.values()) {
			// The ids are copied so the description does not follow later catalog changes.
			List<String> activePivotIds = new ArrayList<>(catalog.getActivePivots());
			ICatalogDescription cd = new CatalogDescription(catalog.getId(), activePivotIds);
			catalogs.add(cd);
		}

		// Sort by id
		catalogs.sort(Comparator.comparing(ICatalogDescription::getId));
		desc.setCatalogs(catalogs);

		return desc;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IInternalActivePivotManager.IStructuralTransaction startStructureUpdate() {
		return new StructuralManagerTransaction(this);
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the stores
	 */
	@Override
	public Map<String, IActivePivotSchema> getSchemas() {
		return schemas;
	}

	/**
	 * @return the catalogs
	 */
	@Override
	public Map<String, ICatalog> getCatalogs() {
		return catalogs;
	}

	/**
	 * @return the active pivots
	 */
	@Override
	public Map<String, IMultiVersionActivePivot> getActivePivots() {
		return activePivots;
	}

	/**
	 * @return the current store structure
	 */
	IActivePivotManagerStructure getStructure() {
		return this.structure;
	}

	/**
	 * Runnable task which periodically checks if there are query execution tasks that need to be cancelled because they reached their deadline.
	 *
	 */
	protected static class CheckExpiredQueriesTask implements Runnable {

		/**
		 * Default value for {@link IxdaRoProperty#EXPIRED_QUERIES_POLLING_PROPERTY} in seconds.
		 */
		public static final long DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD = 300L;

		/**
		 * Period in seconds between two checks of the deadline of the query execution tasks currently running.
		 */
		protected static long EXPIRED_QUERIES_POLLING_PERIOD = PropertyRegistry.getLong(
				IxdaRoProperty.EXPIRED_QUERIES_POLLING_PROPERTY,
				DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD);

		/** The ActivePivot Manager */
		protected final WeakReference<ActivePivotManager> managerRef;

		/** The thread for this task. */
		protected final Thread thread;

		/** If <code>true</code> the task has been stopped. The thread will be interrupted. */
		protected volatile boolean stopped = false;

		/**
		 * Constructor.
		 *
		 * @param manager the ActivePivot manager
		 */
		public CheckExpiredQueriesTask(ActivePivotManager manager) {
			// The weak reference keeps this thread from holding the manager reachable. The loop
			// ends once it is collected.
			this.managerRef = new WeakReference<>(manager);
			this.thread = new Thread(this);
			// As a daemon thread it does not keep the JVM alive.
			this.thread.setDaemon(true);
			this.thread.setName("ixdaro-" + manager.name + "-expired-queries-checker");
		}

		/**
		 * Starts the thread.
		 */
		public synchronized void start() {
			this.thread.start();
		}

		/**
		 * Stops the thread.
		 */
		public synchronized void stop() {
			// The flag is set before the interrupt, so run can tell a requested stop from a stray
			// interrupt.
			this.stopped = true;
			this.thread.interrupt();
		}

		@Override
		public void run() {
			// The property is read once when the class loads. The default of 300 s gives 300000
			// ms.
			final long pollingPeriodMs = TimeUnit.SECONDS.toMillis(EXPIRED_QUERIES_POLLING_PERIOD);
			ActivePivotManager manager;
			// The loop only continues while the task is not stopped, the manager is still
			// reachable, and the manager is STARTED or TRANSIENT.
			while (!this.stopped
					&& (manager = this.managerRef.get()) != null
					&& (manager.getStatus() == IAgent.State.STARTED
							|| manager.getStatus() == IAgent.State.TRANSIENT)) {

				long current = System.currentTimeMillis();
				// A one-element array lets the lambda lower the deadline. The next run is the
				// earliest deadline, capped at one period. For example, with current 1000000 and a
				// pivot returning 1050000, the thread sleeps 50000 ms instead of 300000.
				long[] nextRunTime = new long[] { current + pollingPeriodMs };

				manager.activePivots.forEach((name, pivot) -> {
					// Only started MultiVersionActivePivot instances are checked. Other pivots
					// never shorten the sleep.
					if (pivot.getStatus() == IAgent.State.STARTED
							&& pivot instanceof MultiVersionActivePivot) {
						MultiVersionActivePivot multiVersionActivePivot = (MultiVersionActivePivot) pivot;
						long nextRun = multiVersionActivePivot.checkExpiredQueryExecutionTasks();
						if (nextRun < nextRunTime[0]) {
							nextRunTime[0] = nextRun;
						}
					}
				});

				// If a returned deadline is already due, the loop polls again immediately without
				// sleeping.
				if (current < nextRunTime[0]) {
					try {
						// Drop the strong reference while sleeping so the manager can be collected
						manager = null;
						Thread.sleep(nextRunTime[0] - current);
					} catch (InterruptedException ex) {
						// Write a log message iff the thread wasn't killed by us
						if (!this.stopped) {
							LOGGER.log(Level.WARNING, "Interrupted CheckExpiredQueriesTask thread", ex);
						}
						return; // meaning stop the thread
					}
				}
			}
		}
	}
}
