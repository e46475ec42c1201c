package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.refresh.IncrementalRefreshCompleterFactory;
import com.ixdaro.database.sql.internal.refresh.IncrementalRefreshParentTask;
import com.ixdaro.database.sql.internal.refresh.SnapshotRefreshCompleterFactory;
import com.ixdaro.database.sql.internal.refresh.SnapshotRefreshParentTask;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

/**
 * Class used internally to start an incremental refresh.
 */
public class IncrementalRefreshVersionPuller {

	private IncrementalRefreshVersionPuller() {
		// Prevent instantiation
	}

	/**
	 * Used internally to build the Incremental refresh Parent task.
	 * @param parent the parent task to complete when it is over
	 * @param dataStreamer the streamer to forward events to
	 * @param currentVersion the current version of the database
	 * @param newVersion the new version to pull
	 * @param changeHint the hint about the changes to pull
	 * @return the parent {@link IncrementalRefreshParentTask task}
	 */
	public static IncrementalRefreshParentTask computeIncrementalRefreshTask(
			CountedCompleter<?> parent,
			SqlDataStreamer dataStreamer,
			IInternalDatabaseVersion currentVersion,
			IInternalDatabaseVersion newVersion,
			IDataTransactionManager.ChangeHint changeHint) {
		// The parent task receives only the epochs of the two versions. The completer factory
		// receives the full new version, the change hint and the streamer's listeners.
		return new IncrementalRefreshParentTask(
				parent,
				currentVersion.getEpoch(),
				newVersion.getEpoch(),
				new IncrementalRefreshCompleterFactory(
						dataStreamer.getListeners(),
						changeHint,
						newVersion
				)
		);
	}

	/**
	 * Used internally to build the snapshot transaction Parent task.
	 * @param parent the parent task to complete when it is over
	 * @param dataStreamer the streamer to forward events to
	 * @param oldVersion    the current version of the database
	 * @param newVersion    the new version to pull
	 * @return the parent {@link SnapshotRefreshParentTask task}
	 */
	public static CancellableCountedCompleter<Void> computeSnapshotRefreshWithResetTask(
			CountedCompleter<?> parent,
			SqlDataStreamer dataStreamer,
			IInternalDatabaseVersion oldVersion,
			UnpublishedVersion<? extends IInternalDatabaseVersion> newVersion) {
		// Unlike the incremental task, this one receives both full versions, and the new one is
		// still unpublished. The factory is built from that same unpublished version.
		return new SnapshotRefreshParentTask(
				parent,
				oldVersion,
				newVersion,
				new SnapshotRefreshCompleterFactory(dataStreamer.getListeners(), newVersion)
		);
	}
}
