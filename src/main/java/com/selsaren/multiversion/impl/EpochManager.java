package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link IEpochManager} that creates {@link VersionHistory version histories} and applies an
 * {@link IEpochManagementPolicy} to them.
 * <p>
 * The released versions are discarded at each commit when the policy
 * {@link IEpochManagementPolicy#discardAtCommit() asks for it}, otherwise in the background after
 * the commit when the policy {@link IEpochManagementPolicy#discardTriggeredByGc() allows it}. When the
 * manager is started and the policy has an {@link IEpochManagementPolicy#getInvokeInterval()
 * interval}, the policy is also invoked periodically.
 */
public class EpochManager extends AEpochManager<VersionHistory<?>> {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(EpochManager.class.getName());

	/** The policy applied to the histories. */
	protected final IEpochManagementPolicy policy;

	/** The executor running the background work, while the manager is started. */
	protected volatile ScheduledExecutorService executor;

	/** Whether a background compression is already waiting to run. */
	protected final AtomicBoolean compressionPending = new AtomicBoolean();

	/**
	 * Constructor.
	 *
	 * @param policy the policy applied to the histories
	 */
	public EpochManager(final IEpochManagementPolicy policy) {
		this.policy = policy;
	}

	@Override
	protected <V extends ISquashableVersion<V>> IVersionHistory<V> doCreateVersionHistory(
			final IHasId forComponent,
			final IEpochManager.IVersionLifecycleHandler<V> historyLifecycle) {
		return new VersionHistory<>(forComponent, historyLifecycle, this.policy);
	}

	@Override
	public void onCommit(final IEpoch epoch) {
		if (this.policy.discardAtCommit()) {
			compressHistories();
		} else if (this.policy.discardTriggeredByGc()) {
			final ScheduledExecutorService background = this.executor;
			if (background != null && this.compressionPending.compareAndSet(false, true)) {
				background.execute(() -> {
					this.compressionPending.set(false);
					compressHistories();
				});
			}
		}
	}

	/**
	 * Discards the released versions of every history.
	 */
	protected void compressHistories() {
		for (final VersionHistory<?> history : this.historyById.values()) {
			try {
				history.compress();
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "The compression of " + history + " failed.", e);
			}
		}
	}

	@Override
	public synchronized void start() {
		if (this.executor != null) {
			return;
		}
		this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			final Thread thread = new Thread(runnable, IDENTIFIER);
			thread.setDaemon(true);
			return thread;
		});
		final long interval = this.policy.getInvokeInterval();
		if (interval > 0) {
			this.executor.scheduleWithFixedDelay(() -> {
				try {
					this.policy.invoke(this);
					compressHistories();
				} catch (RuntimeException e) {
					LOGGER.log(Level.WARNING, "The epoch management policy failed.", e);
				}
			}, interval, interval, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean isStarted() {
		return this.executor != null;
	}

	@Override
	public synchronized void stop() {
		final ScheduledExecutorService background = this.executor;
		this.executor = null;
		if (background != null) {
			background.shutdownNow();
		}
	}

}
