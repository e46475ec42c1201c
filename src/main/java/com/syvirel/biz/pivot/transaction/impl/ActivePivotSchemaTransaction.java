/*
 * Runs one transaction across the non-distributed pivots of a schema. The constructor picks the
 * pivots, merges their contribution pipelines by view id, and takes the first non-null timestamp
 * from their per-pivot transactions. Actions passed to withinTransaction hold the read side of a
 * fair read-write lock, while commit and rollback take the write side, so they wait for running
 * actions and hold back new ones. Commit and rollback proceed only from STARTED, set the final
 * state in a finally block, and wake threads blocked in awaitCompletion.
 */
package com.syvirel.biz.pivot.transaction.impl;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.agg.ITimestamp;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.logging.MessagesTransactions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.impl.ActivePivotContainer;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Schema transaction. Handles the
 * transaction on many underlying {@link com.syvirel.biz.pivot.IActivePivot}s.
 *
 * @see ActivePivotSchemaTransactionManager
 */
public class ActivePivotSchemaTransaction {

	/** Class Logger */
	private static final Logger LOGGER = MessagesTransactions.getLogger(ActivePivotSchemaTransaction.class);

	/**
	 * Possible states of an {@link ActivePivotSchemaTransaction}.
	 */
	public enum State {
		/**
		 * STARTED is the only state from which commit or rollback proceed; neither method ever
		 * moves state back to it.
		 */
		STARTED,
		COMMITTED,
		ROLLED_BACK
	};

	/** The transaction id. */
	protected final long id;

	/** Lock held during actual transaction committing or rollbacking **/
	protected final ReadWriteLock stateLock;

	/** The transaction state. */
	protected volatile State state;

	/** Parent schema. */
	protected final ActivePivotSchema schema;

	/** The start time, in nanoseconds. */
	protected final long start;

	/** Rollback version */
	protected long rollBackEpochId;

	/** Indicates if this transaction is of type what-if. */
	protected final boolean isWhatIf;

	/** The transaction ID from the associated database version, if there is one. */
	protected final String databaseTransactionId;

	/** The set of properties defined for this transaction. */
	protected final Properties properties;

	/** List of active pivots ({@link IMultiVersionActivePivot}) related to this transaction */
	protected final List<IMultiVersionActivePivot> activePivots;

	/** The number of contributions in the transaction */
	protected final AtomicInteger contributionCount = new AtomicInteger(0);

	/** The number of removals in the transaction */
	protected final AtomicInteger removalCount = new AtomicInteger(0);

	/**
	 * Volatile because reset swaps in a new map under the read lock while getPipelines reads it
	 * with no lock.
	 */
	private volatile Map<StreamingViewId, Collection<IContributionPipeline>> pipelines;

	/**
	 * Fixed at construction from the first pivot transaction that reports a non-null timestamp.
	 */
	private final ITimestamp timestamp;

	/** Constructor. */
	public ActivePivotSchemaTransaction(ActivePivotSchema schema, long transactionId, boolean isWhatif, String databaseTransactionId,
			Properties properties, Map<String, ActivePivotContainer> activePivots) {

		// An empty set replaces null, so the properties handed to SchemaTransactionInfo are never
		// null.
		if(properties == null) {
			properties = new Properties();
		}

		this.schema = schema;
		this.id = transactionId;
		this.properties = properties;
		this.isWhatIf = isWhatif;
		this.databaseTransactionId = databaseTransactionId;
		this.state = State.STARTED;
		// Fair mode makes a new reader wait behind a queued writer, so a steady flow of
		// withinTransaction calls cannot keep a commit or rollback waiting indefinitely.
		this.stateLock = new ReentrantReadWriteLock(true);

		this.start = System.nanoTime();
		// Drops distributed pivots and, for what-if transactions, pivots whose epoch dimension is
		// disabled; commit, rollback and reset work only on this list.
		this.activePivots = activePivots.values().stream()
			.map(ActivePivotContainer::getInstance)
			.filter(pivot -> !pivot.isDistributed())
			.filter(pivot ->  !canIgnore(pivot))
			.collect(Collectors.toList());
		// Must run after activePivots is assigned, because it reads that list.
		this.pipelines = buildPipelines(this.activePivots);

		// Throws IllegalStateException when no selected pivot has a timestamp, including when the
		// list is empty, so the transaction is never built without one.
		this.timestamp = this.activePivots
				.stream()
				.map(pivot -> pivot.getOrCreateTransaction().getTimestamp())
				.filter(Objects::nonNull)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("No timestamp defined"));
	}

	/**
	 * A null version leaves rollBackEpochId at its earlier value (0 if never set), but every pivot
	 * transaction still receives the null.
	 */
	public void setPreviousDatabaseVersion(IInternalDatabaseVersion version) {
		if(version != null) {
			this.rollBackEpochId = version.getEpochId();
		}
		for (IMultiVersionActivePivot pivot : this.activePivots) {
			pivot.getOrCreateTransaction().setPreviousDatabaseVersion(version);
		}
	}

	/**
	 * @return the start
	 */
	public long getStartTime() {
		return this.start;
	}

	/**
	 * Runs under the read lock so it cannot overlap a commit or rollback. Pipelines are rebuilt
	 * because each reset pivot transaction may now report different ones.
	 */
	public void reset() {
		withinTransaction(() -> {
			this.activePivots.forEach(p -> p.getTransaction().reset(true));
			this.pipelines = buildPipelines(this.activePivots);
		});
	}

	public void withinTransaction(Runnable action) {
		// Holds the read lock so that the action does not run concurrently with a commit or a rollback.
		stateLock.readLock().lock();
		try {
			action.run();
		} finally {
			stateLock.readLock().unlock();
		}
	}

	/**
	 * The identity map is filled in place by each step. Example: pivot A gives {v1:[p1]}, pivot B
	 * gives {v1:[p2], v2:[p3]}; the result is {v1:{p1,p2}, v2:{p3}}, and a pipeline shared by both
	 * pivots appears once.
	 */
	private static Map<StreamingViewId, Collection<IContributionPipeline>> buildPipelines(List<IMultiVersionActivePivot> activePivots) {
		return activePivots.stream()
			.map(pivot -> pivot.getOrCreateTransaction().getPipelines())
			.reduce(
				new HashMap<>(),
				(result, item) -> {
					item.forEach((key, values) -> result.computeIfAbsent(key, k -> new HashSet<>()).addAll(values));
					return result;
				}
			);
	}

	/** A what-if transaction ignores the pivots whose epoch dimension is disabled. */
	protected boolean canIgnore(IMultiVersionActivePivot pivot){
		// Returns false for every non-what-if transaction, whatever the pivot's description says.
		return this.isWhatIf && !pivot.getDescription().getEpochDimensionDescription().isEnabled();
	}

	public IActivePivotSchemaTransactionInfo commit(IEpoch epoch) throws ActivePivotTransactionException {
		// Waits for every action already running in withinTransaction before checking the state.
		stateLock.writeLock().lock();
		try {
			if (State.STARTED != getState()) {
				throw new IllegalStateException("The transaction was expected to be in state " + State.STARTED
						+ ", but was " + getState());
			}

			// Counts the pivots selected at construction, so zero means the constructor found
			// none.
			final int numPivots = activePivots.size();

			// List of transactions
			List<IActivePivotTransaction> transactions = new ArrayList<>(numPivots);

			// Build list of transactions
			for (IMultiVersionActivePivot pivot : this.activePivots) {
				// Not disabled
				if (!canIgnore(pivot)){
					IActivePivotTransaction transaction = pivot.getOrCreateTransaction();
					transactions.add(transaction);
				}
			}

			if (numPivots > 0) {
				try {
					// Commit active pivots in parallel if possible
					BoundedAction commitAction = new BoundedAction(numPivots, 1) {
						@Override
						protected void execute(int from, int to) {
							// Get pivot
							IMultiVersionActivePivot mvap = ActivePivotSchemaTransaction.this.activePivots.get(from);
							if (!ActivePivotSchemaTransaction.this.canIgnore(mvap)) {
								// Commit
								mvap.commit(epoch);
							}
						}
					};
					// Inside a fork-join worker the action runs from the current task; otherwise
					// it is handed to the common pool and invoke blocks until every pivot has
					// committed.
					if(ForkJoinTask.inForkJoinPool()) {
						RecursiveBoundedAction.execute(commitAction);
					} else {
						QFSPools.commonPool().invoke(new RecursiveBoundedAction(commitAction));
					}
				} catch (Exception ex) {
					// Any failure from a pivot commit is wrapped here, yet the finally block still
					// marks the transaction COMMITTED.
					throw new ActivePivotTransactionException(ex);
				}
			} else {
				LOGGER.warning(() -> MessageUtil.formMessage(
						"[Schema {0}]: Found 0 ActivePivot when committing transaction #{1} for epoch {2}",
						schema.getId(), this.id, epoch));
			}

			// Info is read only after all pivot commits have finished, so it reflects the
			// committed state.
			List<IActivePivotTransactionInfo> pivotsTransactionInfo = new ArrayList<>(transactions.size());
			for (IActivePivotTransaction transaction : transactions) {
				pivotsTransactionInfo.add(transaction.getTransactionInfo());
			}

			return createSchemaTransactionInfo(epoch, pivotsTransactionInfo);
		} finally {
			// Runs even when the commit throws, so waiters are released; the check leaves the
			// state untouched when the call was rejected for not being STARTED.
			if (state == State.STARTED) {
				state = State.COMMITTED;
			}
			stateLock.writeLock().unlock();
			// notifyAll needs this object's monitor, the same one awaitCompletion waits on.
			synchronized (this) {
				notifyAll();
			}
		}
	}

	protected IActivePivotSchemaTransactionInfo createSchemaTransactionInfo(IEpoch epoch, List<IActivePivotTransactionInfo> pivotsTransactionInfo) {
		// Counters are read at call time, after all pivots have committed.
		return new SchemaTransactionInfo(this.id, epoch, this.properties, this.contributionCount.get(), this.removalCount.get(), pivotsTransactionInfo);
	}

	public void rollback() throws ActivePivotTransactionException {
		stateLock.writeLock().lock();
		try {
			if (State.STARTED != getState()) {
				throw new IllegalStateException("The transaction was expected to be in state " + State.STARTED
						+ ", but was " + getState());
			}

			// Reset transaction info
			contributionCount.set(0);
			// Counters are zeroed before the pivots roll back, so any later report shows no
			// contributions or removals.
			removalCount.set(0);

			// Rollback sequentially
			for (IMultiVersionActivePivot pivot : this.activePivots) {
				// A failing pivot stops the loop, leaving later pivots untouched, but the state
				// still becomes ROLLED_BACK.
				pivot.rollback();
			}
		} finally {
			if (state == State.STARTED) {
				state = State.ROLLED_BACK;
			}
			stateLock.writeLock().unlock();
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/** Locks the thread until the transaction is completed. */
	public synchronized void awaitCompletion() throws InterruptedException {
		// Looping on the volatile state covers spurious wakeups and a notifyAll that arrives
		// before wait.
		while (this.state == State.STARTED) {
			wait();
		}
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the databaseTransactionId
	 */
	public String getDatabaseTransactionId() {
		return this.databaseTransactionId;
	}

	/**
	 * Returns the number of contributions in the transaction.
	 */
	public int getContributionCount() {
		return contributionCount.get();
	}

	/**
	 * Returns the number of removals.
	 */
	public int getRemovalCount() {
		return removalCount.get();
	}

	public State getState() {
		return state;
	}

	/**
	 * Stays 0 until setPreviousDatabaseVersion receives a non-null version.
	 */
	public long getRollBackEpochId(){
		return rollBackEpochId;
	}

	@Override
	public String toString() {
		// The counters print their current values, so the text can change while the transaction
		// runs.
		return "ActivePivotSchemaTransaction{" +
				"id=" + this.id +
				", schema=" + this.schema.getId() +
				", start=" + this.start +
				", rollBackEpochId=" + this.rollBackEpochId +
				", isWhatIf=" + this.isWhatIf +
				", databaseTransactionId='" + this.databaseTransactionId + "'" +
				", activePivots=" + this.activePivots.stream()
						.map(IMultiVersionActivePivot::getId)
						.collect(Collectors.joining(", ")) +
				", contributionCount=" + this.contributionCount +
				", removalCount=" + this.removalCount +
				"}";
	}

	public Map<StreamingViewId, Collection<IContributionPipeline>> getPipelines() {
		// Callers holding an earlier result keep the old map after reset replaces the reference.
		return this.pipelines;
	}

	public ITimestamp getTimestamp() {
		return this.timestamp;
	}
}
