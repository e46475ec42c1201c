package com.selsaren.store.transaction.impl;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IStoreTransactionStatistics;
import com.selsaren.store.transaction.TransactionStatisticsOption;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link IDatastoreSchemaTransactionInformation}.
 *
 */
public class DatastoreSchemaTransactionInformation extends TransactionInformation implements IDatastoreSchemaTransactionInformation {

	/** The datastore schema associated to the transaction */
	protected final IDatastoreSchemaMetadata datastoreSchemaMetadata;

	/** The id of the transaction. */
	protected final long id;

	/** The epoch associated to the transaction. Only defined once {@link #setEpoch(IEpoch)} is called. */
	protected IEpoch epoch = null;

	/** The stores changed during the transaction. */
	protected final int[] writableStoreIds;

	/** The stores committed during the transaction. */
	protected final int[] committedStoreIds;

	/**
	 * The stores locked during the transaction.
	 */
	protected final int[] lockedStoresIds;

	/** The transaction statistics, by store format. */
	protected Map<IStoreFormat, IStoreTransactionStatistics> transactionStatistics;

	/** How the statistics are computed */
	protected final TransactionStatisticsOption statisticsOption;

	/**
	 * Constructor.
	 *
	 * @param datastoreSchemaMetadata the datastore schema metadata
	 * @param dbTransaction           underlying db transaction
	 * @param branch                  The branch being committed
	 * @param shadow                  Whether the branch was shadow
	 * @param writtenStores           id of the stores written to
	 * @param committedStores         id of the stores committed from this transaction
	 * @param lockedStoreIds          id of the locked stores for this transaction
	 * @param statisticsOption        The statistics computation configuration
	 */
	public DatastoreSchemaTransactionInformation(IDatastoreSchemaMetadata datastoreSchemaMetadata,
			long dbTransaction,
			String branch,
			boolean shadow,
			int[] writtenStores,
			int[] committedStores,
			int[] lockedStoreIds,
			TransactionStatisticsOption statisticsOption) {
		// Branch and shadow are kept by the parent class, and setEpoch asserts against them.
		super(branch, shadow);
		this.datastoreSchemaMetadata = datastoreSchemaMetadata;
		// The one value given serves as both getId and getDatabaseTransactionId.
		this.id = dbTransaction;
		// The arrays are stored as given, and the getters return these same instances. Changes
		// made through either side are seen by the other.
		this.writableStoreIds = writtenStores;
		this.committedStoreIds = committedStores;
		this.lockedStoresIds = lockedStoreIds;
		this.statisticsOption = statisticsOption;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public long getDatabaseTransactionId() {
		return this.id;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	/**
	 * Set instance's epoch.
	 *
	 * @param epoch epoch corresponding to the datastore transaction
	 */
	public void setEpoch(IEpoch epoch) {
		// The epoch is write-once; a second call throws even if it passes the same epoch. The
		// branch and shadow checks run only when assertions are enabled.
		if (this.epoch != null) {
			throw new IllegalStateException("This method cannot be called twice");
		}
		assert this.branch.equals(epoch.getBranch()) : "Expected " + this.branch + " as branch but was " + epoch.getBranch();
		assert this.shadow == epoch.isShadow() : "Expected shadow=" + this.shadow;
		this.epoch = epoch;
	}

	/**
	 * Set the statistics about the changes performed by the ongoing transaction, associated to the latter's {@link IEpoch}.
	 *
	 * @param transactionStatistics The statistics about the performed changes, grouped by store format
	 */
	public void setTransactionStatistics(Map<IStoreFormat, IStoreTransactionStatistics> transactionStatistics) {
		this.transactionStatistics = transactionStatistics;
	}

	/**
	 * @return the ids of the stores written to by this transaction
	 */
	public int[] getWritableStoreIds() {
		return writableStoreIds;
	}

	/**
	 * @return the ids of the stores committed by this transaction
	 */
	public int[] getCommittedStoreIds() {
		return committedStoreIds;
	}

	@Override
	public int[] getLockedStores() {
		return this.lockedStoresIds;
	}

	@Override
	public IStoreTransactionStatistics getStoreTransactionStatistics(String storeName) throws IllegalArgumentException {
		final IStoreMetadata storeMetadata = datastoreSchemaMetadata.getStoreMetadata(storeName);
		if (storeMetadata == null) {
			throw new IllegalArgumentException("There is no store with name " + storeName);
		}
		// The statistics stay null until setTransactionStatistics is called, and this lookup needs
		// them. Entries are keyed by store format, so stores with equal formats return the same
		// entry.
		return this.transactionStatistics.get(storeMetadata.getStoreFormat());
	}

	@Override
	public IStoreTransactionStatistics getStoreTransactionStatistics(int storeId) throws IllegalArgumentException {
		final int storeCount = this.datastoreSchemaMetadata.getStoreCount();

		// safety checks
		if (storeId < 0) {
			throw new IllegalArgumentException("Negative index.");
		}
		if (storeCount <= storeId) {
			throw new IllegalArgumentException("Invalid store index. " + storeId + " There are " + storeCount + " stores.");
		}

		final IStoreMetadata storeMetadata = this.datastoreSchemaMetadata.getStoreMetadata(storeId);
		if (storeMetadata == null) {
			throw new IllegalArgumentException("There is no store with id " + storeId);
		}
		return this.transactionStatistics.get(storeMetadata.getStoreFormat());
	}

	/**
	 * @return The statistics option set to compute the transactions statistics
	 */
	public TransactionStatisticsOption getStatisticsOption() {
		return statisticsOption;
	}

	@Override
	public String toString() {
		return "DatastoreSchemaTransactionInformation{"
				+ "id=" + id
				+ ", epoch=" + epoch
				+ ", writableStoreIds=" + Arrays.toString(writableStoreIds)
				+ ", lockedStoresIds=" + Arrays.toString(lockedStoresIds)
				+ ", transactionStatistics=" + transactionStatistics
				+ ", branch=" + branch
				+ ", shadow=" + shadow
				+ '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Equality uses the parent state, id, schema metadata and epoch. The store id arrays,
		// statistics and option are ignored, so infos that differ only in those are equal.
		// hashCode uses the same fields.
		if (!super.equals(o)) {
			return false;
		}

		DatastoreSchemaTransactionInformation that = (DatastoreSchemaTransactionInformation) o;

		if (id != that.id) {
			return false;
		}
		if (!datastoreSchemaMetadata.equals(that.datastoreSchemaMetadata)) {
			return false;
		}
		return Objects.equals(epoch, that.epoch);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + datastoreSchemaMetadata.hashCode();
		// This folds the long id into an int by xor-ing its high and low halves. For example, id
		// 4294967297 (high 1, low 1) contributes 0.
		result = 31 * result + (int) (id ^ (id >>> 32));
		result = 31 * result + (epoch != null ? epoch.hashCode() : 0);
		return result;
	}

	/**
	 * Implementation of {@link IStoreTransactionStatistics}.
	 *
	 */
	public static class StoreTransactionStatistics implements IStoreTransactionStatistics {

		/** The store name. */
		protected final String storeName;

		/** The number of additions. */
		protected final long nbAdded;
		/** The number of updates. */
		protected final long nbUpdated;
		/** The number of deletions. */
		protected final long nbDeleted;

		/**
		 * Constructor.
		 * @param storeName The name of the store.
		 * @param nbAdded The number of additions performed in the transaction.
		 * @param nbUpdated The number of updates performed in the transaction.
		 * @param nbDeleted The number of deletions performed in the transaction.
		 */
		public StoreTransactionStatistics(final String storeName, final long nbAdded, final long nbUpdated, final long nbDeleted) {
			this.storeName = storeName;
			this.nbAdded = nbAdded;
			this.nbUpdated = nbUpdated;
			this.nbDeleted = nbDeleted;
		}

		@Override
		public String getStoreName() {
			return this.storeName;
		}

		@Override
		public long getNbAdded() {
			return this.nbAdded;
		}

		@Override
		public long getNbUpdated() {
			return this.nbUpdated;
		}

		@Override
		public long getNbDeleted() {
			return this.nbDeleted;
		}

		@Override
		public String toString() {
			return "StoreTransactionStatistics{"
					+ "storeName=" + storeName
					+ ", nbAdded=" + nbAdded
					+ ", nbUpdated=" + nbUpdated
					+ ", nbDeleted=" + nbDeleted
					+ '}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			StoreTransactionStatistics that = (StoreTransactionStatistics) o;

			if (nbAdded != that.nbAdded) {
				return false;
			}
			if (nbUpdated != that.nbUpdated) {
				return false;
			}
			if (nbDeleted != that.nbDeleted) {
				return false;
			}
			// storeName must not be null, since equals and hashCode both call methods on it.
			return storeName.equals(that.storeName);
		}

		@Override
		public int hashCode() {
			int result = storeName.hashCode();
			result = 31 * result + (int) (nbAdded ^ (nbAdded >>> 32));
			result = 31 * result + (int) (nbUpdated ^ (nbUpdated >>> 32));
			result = 31 * result + (int) (nbDeleted ^ (nbDeleted >>> 32));
			return result;
		}
	}
}
