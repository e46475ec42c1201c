package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * API to handle a data transact onto a Database Branch
 *
 * @param <V> The version that this transaction builds
 */
public interface IDataTransactionManager<V extends IInternalDatabaseVersion> {

	/**
	 * Opens a new Transaction on a {@link V} in the given branch.
	 * Every transaction must either be committed through {@link IOpenedTransaction#commit()} or
	 * rolled back through {@link IOpenedTransaction#rollback()}
	 *
	 * @param branchName the given branch of the transaction
	 * @return the {@link IOpenedTransaction} that can then be committed or rolledback
	 */
	IOpenedTransaction<V> startTransactionOnBranch(String branchName);

	/**
	 * Commit the current open transaction initiated by a a call to {@link #startTransactionOnBranch(String)}
	 *
	 * @throws IllegalStateException If there's no opened transaction
	 */
	void commitTransaction();

	/**
	 * Cancel the current open transaction initiated by a a call to {@link #startTransactionOnBranch(String)}
	 *
	 * @throws IllegalStateException If there's no opened transaction
	 */
	void rollbackTransaction();

	/**
	 * @return The currently opened transaction. Can be null if no transaction is started.
	 */
	IOpenedTransaction<V> getCurrentTransaction();

	/**
	 * Starts a transaction on master and commits it, rolling it back on failure.
	 */
	default void refresh() {
		// Started outside the try, so a failure to start leaves nothing to roll back.
		final IOpenedTransaction<V> startTransactionOnBranch = this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
		try {
			startTransactionOnBranch.commit();
		} catch (final Exception e) {
			// If rollback itself throws, that exception propagates and the original one is lost.
			startTransactionOnBranch.rollback();
			// Rethrowing compiles without a throws clause because only unchecked exceptions can
			// reach this catch.
			throw e;
		}
	}

	/**
	 * Asynchronously starts a transaction on master, pulls a new version with a snapshot refresh and commits it.
	 *
	 * @return A future that complete when the underlying refresh completed.
	 */
	default CompletableFuture<Void> refreshV2() {
		// runAsync without an executor runs on the common ForkJoinPool; an exception thrown inside
		// completes the future exceptionally.
		return CompletableFuture.runAsync(() -> {
			final IOpenedTransaction<V> startTransactionOnBranch = this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
			try {
				// The new version must be pulled before commit; a failure in either step rolls
				// back.
				startTransactionOnBranch.pullNewVersionWithSnapshotRefresh();
				startTransactionOnBranch.commit();
			} catch (final Exception e) {
				startTransactionOnBranch.rollback();
				throw e;
			}
		});
	}

	/**
	 * Pulls a new snapshot of the underlying datasources depending on the changeType and tableFilters
	 * @param hint value representing the data sources we want to pull
	 *
	 * @return A future that will complete when the new version is available and has been published.
	 */
	default CompletableFuture<Void> pullNewVersion(ChangeHint hint) {
		// Same pattern as refreshV2, but only the tables named in the hint are refreshed.
		return CompletableFuture.runAsync(() -> {
			final IOpenedTransaction<V> startTransactionOnBranch = this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
			try {
				startTransactionOnBranch.pullNewVersion(hint);
				startTransactionOnBranch.commit();
			} catch (final Exception e) {
				startTransactionOnBranch.rollback();
				throw e;
			}
		});
	}

	/**
	 * Type of change that occurred in the underlying data sources
	 */
	enum ChangeType {
		/** Represent a change where new event are added on the current DB set */
		ADD,
		/** Represent a change where existing event are updated on the current DB set */
		UPDATE,
		/** Represent a change where existing events are removed from the current DB set */
		REMOVE
	}

	/** Value class containing the type of change that occurred in the underlying and the list of table filters */
	class ChangeHint {
		private final ChangeType changeType;
		private final List<TableFilter> tableFilters;

		public ChangeHint(ChangeType changeType, List<TableFilter> tableFilters) {
			this.changeType = changeType;
			this.tableFilters = tableFilters;
			// Validation runs in the constructor, so a ChangeHint with duplicate table names
			// cannot be built. A null tableFilters fails here on stream().
			validate();
		}

		private void validate() {
			// Duplicates are found by table name only: two filters on the same table with
			// different conditions are rejected.
			final Set<String> duplicates =
					this.tableFilters
							.stream()
							.map(TableFilter::getTableName)
							.collect(StreamUtil.toDuplicatesCollector());
			if (!duplicates.isEmpty()) {
				throw new IllegalArgumentException("Only one filter per table allowed : tableFilters= " + tableFilters + " duplicates=" + duplicates);
			}
		}

		@Override
		public String toString() {
			return "IDataTransactionManager.ChangeHint(" +
					"changeType=" + this.getChangeType() +
					", tableFilters=" + this.getTableFilters() +
					')';
		}

		public ChangeType getChangeType() {
			return changeType;
		}

		public List<TableFilter> getTableFilters() {
			return tableFilters;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ChangeHint))
				return false;
			final ChangeHint other = (ChangeHint) o;
			// canEqual keeps equals symmetric if a subclass narrows equality.
			if (!other.canEqual((Object) this))
				return false;
			final Object this$changeType = this.getChangeType();
			final Object other$changeType = other.getChangeType();
			if (this$changeType == null ? other$changeType != null : !this$changeType.equals(other$changeType))
				return false;
			final Object this$tableFilters = this.getTableFilters();
			final Object other$tableFilters = other.getTableFilters();
			if (this$tableFilters == null ? other$tableFilters != null : !this$tableFilters.equals(other$tableFilters))
				return false;
			return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof ChangeHint;
		}

		@Override
		public int hashCode() {
			// Null fields hash as 43, consistent with equals treating two nulls as equal. With
			// both fields null: (1*59+43)*59+43 = 6061.
			final int PRIME = 59;
			int result = 1;
			final Object $changeType = this.getChangeType();
			result = result * PRIME + ($changeType == null ? 43 : $changeType.hashCode());
			final Object $tableFilters = this.getTableFilters();
			result = result * PRIME + ($tableFilters == null ? 43 : $tableFilters.hashCode());
			return result;
		}
	}

	class TableFilter {
		private final String tableName;
		private final ICondition condition;

		/**
		 * Takes the name and condition as given; there is no validation here.
		 */
		public TableFilter(String tableName, ICondition condition) {
			this.tableName = tableName;
			this.condition = condition;
		}

		public String getTableName() {
			return tableName;
		}

		public ICondition getCondition() {
			return condition;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof TableFilter))
				return false;
			final TableFilter other = (TableFilter) o;
			if (!other.canEqual((Object) this))
				return false;
			final Object this$tableName = this.getTableName();
			final Object other$tableName = other.getTableName();
			if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName))
				return false;
			final Object this$condition = this.getCondition();
			final Object other$condition = other.getCondition();
			if (this$condition == null ? other$condition != null : !this$condition.equals(other$condition))
				return false;
			return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof TableFilter;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $tableName = this.getTableName();
			result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
			final Object $condition = this.getCondition();
			result = result * PRIME + ($condition == null ? 43 : $condition.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "IDataTransactionManager.TableFilter(" +
					"tableName=" + this.getTableName() +
					", condition=" + this.getCondition() +
					')';
		}
	}
}
