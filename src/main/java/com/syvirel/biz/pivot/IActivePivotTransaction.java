package com.syvirel.biz.pivot;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.agg.ITimestamp;
import com.selsaren.multiversion.ITransaction;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

import java.util.Collection;
import java.util.Map;

/**
 * A lower version independent definition of transaction.
 *
 */
public interface IActivePivotTransaction extends ITransaction {

	/**
	 * Not supported.
	 *
	 * @return The feed containing the facts to process in this transaction.
	 * @throws UnsupportedOperationException always
	 */
	default IDataFeed getFactFeed() {
		// The default always throws, so a fact feed is reachable only through an implementation
		// that overrides this method. Callers handling arbitrary transactions must not call it
		// speculatively. An override also departs from the documented contract, which promises the
		// exception in every case.
		throw new UnsupportedOperationException("TODO: remove");
	}

	/**
	 * Sets the database version to query when retrieving the continuous context.
	 *
	 * @param previousVersion the previous database version
	 */
	void setPreviousDatabaseVersion(IInternalDatabaseVersion previousVersion);

	/**
	 * Getter for the operation information.
	 *
	 * @return The operation information.
	 */
	IActivePivotTransactionInfo getTransactionInfo();

	/**
	 * Getter for the context of this transaction.
	 *
	 * @return The context value.
	 */
	IContext getContext();

	/**
	 * Return the map of pipelines by owner view. It should not be null but may be empty (if there is no pipeline or if
	 * no view can be impacted by this transaction).
	 *
	 * @return The pipelines, by owner.
	 */
	Map<StreamingViewId, Collection<IContributionPipeline>> getPipelines();

	/**
	 * Return the {@link ITimestamp object} to use to timestamp data.
	 *
	 * @return a {@link ITimestamp object} that can be used to timestamp the data immediately on contribution.
	 */
	ITimestamp getTimestamp();

	/**
	 * Reset this pivot transaction.
	 *
	 * @param keepStructure If {@code true} then data version should be kept
	 */
	void reset(boolean keepStructure);

}
